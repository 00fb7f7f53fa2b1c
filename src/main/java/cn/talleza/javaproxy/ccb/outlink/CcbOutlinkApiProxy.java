/*
 * Turns a JSON request into a call to CcbApiUtil.sendRequest. The connection settings, certificate
 * settings and XML body come from the request's "data" object. The bank's reply is returned as
 * "xmlData" inside a ResJsonPacket, with 200 on success and 501 with the exception message
 * otherwise.
 */
package cn.talleza.javaproxy.ccb.outlink;

import cn.talleza.javaproxy.comm.ResJsonPacket;

import java.io.File;

import net.sf.json.JSONObject;

/**
 * 建行外联接口请求
 */
public class CcbOutlinkApiProxy {
	
	public static ResJsonPacket sendRequest(JSONObject reqJSONObj){
		ResJsonPacket resJsonPacket=new ResJsonPacket();
		JSONObject reqData=reqJSONObj.getJSONObject("data");
		String reqXmlData=reqData.getString("data");
		
		String serverUrl=reqData.getString("serverUrl");
		String custId=reqData.getString("custId");
		String operId=reqData.getString("operId");
		String certFileName=reqData.getString("certFileName");
		String certFilePsw=reqData.getString("certFilePsw");

		String sendResult="";
		
		// A missing certificate file is reported at once with code 501 and no data object, before
		// any bank call is made.
		File certFile=new File(certFileName);
		if(!certFile.exists()){
			resJsonPacket.setMessage("证书文件"+certFileName+"不存在");
			resJsonPacket.setStatus(false);
			resJsonPacket.setCode(501);
			return(resJsonPacket);
		}
		
		try{
			// config.xml is looked up in the working directory, e.g. user.dir "/opt/app" gives
			// "/opt/app/config.xml".
			String apiConfigFile =System.getProperty("user.dir")  
					+ File.separatorChar + "config.xml";  
			sendResult=CcbApiUtil.sendRequest(serverUrl, custId, operId, certFileName, certFilePsw, apiConfigFile,reqXmlData);
			resJsonPacket.setStatus(true);
			resJsonPacket.setCode(200);
			
		}catch(Exception ex){
			resJsonPacket.setMessage(ex.getMessage());
			resJsonPacket.setStatus(false);
			resJsonPacket.setCode(501);	
		}
		
		JSONObject resData=new JSONObject();
		resData.accumulate("xmlData", sendResult);
		
		resJsonPacket.setData(resData);
		return resJsonPacket;
	}
}
