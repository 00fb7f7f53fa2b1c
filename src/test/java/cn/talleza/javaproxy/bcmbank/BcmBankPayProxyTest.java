/*
 * Exercises BcmBankPayProxy: encrypt signs DATA for a merchant listed in bocom.xml and returns the
 * signature under "sign", and verify reads the signed text back out of that signature alone into
 * "verifyResult". Every refusal here answers code 501 with a fixed message.
 */
package cn.talleza.javaproxy.bcmbank;

import static cn.talleza.javaproxy.comm.TestRequest.of;
import static org.junit.Assert.assertEquals;

import cn.talleza.javaproxy.comm.ResJsonPacket;

import org.junit.Test;

public class BcmBankPayProxyTest {
	private static final String CONFIG = "src/test/resources/bocom.xml";
	private static final String DATA = "301310063009501|订单20261210001|100.00";
	private final BcmBankPayProxy proxy = new BcmBankPayProxy();

	private String sign(String merCertId) {
		// Reads "sign" without checking the code, so this helper only suits merchants whose
		// signing succeeds.
		return proxy.encrypt(of("merCertId", merCertId, "xmlConfigPath", CONFIG, "signData", DATA)).getData().getString("sign");
	}

	@Test
	public void attachedSignatureVerifiesToTheSignedText() {
		ResJsonPacket verified = proxy.verify(of("verifyData", sign("301310063009501"), "xmlConfigPath", CONFIG));
		assertEquals(200, verified.getCode());
		assertEquals(DATA, verified.getData().getString("verifyResult"));
	}

	@Test
	public void refusesUnknownMerchantChangedOrUntrustedSignatureAndMissingConfig() {
		ResJsonPacket unknown = proxy.encrypt(of("merCertId", "nobody", "xmlConfigPath", CONFIG, "signData", DATA));
		assertEquals(501, unknown.getCode());
		assertEquals("加签失败", unknown.getMessage());

		String sign = sign("301310063009501");
		// Replaces the character at index 100 with 'A', or with 'B' when it already is 'A', so
		// exactly one Base64 character of the signature differs.
		String changed = sign.substring(0, 100) + (sign.charAt(100) == 'A' ? 'B' : 'A') + sign.substring(101);
		for (String refused : new String[] {changed, sign("untrusted")}) {
			ResJsonPacket packet = proxy.verify(of("verifyData", refused, "xmlConfigPath", CONFIG));
			assertEquals(501, packet.getCode());
			assertEquals("验签失败", packet.getMessage());
		}

		// A config path that does not exist also makes verify answer 501.
		assertEquals(501, proxy.verify(of("verifyData", sign, "xmlConfigPath", "src/test/resources/none.xml")).getCode());
	}
}
