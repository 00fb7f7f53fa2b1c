/*
 * Wraps a Bocom signing client behind two JSON-in, JSON-out operations. encrypt makes an attached
 * signature of signData with the certificate named by merCertId, and verify checks attached signed
 * data. Each call reads its inputs from the request's "data" object and builds and initialises a
 * fresh client from the given XML config path. The outcome is reported in a ResJsonPacket with
 * code 200 on success or 501 on failure. The logger is the only field, so no state is shared
 * between calls.
 */
package cn.talleza.javaproxy.bcmbank;

import cn.talleza.javaproxy.comm.ResJsonPacket;

import com.bocom.pay.BocomClient;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BcmBankPayProxy {
    private final static Logger logger = LoggerFactory.getLogger(BcmBankPayProxy.class);

    public ResJsonPacket encrypt(JSONObject jsonObject) {
        ResJsonPacket resJsonPacket = new ResJsonPacket();

        // These reads sit outside the try, so anything they throw reaches the caller instead of
        // becoming a 501 packet.
        JSONObject reqDataObject = jsonObject.getJSONObject("data");
        String merCertId=reqDataObject.getString("merCertId");
        String xmlConfigPath=reqDataObject.getString("xmlConfigPath");
        String signData=reqDataObject.getString("signData");

        // It starts as the empty string, so the exception path still returns a "sign" key, holding
        // "".
        String sign="";
        try {

            //初始化控件
            BocomClient client = new BocomClient();
            logger.info("商户签名原文："+signData+"商户号："+merCertId+"XML配置文件路径:"+xmlConfigPath);
            // The client must be initialised from the config before AttachedSign. Because a new
            // client is built per call, the config is read on every request.
            client.initialize(xmlConfigPath);
            // 进行制标防抵赖签名
            sign = client.AttachedSign(merCertId, signData);

            // A null signature returns early with no data object, while an exception falls through
            // and still attaches data.
            if (sign == null) {
                resJsonPacket.setMessage("加签失败");
                resJsonPacket.setStatus(false);
                resJsonPacket.setCode(501);
                return resJsonPacket;
            }
            logger.info("商户签名成功：：" + sign);

            resJsonPacket.setStatus(true);
            resJsonPacket.setCode(200);
        } catch (Exception ex) {
            logger.error("签名出错：",ex);
            // The exception's message becomes the packet message, and control falls through to
            // attach the data object.
            resJsonPacket.setMessage(ex.getMessage());
            resJsonPacket.setStatus(false);
            resJsonPacket.setCode(501);

        }

        JSONObject resDataObject=new JSONObject();
        resDataObject.accumulate("sign",sign);
        resJsonPacket.setData(resDataObject);
        return resJsonPacket;
    }

    public ResJsonPacket verify(JSONObject jsonObject) {
        ResJsonPacket resJsonPacket = new ResJsonPacket();

        JSONObject reqDataObject = jsonObject.getJSONObject("data");
        String verifyData=reqDataObject.getString("verifyData");
        String xmlConfigPath=reqDataObject.getString("xmlConfigPath");

        String verifyResult="";
        try {
            //初始化控件
            BocomClient client = new BocomClient();
            logger.info("商户验签原文："+verifyData+"XML配置文件路径:"+xmlConfigPath);
            client.initialize(xmlConfigPath);
            // 进行制标防抵赖验签
            verifyResult = client.AttachedVerify(verifyData);

            // Both null and empty results count as failure and return with no data object.
            if ("".equals(verifyResult) || verifyResult == null) {
                resJsonPacket.setMessage("验签失败");
                resJsonPacket.setStatus(false);
                resJsonPacket.setCode(501);
                return resJsonPacket;
            }
            logger.info("商户验签成功：：" + verifyResult);

            resJsonPacket.setStatus(true);
            resJsonPacket.setCode(200);
        } catch (Exception ex) {
            logger.error("验签出错：",ex);
            resJsonPacket.setMessage(ex.getMessage());
            resJsonPacket.setStatus(false);
            resJsonPacket.setCode(501);

        }

        JSONObject resDataObject=new JSONObject();
        // On the exception path this stays the empty string it was initialised to.
        resDataObject.accumulate("verifyResult",verifyResult);
        resJsonPacket.setData(resDataObject);
        return resJsonPacket;
    }

}
