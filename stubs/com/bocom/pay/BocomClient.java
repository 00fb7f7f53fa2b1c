/*
 * 替身：交通银行商户端签名控件 com.bocom.pay.BocomClient（厂商jar无法获得）。
 * 只实现 bcmbank.BcmBankPayProxy 调用的成员，PKCS#7 由 BouncyCastle CMS 完成，原文按UTF-8。
 * 配置文件为本替身自定的最简格式（路径可相对工作目录）：
 * <BocomClient>
 *     <merchant id="商户证书号" pfx="商户PKCS#12文件" password="口令"/>
 *     <trust cert="验签时信任的证书（DER或PEM）"/>
 * </BocomClient>
 */
package com.bocom.pay;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BocomClient {
    private final Map<String, Element> merchants = new HashMap<>();
    private final List<X509Certificate> trusted = new ArrayList<>();

    public void initialize(String xmlConfigPath) throws Exception {
        Document config = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xmlConfigPath));
        NodeList nodes = config.getElementsByTagName("merchant");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element merchant = (Element) nodes.item(i);
            merchants.put(merchant.getAttribute("id"), merchant);
        }
        nodes = config.getElementsByTagName("trust");
        for (int i = 0; i < nodes.getLength(); i++) {
            try (InputStream in = new FileInputStream(((Element) nodes.item(i)).getAttribute("cert"))) {
                trusted.add((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
            }
        }
    }

    /**
     * 带原文的PKCS#7签名（Base64）；配置中没有该商户或签名出错时返回null
     */
    public String AttachedSign(String merCertId, String data) {
        Element merchant = merchants.get(merCertId);
        if (merchant == null) {
            return null;
        }
        try {
            char[] password = merchant.getAttribute("password").toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(merchant.getAttribute("pfx"))) {
                store.load(in, password);
            }
            String alias = store.aliases().nextElement();
            PrivateKey key = (PrivateKey) store.getKey(alias, password);
            X509Certificate cert = (X509Certificate) store.getCertificate(alias);
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .build(new JcaContentSignerBuilder("SHA256with" + key.getAlgorithm()).build(key), cert));
            generator.addCertificate(new JcaX509CertificateHolder(cert));
            CMSProcessableByteArray content = new CMSProcessableByteArray(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(generator.generate(content, true).getEncoded());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 验证带原文的签名，签名人须为配置信任的证书；通过时返回原文，否则返回""
     */
    public String AttachedVerify(String signed) {
        try {
            CMSSignedData cms = new CMSSignedData(Base64.getMimeDecoder().decode(signed));
            for (SignerInformation signer : cms.getSignerInfos().getSigners()) {
                for (X509Certificate cert : trusted) {
                    if (verifies(signer, cert)) {
                        return new String((byte[]) cms.getSignedContent().getContent(), StandardCharsets.UTF_8);
                    }
                }
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }

    private static boolean verifies(SignerInformation signer, X509Certificate cert) {
        try {
            return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
        } catch (Exception e) {
            return false;
        }
    }
}
