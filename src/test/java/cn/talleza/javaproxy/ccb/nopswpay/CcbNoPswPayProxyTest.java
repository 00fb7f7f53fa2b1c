/*
 * Checks that CcbNoPswPayProxy.encrypt and decode round-trip text containing Chinese under a hex
 * key string, both returning their result in the "sign" field. Decoding answers 501 with some
 * message for a different key, a ciphertext with one character changed, and text that is not
 * Base64.
 */
package cn.talleza.javaproxy.ccb.nopswpay;

import static cn.talleza.javaproxy.comm.TestRequest.of;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.talleza.javaproxy.comm.ResJsonPacket;

import org.junit.Test;

public class CcbNoPswPayProxyTest {
	private static final String KEY = "30819d300d06092a864886f70d010101050003818b0030818702818100";
	private static final String DATA = "MERCHANTID=105000000000001&ORDERID=停车20261210&PAYMENT=10.00";
	private final CcbNoPswPayProxy proxy = new CcbNoPswPayProxy();

	private String encrypt() {
		ResJsonPacket encrypted = proxy.encrypt(of("key", KEY, "data", DATA));
		assertEquals(200, encrypted.getCode());
		return encrypted.getData().getString("sign");
	}

	@Test
	public void encryptedTextIsUrlSafeAndDecodesToTheChineseText() {
		String cipher = encrypt();
		// The ciphertext may hold only the URL-safe Base64 alphabet, with no '=' padding, '+' or
		// '/'.
		assertTrue(cipher.matches("[A-Za-z0-9_-]+"));
		ResJsonPacket decoded = proxy.decode(of("key", KEY, "data", cipher));
		assertEquals(200, decoded.getCode());
		assertEquals(DATA, decoded.getData().getString("sign"));
	}

	@Test
	public void refusesAnotherKeyAndDamagedCiphertext() {
		String cipher = encrypt();
		// Puts 'A' at index 20, or 'B' when it already is 'A', so one character of the ciphertext
		// changes.
		String damaged = cipher.substring(0, 20) + (cipher.charAt(20) == 'A' ? 'B' : 'A') + cipher.substring(21);
		for (ResJsonPacket refused : new ResJsonPacket[] {proxy.decode(of("key", KEY + "0", "data", cipher)),
				proxy.decode(of("key", KEY, "data", damaged)), proxy.decode(of("key", KEY, "data", "@@"))}) {
			assertEquals(501, refused.getCode());
			assertNotNull(refused.getMessage());
		}
	}
}
