package ga.crypto;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.file.Paths;

/**
 * JNA binding, loaded when the interface is first used, from resources/windows/ga-crypto-dev.dll
 * under the process working directory. If the library is missing, that first use fails.
 */
interface Exporter extends Library {
    Exporter instance = Native.load(Paths.get(System.getProperty("user.dir"), "resources", "windows", "ga-crypto-dev.dll").toString(), Exporter.class);

    /**
     * Frees a string the library returned. GACrypto.p2s calls this after copying each result.
     */
    void Free(Pointer p);

    /**
     * Every Pointer argument is a NUL-terminated UTF-8 string, as built by GACrypto.s2p.
     */
    Pointer ReadPrivateKey(Pointer PrivateKeyFile, Pointer Salt);

    Pointer ReadPublicKey(Pointer PublicKeyFile, Pointer Salt);

    Pointer ReadPrivateKeyFromBlob(Pointer blob, Pointer Pass);

    Pointer ReadPublicKeyFromBlob(Pointer blob, Pointer Pass);

    Pointer Version();

    /**
     * 使用公钥对数据加密
     *
     * @param DataInBase64 加密的数据(Base64)
     * @param Key          公钥
     */
    Pointer Encrypt(Pointer DataInBase64, Pointer Key);

    /**
     * 解密
     *
     * @param EncryptDataInBase64 加密的数据
     * @param Key                 密钥
     */
    Pointer Decrypt(Pointer EncryptDataInBase64, Pointer Key);

    /**
     * 使用 SM4 密钥加密
     *
     * @param DataInBase64 加密的数据(Base64)
     * @param Key          SM4密钥(Base64)
     */
    Pointer KeyEncrypt(Pointer DataInBase64, Pointer Key);

    /**
     * 使用 SM4 密钥解密
     *
     * @param EncryptDataInBase64 加密的数据
     * @param Key                 SM4密钥(Base64)
     */
    Pointer KeyDecrypt(Pointer EncryptDataInBase64, Pointer Key);

    /**
     * 使用私钥对数据签名
     *
     * @param DataInBase64 要签名的数据(Base64)
     * @param Salt         签名的附加数据
     * @param Key          私钥
     */
    Pointer Sign(Pointer DataInBase64, Pointer Salt, Pointer Key);

    /**
     * 使用公钥对数据签名验证
     *
     * @param DataInBase64 要签名的数据(Base64)
     * @param Sign         签名字符串
     * @param Key          公钥
     * @param Salt         签名的附加数据
     */
    boolean Verify(Pointer DataInBase64, Pointer Sign, Pointer Key, Pointer Salt);

    /**
     * 打包
     *
     * @param DataInBase64 数据(Base64)
     * @param Salt         附加数据
     * @param PrivateKey   私钥
     */
    Pointer Package(Pointer DataInBase64, Pointer Salt, Pointer PrivateKey);

    /**
     * 解包
     *
     * @param DataInBase64 数据
     * @param Salt         附加数据
     * @param PublicKey    公钥
     */
    Pointer UnPackage(Pointer DataInBase64, Pointer Salt, Pointer PublicKey);

    /**
     * 生成 JWT
     *
     * @param PlainData 数据(Base64)
     * @param Secret    附加数据
     * @param PublicKey 公钥
     */
    Pointer CreateJWT(Pointer PlainData, Pointer Secret, Pointer PublicKey);

    /**
     * 解析 Token
     *
     * @param Token      Token
     * @param AppId      应用ID
     * @param Secret     附加数据
     * @param PrivateKey 私钥
     */
    Pointer ParseToken(Pointer Token, Pointer AppId, Pointer Secret, Pointer PrivateKey);

    /**
     * DataInBase64 and Salt are both Base64 text.
     */
    Pointer Hash(Pointer DataInBase64, Pointer Salt);

    Pointer GenerateSM4Key(Pointer DataInBase64, Pointer Salt);

    Pointer Hex2Blob(Pointer Hex);

    /**
     * Key is the key string, and IsPrivate selects which kind is released.
     */
    void ReleaseKey(Pointer Key, boolean IsPrivate);

    void Release();
}
