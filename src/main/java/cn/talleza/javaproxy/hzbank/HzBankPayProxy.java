/*
 * JSON handlers over HzBankPayUtil. encrypt signs the nested "data" object using a PKCS#12 file
 * and its password, then returns the Base64 signature under "sign". verify checks a signed "data"
 * object against a root certificate, a CRL directory and an expected bank ID. Both return 200 on
 * success and 501 on exceptions, while verify uses 500 for a rejected signature.
 */
package cn.talleza.javaproxy.hzbank;

import cn.talleza.javaproxy.comm.ResJsonPacket;

import net.sf.json.JSONObject;

/**
 * 杭州银行加解密功能
 */
public class HzBankPayProxy {
	public ResJsonPacket encrypt(JSONObject reqJSONObj){
		ResJsonPacket resJsonPacket=new ResJsonPacket();
		JSONObject reqData=reqJSONObj.getJSONObject("data");
		String pfxPath=reqData.getString("pfxPath");
		String pfxpwd=reqData.getString("pfxpwd");
		
		JSONObject data=reqData.getJSONObject("data");
		
		String sign="";
		try{
			sign=HzBankPayUtil.doEncrypt(pfxPath, pfxpwd,data);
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
	
	public ResJsonPacket verify(JSONObject reqJSONObj){
		ResJsonPacket resJsonPacket=new ResJsonPacket();
		JSONObject reqData=reqJSONObj.getJSONObject("data");
		String crlDir=reqData.getString("crlDir");
		String certPath=reqData.getString("certPath");
		String signBankID=reqData.getString("signBankID");
		
		JSONObject data=reqData.getJSONObject("data");
		
		
		try{
			// SignUtil.dataVerify turns errors inside its signature check into false, so a bad
			// signature lands in the 500 branch; 501 comes only from failures before that check,
			// such as the map conversion.
			boolean val=HzBankPayUtil.doVerify(crlDir, certPath, signBankID, data);
			if(val){
				resJsonPacket.setStatus(true);
				resJsonPacket.setCode(200);
			}else{
				resJsonPacket.setMessage("验签失败");
				resJsonPacket.setStatus(false);
				resJsonPacket.setCode(500);	
			}
			
		}catch(Exception ex){
			resJsonPacket.setMessage(ex.getMessage());
			resJsonPacket.setStatus(false);
			resJsonPacket.setCode(501);	
		}
		return resJsonPacket;
	}
}
