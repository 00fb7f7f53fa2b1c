/*
 * 替身：信安世纪 NetSign 接口 cn.com.infosec.netsigninterface.util.TrustConfig（厂商jar无法获得）。
 * 本替身不做CRL检查：CRL目录、CRL分发点和下载间隔只保存，不使用。
 */
package cn.com.infosec.netsigninterface.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class TrustConfig {
	private String crlDir;
	private String isCrlDp;
	private String crlDownloadInterval;
	X509Certificate rootCert;

	public void setcrldir(String crlDir) {
		this.crlDir = crlDir;
	}

	public void setiscrldp(String isCrlDp) {
		this.isCrlDp = isCrlDp;
	}

	public void setcrldownloadinterval(String crlDownloadInterval) {
		this.crlDownloadInterval = crlDownloadInterval;
	}

	/**
	 * 读取根证书（DER或PEM）
	 */
	public void setrootcert(String path) throws Exception {
		try (InputStream in = new FileInputStream(path)) {
			rootCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	public String getrootcertdn() {
		return rootCert.getSubjectX500Principal().getName();
	}
}
