/*
 * Drives SignUtil end to end against two local PlatformGateway instances built from the keys and
 * settings in GACryptoTest. One gateway shares the app secret and the other was registered with a
 * different one, so token requests to it are refused. The tests cover SM4 packaging of data, a
 * token request encrypted for the platform key, decrypting a returned token, and saving a park
 * in/out record whose pictures are read from disk through static picture settings of
 * HttpClientUtils.
 */
package cn.talleza.javaproxy.hzgs;

import static ga.crypto.GACryptoTest.APP_ID;
import static ga.crypto.GACryptoTest.APP_SECRET;
import static ga.crypto.GACryptoTest.DIR;
import static ga.crypto.GACryptoTest.PLATFORM_PASSWORD;
import static ga.crypto.GACryptoTest.SALT;
import static ga.crypto.GACryptoTest.blob;
import static ga.crypto.GACryptoTest.crypto;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;

import ga.crypto.GACrypto;
import ga.crypto.PlatformGateway;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SignUtilTest {
	private static final String APP_PRIVATE = DIR + "app.pem";
	private static final String APP_PUBLIC = DIR + "app_pub.pem";
	private static final String SM4KEY = "MTIzNDU2Nzg5MDEyMzQ1Ng==";
	private static final String DATA = "{\"ApeID\":\"01311\",\"Name\":\"测试设备\"}";
	private static PlatformGateway gateway;
	private static PlatformGateway otherGateway;
	private static String url;
	private static String otherUrl;

	@BeforeClass
	public static void startGateways() throws Exception {
		gateway = new PlatformGateway(DIR + "platform.pem", "", APP_PUBLIC, APP_ID, APP_SECRET, SALT);
		// start(0) binds a free port and returns it, and the gateway URL is built from that port.
		url = "http://127.0.0.1:" + gateway.start(0) + "/uip-wgateway/api/";
		//登记了另一个appSecret的网关，拒绝本应用
		otherGateway = new PlatformGateway(DIR + "platform.pem", "", APP_PUBLIC, APP_ID, "another-secret", SALT);
		otherUrl = "http://127.0.0.1:" + otherGateway.start(0) + "/uip-wgateway/api/";
	}

	@AfterClass
	public static void stopGateways() {
		gateway.stop();
		otherGateway.stop();
		// The picture settings are static, so they are reset here to keep them from leaking into
		// other test classes.
		HttpClientUtils.FileServicePicturePath = null;
		HttpClientUtils.FileServicePictureWebsite = null;
	}

	private static JSONObject requestToken(String gatewayUrl) throws Exception {
		return JSONObject.parseObject(SignUtil.requestToken(APP_ID, APP_SECRET, SALT, APP_PRIVATE, APP_PUBLIC,
				blob("platform_pub.hex"), PLATFORM_PASSWORD, gatewayUrl + "auth/getToken"));
	}

	/**
	 * fail throws AssertionError, which is not an Exception, so a call that returns normally still
	 * fails the test instead of being caught below.
	 */
	private static void assertRefused(String message, Callable<String> call) {
		try {
			call.call();
			fail("应抛出：" + message);
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void encryptedPackageOpensWithTheSm4Key() throws Exception {
		String encrypted = SignUtil.encrypt(DATA, APP_ID, APP_SECRET, SALT, APP_PRIVATE, APP_PUBLIC, null, null, SM4KEY);
		GACrypto crypto = crypto();
		// Reverses encrypt by hand: SM4-decrypting with the decoded key gives an ASCII package
		// string, and UnPackage of that must yield the original UTF-8 bytes.
		String packaged = new String(crypto.KeyDecrypt(encrypted, Base64.getDecoder().decode(SM4KEY)), StandardCharsets.US_ASCII);
		assertArrayEquals(DATA.getBytes(StandardCharsets.UTF_8), crypto.UnPackage(packaged));
	}

	@Test
	public void tokenRequestOpensWithThePlatformKey() throws Exception {
		String encrypted = SignUtil.encryptToken(APP_ID, APP_SECRET, SALT, APP_PRIVATE, APP_PUBLIC,
				blob("platform_pub.hex"), PLATFORM_PASSWORD);
		JSONObject answer = JSONObject.parseObject(HttpClientUtils.post(url + "auth/getToken", encrypted, null));
		assertEquals("200", answer.getString("code"));
	}

	@Test
	public void gatewayTokenCarriesTheAppidAndSm4Key() throws Exception {
		JSONObject token = requestToken(url);
		JSONObject payload = JSONObject.parseObject(
				SignUtil.decryptToken(token.getString("token"), APP_ID, APP_SECRET, SALT, APP_PRIVATE, APP_PUBLIC));
		assertEquals(APP_ID, payload.getString("appid"));
		assertEquals(token.getString("sm4key"), payload.getString("sm4key"));
		// The token carries the same sm4key the gateway returned beside it, and that key must
		// decode to 16 bytes.
		assertEquals(16, Base64.getDecoder().decode(payload.getString("sm4key")).length);
	}

	@Test
	public void parkInOutRecordReachesTheGatewayWithItsPictures() throws Exception {
		File picture = File.createTempFile("park", ".jpg");
		picture.deleteOnExit();
		byte[] image = {(byte) 0xff, (byte) 0xd8, 1, 2, 3};
		Files.write(picture.toPath(), image);
		// Backslashes become slashes so Windows temp paths take the same form as the StoragePath
		// values in the JSON.
		String folder = picture.getParent().replace('\\', '/');
		HttpClientUtils.FileServicePicturePath = folder;
		HttpClientUtils.FileServicePictureWebsite = "http://files.example";
		String storagePath = picture.getPath().replace('\\', '/');
		String data = "{\"PlateNo\":\"浙A12345\",\"Pic\":{\"StoragePath\":\"" + storagePath
				+ "\"},\"SubImageList\":[{\"StoragePath\":\"" + storagePath + "\"}]}";

		JSONObject token = requestToken(url);
		JSONObject answer = JSONObject.parseObject(SignUtil.requestParkInOut(APP_ID, APP_SECRET, SALT, APP_PRIVATE, APP_PUBLIC,
				null, null, url + "parkInOut/save", data, token.getString("token"), token.getString("sm4key"),
				new String[] {"Pic", "SubImageList"}));
		assertEquals("200", answer.getString("code"));
		JSONObject record = answer.getJSONObject("data");
		assertEquals("浙A12345", record.getString("PlateNo"));
		String website = "http://files.example/" + picture.getName();
		for (JSONObject pic : new JSONObject[] {record.getJSONObject("Pic"), record.getJSONArray("SubImageList").getJSONObject(0)}) {
			assertEquals(Base64.getEncoder().encodeToString(image), pic.getString("ImageBaseData"));
			assertEquals(website, pic.getString("StoragePath"));
		}
	}

	@Test
	public void refusesEmptyInputsAndARefusingGateway() throws Exception {
		assertRefused("加密内容为空。", () -> SignUtil.encrypt("", APP_ID, APP_SECRET, SALT, APP_PRIVATE, APP_PUBLIC, null, null, SM4KEY));
		assertRefused("SM4密钥为空。", () -> SignUtil.encrypt(DATA, APP_ID, APP_SECRET, SALT, APP_PRIVATE, APP_PUBLIC, null, null, ""));
		assertRefused("Token为空。", () -> SignUtil.decryptToken("", APP_ID, APP_SECRET, SALT, APP_PRIVATE, APP_PUBLIC));
		// Asking the gateway registered with another secret for a token makes requestToken throw
		// "签名出错".
		assertRefused("签名出错", () -> requestToken(otherUrl).toJSONString());

		// An unknown token does not throw; the gateway's answer comes back as text with code
		// "500".
		String unknownToken = SignUtil.requestParkInOut(APP_ID, APP_SECRET, SALT, APP_PRIVATE, APP_PUBLIC, null, null,
				url + "parkInOut/save", DATA, "unknown", SM4KEY, null);
		assertEquals("500", JSONObject.parseObject(unknownToken).getString("code"));
	}
}
