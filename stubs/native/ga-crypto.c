/*
 * 替身：公安数据上报平台加密引擎 ga-crypto-dev.dll（厂商的Windows动态库无法获得）。
 * 编译为Linux共享库，沿用 ga.crypto.Exporter 加载的文件名 resources/windows/ga-crypto-dev.dll，
 * 以OpenSSL libcrypto的SM2/SM3/SM4实现 Exporter 声明的全部函数。
 * 参数与返回值均为UTF-8 C字符串；返回值由malloc分配，调用方以Free释放；任何失败返回NULL。
 * 以下格式为本替身自定：
 *   密钥句柄     "PRI-n"/"PUB-n"，指向已加载密钥表中的一项；ReleaseKey删除一项，Release清空整表。
 *   ReadPrivateKey/ReadPublicKey  PEM文件，私钥可以Salt为口令加密。
 *   密钥Blob     hex(SM4-CBC(密钥=SM3(Pass)前16字节, IV=全0, PKCS#7填充, DER))，
 *                私钥为PKCS#8 DER，公钥为SubjectPublicKeyInfo DER；命令行生成方法见README。
 *   Encrypt      Base64(SM2加密(数据))；Decrypt返回明文。
 *   KeyEncrypt   Base64(IV(16) || SM4-CBC(数据) || HMAC-SM3(SM4密钥, IV || 密文))；
 *                KeyDecrypt先校验HMAC再解密，返回明文，密钥不对返回NULL。
 *   Sign         Base64(DER编码的SM2签名)，SM3摘要，Salt作签名者ID（为空时用默认ID）；Verify返回1或0。
 *   Package      Base64(数据) "." Sign的结果；UnPackage验签通过后返回数据。
 *   CreateJWT    base64url({"alg":"SM2-HMACSM3","typ":"JWT"}) "." base64url(SM2加密(数据)) "."
 *                base64url(HMAC-SM3(Secret, 前两段))；ParseToken校验HMAC、解密载荷，
 *                载荷中"appid"的值须等于AppId，返回载荷。
 *   Hash         hex(SM3(盐 || 数据))；GenerateSM4Key Base64(SM3("SM4" || 盐 || 数据)前16字节)；
 *   Hex2Blob     Base64(十六进制文本对应的字节)，不是十六进制时返回NULL。
 * 导出函数之间互不调用，内部函数均为static。
 */
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/pem.h>
#include <openssl/rand.h>
#include <openssl/x509.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SM4_KEY_LEN 16
#define SM4_BLOCK 16
#define SM3_LEN 32

static const char JWT_HEADER[] = "{\"alg\":\"SM2-HMACSM3\",\"typ\":\"JWT\"}";

/* ---------- 编码 ---------- */

static char *b64_encode(const unsigned char *in, size_t len)
{
    char *out = malloc(4 * ((len + 2) / 3) + 1);
    if (out != NULL)
        EVP_EncodeBlock((unsigned char *)out, in, (int)len);
    return out;
}

/* 解码结果末尾补'\0'，便于作为C字符串返回 */
static unsigned char *b64_decode(const char *in, size_t *len)
{
    size_t n = in == NULL ? 1 : strlen(in);
    unsigned char *out;
    int m;

    if (n % 4 != 0 || (out = malloc(n / 4 * 3 + 1)) == NULL)
        return NULL;
    m = EVP_DecodeBlock(out, (const unsigned char *)in, (int)n);
    if (m < 0) {
        free(out);
        return NULL;
    }
    if (n > 0 && in[n - 1] == '=')
        m--;
    if (n > 1 && in[n - 2] == '=')
        m--;
    out[m] = '\0';
    *len = (size_t)m;
    return out;
}

static char *b64url_encode(const unsigned char *in, size_t len)
{
    char *out = b64_encode(in, len), *p;
    if (out == NULL)
        return NULL;
    for (p = out; *p != '\0'; p++) {
        if (*p == '+')
            *p = '-';
        else if (*p == '/')
            *p = '_';
        else if (*p == '=')
            *p = '\0';
    }
    return out;
}

static unsigned char *b64url_decode(const char *in, size_t n, size_t *len)
{
    char *std = malloc(n + 4);
    unsigned char *out;
    size_t i;

    if (std == NULL)
        return NULL;
    for (i = 0; i < n; i++)
        std[i] = in[i] == '-' ? '+' : in[i] == '_' ? '/' : in[i];
    while (i % 4 != 0)
        std[i++] = '=';
    std[i] = '\0';
    out = b64_decode(std, len);
    free(std);
    return out;
}

