/*
 * Reads a file's bytes and returns them as a standard Base64 string, giving null instead of an
 * exception when reading fails.
 */
package ga.crypto;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

public class Base64ImageUtils {
    /**
     * 本地图片转为Base64，读取失败返回null
     *
     * @param path
     * @return
     */
    public static String localtoBase64(String path) {
        try {
            return Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(path)));
        } catch (IOException e) {
            return null;
        }
    }
}
