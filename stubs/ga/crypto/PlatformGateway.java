/*
 * 替身：杭州公安数据上报平台网关（uip-wgateway，无法获得的服务端）。
 * 用JDK的HttpServer监听127.0.0.1，持有平台密钥对和一个已注册的应用（appid、appSecret、应用公钥和盐），
 * 经 ga.crypto 的引擎接口 Exporter 完成平台一侧：
 *   路径以getToken结尾：平台私钥解密请求体，核对appid和appSecret，生成新的SM4密钥，
 *     应答 {"code":"200","data":{"token":T}}，T为以应用的盐和公钥对 {"appid","sm4key"} 生成的JWT；
 *   其他路径带Token头：以该Token的SM4密钥解密请求体，用应用公钥和盐解包，应答 {"code":"200","data":记录}。
 *   失败时应答其他code和message。
 * 手工运行：java ... ga.crypto.PlatformGateway 端口 平台私钥PEM 平台私钥口令 应用公钥PEM appid appSecret 盐
 */
package ga.crypto;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.jna.Pointer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

public class PlatformGateway {
    private final String platformPrivateKey;
    private final String appPublicKey;
    private final String appId;
    private final String appSecret;
    private final String appSalt;
    private final Map<String, String> sm4Keys = new ConcurrentHashMap<>();
    private HttpServer server;

    public PlatformGateway(String platformPrivateKeyFile, String platformKeyPassword, String appPublicKeyFile,
                           String appId, String appSecret, String appSalt) {
        this.platformPrivateKey = call(Exporter.instance.ReadPrivateKey(GACrypto.s2p(platformPrivateKeyFile), GACrypto.s2p(platformKeyPassword)));
        this.appPublicKey = call(Exporter.instance.ReadPublicKey(GACrypto.s2p(appPublicKeyFile), GACrypto.s2p(appSalt)));
        if (platformPrivateKey == null || appPublicKey == null) {
            throw new IllegalArgumentException("读取密钥失败");
        }
        this.appId = appId;
        this.appSecret = appSecret;
        this.appSalt = appSalt;
    }

    /**
     * 启动，port为0时任选空闲端口，返回实际端口
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody(); Scanner scanner = new Scanner(in, "UTF-8")) {
            body = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
        JSONObject answer = new JSONObject();
        String error = exchange.getRequestURI().getPath().endsWith("getToken")
                ? issueToken(body, answer) : receiveRecord(exchange.getRequestHeaders().getFirst("Token"), body, answer);
        answer.put("code", error == null ? "200" : "500");
        answer.put("message", error == null ? "成功" : error);
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String issueToken(String body, JSONObject answer) {
        String request = call(Exporter.instance.Decrypt(GACrypto.s2p(body), GACrypto.s2p(platformPrivateKey)));
        if (request == null) {
            return "请求无法解密";
        }
        JSONObject credentials = JSON.parseObject(request);
        if (!appId.equals(credentials.getString("appid")) || !appSecret.equals(credentials.getString("appSecret"))) {
            return "appid或appSecret错误";
        }
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        String sm4key = Base64.getEncoder().encodeToString(key);
        JSONObject payload = new JSONObject();
        payload.put("appid", appId);
        payload.put("sm4key", sm4key);
        String plain = Base64.getEncoder().encodeToString(payload.toJSONString().getBytes(StandardCharsets.UTF_8));
        String token = call(Exporter.instance.CreateJWT(GACrypto.s2p(plain), GACrypto.s2p(appSalt), GACrypto.s2p(appPublicKey)));
        if (token == null) {
            return "生成Token失败";
        }
        sm4Keys.put(token, sm4key);
        JSONObject data = new JSONObject();
        data.put("token", token);
        answer.put("data", data);
        return null;
    }

    private String receiveRecord(String token, String body, JSONObject answer) {
        String sm4key = token == null ? null : sm4Keys.get(token);
        if (sm4key == null) {
            return "Token无效";
        }
        String packaged = call(Exporter.instance.KeyDecrypt(GACrypto.s2p(body), GACrypto.s2p(sm4key)));
        String record = packaged == null ? null
                : call(Exporter.instance.UnPackage(GACrypto.s2p(packaged), GACrypto.s2p(appSalt), GACrypto.s2p(appPublicKey)));
        if (record == null) {
            return "数据解密或验签失败";
        }
        answer.put("data", JSON.parse(record));
        return null;
    }

    private static String call(Pointer result) {
        return result == null ? null : GACrypto.p2s(result);
    }

    public static void main(String[] args) throws IOException {
        PlatformGateway gateway = new PlatformGateway(args[1], args[2], args[3], args[4], args[5], args[6]);
        System.out.println("平台网关替身已启动，端口：" + gateway.start(Integer.parseInt(args[0])));
    }
}