static char *to_hex(const unsigned char *in, size_t len)
{
    static const char digits[] = "0123456789abcdef";
    char *out = malloc(2 * len + 1);
    size_t i;

    if (out == NULL)
        return NULL;
    for (i = 0; i < len; i++) {
        out[2 * i] = digits[in[i] >> 4];
        out[2 * i + 1] = digits[in[i] & 15];
    }
    out[2 * len] = '\0';
    return out;
}

static unsigned char *from_hex(const char *in, size_t *len)
{
    size_t n = in == NULL ? 1 : strlen(in), i;
    unsigned char *out;

    if (n % 2 != 0 || strspn(in, "0123456789abcdefABCDEF") != n || (out = malloc(n / 2 + 1)) == NULL)
        return NULL;
    for (i = 0; i < n / 2; i++)
        sscanf(in + 2 * i, "%2hhx", &out[i]);
    *len = n / 2;
    return out;
}

/* ---------- 已加载的密钥表 ---------- */

struct loaded_key {
    struct loaded_key *next;
    char name[32];
    EVP_PKEY *pkey;
};

static struct loaded_key *loaded_keys;
static unsigned long key_serial;

static char *add_key(EVP_PKEY *pkey, int is_private)
{
    struct loaded_key *k;

    if (pkey == NULL || (k = calloc(1, sizeof *k)) == NULL) {
        EVP_PKEY_free(pkey);
        return NULL;
    }
    snprintf(k->name, sizeof k->name, "%s-%lu", is_private ? "PRI" : "PUB", ++key_serial);
    k->pkey = pkey;
    k->next = loaded_keys;
    loaded_keys = k;
    return strdup(k->name);
}

static EVP_PKEY *find_key(const char *name)
{
    struct loaded_key *k;

    for (k = loaded_keys; name != NULL && k != NULL; k = k->next)
        if (strcmp(k->name, name) == 0)
            return k->pkey;
    return NULL;
}

/* ---------- 密码运算 ---------- */

static int sm3(const void *a, size_t alen, const void *b, size_t blen, const void *c, size_t clen, unsigned char *md)
{
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    int ok = ctx != NULL && EVP_DigestInit_ex(ctx, EVP_sm3(), NULL) && EVP_DigestUpdate(ctx, a, alen)
        && EVP_DigestUpdate(ctx, b, blen) && EVP_DigestUpdate(ctx, c, clen) && EVP_DigestFinal_ex(ctx, md, NULL);
    EVP_MD_CTX_free(ctx);
    return ok;
}

/* SM3(标签 || 盐 || 数据)，盐和数据为Base64 */
static int salted_sm3(const char *label, const char *dataB64, const char *saltB64, unsigned char *md)
{
    size_t len, saltlen;
    unsigned char *data = b64_decode(dataB64, &len), *salt = b64_decode(saltB64, &saltlen);
    int ok = data != NULL && salt != NULL && sm3(label, strlen(label), salt, saltlen, data, len, md);

    free(data);
    free(salt);
    return ok;
}

/* SM4-CBC，返回长度写入*outlen，结果末尾补'\0' */
static unsigned char *sm4_cbc(int enc, const unsigned char *key, const unsigned char *iv,
                              const unsigned char *in, size_t inlen, size_t *outlen)
{
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    unsigned char *out = malloc(inlen + 2 * SM4_BLOCK);
    int l1 = 0, l2 = 0;
    int ok = ctx != NULL && out != NULL && EVP_CipherInit_ex(ctx, EVP_sm4_cbc(), NULL, key, iv, enc)
        && EVP_CipherUpdate(ctx, out, &l1, in, (int)inlen) && EVP_CipherFinal_ex(ctx, out + l1, &l2);
    EVP_CIPHER_CTX_free(ctx);
    if (!ok) {
        free(out);
        return NULL;
    }
    *outlen = (size_t)(l1 + l2);
    out[*outlen] = '\0';
    return out;
}

typedef int (*pkey_init_fn)(EVP_PKEY_CTX *);
typedef int (*pkey_op_fn)(EVP_PKEY_CTX *, unsigned char *, size_t *, const unsigned char *, size_t);

/* SM2加密或解密，结果末尾补'\0' */
static unsigned char *sm2_crypt(EVP_PKEY *pkey, pkey_init_fn init, pkey_op_fn op,
                                const unsigned char *in, size_t inlen, size_t *outlen)
{
    EVP_PKEY_CTX *ctx = pkey == NULL ? NULL : EVP_PKEY_CTX_new(pkey, NULL);
    unsigned char *out = NULL;

    if (ctx != NULL && init(ctx) == 1 && op(ctx, NULL, outlen, in, inlen) == 1
        && (out = malloc(*outlen + 1)) != NULL) {
        if (op(ctx, out, outlen, in, inlen) == 1) {
            out[*outlen] = '\0';
        } else {
            free(out);
            out = NULL;
        }
    }
    EVP_PKEY_CTX_free(ctx);
    return out;
}

