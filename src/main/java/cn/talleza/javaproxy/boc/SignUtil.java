/*
 * Performs PKCS7 attached signing and verification through PKCS7Tool, beneath BocPayUtil. dataSign
 * loads a signer from a keystore and signs the UTF-8 bytes of the text. Any failure in dataSign is
 * rethrown as an Exception with the message 签名出错 wrapping the cause. dataVerify rejects null or
 * empty inputs and returns false for every failure instead of throwing, so its callers only ever
 * see true or false.
 */
package cn.talleza.javaproxy.boc;

import com.bocnet.common.security.PKCS7Tool;

import java.security.GeneralSecurityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignUtil {
    private static final Logger logger = LoggerFactory.getLogger(SignUtil.class);

    /**
     * 制标防抵赖签名
     *
     * @param keyStorePath     商户密钥库路径
     * @param keyStorePassword 密钥库密码
     * @param keyPassword      私钥密码
     * @param data             商户签名原文
     * @return PKCS7签名数据
     * @throws Exception 签名出错时抛出
     */
    public static String dataSign(String keyStorePath, String keyStorePassword,
                                  String keyPassword, String data) throws Exception {


        try {
            logger.info("商户签名原文："+ data);
            PKCS7Tool signer = PKCS7Tool.getSigner(keyStorePath, keyStorePassword,
                    keyPassword);
            // dataVerify encodes its text as UTF-8 too. Keeping the two encodings equal is what
            // lets non-ASCII text verify.
            String stringSigned = signer.sign(data.getBytes("UTF-8"));
            logger.info("商户端签名成功！");
            return stringSigned;
        } catch (Exception e) {
            logger.error("签名出错：",e);
            // The proxy copies getMessage into the packet, so callers see only the fixed 签名出错 text
            // while the cause stays in the log.
            throw new Exception("签名出错", e);
        }
    }

    /**
     * 制标防抵赖验签接口 PKCS7形式
     *
     * @param certPath 中国银行公钥证书路径
     * @param sign     PKCS7签名数据
     * @param data     商户端原文
     */
    public static boolean dataVerify(String certPath, String sign,
                                  String data) {

        // Each check logs and returns false before any certificate is loaded. An empty string is
        // treated the same as null.
        if (certPath == null || "".equals(certPath)) {
            logger.error("银行签名证书为空");
            return false;
        }
        if (sign == null || "".equals(sign)) {
            logger.error("签名信息为空");
            return false;
        }
        if (data == null || "".equals(data)) {
            logger.error("验签原文为空");
            return false;
        }

        try {
            logger.info("商户验签原文：" + data);
            byte[] plainData = data.getBytes("UTF-8");

            PKCS7Tool tool = PKCS7Tool.getVerifier(certPath);
            // Success means verify returned without throwing. A GeneralSecurityException is logged
            // as a failed check and any other exception as an error, and both return false.
            tool.verify(sign, plainData, null);
            logger.info("商户端验证签名成功!");
            return true;
        } catch (GeneralSecurityException gse){
            logger.error("商户端验签失败:"+gse.getMessage());
            return false;
        }catch (Exception e) {
            logger.error("商户端验证异常：",e);
            return false;
        }
    }
}
