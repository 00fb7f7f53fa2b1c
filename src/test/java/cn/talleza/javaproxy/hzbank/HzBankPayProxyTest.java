/*
 * Tests HzBankPayProxy signing a JSON field set with a PKCS#12 key and verifying it. verify takes
 * the fields with the signature added under "signAture", a CRL folder, a trusted certificate and
 * the bank id expected for the signer; encrypt failures answer 501, and every verify refusal
 * answers 500 "验签失败".
 */
package cn.talleza.javaproxy.hzbank;

import static cn.talleza.javaproxy.comm.TestRequest.OTHER_P12;
import static cn.talleza.javaproxy.comm.TestRequest.PASSWORD;
import static cn.talleza.javaproxy.comm.TestRequest.SIGNER_CER;
import static cn.talleza.javaproxy.comm.TestRequest.SIGNER_P12;
import static cn.talleza.javaproxy.comm.TestRequest.of;
import static org.junit.Assert.assertEquals;

import cn.talleza.javaproxy.comm.ResJsonPacket;

import net.sf.json.JSONObject;

import org.junit.Test;

public class HzBankPayProxyTest {
	private static final String BANK_ID = "800000000000001";
	private final HzBankPayProxy proxy = new HzBankPayProxy();

	private static JSONObject fields() {
		JSONObject fields = new JSONObject();
		fields.accumulate("encoding", "UTF-8");
		fields.accumulate("certId", "17010100001");
		fields.accumulate("txnType", "1000");
		return fields;
	}

	private String sign(String pfxPath) {
		ResJsonPacket signed = proxy.encrypt(of("pfxPath", pfxPath, "pfxpwd", PASSWORD, "data", fields()));
		assertEquals(200, signed.getCode());
		return signed.getData().getString("sign");
	}

	private ResJsonPacket verify(String signBankID, JSONObject fields) {
		// signer.cer is passed as certPath, so signatures made with other.p12 are expected to be
		// refused.
		return proxy.verify(of("crlDir", "src/test/resources/", "certPath", SIGNER_CER, "signBankID", signBankID, "data", fields));
	}

	@Test
	public void signedFieldsVerifyForTheBankInTheSignersDn() {
		JSONObject fields = fields();
		fields.accumulate("signAture", sign(SIGNER_P12));
		assertEquals(200, verify(BANK_ID, fields).getCode());
	}

	@Test
	public void refusesWrongPasswordChangedFieldOtherBankMissingSignatureAndUntrustedSigner() {
		ResJsonPacket wrongPassword = proxy.encrypt(of("pfxPath", SIGNER_P12, "pfxpwd", "wrong", "data", fields()));
		assertEquals(501, wrongPassword.getCode());
		assertEquals("签名出错", wrongPassword.getMessage());

		String sign = sign(SIGNER_P12);
		JSONObject changed = fields();
		// put replaces txnType after signing, so the signature no longer covers the fields sent
		// with it.
		changed.put("txnType", "2000");
		changed.accumulate("signAture", sign);
		JSONObject signed = fields();
		signed.accumulate("signAture", sign);
		JSONObject untrusted = fields();
		untrusted.accumulate("signAture", sign(OTHER_P12));
		for (ResJsonPacket refused : new ResJsonPacket[] {verify(BANK_ID, changed), verify("800000000000002", signed),
				verify(BANK_ID, fields()), verify("800000000000002", untrusted)}) {
			assertEquals(500, refused.getCode());
			assertEquals("验签失败", refused.getMessage());
		}
	}
}