/* SM2/SM3签名（sig为NULL）或验签，salt为签名者ID */
static unsigned char *sm2_sign_verify(EVP_PKEY *pkey, const char *salt, const unsigned char *data, size_t len,
                                      const unsigned char *sig, size_t *siglen)
{
    EVP_MD_CTX *mctx = EVP_MD_CTX_new();
    EVP_PKEY_CTX *pctx = pkey == NULL ? NULL : EVP_PKEY_CTX_new(pkey, NULL);
    unsigned char *out = NULL;
    int ok = mctx != NULL && pctx != NULL;

    if (ok && salt != NULL && *salt != '\0')
        ok = EVP_PKEY_CTX_set1_id(pctx, salt, strlen(salt)) > 0;
    if (ok)
        EVP_MD_CTX_set_pkey_ctx(mctx, pctx);
    if (ok && sig == NULL) {
        *siglen = (size_t)EVP_PKEY_get_size(pkey);
        if (EVP_DigestSignInit(mctx, NULL, EVP_sm3(), NULL, pkey) == 1 && (out = malloc(*siglen)) != NULL
            && EVP_DigestSign(mctx, out, siglen, data, len) != 1) {
            free(out);
            out = NULL;
        }
    } else if (ok && EVP_DigestVerifyInit(mctx, NULL, EVP_sm3(), NULL, pkey) == 1
               && EVP_DigestVerify(mctx, sig, *siglen, data, len) == 1) {
        out = (unsigned char *)sig;
    }
    EVP_MD_CTX_free(mctx);
    EVP_PKEY_CTX_free(pctx);
    return out;
}

static char *sign_b64(const char *dataB64, const char *salt, const char *key)
{
    size_t len, siglen;
    unsigned char *data = b64_decode(dataB64, &len), *sig;
    char *out = NULL;

    if (data != NULL && (sig = sm2_sign_verify(find_key(key), salt, data, len, NULL, &siglen)) != NULL) {
        out = b64_encode(sig, siglen);
        free(sig);
    }
    free(data);
    return out;
}

static int verify_b64(const char *dataB64, const char *signB64, const char *key, const char *salt)
{
    size_t len, siglen;
    unsigned char *data = b64_decode(dataB64, &len), *sig = b64_decode(signB64, &siglen);
    int ok = data != NULL && sig != NULL && sm2_sign_verify(find_key(key), salt, data, len, sig, &siglen) != NULL;

    free(data);
    free(sig);
    return ok;
}

static unsigned char *hmac_sm3(const char *secret, const void *data, size_t len, unsigned char *mac)
{
    return HMAC(EVP_sm3(), secret, secret == NULL ? 0 : (int)strlen(secret), data, len, mac, NULL);
}

/* 载荷JSON中"appid"的值是否等于appid */
static int appid_matches(const char *json, const char *appid)
{
    const char *p = strstr(json, "\"appid\"");
    size_t n = strlen(appid);

    if (p == NULL)
        return 0;
    for (p += 7; *p == ' ' || *p == ':'; p++)
        ;
    return *p == '"' && strncmp(p + 1, appid, n) == 0 && p[1 + n] == '"';
}

static EVP_PKEY *read_pem(const char *file, const char *salt, int is_private)
{
    BIO *bio = file == NULL ? NULL : BIO_new_file(file, "r");
    EVP_PKEY *pkey = NULL;

    if (bio != NULL)
        pkey = is_private ? PEM_read_bio_PrivateKey(bio, NULL, NULL, (void *)salt)
                          : PEM_read_bio_PUBKEY(bio, NULL, NULL, (void *)salt);
    BIO_free(bio);
    return pkey;
}

static EVP_PKEY *read_blob(const char *blob, const char *pass, int is_private)
{
    static const unsigned char zero_iv[SM4_BLOCK];
    unsigned char key[SM3_LEN], *enc, *der = NULL;
    const unsigned char *p;
    size_t len, derlen;
    EVP_PKEY *pkey = NULL;

    if (pass == NULL || (enc = from_hex(blob, &len)) == NULL)
        return NULL;
    if (sm3(pass, strlen(pass), "", 0, "", 0, key)
        && (der = sm4_cbc(0, key, zero_iv, enc, len, &derlen)) != NULL) {
        p = der;
        pkey = is_private ? d2i_AutoPrivateKey(NULL, &p, (long)derlen) : d2i_PUBKEY(NULL, &p, (long)derlen);
    }
    free(enc);
    free(der);
    return pkey;
}

