/*
 * Binds a Windows library from resources/windows under the working directory to Java through JNA.
 * Each method calls the exported function of the same name, and string results go back to Free.
 */
package ga.hash;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.file.Paths;

public interface HashExporter extends Library {
  /**
   * 从工作目录下加载Windows动态库
   */
  HashExporter instance = Native.load(
    Paths.get(System.getProperty("user.dir"), "resources", "windows", "hash-lib.dll").toString(),
    HashExporter.class
  );

  /**
   * 释放动态库开辟的内存
   *
   * @param p
   */
  void Free(Pointer p);

  Pointer IDCardHash(Pointer IDCard);

  Pointer CarPlateHash(Pointer CarPlate);

  Pointer Hash(Pointer value);

  boolean Verify(Pointer hash);
}
