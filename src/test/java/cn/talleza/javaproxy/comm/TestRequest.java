/*
 * Holds the key-store paths and password shared by the proxy tests and builds their request JSON.
 */
package cn.talleza.javaproxy.comm;

import net.sf.json.JSONObject;

/**
 * 组装代理的请求 {"data":{键:值,...}}
 */
public class TestRequest {
	public static final String SIGNER_P12 = "src/test/resources/signer.p12";
	public static final String SIGNER_CER = "src/test/resources/signer.cer";
	public static final String OTHER_P12 = "src/test/resources/other.p12";
	public static final String OTHER_CER = "src/test/resources/other.cer";
	public static final String PASSWORD = "123456";

	/**
	 * Reads the arguments as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException,
	 * and a repeated key is accumulated into an array rather than replaced.
	 */
	public static JSONObject of(Object... keyValues) {
		JSONObject data = new JSONObject();
		for (int i = 0; i < keyValues.length; i += 2) {
			data.accumulate((String) keyValues[i], keyValues[i + 1]);
		}
		JSONObject request = new JSONObject();
		request.accumulate("data", data);
		return request;
	}
}
