/*
 * Tests the GACrypto wrapper directly and publishes the key folder, app settings and helpers that
 * SignUtilTest reuses. Keys are read from PEM files and hex blobs under src/test/resources. init
 * keeps the settings from its first call, and Release and ReleaseKey change state that later calls
 * depend on, so the release test calls init again at its end. Most refusals here surface as
 * NullPointerException rather than a checked error.
 */
package ga.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.talleza.javaproxy.comm.StringUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.junit.Test;

/**
 * 测试密钥由openssl命令行生成，命令见README
 */
public class GACryptoTest {
    public static final String DIR = "src/test/resources/";
    public static final String APP_ID = "test-app";
    public static final String APP_SECRET = "test-secret";
    public static final String SALT = "test-salt";
    public static final String PLATFORM_PASSWORD = "platform-pass";
    private static final byte[] DATA = "{\"Name\":\"测试设备\",\"Place\":\"示例区1号\"}".getBytes(StandardCharsets.UTF_8);

    public static GACrypto crypto() {
        return GACrypto.init(DIR + "app.pem", DIR + "app_pub.pem", APP_ID, APP_SECRET, SALT);
    }

    public static String blob(String name) throws Exception {
        // Reads a text resource as ASCII and trims it, so a trailing newline in the file does not
        // reach the key parser.
        return new String(Files.readAllBytes(Paths.get(DIR + name)), StandardCharsets.US_ASCII).trim();
    }

    private static String decrypt(String data, String privateKey) {
        // Decrypts through Exporter directly, converting the strings with s2p and the result with
        // p2s, so encrypt can be checked apart from GACrypto.
        return GACrypto.p2s(Exporter.instance.Decrypt(GACrypto.s2p(data), GACrypto.s2p(privateKey)));
    }

    @Test
    public void initReadsBothKeysAndKeepsTheFirstSettings() {
        GACrypto crypto = crypto();
        assertTrue(crypto.version().startsWith("ga-crypto"));
        assertEquals(APP_ID, GACrypto.init(DIR + "app.pem", DIR + "app_pub.pem", "other", "other", "other").getAppId());
        assertEquals(SALT, crypto.getSalt());
    }

    @Test
    public void signatureVerifiesOnlyForTheSignedData() {
        GACrypto crypto = crypto();
        String sign = crypto.Sign(DATA);
        assertTrue(crypto.VerifySign(DATA, sign));
        assertFalse(crypto.VerifySign("{}".getBytes(), sign));
    }

    @Test
    public void unPackageGivesBackChineseData() {
        GACrypto crypto = crypto();
        assertArrayEquals(DATA, crypto.UnPackage(crypto.Package(DATA)));
    }

    @Test
    public void sm4KeyIsDerivedAndDecryptsOnlyWithTheSameKey() {
        GACrypto crypto = crypto();
        byte[] key = crypto.GenerateSM4Key("token".getBytes(), null);
        // A null salt falls back to the configured SALT, since both calls derive the same key.
        assertArrayEquals(key, crypto.GenerateSM4Key("token".getBytes(), SALT.getBytes()));
        assertEquals(16, key.length);
        String encrypted = crypto.KeyEncrypt("abc.def".getBytes(), key);
        assertArrayEquals("abc.def".getBytes(), crypto.KeyDecrypt(encrypted, key));
        byte[] other = crypto.GenerateSM4Key("token2".getBytes(), null);
        // Decrypting with a key derived from another token gives NullPointerException, not an
        // empty result.
        assertThrows(NullPointerException.class, () -> crypto.KeyDecrypt(encrypted, other));
    }

    @Test
    public void encryptOpensWithTheMatchingPrivateKey() throws Exception {
        GACrypto crypto = crypto();
        // SALT is passed as the second argument when reading the app private key from its PEM
        // file.
        String appPrivateKey = GACrypto.p2s(Exporter.instance.ReadPrivateKey(GACrypto.s2p(DIR + "app.pem"), GACrypto.s2p(SALT)));
        assertEquals("明文", decrypt(crypto.encrypt("明文".getBytes(StandardCharsets.UTF_8)), appPrivateKey));

        String platformPublicKey = crypto.Blob2PublicKey(blob("platform_pub.hex"), PLATFORM_PASSWORD);
        String platformPrivateKey = crypto.Blob2PrivateKey(blob("platform_pri.hex"), PLATFORM_PASSWORD);
        assertEquals("明文", decrypt(crypto.encrypt("明文".getBytes(StandardCharsets.UTF_8), platformPublicKey), platformPrivateKey));
    }

    @Test
    public void tokenParsesBackUnlessChanged() {
        GACrypto crypto = crypto();
        String payload = "{\"appid\":\"" + APP_ID + "\",\"sm4key\":\"MTIzNDU2Nzg5MDEyMzQ1Ng==\"}";
        String token = crypto.CreateJWT(payload.getBytes());
        assertEquals(payload, crypto.ParseToken(token));
        // Replaces the last two characters with "AA", or with "BB" when the token ends in 'A', so
        // the ending always changes.
        String changed = token.substring(0, token.length() - 2) + (token.endsWith("A") ? "BB" : "AA");
        assertThrows(NullPointerException.class, () -> crypto.ParseToken(changed));
    }

    @Test
    public void hashIsSm3OfSaltAndDataAndHexBecomesBytes() {
        GACrypto crypto = crypto();
        SM3Digest sm3 = new SM3Digest();
        byte[] digest = new byte[32];
        sm3.update(SALT.getBytes(), 0, SALT.length());
        sm3.update(DATA, 0, DATA.length);
        sm3.doFinal(digest, 0);
        assertEquals(StringUtil.byteArrayToHexString(digest), crypto.Hash(DATA, SALT.getBytes()));
        // Hash with a null salt uses the configured SALT, matching the SM3 of SALT then DATA
        // computed above.
        assertEquals(crypto.Hash(DATA, SALT.getBytes()), crypto.Hash(DATA, null));
        // Each pair of hex digits becomes one signed byte: "ff" gives -1 and "10" gives 16.
        assertArrayEquals(new byte[] {0, -1, 16}, GACrypto.hex2blob("00ff10"));
    }

    @Test
    public void blobNeedsItsPasswordAndReleasedKeysStopWorking() throws Exception {
        GACrypto crypto = crypto();
        assertThrows(NullPointerException.class, () -> crypto.Blob2PublicKey(blob("platform_pub.hex"), "wrong"));
        String key = crypto.Blob2PublicKey(blob("platform_pub.hex"), PLATFORM_PASSWORD);
        GACrypto.ReleaseKey(key, false);
        // After ReleaseKey the same key string can no longer be used for encrypt.
        assertThrows(NullPointerException.class, () -> crypto.encrypt(DATA, key));

        GACrypto.Release();
        assertThrows(NullPointerException.class, () -> crypto.Sign(DATA));
        // Release leaves the shared state unusable, so init runs again for the tests that come
        // after this one.
        crypto();
    }
}
