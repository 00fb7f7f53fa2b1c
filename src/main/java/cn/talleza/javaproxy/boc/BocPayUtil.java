/*
 * Static pass-through to SignUtil, forwarding every argument unchanged in the same order.
 */
package cn.talleza.javaproxy.boc;

public class BocPayUtil {
    public static String doEncrypt(String keyStorePath,String keyStorePassword, String keyPassword, String data) throws Exception {
        return SignUtil.dataSign(keyStorePath,keyStorePassword,keyPassword,data);
    }

    /**
     * It declares no checked exception because dataVerify turns every failure into false.
     */
    public static boolean doVerify(String certPath, String sign, String data) {
        return SignUtil.dataVerify(certPath,sign,data);
    }

}
