/*
 * 替身：信安世纪 NetSign 接口 cn.com.infosec.netsigninterface.NetSignImpl（厂商jar无法获得）。
 * 只实现 hzbank.SignUtil 调用的成员，PKCS#7 由 BouncyCastle CMS 完成（DER编码）。
 */
package cn.com.infosec.netsigninterface;

import cn.com.infosec.netsigninterface.util.TrustCerts;

import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class NetSignImpl {
	//最近一次验签通过的签名证书
	private X509Certificate signCert;

	/**
	 * 单签名，detached为true时签名包中不含原文
	 */
	public byte[] GenerateSingleSignedMsg(byte[] plain, ServerKeyStore keyStore, boolean detached) throws Exception {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256with" + keyStore.privateKey.getAlgorithm()).build(keyStore.privateKey),
						keyStore.certificate));
		generator.addCertificate(new JcaX509CertificateHolder(keyStore.certificate));
		return generator.generate(new CMSProcessableByteArray(plain), !detached).getEncoded();
	}

	/**
	 * 验证分离式签名：签名须覆盖plain，签名证书须为trustCerts中的根证书或由其签发；crls不使用
	 */
	public void VerifySingleSignedMsg(byte[] signed, byte[] plain, TrustCerts trustCerts, Object crls) throws Exception {
		CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(plain), signed);
		SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
		X509CertificateHolder holder = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(holder);
		if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert))) {
			throw new SignatureException("签名验证失败");
		}
		if (!trustCerts.isTrusted(cert)) {
			throw new CertificateException("签名证书不受信任：" + cert.getSubjectX500Principal().getName());
		}
		signCert = cert;
	}

	/**
	 * 签名证书信息，1为主题DN
	 */
	public String getSignCertInfo(int type) {
		return type == 1 ? signCert.getSubjectX500Principal().getName() : null;
	}
}
