/*
 * 替身：建行无密码支付加解密 COM.CCB.EnDecryptAlgorithm.MCipherEncryptor（厂商jar无法获得）。
 * 本替身自定的算法：AES-128/GCM，密钥为密钥串UTF-8的SHA-256前16字节；
 * 明文按GBK编码，结果为 URL安全Base64(12字节IV || 密文和校验值)，无填充。
 */
package COM.CCB.EnDecryptAlgorithm;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MCipherEncryptor {
	static final String TRANSFORMATION = "AES/GCM/NoPadding";
	static final int IV_LENGTH = 12;

	private final SecretKeySpec key;

	public MCipherEncryptor(String key) throws NoSuchAlgorithmException {
		this.key = keyOf(key);
	}

	static SecretKeySpec keyOf(String key) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	public String doEncrypt(String data) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
		byte[] encrypted = cipher.doFinal(data.getBytes("GBK"));
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
	}
}
