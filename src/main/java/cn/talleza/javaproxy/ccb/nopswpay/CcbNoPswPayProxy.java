/*
 * Wraps CcbPayUtil's cipher calls as JSON handlers. Each method reads "key" and "data" from the
 * request's nested "data" object and runs one cipher call. It returns a ResJsonPacket with code
 * 200, or with 501 and the exception message on failure. Both methods put their output under
 * "sign", including decode.
 */
package cn.talleza.javaproxy.ccb.nopswpay;

import cn.talleza.javaproxy.comm.ResJsonPacket;

import net.sf.json.JSONObject;

/**
 * 建行加解密
 */
public class CcbNoPswPayProxy {
	  
	public ResJsonPacket encrypt(JSONObject reqJSONObj){
		ResJsonPacket resJsonPacket=new ResJsonPacket();
		JSONObject reqData=reqJSONObj.getJSONObject("data");
		
		//公钥
		String key=reqData.getString("key");
		//商户数据
		String data=reqData.getString("data");
		
		//签名
		String sign="";
		// On failure sign stays empty, so the response still carries a "sign" entry holding an
		// empty string.
		try{
			sign=CcbPayUtil.doEncrypt(key, data);
			resJsonPacket.setStatus(true);
			resJsonPacket.setCode(200);
			
		}catch(Exception ex){
			resJsonPacket.setMessage(ex.getMessage());
			resJsonPacket.setStatus(false);
			resJsonPacket.setCode(501);	
		}
		
		JSONObject resData=new JSONObject();
		resData.accumulate("sign", sign);
		
		resJsonPacket.setData(resData);
		return resJsonPacket;
	}
	
	public ResJsonPacket decode(JSONObject reqJSONObj){
		ResJsonPacket resJsonPacket=new ResJsonPacket();
		JSONObject reqData=reqJSONObj.getJSONObject("data");
		String key=reqData.getString("key");
		String data=reqData.getString("data");
		
		String sign="";
		try{
			// The result is the plain text that doDecode has already turned into GBK-decoded text,
			// returned in the same "sign" field that encrypt uses.
			sign=CcbPayUtil.doDecode(key, data);
			resJsonPacket.setStatus(true);
			resJsonPacket.setCode(200);
			
		}catch(Exception ex){
			resJsonPacket.setMessage(ex.getMessage());
			resJsonPacket.setStatus(false);
			resJsonPacket.setCode(501);	
		}
		
		JSONObject resData=new JSONObject();
		resData.accumulate("sign", sign);
		
		resJsonPacket.setData(resData);
		return resJsonPacket;
	}
}
