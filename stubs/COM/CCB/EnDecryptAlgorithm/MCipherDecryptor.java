/*
 * 替身：建行无密码支付加解密 COM.CCB.EnDecryptAlgorithm.MCipherDecryptor（厂商jar无法获得）。
 * 解 MCipherEncryptor 的密文（算法见该文件），明文字节以ISO-8859-1字符串返回，由调用方转回GBK。
 */
package COM.CCB.EnDecryptAlgorithm;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MCipherDecryptor {
	private final SecretKeySpec key;

	public MCipherDecryptor(String key) throws NoSuchAlgorithmException {
		this.key = MCipherEncryptor.keyOf(key);
	}

	/**
	 * 密钥不对或密文损坏时抛出JCE异常
	 */
	public String getDecodeString(String data) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		byte[] in;
		try {
			in = Base64.getUrlDecoder().decode(data);
		} catch (IllegalArgumentException e) {
			throw new IllegalBlockSizeException("密文格式错误：" + e.getMessage());
		}
		if (in.length < MCipherEncryptor.IV_LENGTH) {
			throw new IllegalBlockSizeException("密文长度不足");
		}
		Cipher cipher = Cipher.getInstance(MCipherEncryptor.TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, MCipherEncryptor.IV_LENGTH));
		byte[] plain = cipher.doFinal(in, MCipherEncryptor.IV_LENGTH, in.length - MCipherEncryptor.IV_LENGTH);
		return new String(plain, StandardCharsets.ISO_8859_1);
	}
}
