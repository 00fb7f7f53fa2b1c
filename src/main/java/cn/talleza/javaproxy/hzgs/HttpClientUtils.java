/*
 * Sends a JSON body by HTTP POST and returns the whole response body as one UTF-8 string; two
 * static fields hold picture path settings that calling systems assign.
 */
package cn.talleza.javaproxy.hzgs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;

public class HttpClientUtils {
	//图片在文件服务上的本地路径，及替换后的对外访问地址，由调用系统设置
	public static String FileServicePicturePath;
	public static String FileServicePictureWebsite;

	/**
	 * POST请求，返回应答内容
	 */
	public static String post(String url, String body, Map<String, String> headers) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
		// Caller headers are set after the default, so a Content-Type entry in the map replaces
		// it.
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = conn.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
			// Delimiting at the start of input makes the entire stream one token, and an empty
			// response yields an empty string.
			scanner.useDelimiter("\\A");
			return scanner.hasNext() ? scanner.next() : "";
		}
	}
}
