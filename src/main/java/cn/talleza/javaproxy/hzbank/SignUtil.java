/*
 * Signs and verifies flat key/value messages with the NetSign library. Both directions first
 * reduce the map to one sorted string with coverMap2String, so signer and verifier build identical
 * source text from the same entries. dataSign signs the UTF-8 bytes with a PKCS#12 key and
 * Base64-encodes the result. dataVerify takes the Base64 signature from the "signAture" entry and
 * verifies it against a root certificate. It then compares the bank ID found in the signer's
 * certificate DN.
 */
package cn.talleza.javaproxy.hzbank;

import cn.com.infosec.netsigninterface.NetSignImpl;
import cn.com.infosec.netsigninterface.ServerKeyStore;
import cn.com.infosec.netsigninterface.ServerKeyStoreFactory;
import cn.com.infosec.netsigninterface.util.TrustCerts;
import cn.com.infosec.netsigninterface.util.TrustConfig;
import cn.com.infosec.util.Base64;

import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignUtil {
	private static final Logger logger = LoggerFactory.getLogger(SignUtil.class);

	public static String dataSign(String pfxPath, String pfxpwd, Map<String, Object> data) throws Exception {
		try{
			FileInputStream fpfx = new FileInputStream(pfxPath);
			ServerKeyStore pfxstore = ServerKeyStoreFactory
				    .generatePKCS12ServerKeyStore(fpfx, pfxpwd.toCharArray());
			
			String sourceMsg = coverMap2String(data);
			logger.info("商户签名原文："+sourceMsg);
		   
		    NetSignImpl netsignapi = new NetSignImpl();
			String signMsg = Base64.encode(netsignapi.GenerateSingleSignedMsg(sourceMsg.getBytes("UTF-8"), pfxstore, true));
			logger.info("商户端签名成功！");
			return signMsg;
		} catch (Exception e) {
			logger.error("签名出错：", e);
			// Any failure, such as a wrong path or password, is logged and thrown again, wrapped
			// with the message 签名出错.
			throw new Exception("签名出错", e);
		}
	}
	
    public static boolean dataVerify(String crlDir,String certPath,String signBankID, Map<String,Object> data)
    {
	   // remove takes the signature out of the caller's map; a non-String value would throw
	   // ClassCastException here, before the try block.
	   String signMsg = (String)data.remove("signAture");	   
	   System.out.println("签名的密文"+signMsg);
  	   if(signMsg == null || "".equals(signMsg))
  	   {
  		 logger.info("返回报文签名信息不存在");
  		 return false;
  	   }
  	   String srcMsg = coverMap2String(data);	
  	   logger.info("商户验签原文："+srcMsg);
	   try {
			NetSignImpl netsignapi = new NetSignImpl();
	
			TrustCerts trustCerts = new TrustCerts();
			Hashtable trustConfigTable = new Hashtable();
			TrustConfig trustConfig = new TrustConfig();
			
			trustConfig.setcrldir(crlDir);
			trustConfig.setiscrldp("1");
			trustConfig.setrootcert(certPath);
			trustConfig.setcrldownloadinterval("60000");
			trustConfigTable.put(trustConfig.getrootcertdn(), trustConfig);

			trustCerts.setTrustCertConfig(trustConfigTable);
			netsignapi.VerifySingleSignedMsg(
					Base64.decode(signMsg.getBytes("UTF-8")),
					srcMsg.getBytes("UTF-8"), trustCerts, null);
			
			// 从签名证书DN的方括号中取出银行号
			String bankDN = netsignapi.getSignCertInfo(1);
			String bankID = "";
			logger.info("验签DN:"+ bankDN);
			// The ID is the text between the first "[" and the first "]", e.g. "CN=x[12345]" gives
			// "12345"; a DN lacking either bracket, or starting with "[", leaves bankID empty.
			if (bankDN.indexOf("[") > 0 && bankDN.indexOf("]") > 0) {
					bankID = bankDN.substring(bankDN.indexOf("[") + 1, bankDN.indexOf("]"));
			}
			
			if(!signBankID.equals(bankID)) {
				logger.info("商户端验签失败！");
				return false;
			}
			
		   logger.info("商户端验证签名成功!");
		   return true;

		} catch (Exception e) {
			logger.info("商户端验证异常："+e);
			return false;
		}
    }
	
	public static String  coverMap2String(Map<String,Object> data)
	{
		TreeMap<String,Object> tree = new TreeMap<String,Object>();
		Iterator<Map.Entry<String, Object>> it = data.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String,Object> en = it.next();
			if("signAture".equals(en.getKey().trim()))
				continue;
			tree.put(en.getKey(), en.getValue());
		}
		it = tree.entrySet().iterator();
		StringBuffer sf = new StringBuffer();
		while(it.hasNext()) {
			Map.Entry<String,Object> en = it.next();
			sf.append(en.getKey() + "=" + en.getValue() + "&");
		}
		// Entries are sorted by key with signAture skipped, e.g. {b=2, signAture=s, a=1} gives
		// "a=1&b=2"; substring drops the trailing "&", so an empty map (or one holding only
		// signAture) calls substring(0, -1) and throws.
		return sf.substring(0, sf.length()-1);
	}
	
}
