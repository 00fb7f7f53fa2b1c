/*
 * Hashes a value prefixed by its community code and an underscore.
 */
package ga.hash;

public class HashUtils {
  public static String getHash(String communityCode, String value) {
    Hash hash = Hash.getInstance();
    return hash.transfer(communityCode + "_" + value);
  }
}
