/*
 * 替身：建行外联平台客户端 com.ccb.wlpt.RequestProcess（厂商jar无法获得）。
 * initFileCert 打开PKCS#12证书并保留其密钥，不读取apiConfigFile；
 * sendRequest 把XML（UTF-8）POST到serverUrl，https时以该证书作客户端证书，返回应答内容。
 */
package com.ccb.wlpt;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class RequestProcess {
	private static SSLSocketFactory socketFactory;

	/**
	 * 证书用口令打开时返回""，否则返回原因
	 */
	public static String initFileCert(String custId, String operId, String certFileName, String certFilePsw,
			String apiConfigFile) {
		try (InputStream in = new FileInputStream(certFileName)) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, certFilePsw.toCharArray());
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(store, certFilePsw.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagers.getKeyManagers(), null, null);
			socketFactory = context.getSocketFactory();
			return "";
		} catch (Exception e) {
			return String.valueOf(e);
		}
	}

	/**
	 * 连接失败时抛出UncheckedIOException
	 */
	public static String sendRequest(String serverUrl, String xml) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl).openConnection();
			if (conn instanceof HttpsURLConnection) {
				((HttpsURLConnection) conn).setSSLSocketFactory(socketFactory);
			}
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(xml.getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = conn.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
				scanner.useDelimiter("\\A");
				return scanner.hasNext() ? scanner.next() : "";
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
