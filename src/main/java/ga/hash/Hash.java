/*
 * Wraps a native hashing library, loaded through JNA, behind one lazily created shared instance.
 * Each hashing method copies the Java string into a zero-terminated UTF-8 native buffer and passes
 * it to the library. It then reads the returned native string and gives that pointer to the
 * library's Free, and finally asks for garbage collection.
 */
package ga.hash;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.nio.charset.StandardCharsets;

/**
 * 合成哈希工具类
 */
public class Hash {
    // 单例唯一标识
    private static volatile Hash instance;
    // Dll动态链接库
    private HashExporter exporter;

    /**
     * 私有实例化
     */
    private Hash() {
        exporter = HashExporter.instance;
    }

    /**
     * 单例
     *
     * @return
     */
    public static Hash getInstance() {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both saw null from each building one, and volatile makes the finished
        // object visible to other threads.
        if (null == Hash.instance) {
            synchronized (Hash.class) {
                if (null == Hash.instance) {
                    Hash.instance = new Hash();
                }
            }
        }
        return Hash.instance;
    }

    /**
     * 字符串封装为Pointer类型
     *
     * @param value
     * @return
     */
    public static Pointer string2pointer(String value) {
        // 按UTF-8编码后的字节数分配内存，末尾留一个字节存放结束符
        Pointer p = new Memory(value.getBytes(StandardCharsets.UTF_8).length + 1L);
        // For example, "1幢" takes 1 + 3 UTF-8 bytes, so 5 bytes are allocated with its terminator.
        p.setString(0L, value, StandardCharsets.UTF_8.name());
        return p;
    }

    /**
     * Pointer类型转为字符串
     *
     * @param p
     * @return
     */
    public static String pointer2string(Pointer p) {
        // The text must be read before Free, because the native memory is released afterwards.
        String rs = p.getString(0, StandardCharsets.UTF_8.name());
        HashExporter.instance.Free(p); // Free方法释放开辟内存
        return rs;
    }

    /**
     * 释放堆空间
     *
     * @param p
     */
    public void Free(Pointer p) {
        exporter.Free(p);
    }

    /**
     * 身份证哈希
     *
     * @param IDCard
     * @return
     */
    public String IDCardHash(String IDCard) {
        // The returned pointer is freed inside pointer2string, while the input Memory buffer is
        // released only when Java collects it.
        String rs = pointer2string(exporter.IDCardHash(string2pointer(IDCard)));
        System.gc();
        return rs;
    }

    /**
     * 车牌哈希
     *
     * @param CarPlate
     * @return
     */
    public String CarPlateHash(String CarPlate) {
        String rs = pointer2string(exporter.CarPlateHash(string2pointer(CarPlate)));
        System.gc();
        return rs;
    }

    /**
     * 合成哈希
     *
     * @param value
     * @return
     */
    public String transfer(String value) {
        String rs = pointer2string(exporter.Hash(string2pointer(value)));
        System.gc();
        return rs;
    }

    /**
     * 合成哈希验证
     *
     * @param hash
     * @return
     */
    public boolean verify(String hash) {
        boolean rs = exporter.Verify(string2pointer(hash));
        System.gc();
        return rs;
    }

}
