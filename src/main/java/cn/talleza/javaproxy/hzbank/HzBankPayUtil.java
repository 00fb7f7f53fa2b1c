/*
 * Converts a JSON object into a HashMap with json-lib's JSONObject.toBean and hands the map to
 * SignUtil for signing or verifying.
 */
package cn.talleza.javaproxy.hzbank;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 * 杭州银行加解密功能
 */
public class HzBankPayUtil {

	public static String doEncrypt(String pfxPath, String pfxpwd, JSONObject data) throws Exception {
		Map<String,Object> reqMap=(HashMap<String, Object>) JSONObject.toBean(data, HashMap.class);
		return(SignUtil.dataSign(pfxPath, pfxpwd, reqMap));
	}
	
	public static boolean doVerify(String crlDir,String certPath,String signBankID,
			JSONObject data) {
			// dataVerify removes the "signAture" entry from this map while it works.
			Map<String,Object> reqMap=(HashMap<String, Object>) JSONObject.toBean(data, HashMap.class);
			return(SignUtil.dataVerify(crlDir, certPath, signBankID, reqMap));
	}
}
