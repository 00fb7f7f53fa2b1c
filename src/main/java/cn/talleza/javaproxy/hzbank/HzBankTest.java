/*
 * Manual round-trip check. main builds a signing request, prints the packet returned by
 * HzBankPayProxy.encrypt, and then feeds that signature into a verification request. It prints the
 * packet returned by verify as well. Both calls need the listed certificate files to exist on
 * disk.
 */
package cn.talleza.javaproxy.hzbank;

import cn.talleza.javaproxy.comm.ResJsonPacket;

import net.sf.json.JSONObject;

public class HzBankTest {
	public static void main(String[] args){
		String pfxPath="E:\\01_研发库\\软件部\\车安通\\trunk\\1.立项阶段\\杭州银行\\ifsp-paydemo2(1)(1)\\ifsp-paydemo2\\YOUR_MERCHANT_ID.pfx";
		String pfxpwd="YOUR_PFX_PASSWORD";
		JSONObject reqJSONObj=new JSONObject();
		
		JSONObject data=new JSONObject();
		data.accumulate("pfxPath", pfxPath);
		data.accumulate("pfxpwd", pfxpwd);
		
		//请修改相关内容
		JSONObject subData=new JSONObject();
		subData.accumulate("encoding", "UTF-8");
		subData.accumulate("sdkAppId", "YOUR_SDK_APP_ID");
		subData.accumulate("certId", "17010100001");
		subData.accumulate("txnType", "1000");
		subData.accumulate("txnSubType", "100000");
		
		data.accumulate("data", subData);
		
		reqJSONObj.accumulate("data", data);
		
		HzBankPayProxy proxy=new HzBankPayProxy();
		ResJsonPacket res=proxy.encrypt(reqJSONObj);
		System.out.print(res.toJObject().toString());
		
		//验签
		String crlDir="E:\\01_研发库\\软件部\\车安通\\trunk\\1.立项阶段\\杭州银行\\ifsp-paydemo2(1)(1)\\ifsp-paydemo2\\";
		String certPath="E:\\01_研发库\\软件部\\车安通\\trunk\\1.立项阶段\\杭州银行\\ifsp-paydemo2(1)(1)\\ifsp-paydemo2\\TESTCA_NEW.cer";
		String signBankID="YOUR_MERCHANT_ID";
		
		// If signing failed, sign is an empty string, so verify returns false with code 500 and
		// message 验签失败 rather than throwing.
		String signS=res.getData().getString("sign");
		
		reqJSONObj=new JSONObject();
		
		data=new JSONObject();
		data.accumulate("crlDir", crlDir);
		data.accumulate("certPath", certPath);
		data.accumulate("signBankID", signBankID);
		
		//请核对相关内容
		subData=new JSONObject();
		// These fields must match the signed ones exactly, because verification rebuilds the same
		// sorted key=value string with signAture left out; any changed value makes the check fail.
		subData.accumulate("encoding", "UTF-8");
		subData.accumulate("sdkAppId", "YOUR_SDK_APP_ID");
		subData.accumulate("certId", "17010100001");
		subData.accumulate("txnType", "1000");
		subData.accumulate("txnSubType", "100000");
		subData.accumulate("signAture", signS);
		
		data.accumulate("data", subData);
		
		reqJSONObj.accumulate("data", data);
		res=proxy.verify(reqJSONObj);
		System.out.print(res.toJObject().toString());
	}
}
