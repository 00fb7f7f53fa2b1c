/*
 * 替身：信安世纪 NetSign 接口 cn.com.infosec.netsigninterface.ServerKeyStoreFactory（厂商jar无法获得）。
 */
package cn.com.infosec.netsigninterface;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class ServerKeyStoreFactory {
	/**
	 * 读取PKCS#12，取第一个条目的私钥和证书；口令错误时抛出异常
	 */
	public static ServerKeyStore generatePKCS12ServerKeyStore(InputStream in, char[] password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(in, password);
		String alias = store.aliases().nextElement();
		return new ServerKeyStore((PrivateKey) store.getKey(alias, password), (X509Certificate) store.getCertificate(alias));
	}
}
