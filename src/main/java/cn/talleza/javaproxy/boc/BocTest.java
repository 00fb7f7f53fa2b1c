/*
 * Manual run that exercises BocPayProxy end to end. It signs a sample pipe-separated string with a
 * PFX keystore at a local path and prints the resulting packet. It then verifies a signature
 * against a certificate file and prints that packet as well. The verify step uses the signature
 * from the first packet when that packet has data, and a fixed sample signature otherwise.
 */
package cn.talleza.javaproxy.boc;

import cn.talleza.javaproxy.comm.ResJsonPacket;

import net.sf.json.JSONObject;

public class BocTest {
    public static void main(String[] args)
    {
        // These are hard-coded local Windows paths, so the run only works on a machine that holds
        // these files.
        String pfxPath="E:\\01_研发库\\软件部\\车安通\\trunk\\1.立项阶段\\中国银行\\测试商户信息191206-2\\加签私钥\\MERCHANT_NO.pfx";
        String pfxpwd="KEYSTORE_PASSWORD";
        JSONObject reqJSONObj=new JSONObject();
        JSONObject data=new JSONObject();
        data.accumulate("pfxPath",pfxPath);
        data.accumulate("pfxpwd",pfxpwd);
        // This text must be identical to signData below, because verification compares the UTF-8
        // bytes of both strings.
        data.accumulate("data","orderNo|orderTime|curCode|orderAmount|merchantNo");

        reqJSONObj.accumulate("data",data);

        BocPayProxy proxy=new BocPayProxy();
        ResJsonPacket res =proxy.encrypt(reqJSONObj);

        // The packet is printed whatever its status, so a failed signing shows up here as code 501
        // with its message.
        System.out.println(res.toJObject().toString());


        String certPath="E:\\01_研发库\\软件部\\车安通\\trunk\\1.立项阶段\\中国银行\\测试商户信息191206-2\\验签公钥\\boccaTest.cer";
        String signData="orderNo|orderTime|curCode|orderAmount|merchantNo";
        String sign=null;
        // A failed encrypt still attaches a data object whose sign is "". That path therefore
        // reaches verify with an empty signature, which dataVerify rejects as empty.
        if (res.getData()==null) {//调试使用
            // A fixed sample signature, used only when the first packet carries no data, so verify
            // can still be exercised.
            sign="MIIFiQYJKoZIhvcNAQcCoIIFejCCBXYCAQExCzAJBgUrDgMCGgUAMAsGCSqGSIb3DQEHAaCCA8kw\r\n" +
                    "ggPFMIICraADAgECAgUQNzA5UTANBgkqhkiG9w0BAQUFADBYMQswCQYDVQQGEwJDTjEwMC4GA1UE\r\n" +
                    "ChMnQ2hpbmEgRmluYW5jaWFsIENlcnRpZmljYXRpb24gQXV0aG9yaXR5MRcwFQYDVQQDEw5DRkNB\r\n" +
                    "IFRFU1QgT0NBMTAeFw0xOTA3MDIwODU2MjdaFw0yMTA3MDIwODU2MjdaMGIxCzAJBgNVBAYTAmNu\r\n" +
                    "MQwwCgYDVQQKEwNCT0MxEDAOBgNVBAsTB0JPQy1UUEMxGDAWBgNVBAsTD09yZ2FuaXphdGlvbmFs\r\n" +
                    "MjEZMBcGA1UEAxMQOTU1NjZTVzAxMDAwMTU4NTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoC\r\n" +
                    "ggEBAKagKL7mbY3IW7sz+/Hzid0bs9Af7hEwO/iUY8tHmLE2S8wIfvGNSVPj2Gq6JfAKBDbjq68t\r\n" +
                    "OvVOIs2eT77qr3wroNIx3qCtRJBJxw2Eb8sOk/6hSVIY+GLifBfLbgKIwrJe9qTMZHwG7nd9yTgo\r\n" +
                    "XBYO71K/B3w23bpglpm+vjETKpg3DyL5G3Keu+I3InzAFFNy98bSPMr00nyaxxu9B7kfpwbZIVC1\r\n" +
                    "CbJ1v/DaPfoTwqnw8c+fOutDEsRTSft01xoyuOQFA7VHAyvD/Qecb9z5eppr7bwn5cyPPF9T77wr\r\n" +
                    "IFKVXDNnnQLxejtZ1UXoGgp6a0nvWUkYNFlGXpG/UDUCAwEAAaOBizCBiDAfBgNVHSMEGDAWgBTP\r\n" +
                    "cJ1h6518Lrj3ywJA9wmd/jN0gDA5BgNVHR8EMjAwMC6gLKAqhihodHRwOi8vdWNybC5jZmNhLmNv\r\n" +
                    "bS5jbi9SU0EvY3JsNzE0OTguY3JsMAsGA1UdDwQEAwIGwDAdBgNVHQ4EFgQUHYXjrfLIuYrb2z8Q\r\n" +
                    "B7ohkQHFIcowDQYJKoZIhvcNAQEFBQADggEBAHTsM6Mpaja/Oswv3t1sAJoKMujQi69w//cYQQW9\r\n" +
                    "Cj27P8CT/Xb9DL3DAIygHvMaFWhvcZfQZaYBCeO0MII7Wbn3bsyQigmFvZXa1E4wL5aMe7R2aXH2\r\n" +
                    "KM5KoCecB6qoMm1T77Yu2Hmm++3RBj7iPi95kOLlfLgo7pbqckWCWiTSKE8Eu3/5a8PGsBFW7y7D\r\n" +
                    "aldK41Wpz2bBRDfPV3jYp+Qov4mDSpccAQbW9iZWBHANRSA9uWm+ULBbOS8d5MWJzpolX6iDW56/\r\n" +
                    "MiT6xp1XKp2lZq0w4Viz6FrZpOYJDMRk809ag37alR/HV/RLyrDhhFxWe7Za3AqrsTQtAyYKlUMx\r\n" +
                    "ggGIMIIBhAIBATBhMFgxCzAJBgNVBAYTAkNOMTAwLgYDVQQKEydDaGluYSBGaW5hbmNpYWwgQ2Vy\r\n" +
                    "dGlmaWNhdGlvbiBBdXRob3JpdHkxFzAVBgNVBAMTDkNGQ0EgVEVTVCBPQ0ExAgUQNzA5UTAJBgUr\r\n" +
                    "DgMCGgUAMA0GCSqGSIb3DQEBAQUABIIBADLzwOaf6jOKOgUbD6hK41yKHTFlyAxKzQbl8Y3Pf8Jo\r\n" +
                    "MPh2QlwIM3G2ubh0Oa2x+5csgbpnC5ctfzNWt6z/ZsAoMndGKxBAlGfHWCOvhd4tFLPZefIkEYgU\r\n" +
                    "jAm+1E+Zh4M6xgtPy1LG567Had46Dujcc1U7fSJubtiIkZLNRbBQgI+01WVc2eLoXPM8xP5wznJz\r\n" +
                    "Zo+zCbAvijLv0gdoNpdYYrCb4DpjVBtzoTOREp9nKsdAhn3RaGmbSqRgkJuybc0dqp7iNCOqRjBP\r\n" +
                    "fZx/wiaAPUhPtxQ2Cer4rNdenGNZQRk89FKhDH0YIECdYZLkV/hGet/ArHFD3DapxRMoSoQ=";
        }
        else {
            sign=res.getData().getString("sign");
        }
        // Fresh objects are needed because json-lib's accumulate turns an existing key into an
        // array. Reusing them would also leave the encrypt keys in the verify request.
        reqJSONObj=new JSONObject();
        data=new JSONObject();
        data.accumulate("certPath",certPath);
        data.accumulate("data",signData);
        data.accumulate("sign",sign);
        reqJSONObj.accumulate("data",data);

        res =proxy.verify(reqJSONObj);
        // print rather than println, so the output ends without a newline.
        System.out.print(res.toJObject().toString());
    }
}
