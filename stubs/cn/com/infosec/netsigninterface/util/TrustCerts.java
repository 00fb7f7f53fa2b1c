/*
 * 替身：信安世纪 NetSign 接口 cn.com.infosec.netsigninterface.util.TrustCerts（厂商jar无法获得）。
 * 保存信任的根证书配置（以根证书DN为键的 TrustConfig 表）。
 */
package cn.com.infosec.netsigninterface.util;

import java.security.cert.X509Certificate;
import java.util.Hashtable;

public class TrustCerts {
	private Hashtable<?, ?> trustCertConfig = new Hashtable<>();

	public void setTrustCertConfig(Hashtable<?, ?> trustCertConfig) {
		this.trustCertConfig = trustCertConfig;
	}

	/**
	 * 证书为某个根证书本身，或由它签发
	 */
	public boolean isTrusted(X509Certificate cert) {
		for (Object value : trustCertConfig.values()) {
			X509Certificate root = ((TrustConfig) value).rootCert;
			if (cert.equals(root)) {
				return true;
			}
			try {
				if (cert.getIssuerX500Principal().equals(root.getSubjectX500Principal())) {
					cert.verify(root.getPublicKey());
					return true;
				}
			} catch (Exception e) {
				//不是该根证书签发
			}
		}
		return false;
	}
}
