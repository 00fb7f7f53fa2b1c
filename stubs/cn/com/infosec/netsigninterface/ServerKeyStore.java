/*
 * 替身：信安世纪 NetSign 接口 cn.com.infosec.netsigninterface.ServerKeyStore（厂商jar无法获得）。
 * 持有PKCS#12中的私钥和证书，供 NetSignImpl 签名。
 */
package cn.com.infosec.netsigninterface;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class ServerKeyStore {
	final PrivateKey privateKey;
	final X509Certificate certificate;

	ServerKeyStore(PrivateKey privateKey, X509Certificate certificate) {
		this.privateKey = privateKey;
		this.certificate = certificate;
	}
}
