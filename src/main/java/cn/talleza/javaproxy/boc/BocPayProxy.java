/*
 * Gives Bank of China signing the same JSON packet contract, delegating to BocPayUtil. encrypt
 * signs the request's "data" text with a PFX keystore, and verify checks a signature against a
 * certificate file. The codes are 200 for success and 501 for an exception, and verify uses 500
 * for a false result.
 */
package cn.talleza.javaproxy.boc;

import cn.talleza.javaproxy.comm.ResJsonPacket;

import net.sf.json.JSONObject;

public class BocPayProxy {

    public ResJsonPacket encrypt(JSONObject jsonObject) {
        ResJsonPacket resJsonPacket = new ResJsonPacket();
        JSONObject reqDataObject = jsonObject.getJSONObject("data");
        String pfxPath=reqDataObject.getString("pfxPath");
        String pfxpwd=reqDataObject.getString("pfxpwd");
        String data=reqDataObject.getString("data");
        String sign="";
        try {
             // The one pfxpwd value is passed as both the keystore password and the key password,
             // so the private key must share the keystore's password.
             sign = BocPayUtil.doEncrypt(pfxPath, pfxpwd, pfxpwd, data);
            resJsonPacket.setStatus(true);
            resJsonPacket.setCode(200);
        } catch (Exception ex) {
            resJsonPacket.setMessage(ex.getMessage());
            resJsonPacket.setStatus(false);
            resJsonPacket.setCode(501);
        }

        // The data object is attached on failure too, and sign is then "".
        JSONObject resDataObject=new JSONObject();
        resDataObject.accumulate("sign",sign);
        resJsonPacket.setData(resDataObject);
        return resJsonPacket;
    }

    public  ResJsonPacket verify(JSONObject jsonObject) {
        ResJsonPacket resJsonPacket = new ResJsonPacket();

        JSONObject reqDataObject = jsonObject.getJSONObject("data");
        String certPath=reqDataObject.getString("certPath");
        String sign=reqDataObject.getString("sign");
        String data=reqDataObject.getString("data");
        try {
            // dataVerify returns false for empty inputs, a bad signature and its own exceptions,
            // so all of these reach this code as 500 with message 验签失败.
            boolean val = BocPayUtil.doVerify(certPath, sign, data);
            if (val){
                resJsonPacket.setStatus(true);
                resJsonPacket.setCode(200);
            }
            else{
                resJsonPacket.setMessage("验签失败");
                resJsonPacket.setStatus(false);
                resJsonPacket.setCode(500);
            }
        } catch (Exception ex) {
            resJsonPacket.setMessage(ex.getMessage());
            resJsonPacket.setStatus(false);
            resJsonPacket.setCode(501);
        }
        // The verify packet never carries a data object.
        return resJsonPacket;
    }

}
