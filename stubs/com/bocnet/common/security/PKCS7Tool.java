/*
 * 替身：中国银行商户端安全组件 com.bocnet.common.security.PKCS7Tool（厂商jar无法获得）。
 * 只实现 boc.SignUtil 调用的成员，PKCS#7 由 BouncyCastle CMS 完成：
 * sign 输出带签名证书的分离式 SignedData（Base64，按76字符换行），verify 接受带换行的Base64。
 */
package com.bocnet.common.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class PKCS7Tool {
    private final PrivateKey privateKey;
    private final X509Certificate certificate;

    private PKCS7Tool(PrivateKey privateKey, X509Certificate certificate) {
        this.privateKey = privateKey;
        this.certificate = certificate;
    }

    public static PKCS7Tool getSigner(String keyStorePath, String keyStorePassword, String keyPassword)
            throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            store.load(in, keyStorePassword.toCharArray());
        }
        String alias = store.aliases().nextElement();
        return new PKCS7Tool((PrivateKey) store.getKey(alias, keyPassword.toCharArray()),
                (X509Certificate) store.getCertificate(alias));
    }

    public static PKCS7Tool getVerifier(String certPath) throws GeneralSecurityException, IOException {
        try (InputStream in = new FileInputStream(certPath)) {
            return new PKCS7Tool(null, (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
    }

    public String sign(byte[] data) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256with" + privateKey.getAlgorithm()).build(privateKey), certificate));
        generator.addCertificate(new JcaX509CertificateHolder(certificate));
        return Base64.getMimeEncoder().encodeToString(generator.generate(new CMSProcessableByteArray(data), false).getEncoded());
    }

    /**
     * 签名不覆盖data或不是本证书的密钥所签时抛出异常；dn不使用
     */
    public void verify(String sign, byte[] data, String dn) throws GeneralSecurityException {
        try {
            CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(data), Base64.getMimeDecoder().decode(sign));
            for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
                if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate))) {
                    return;
                }
            }
        } catch (Exception e) {
            throw new SignatureException("签名验证失败：" + e.getMessage(), e);
        }
        throw new SignatureException("签名验证失败");
    }
}
