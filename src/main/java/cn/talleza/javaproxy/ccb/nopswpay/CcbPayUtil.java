/*
 * Thin wrapper over the bank's MCipherEncryptor and MCipherDecryptor. Each call builds a fresh
 * cipher object from the given key string and runs it over one data string. Every checked
 * exception passes up to the caller, which in CcbNoPswPayProxy becomes a 501 response.
 */
package cn.talleza.javaproxy.ccb.nopswpay;

import COM.CCB.EnDecryptAlgorithm.MCipherDecryptor;
import COM.CCB.EnDecryptAlgorithm.MCipherEncryptor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * 建行加解密
 */
public class CcbPayUtil {
	public static String doEncrypt(String key, String data)
			throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, ShortBufferException,
			IllegalBlockSizeException, BadPaddingException,
			NoSuchProviderException, InvalidAlgorithmParameterException, UnsupportedEncodingException {

	
		MCipherEncryptor ccbEncryptor = new MCipherEncryptor(key);
		
		String sign=ccbEncryptor.doEncrypt(data);
		
		return (sign);
	}
	
	public static String doDecode(String key, String data)
			throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, ShortBufferException,
			IllegalBlockSizeException, BadPaddingException,
			NoSuchProviderException, InvalidAlgorithmParameterException, IOException {

		

		MCipherDecryptor ccbDecryptor = new MCipherDecryptor(key);
		
		// ISO-8859-1 maps each char from U+0000 to U+00FF to the single byte of the same value, so
		// getBytes recovers the decryptor's bytes one for one before they are read as GBK text; a
		// multi-byte GBK character would otherwise stay split into separate chars.
		String de = ccbDecryptor.getDecodeString(data);
		
		// 解密结果按ISO-8859-1取回原始字节，再以GBK解码
		byte tempByte[] = de.getBytes("ISO-8859-1");
		
		return  new  String(tempByte, "GBK"); 
	}
}