/* ---------- 导出函数 ---------- */

void Free(char *p)
{
    free(p);
}

char *Version(void)
{
    return strdup("ga-crypto stand-in 1.0 (OpenSSL SM2/SM3/SM4)");
}

char *ReadPrivateKey(const char *PrivateKeyFile, const char *Salt)
{
    return add_key(read_pem(PrivateKeyFile, Salt, 1), 1);
}

char *ReadPublicKey(const char *PublicKeyFile, const char *Salt)
{
    return add_key(read_pem(PublicKeyFile, Salt, 0), 0);
}

char *ReadPrivateKeyFromBlob(const char *blob, const char *Pass)
{
    return add_key(read_blob(blob, Pass, 1), 1);
}

char *ReadPublicKeyFromBlob(const char *blob, const char *Pass)
{
    return add_key(read_blob(blob, Pass, 0), 0);
}

char *Encrypt(const char *DataInBase64, const char *Key)
{
    size_t len, outlen;
    unsigned char *data = b64_decode(DataInBase64, &len), *enc = NULL;
    char *out = NULL;

    if (data != NULL && (enc = sm2_crypt(find_key(Key), EVP_PKEY_encrypt_init, EVP_PKEY_encrypt, data, len, &outlen)) != NULL)
        out = b64_encode(enc, outlen);
    free(data);
    free(enc);
    return out;
}

char *Decrypt(const char *EncryptDataInBase64, const char *Key)
{
    size_t len, outlen;
    unsigned char *enc = b64_decode(EncryptDataInBase64, &len), *plain = NULL;

    if (enc != NULL)
        plain = sm2_crypt(find_key(Key), EVP_PKEY_decrypt_init, EVP_PKEY_decrypt, enc, len, &outlen);
    free(enc);
    return (char *)plain;
}

char *KeyEncrypt(const char *DataInBase64, const char *Key)
{
    size_t len, keylen, enclen;
    unsigned char *data = b64_decode(DataInBase64, &len), *key = b64_decode(Key, &keylen), *enc = NULL, *buf = NULL;
    unsigned char iv[SM4_BLOCK];
    char *out = NULL;

    if (data != NULL && key != NULL && keylen == SM4_KEY_LEN && RAND_bytes(iv, sizeof iv) == 1
        && (enc = sm4_cbc(1, key, iv, data, len, &enclen)) != NULL
        && (buf = malloc(SM4_BLOCK + enclen + SM3_LEN)) != NULL) {
        memcpy(buf, iv, SM4_BLOCK);
        memcpy(buf + SM4_BLOCK, enc, enclen);
        HMAC(EVP_sm3(), key, SM4_KEY_LEN, buf, SM4_BLOCK + enclen, buf + SM4_BLOCK + enclen, NULL);
        out = b64_encode(buf, SM4_BLOCK + enclen + SM3_LEN);
    }
    free(data);
    free(key);
    free(enc);
    free(buf);
    return out;
}

char *KeyDecrypt(const char *EncryptDataInBase64, const char *Key)
{
    size_t len, keylen, plainlen;
    unsigned char *in = b64_decode(EncryptDataInBase64, &len), *key = b64_decode(Key, &keylen), *plain = NULL;
    unsigned char mac[EVP_MAX_MD_SIZE];

    if (in != NULL && key != NULL && keylen == SM4_KEY_LEN && len >= 2 * SM4_BLOCK + SM3_LEN
        && HMAC(EVP_sm3(), key, SM4_KEY_LEN, in, len - SM3_LEN, mac, NULL) != NULL
        && CRYPTO_memcmp(mac, in + len - SM3_LEN, SM3_LEN) == 0)
        plain = sm4_cbc(0, key, in, in + SM4_BLOCK, len - SM4_BLOCK - SM3_LEN, &plainlen);
    free(in);
    free(key);
    return (char *)plain;
}

char *Sign(const char *DataInBase64, const char *Salt, const char *Key)
{
    return sign_b64(DataInBase64, Salt, Key);
}

int Verify(const char *DataInBase64, const char *Sign, const char *Key, const char *Salt)
{
    return verify_b64(DataInBase64, Sign, Key, Salt);
}

char *Package(const char *DataInBase64, const char *Salt, const char *PrivateKey)
{
    char *sig = sign_b64(DataInBase64, Salt, PrivateKey), *out = NULL;

    if (sig != NULL && (out = malloc(strlen(DataInBase64) + strlen(sig) + 2)) != NULL)
        sprintf(out, "%s.%s", DataInBase64, sig);
    free(sig);
    return out;
}

