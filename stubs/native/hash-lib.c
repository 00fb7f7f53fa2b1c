/*
 * 替身：公安合成哈希动态库 hash-lib.dll（厂商的Windows动态库无法获得）。
 * 编译为Linux共享库，沿用 ga.hash.HashExporter 加载的文件名 resources/windows/hash-lib.dll。
 * 本替身自定的方案（基于OpenSSL libcrypto的SM3）：
 *   摘要   = hex(SM3(标签 || 0x00 || 输入))，标签：身份证 "IDCARD"，车牌 "CARPLATE"，合成哈希 "HASH"
 *   校验码 = hex(HMAC-SM3(内置密钥, 摘要)) 的前8位
 *   结果   = 摘要 || 校验码，共72位小写十六进制；Verify 重算校验码比对。
 * 输入为UTF-8 C字符串，结果由malloc分配，调用方以Free释放；输入为NULL时返回NULL。
 */
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <stdlib.h>
#include <string.h>

#define DIGEST_HEX 64
#define CHECK_HEX 8

static const char CHECK_KEY[] = "hash-lib stand-in check key";

static void to_hex(const unsigned char *in, size_t len, char *out)
{
    static const char digits[] = "0123456789abcdef";
    for (size_t i = 0; i < len; i++) {
        out[2 * i] = digits[in[i] >> 4];
        out[2 * i + 1] = digits[in[i] & 15];
    }
}

static void check_code(const char *digest_hex, char *out)
{
    unsigned char mac[EVP_MAX_MD_SIZE];
    unsigned int len = 0;
    HMAC(EVP_sm3(), CHECK_KEY, sizeof CHECK_KEY - 1, (const unsigned char *)digest_hex, DIGEST_HEX, mac, &len);
    to_hex(mac, CHECK_HEX / 2, out);
}

static char *labeled_hash(const char *label, const char *value)
{
    unsigned char md[EVP_MAX_MD_SIZE];
    EVP_MD_CTX *ctx;
    char *out;
    int ok;

    if (value == NULL)
        return NULL;
    ctx = EVP_MD_CTX_new();
    ok = ctx != NULL && EVP_DigestInit_ex(ctx, EVP_sm3(), NULL)
        && EVP_DigestUpdate(ctx, label, strlen(label) + 1)
        && EVP_DigestUpdate(ctx, value, strlen(value))
        && EVP_DigestFinal_ex(ctx, md, NULL);
    EVP_MD_CTX_free(ctx);
    if (!ok || (out = malloc(DIGEST_HEX + CHECK_HEX + 1)) == NULL)
        return NULL;
    to_hex(md, DIGEST_HEX / 2, out);
    check_code(out, out + DIGEST_HEX);
    out[DIGEST_HEX + CHECK_HEX] = '\0';
    return out;
}

void Free(char *p)
{
    free(p);
}

char *IDCardHash(const char *IDCard)
{
    return labeled_hash("IDCARD", IDCard);
}

char *CarPlateHash(const char *CarPlate)
{
    return labeled_hash("CARPLATE", CarPlate);
}

char *Hash(const char *value)
{
    return labeled_hash("HASH", value);
}

int Verify(const char *hash)
{
    char code[CHECK_HEX];

    if (hash == NULL || strlen(hash) != DIGEST_HEX + CHECK_HEX
        || strspn(hash, "0123456789abcdef") != DIGEST_HEX + CHECK_HEX)
        return 0;
    check_code(hash, code);
    return CRYPTO_memcmp(code, hash + DIGEST_HEX, CHECK_HEX) == 0;
}
