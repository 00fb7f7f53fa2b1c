/*
 * Runs CcbOutlinkApiProxy.sendRequest against a throwaway HTTP server on the loopback address.
 * Before each test the server starts on a free port and its URL is stored, and after each test it
 * is stopped. The server answers any posted XML with a reply echoing the TX_CODE it received, so
 * the test sees that the request body arrived intact. The failure test covers a missing
 * certificate file, a wrong certificate password and an unreachable server.
 */
package cn.talleza.javaproxy.ccb.outlink;

import static cn.talleza.javaproxy.comm.TestRequest.PASSWORD;
import static cn.talleza.javaproxy.comm.TestRequest.SIGNER_P12;
import static cn.talleza.javaproxy.comm.TestRequest.of;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.talleza.javaproxy.comm.ResJsonPacket;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CcbOutlinkApiProxyTest {
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><TX><TX_CODE>6W0100</TX_CODE><CUST_ID>客户1</CUST_ID></TX>";
	private HttpServer server;
	private String serverUrl;

	/** 回环上的建行服务：应答中带回收到的交易码 */
	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when serverUrl is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String received;
			try (InputStream in = exchange.getRequestBody(); Scanner scanner = new Scanner(in, "UTF-8")) {
				// The \A delimiter matches only at the start of input, so next() returns the whole
				// request body as one token.
				received = scanner.useDelimiter("\\A").next();
			}
			// Adding 9, the length of "<TX_CODE>", skips the opening tag so only the code between
			// the tags is kept.
			String txCode = received.substring(received.indexOf("<TX_CODE>") + 9, received.indexOf("</TX_CODE>"));
			byte[] answer = ("<TX><TX_CODE>" + txCode + "</TX_CODE><RETURN_CODE>000000</RETURN_CODE></TX>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private ResJsonPacket send(String certFileName, String certFilePsw) {
		return CcbOutlinkApiProxy.sendRequest(of("data", XML, "serverUrl", serverUrl, "custId", "105000000000001",
				"operId", "001", "certFileName", certFileName, "certFilePsw", certFilePsw));
	}

	@Test
	public void postsTheXmlAndAnswersTheServersReply() {
		ResJsonPacket sent = send(SIGNER_P12, PASSWORD);
		assertEquals(200, sent.getCode());
		assertEquals("<TX><TX_CODE>6W0100</TX_CODE><RETURN_CODE>000000</RETURN_CODE></TX>", sent.getData().getString("xmlData"));
	}

	@Test
	public void refusesMissingCertificateWrongPasswordAndFailedConnection() {
		ResJsonPacket missing = send("src/test/resources/none.p12", PASSWORD);
		assertEquals(501, missing.getCode());
		assertEquals("证书文件src/test/resources/none.p12不存在", missing.getMessage());

		ResJsonPacket wrongPassword = send(SIGNER_P12, "wrong");
		assertEquals(501, wrongPassword.getCode());
		assertTrue(wrongPassword.getMessage().startsWith("初始化证书失败：java.io.IOException"));

		// With the server stopped the connection fails, which sendRequest reports as 501.
		server.stop(0);
		assertEquals(501, send(SIGNER_P12, PASSWORD).getCode());
	}
}