char *UnPackage(const char *DataInBase64, const char *Salt, const char *PublicKey)
{
    const char *dot = DataInBase64 == NULL ? NULL : strchr(DataInBase64, '.');
    char *data;
    size_t len;
    unsigned char *plain = NULL;

    if (dot == NULL || (data = strndup(DataInBase64, (size_t)(dot - DataInBase64))) == NULL)
        return NULL;
    if (verify_b64(data, dot + 1, PublicKey, Salt))
        plain = b64_decode(data, &len);
    free(data);
    return (char *)plain;
}

char *CreateJWT(const char *PlainData, const char *Secret, const char *PublicKey)
{
    size_t len, enclen;
    unsigned char *plain = b64_decode(PlainData, &len), *enc = NULL;
    unsigned char mac[EVP_MAX_MD_SIZE];
    char *header = b64url_encode((const unsigned char *)JWT_HEADER, strlen(JWT_HEADER));
    char *payload = NULL, *signature = NULL, *out = NULL;

    if (plain != NULL && header != NULL
        && (enc = sm2_crypt(find_key(PublicKey), EVP_PKEY_encrypt_init, EVP_PKEY_encrypt, plain, len, &enclen)) != NULL
        && (payload = b64url_encode(enc, enclen)) != NULL
        && (out = malloc(strlen(header) + strlen(payload) + 2 + 4 * SM3_LEN)) != NULL) {
        sprintf(out, "%s.%s", header, payload);
        if (hmac_sm3(Secret, out, strlen(out), mac) != NULL && (signature = b64url_encode(mac, SM3_LEN)) != NULL) {
            strcat(out, ".");
            strcat(out, signature);
        } else {
            free(out);
            out = NULL;
        }
    }
    free(plain);
    free(enc);
    free(header);
    free(payload);
    free(signature);
    return out;
}

char *ParseToken(const char *Token, const char *AppId, const char *Secret, const char *PrivateKey)
{
    const char *dot1 = Token == NULL ? NULL : strchr(Token, '.');
    const char *dot2 = dot1 == NULL ? NULL : strchr(dot1 + 1, '.');
    unsigned char mac[EVP_MAX_MD_SIZE], *sig = NULL, *enc = NULL, *plain = NULL;
    size_t siglen, enclen, plainlen;

    if (dot2 == NULL || AppId == NULL || hmac_sm3(Secret, Token, (size_t)(dot2 - Token), mac) == NULL
        || (sig = b64url_decode(dot2 + 1, strlen(dot2 + 1), &siglen)) == NULL
        || siglen != SM3_LEN || CRYPTO_memcmp(mac, sig, SM3_LEN) != 0
        || (enc = b64url_decode(dot1 + 1, (size_t)(dot2 - dot1 - 1), &enclen)) == NULL
        || (plain = sm2_crypt(find_key(PrivateKey), EVP_PKEY_decrypt_init, EVP_PKEY_decrypt, enc, enclen, &plainlen)) == NULL
        || !appid_matches((const char *)plain, AppId)) {
        free(plain);
        plain = NULL;
    }
    free(sig);
    free(enc);
    return (char *)plain;
}

char *Hash(const char *DataInBase64, const char *Salt)
{
    unsigned char md[SM3_LEN];
    return salted_sm3("", DataInBase64, Salt, md) ? to_hex(md, SM3_LEN) : NULL;
}

char *GenerateSM4Key(const char *DataInBase64, const char *Salt)
{
    unsigned char md[SM3_LEN];
    return salted_sm3("SM4", DataInBase64, Salt, md) ? b64_encode(md, SM4_KEY_LEN) : NULL;
}

char *Hex2Blob(const char *Hex)
{
    size_t len;
    unsigned char *blob = from_hex(Hex, &len);
    char *out = blob == NULL ? NULL : b64_encode(blob, len);

    free(blob);
    return out;
}

void ReleaseKey(const char *Key, int IsPrivate)
{
    struct loaded_key **link, *k;

    for (link = &loaded_keys; Key != NULL && (k = *link) != NULL; link = &k->next) {
        if (strcmp(k->name, Key) == 0 && (k->name[1] == 'R') == (IsPrivate != 0)) {
            *link = k->next;
            EVP_PKEY_free(k->pkey);
            free(k);
            return;
        }
    }
}

void Release(void)
{
    struct loaded_key *k;

    while ((k = loaded_keys) != NULL) {
        loaded_keys = k->next;
        EVP_PKEY_free(k->pkey);
        free(k);
    }
}
