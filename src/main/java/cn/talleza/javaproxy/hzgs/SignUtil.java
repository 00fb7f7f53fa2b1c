/*
 * Wraps the native-backed GACrypto engine in static calls for a token-based gateway exchange. The
 * exchange has two stages: the platform's public-key blob encrypts an appid/appSecret request, and
 * the returned token is parsed for its SM4 key. Business JSON is then packaged, SM4-encrypted and
 * posted with that token in a Token header. Every method first calls GACrypto.init with the key
 * files, credentials and password, so all calls share one process-wide engine whose keys are
 * re-read each time. Failures inside the try blocks are logged and rethrown wrapped in a plain
 * Exception.
 */
package cn.talleza.javaproxy.hzgs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import ga.crypto.Base64ImageUtils;
import ga.crypto.GACrypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignUtil {

	private static final Logger logger = LoggerFactory.getLogger(SignUtil.class);
	
	/**
	 * 单独加密
	 * @param data
	 */
	public static String encrypt(String data,
			String appid,
			String appsecret,
			String localPassword,
			String localPrivateKey,
			String localPublicKey,
			String publicKey, 
			String publicPassword,
			String sm4key) throws Exception {
		// Both checks run before the try block, so these two messages reach the caller as they are
		// instead of being wrapped as 签名出错.
		if(StringUtils.isEmpty(data)) {
			throw new Exception("加密内容为空。");
		}
		if(StringUtils.isEmpty(sm4key)) {
			throw new Exception("SM4密钥为空。");
		}
		try {
			GACrypto crypto = GACrypto.init(localPrivateKey, localPublicKey, appid, appsecret, localPassword);
			logger.info("准备加密，签名原文："+data);
			// Package uses the engine's salt and the private key it read from the key file. Its
			// text result is re-encoded as US-ASCII for KeyEncrypt, so any non-ASCII character in
			// it would become '?'.
			String packaged = crypto.Package(data.getBytes(StandardCharsets.UTF_8));
			logger.info("传输到平台的业务数据打包:"+packaged);
			// sm4key arrives Base64-encoded and is decoded here. KeyEncrypt Base64-encodes it
			// again before handing it to native code, so it must be valid Base64 or an
			// IllegalArgumentException is wrapped below.
			String signData = crypto.KeyEncrypt(packaged.getBytes(StandardCharsets.US_ASCII), Base64.getDecoder().decode(sm4key));
			logger.info("传输到平台的业务数据密文生成结果："+signData);
			return signData;
		}catch (Exception e) {
			logger.error("签名出错：", e);
			throw new Exception("签名出错", e);
		}
	}
	
	/**
	 * 生成Token请求密文
	 */
	public static String encryptToken(String appid,
			String appsecret,
			String localPassword,
			String localPrivateKey,
			String localPublicKey,
			String publicKey,
			String publicPassword
			
			) throws Exception {
		try {
			GACrypto crypto = GACrypto.init(localPrivateKey, localPublicKey, appid, appsecret, localPassword);
			String pk = crypto.Blob2PublicKey(publicKey, publicPassword);
			// appid and appSecret are read from the shared engine, so after the first init they
			// are that first caller's values, not necessarily the parameters passed here.
			String data = "{\"appid\":\"" + crypto.getAppId() + "\",\"appSecret\":\"" + crypto.getAppSecret() + "\"}";
			logger.info("准备Token请求加密，appid："+crypto.getAppId());
			// getBytes() without a charset uses the platform default encoding.
			String signData = crypto.encrypt(data.getBytes(), pk);
			logger.info("Token请求加密结果："+signData);
			return signData;
		}catch (Exception e) {
			logger.error("签名出错：", e);
			throw new Exception("签名出错", e);
		}
	}
	
	/**
	 * 
	 * 解密token
	 * @param data
	 */
	public static String decryptToken(String data,
			String appid,
			String appsecret,
			String localPassword,
			String localPrivateKey,
			String localPublicKey
			) throws Exception {
		if(StringUtils.isEmpty(data)) {
			throw new Exception("Token为空。");
		}
		try {
			GACrypto crypto = GACrypto.init(localPrivateKey, localPublicKey, appid, appsecret, localPassword);
			logger.info("准备Token应答解密，密文："+data);
			// ParseToken checks the token against the engine's appId, salt and private key and
			// returns the text it decodes.
			String str = crypto.ParseToken(data);
			logger.info("密文解密完成");
			return str;
		}catch (Exception e) {
			logger.error("解密出错：", e);
			throw new Exception("解密出错", e);
		}
	}
	
	
	/**
	 * 请求Token
	 */
	public static String requestToken(String appid,
			String appsecret,
			String localPassword,
			String localPrivateKey,
			String localPublicKey,
			String publicKey, 
			String publicPassword,
			String url) throws Exception {
		try {
			GACrypto crypto = GACrypto.init(localPrivateKey, localPublicKey, appid, appsecret, localPassword);
			String pk = crypto.Blob2PublicKey(publicKey, publicPassword);
			String data = "{\"appid\":\"" + crypto.getAppId() + "\",\"appSecret\":\"" + crypto.getAppSecret() + "\"}";
			logger.info("准备Token请求加密，appid："+crypto.getAppId());
			String signData = crypto.encrypt(data.getBytes(), pk);
			logger.info("Token请求加密结果："+signData);
			
			// The encrypted request is the whole POST body and no extra headers are sent.
			String tokenResponse = HttpClientUtils.post(url, signData, null);
			JSONObject jsonObject = JSONObject.parseObject(tokenResponse);
			// Success is only the string code "200". A missing code or any other value throws, and
			// the catch below rewraps even that as 签名出错.
			if(StringUtils.equals("200",jsonObject.getString("code"))) {
				String jwtToken = jsonObject.getJSONObject("data").getString("token");
				System.out.printf("jwtToken:%s\n",jwtToken);
				// The engine decodes the token into JSON carrying sm4key. The raw token is
				// returned unchanged because later calls send it as the Token header, paired with
				// the Base64 SM4 key.
				String parseToken = crypto.ParseToken(jwtToken);
				JSONObject parseTokenObject = JSONObject.parseObject(parseToken);
				String sm4KeyString = parseTokenObject.getString("sm4key");
				//{ "token": "xxxxxxxxxxxx", "sm4key": "xxxxxxx" }
				return "{\"token\":\""+jwtToken+"\",\"sm4key\":\""+sm4KeyString+"\"}";
			}else {
				throw new Exception("获取token错误");
			}
			
		}catch (Exception e) {
			logger.error("签名出错：", e);
			throw new Exception("签名出错", e);
		}
	}

	/**
	 * 调用出入口记录上报
	 * @param data
	 */
	public static String requestParkInOut(String appid,
			String appsecret,
			String localPassword,
			String localPrivateKey,
			String localPublicKey,
			String publicKey,
			String publicPassword,
			String url,
			String data,
			String jwtToken,
			String sm4KeyString,
			String[] picFields) throws Exception {
		try {
			GACrypto crypto = GACrypto.init(localPrivateKey, localPublicKey, appid, appsecret, localPassword);
			// Each named field that references image files gets the file content embedded as
			// Base64 before encryption. Fields absent from the JSON are skipped.
			if( picFields != null && picFields.length > 0)
			{
				JSONObject jsonObject = JSONObject.parseObject(data);
				for(int i = 0; i < picFields.length; i ++)
				{
					String picField = picFields[i];
					// SubImageList is treated as an array of image objects, and any other field
					// name as a single image object.
					if("SubImageList".equals(picField))
					{
						JSONArray imageEventInfos = jsonObject.getJSONArray(picField);
						if(imageEventInfos != null && imageEventInfos.size() > 0)
						{
							for(int j = 0; j < imageEventInfos.size(); ++ j)
							{
								JSONObject imageEventInfo = imageEventInfos.getJSONObject(j);
								updateImageEventInfo(imageEventInfo);
								// Each updated object is written back into the array, and the
								// array into the document, before re-serialising.
								imageEventInfos.set(j, imageEventInfo);
							}
							jsonObject.put(picField, imageEventInfos);
						}
					}
					else
					{
						JSONObject imageEventInfo = jsonObject.getJSONObject(picField);
						if(imageEventInfo != null)
						{
							updateImageEventInfo(imageEventInfo);
							jsonObject.put(picField, imageEventInfo);
						}
					}
				}
				
				// The JSON is only re-serialised when picture fields were given; otherwise the
				// caller's string is sent byte for byte.
				data = jsonObject.toString();
				System.out.printf("新的请求参数:%s\n",data);
			}
			byte[] sm4key = Base64.getDecoder().decode(sm4KeyString);
			String packaged = crypto.Package(data.getBytes(StandardCharsets.UTF_8));
			System.out.printf("打包: %s\n", packaged);
			String encrypt = crypto.KeyEncrypt(packaged.getBytes(StandardCharsets.US_ASCII), sm4key);
			System.out.printf("传输到平台的业务数据密文: %s\n", encrypt);
			Map<String, String> header = new HashMap<String, String>();
			// The token obtained from requestToken travels in the Token header, and the SM4
			// ciphertext is the body.
			header.put("Token", jwtToken);
			return HttpClientUtils.post(url, encrypt, header);
		}catch (Exception e) {
			logger.error("签名出错：", e);
			throw new Exception("签名出错", e);
		}
	}

	/**
	 * Normalises backslashes first, so a StoragePath of "D:\pics\a.jpg" becomes "D:/pics/a.jpg"
	 * before the file is read into ImageBaseData. StoragePath must be present or replace throws
	 * NullPointerException. replaceAll treats FileServicePicturePath as a regular expression and
	 * the website value as a replacement string, in which $ and \ are special.
	 */
	private static void updateImageEventInfo(JSONObject imageEventInfo)
	{
		String storagePath = imageEventInfo.getString("StoragePath").replace('\\','/');
        String base64 = Base64ImageUtils.localtoBase64(storagePath);
        imageEventInfo.put("ImageBaseData", base64);
		if(HttpClientUtils.FileServicePicturePath != null)
			imageEventInfo.put("StoragePath", storagePath.replaceAll(HttpClientUtils.FileServicePicturePath, HttpClientUtils.FileServicePictureWebsite));
	}
}
