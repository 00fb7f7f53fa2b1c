/*
 * Java front end to the native library bound through Exporter. Each operation Base64-encodes any
 * binary input and copies its arguments into NUL-terminated UTF-8 native buffers. It then calls
 * the matching native function, copies out the returned string and releases it, and frees its own
 * buffers. A single shared instance created by init holds appId, appSecret, salt and the key
 * strings loaded from the key files. The instance methods draw on these fields: Package, Sign and
 * ParseToken use the private key; encrypt(byte[]), VerifySign, UnPackage and CreateJWT use the
 * public key; several also pass the salt.
 */
package ga.crypto;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class GACrypto {

    /**
     * Set once by the constructor, so these three fields keep the values from the first init call.
     */
    private String appId;
    private String appSecret;
    private String salt;
    /**
     * volatile lets the double-checked locking in init publish a fully built object to threads
     * that skip the lock.
     */
    private static volatile GACrypto instance;

    /**
     * First use of Exporter.instance loads the library from resources/windows under the working
     * directory; if it is missing, building the first GACrypto fails.
     */
    private Exporter exporter = Exporter.instance;

    /**
     * Filled by ReadKeys with whatever text the native readers return, and passed back to native
     * calls unchanged.
     */
    private String privateKey;
    private String publicKey;

    private GACrypto(String appId, String appSecret, String salt) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.salt = salt;
    }

    /**
     * Only the first call creates the instance; later calls ignore appId, appSecret and salt but
     * still re-read both key files, replacing the keys seen by every holder of the instance.
     */
    public static GACrypto init(String PrivateKeyFile, String PublicKeyFile, String appId, String appSecret, String salt) {
        if (instance == null) {
            synchronized (GACrypto.class) {
                if (instance == null) {
                    instance = new GACrypto(appId, appSecret, salt);
                }
            }
        }
        instance.ReadKeys(PrivateKeyFile, PublicKeyFile);
        return instance;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getSalt() {
        return salt;
    }

    public static Pointer s2p(String str) {
        // Sizes by UTF-8 byte count plus one for the terminating NUL; "测" is 3 bytes, so it gets
        // 4. A null str throws NullPointerException.
        Pointer p = new Memory(str.getBytes(StandardCharsets.UTF_8).length + 1L);
        p.setString(0, str, StandardCharsets.UTF_8.name());
        return p;
    }

    public static String p2s(Pointer p) {
        // The text must be copied out before the library's own Free releases the memory it
        // allocated for the result.
        String rs = p.getString(0, StandardCharsets.UTF_8.name());
        Exporter.instance.Free(p);
        return rs;
    }

    public static void Free(Pointer p) {
        Native.free(Pointer.nativeValue(p));
        Pointer.nativeValue(p, 0L);
    }

    public void ReadKeys(String PrivateKeyFile, String PublicKeyFile) {
        // One salt buffer serves both key reads and is freed only after the second read.
        Pointer salt = s2p(this.salt);
        Pointer file = s2p(PrivateKeyFile);
        this.privateKey = p2s(exporter.ReadPrivateKey(file, salt));
        Free(file);
        file = s2p(PublicKeyFile);
        this.publicKey = p2s(exporter.ReadPublicKey(file, salt));
        Free(file);
        Free(salt);
    }

    public String Blob2PrivateKey(String blob, String pass) {
        Pointer cFile = s2p(blob);
        Pointer cPass = s2p(pass);
        String rs = p2s(exporter.ReadPrivateKeyFromBlob(cFile, cPass));
        Free(cFile);
        Free(cPass);
        return rs;
    }

    /**
     * Converts a password-protected public-key blob into the key text that encrypt(byte[], String)
     * expects.
     */
    public String Blob2PublicKey(String blob, String pass) {
        Pointer cBlob = s2p(blob);
        Pointer cPass = s2p(pass);
        String rs = p2s(exporter.ReadPublicKeyFromBlob(cBlob, cPass));
        Free(cBlob);
        Free(cPass);
        return rs;
    }

    public String encrypt(byte[] data) {
        // Uses the key loaded from the public key file, whereas the overload below takes an
        // explicit key such as one from Blob2PublicKey.
        Pointer cBlob = s2p(Base64.getEncoder().encodeToString(data));
        Pointer cKey = s2p(this.publicKey);
        String rs = p2s(exporter.Encrypt(cBlob, cKey));
        Free(cBlob);
        Free(cKey);
        return rs;
    }

    public String encrypt(byte[] data, String publicKey) {
        Pointer cBlob = s2p(Base64.getEncoder().encodeToString(data));
        Pointer cKey = s2p(publicKey);
        String rs = p2s(exporter.Encrypt(cBlob, cKey));
        Free(cBlob);
        Free(cKey);
        return rs;
    }

    public String KeyEncrypt(byte[] data, byte[] pass) {
        Pointer cData = s2p(Base64.getEncoder().encodeToString(data));
        Pointer cPass = s2p(Base64.getEncoder().encodeToString(pass));
        String rs = p2s(exporter.KeyEncrypt(cData, cPass));
        Free(cData);
        Free(cPass);
        return rs;
    }

    /**
     * data is passed as-is, not Base64-encoded, and the result is turned into bytes with the
     * platform default charset.
     */
    public byte[] KeyDecrypt(String data, byte[] pass) {
        Pointer cData = s2p(data);
        Pointer cPass = s2p(Base64.getEncoder().encodeToString(pass));
        String rs = p2s(exporter.KeyDecrypt(cData, cPass));
        Free(cData);
        Free(cPass);
        return rs.getBytes();
    }

    public String Sign(byte[] data) {
        Pointer cData = s2p(Base64.getEncoder().encodeToString(data));
        Pointer cSalt = s2p(this.salt);
        Pointer cKey = s2p(this.privateKey);
        String rs = p2s(exporter.Sign(cData, cSalt, cKey));
        Free(cData);
        Free(cSalt);
        Free(cKey);
        return rs;
    }

    public boolean VerifySign(byte[] data, String sign) {
        Pointer cData = s2p(Base64.getEncoder().encodeToString(data));
        Pointer cSign = s2p(sign);
        Pointer cKey = s2p(this.publicKey);
        Pointer cSalt = s2p(this.salt);
        // Verify returns a plain boolean, so there is no native result string to release here.
        boolean rs = exporter.Verify(cData, cSign, cKey, cSalt);
        Free(cData);
        Free(cSign);
        Free(cSalt);
        Free(cKey);
        return rs;
    }

    public String Package(byte[] data) {
        Pointer cData = s2p(Base64.getEncoder().encodeToString(data));
        Pointer cSalt = s2p(this.salt);
        Pointer cKey = s2p(this.privateKey);
        String rs = p2s(exporter.Package(cData, cSalt, cKey));
        Free(cData);
        Free(cSalt);
        Free(cKey);
        return rs;
    }

    public byte[] UnPackage(String data) {
        Pointer cData = s2p(data);
        Pointer cSalt = s2p(this.salt);
        Pointer cKey = s2p(this.publicKey);
        String rs = p2s(exporter.UnPackage(cData, cSalt, cKey));
        Free(cData);
        Free(cSalt);
        Free(cKey);
        return rs.getBytes();
    }

    public String ParseToken(String token) {
        Pointer cData = s2p(token);
        Pointer cAppId = s2p(this.appId);
        Pointer cSalt = s2p(this.salt);
        Pointer cKey = s2p(this.privateKey);
        String rs = p2s(exporter.ParseToken(cData, cAppId, cSalt, cKey));
        Free(cData);
        Free(cAppId);
        Free(cSalt);
        Free(cKey);
        return rs;
    }

    public String CreateJWT(byte[] payload) {
        Pointer cData = s2p(Base64.getEncoder().encodeToString(payload));
        Pointer cSalt = s2p(this.salt);
        Pointer cKey = s2p(this.publicKey);
        String rs = p2s(exporter.CreateJWT(cData, cSalt, cKey));
        Free(cData);
        Free(cSalt);
        Free(cKey);
        return rs;
    }

    public String Hash(byte[] data, byte[] salt) {
        String base64Data = Base64.getEncoder().encodeToString(data);
        String base64Salt = "";
        // A null or empty salt falls back to the instance salt. For example, instance salt "abc"
        // is sent as its Base64 form "YWJj".
        if (salt != null && salt.length > 0) {
            base64Salt = Base64.getEncoder().encodeToString(salt);
        } else {
            base64Salt = Base64.getEncoder().encodeToString(this.salt.getBytes(StandardCharsets.US_ASCII));
        }
        Pointer cData = s2p(base64Data);
        Pointer cSalt = s2p(base64Salt);
        String rs = p2s(exporter.Hash(cData, cSalt));
        Free(cData);
        Free(cSalt);
        return rs;
    }

    /**
     * The native call returns Base64, which is decoded here into raw bytes.
     */
    public static byte[] hex2blob(String hex) {
        Pointer p = s2p(hex);
        String rs = p2s(Exporter.instance.Hex2Blob(p));
        Free(p);
        return Base64.getDecoder().decode(rs);
    }

    /**
     * Uses the same salt fallback as Hash, and the native Base64 result is decoded into the key
     * bytes.
     */
    public byte[] GenerateSM4Key(byte[] data, byte[] salt) {
        String base64Data = Base64.getEncoder().encodeToString(data);
        String base64Salt = "";
        if (salt != null && salt.length > 0) {
            base64Salt = Base64.getEncoder().encodeToString(salt);
        } else {
            base64Salt = Base64.getEncoder().encodeToString(this.salt.getBytes(StandardCharsets.US_ASCII));
        }
        Pointer cData = s2p(base64Data);
        Pointer cSalt = s2p(base64Salt);
        String rs = p2s(exporter.GenerateSM4Key(cData, cSalt));
        Free(cData);
        Free(cSalt);
        return Base64.getDecoder().decode(rs);
    }

    /**
     * Static because it needs only the shared Exporter, not any instance state.
     */
    public static void ReleaseKey(String key, boolean isPrivate) {
        Pointer cKey = s2p(key);
        Exporter.instance.ReleaseKey(cKey, isPrivate);
        Free(cKey);
    }

    public static void Release() {
        Exporter.instance.Release();
    }

    public String version() {
        return p2s(this.exporter.Version());
    }
}
