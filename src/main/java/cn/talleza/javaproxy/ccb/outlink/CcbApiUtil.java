package cn.talleza.javaproxy.ccb.outlink;

import com.ccb.wlpt.RequestProcess;

public class CcbApiUtil {
	
	public static String sendRequest(String serverUrl,String custId, String operId,String certFileName,String certFilePsw,
			String apiConfigFile,String reqXmlData){
		String iniResult=RequestProcess.initFileCert(custId, operId, certFileName, certFilePsw, apiConfigFile);
		
		// 初始化证书失败时返回空串
		if(!"".equals(iniResult)){
			return("");
		}
		
		String sendResult=RequestProcess.sendRequest(serverUrl, reqXmlData);
		return(sendResult);
	}
}
