/*
 * 替身：信安世纪工具类 cn.com.infosec.util.Base64（厂商jar无法获得），转用JDK的Base64。
 */
package cn.com.infosec.util;

public class Base64 {
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * 解码，允许换行
	 */
	public static byte[] decode(byte[] data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
