/*
 * Hex-encodes a byte array into a lowercase string with two digits for each byte.
 */
package cn.talleza.javaproxy.comm;

public class StringUtil {
	public static String byteArrayToHexString(byte[] byteArray) {  
        // new一个字符串缓冲区,并设置其长度为byteArray长度的2倍  
        // 由于一个字节的范围值（-128~127），每个字节转换为16进制时，高4位和低四位分别对应1位（0~F）         
        StringBuilder sb = new StringBuilder(byteArray.length * 2);  
          
        // For example bytes {0x0A, -1} give "0a" then "ff", so "0aff"; an empty array gives "".
        for (byte b : byteArray) {  
            //java强制把byte转为int时，原来的符号位还留着。要想准确的把byte转成int，就要消除原来多余的1  
            sb.append(String.format("%02x", b & 0xFF));
        }                  
        return sb.toString();  
    } 
}
