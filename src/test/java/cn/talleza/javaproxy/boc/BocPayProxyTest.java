/*
 * Round-trips BocPayProxy: encrypt signs the data with the key in signer.p12 and returns "sign",
 * and verify checks it against a certificate file. Signing failures answer 501 "签名出错", while every
 * verify refusal answers 500 "验签失败", so the two methods use different failure codes.
 */
package cn.talleza.javaproxy.boc;

import static cn.talleza.javaproxy.comm.TestRequest.OTHER_CER;
import static cn.talleza.javaproxy.comm.TestRequest.PASSWORD;
import static cn.talleza.javaproxy.comm.TestRequest.SIGNER_CER;
import static cn.talleza.javaproxy.comm.TestRequest.SIGNER_P12;
import static cn.talleza.javaproxy.comm.TestRequest.of;
import static org.junit.Assert.assertEquals;

import cn.talleza.javaproxy.comm.ResJsonPacket;

import org.junit.Test;

public class BocPayProxyTest {
	private static final String DATA = "orderNo|orderTime|curCode|orderAmount|merchantNo";
	private final BocPayProxy proxy = new BocPayProxy();

	private String sign() {
		ResJsonPacket signed = proxy.encrypt(of("pfxPath", SIGNER_P12, "pfxpwd", PASSWORD, "data", DATA));
		assertEquals(200, signed.getCode());
		return signed.getData().getString("sign");
	}

	@Test
	public void signatureVerifiesWithTheSignersCertificate() {
		ResJsonPacket verified = proxy.verify(of("certPath", SIGNER_CER, "sign", sign(), "data", DATA));
		assertEquals(200, verified.getCode());
	}

	@Test
	public void refusesWrongPasswordOtherDataOtherSignerAndEmptySign() {
		ResJsonPacket wrongPassword = proxy.encrypt(of("pfxPath", SIGNER_P12, "pfxpwd", "wrong", "data", DATA));
		assertEquals(501, wrongPassword.getCode());
		assertEquals("签名出错", wrongPassword.getMessage());

		String sign = sign();
		// Each case changes one input from the good call: the data with an extra field appended,
		// another signer's certificate, or an empty signature.
		for (ResJsonPacket refused : new ResJsonPacket[] {
				proxy.verify(of("certPath", SIGNER_CER, "sign", sign, "data", DATA + "|1")),
				proxy.verify(of("certPath", OTHER_CER, "sign", sign, "data", DATA)),
				proxy.verify(of("certPath", SIGNER_CER, "sign", "", "data", DATA)) }) {
			assertEquals(500, refused.getCode());
			assertEquals("验签失败", refused.getMessage());
		}
	}
}
