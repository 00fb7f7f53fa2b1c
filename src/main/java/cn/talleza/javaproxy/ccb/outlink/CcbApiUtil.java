/*
 * Sends one XML request through RequestProcess after loading its certificate, and the certificate
 * is loaded again on every call before sending.
 */
package cn.talleza.javaproxy.ccb.outlink;

import com.ccb.wlpt.RequestProcess;

public class CcbApiUtil {
	
	public static String sendRequest(String serverUrl,String custId, String operId,String certFileName,String certFilePsw,
			String apiConfigFile,String reqXmlData){
		// An empty result means success; any other text is the failure reason.
		String iniResult=RequestProcess.initFileCert(custId, operId, certFileName, certFilePsw, apiConfigFile);
		
		// 初始化证书失败时抛出原因
		if(!"".equals(iniResult)){
			throw new RuntimeException("初始化证书失败："+iniResult);
		}
		
		String sendResult=RequestProcess.sendRequest(serverUrl, reqXmlData);
		return(sendResult);
	}
}
