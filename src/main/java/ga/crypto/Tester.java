/*
 * Runs the whole gateway flow once from the command line with fixed key paths, credentials and
 * URLs. It encrypts the appid/appSecret request with a public key read from a blob and posts it
 * for a token. It then parses the token for its SM4 key, and packages, SM4-encrypts and posts a
 * sample device record with the token header. Each intermediate value is printed; a non-200 token
 * reply prints an error and ends the run.
 */
package ga.crypto;

import cn.talleza.javaproxy.hzgs.HttpClientUtils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Tester {
    public static void main(String[] args) throws IOException {

        // Whatever values are given in this first init become the shared engine's appId, appSecret
        // and salt for the rest of the run.
        GACrypto crypto = GACrypto.init("E:\\sourcecode\\ClientDemo\\src\\main\\resources\\private.pem", "E:\\sourcecode\\ClientDemo\\src\\main\\resources\\public.pem", "YOUR_APP_ID", "YOUR_APP_SECRET", "YOUR_SALT");
        // 这里的公钥是获取到的 Blob 格式的公钥，需要使用引擎方法读取
        String publicKey = crypto.Blob2PublicKey("2023c1329408b57c5f2dc9ec10da36e208d8de9de90d511b0ff1a609ed0c35f1b27cd89f3970532011fed7f98d6dee871f57a8cb668ae5321ac655633e0751a80f3524979d2c56238c4d0361576f828e76208ce363ee75fb816396073e6a5297bcae123a0694f350f559603d7b2aeb534af2ab5df0f13017c4925c06c0a7493ab286c7b3250c72b879da9bb661b4f9ca564942fc2662f6eb", "YOUR_PUBLIC_KEY_PASSWORD");
        // The same request JSON that SignUtil builds, encrypted with the blob-derived key rather
        // than the key file.
        String appInfo = "{\"appid\":\"" + crypto.getAppId() + "\",\"appSecret\":\"" + crypto.getAppSecret() + "\"}";
        String appInfoEncrypt = crypto.encrypt(appInfo.getBytes(), publicKey);
        // A null header map means the token request carries no extra headers.
        String tokenResponse = HttpClientUtils.post("https://gateway.example:8002/uip-wgateway/api/auth/getToken", appInfoEncrypt, null);
        System.out.printf("tokenResponse:%s\n", tokenResponse);
        JSONObject jsonObject = JSONObject.parseObject(tokenResponse);
        // The response code is compared as a string, so a numeric 200 that fastjson returns as
        // "200" also matches.
        if(StringUtils.equals("200",jsonObject.getString("code"))) {
            String jwtToken = jsonObject.getJSONObject("data").getString("token");
            System.out.printf("jwtToken:%s\n",jwtToken);
            String parseToken = crypto.ParseToken(jwtToken);
            System.out.printf("解析token后内容:%s\n", parseToken);
            JSONObject parseTokenObject = JSONObject.parseObject(parseToken);
            String sm4KeyString = parseTokenObject.getString("sm4key");
            System.out.printf("解析token后获得的sm4Key:%s\n", sm4KeyString);
            // The decoded key bytes go to KeyEncrypt, which Base64-encodes them again for the
            // native call.
            byte[] sm4key = Base64.getDecoder().decode(sm4KeyString);

            String data = "{\"ApeID\":\"01311\",\"Name\":\"测试设备\",\"Longitude\":\"11\",\"Latitude\":\"11\",\"Place\":\"示例区1号\",\"IsOnline\":\"0\",\"FaceCapDirection\":1,\"PositionDetailType\":1,\"Community_Code\":\"33010501000900010000\",\"DataSourceID\":\"77663428\"}";
            // Same order as SignUtil.requestParkInOut: package the UTF-8 data, then SM4-encrypt
            // the packaged text read as US-ASCII.
            String packaged = crypto.Package(data.getBytes(StandardCharsets.UTF_8));
            System.out.printf("打包: %s\n", packaged);
            String encrypt = crypto.KeyEncrypt(packaged.getBytes(StandardCharsets.US_ASCII), sm4key);
            System.out.printf("传输到平台的业务数据密文: %s\n", encrypt);
            Map<String, String> header = new HashMap<String, String>();
            header.put("Token", jwtToken);
            // The ciphertext is the body and the raw token goes in the Token header, as in the
            // business calls of SignUtil.
            String response = HttpClientUtils.post("https://gateway.example:8002/uip-wgateway/api/deviceInfo/save", encrypt, header);
            System.out.printf("业务接口返回：%s\n", response);
        }
        else
        {
            // The token reply is not parsed further on failure; only this message is printed
            // before returning.
            System.out.println("获取token错误");
            return;
        }
    }
}
