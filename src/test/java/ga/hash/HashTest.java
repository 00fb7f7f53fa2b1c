/*
 * Checks Hash and HashUtils for stability and sensitivity: the community hash equals transfer of
 * the community, '_' and the value, and verify accepts each kind of hash the class produces while
 * rejecting altered or shortened strings.
 */
package ga.hash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HashTest {
  private static final String COMMUNITY = "33010500806000010000";
  private static final String ROOM = "1幢1单元16楼1603室";
  private final Hash hash = Hash.getInstance();

  @Test
  public void communityHashIsStableAndDependsOnCommunityAndValue() {
    String h = HashUtils.getHash(COMMUNITY, ROOM);
    assertEquals(h, HashUtils.getHash(COMMUNITY, ROOM));
    assertEquals(h, hash.transfer(COMMUNITY + "_" + ROOM));
    assertNotEquals(h, HashUtils.getHash("33010500806000020000", ROOM));
    assertNotEquals(h, HashUtils.getHash(COMMUNITY, "1幢1单元16楼1604室"));
  }

  @Test
  public void verifyPassesOwnHashesOnly() {
    String h = hash.transfer(ROOM);
    assertTrue(hash.verify(h));
    assertTrue(hash.verify(hash.IDCardHash("330105199001011234")));
    assertTrue(hash.verify(hash.CarPlateHash("浙A12345")));
    char last = h.charAt(h.length() - 1);
    // Flips the last character between '0' and '1' ('0' becomes '1', anything else becomes '0'),
    // so exactly the final character differs.
    assertFalse(hash.verify(h.substring(0, h.length() - 1) + (last == '0' ? '1' : '0')));
    assertFalse(hash.verify(h.substring(0, h.length() - 1)));
    assertFalse(hash.verify(""));
  }

  @Test
  public void idCardPlateAndCompositeHashesDiffer() {
    String text = "浙A12345";
    // IDCardHash, CarPlateHash and transfer must give three different hashes for the same text.
    assertNotEquals(hash.IDCardHash(text), hash.CarPlateHash(text));
    assertNotEquals(hash.IDCardHash(text), hash.transfer(text));
    assertNotEquals(hash.CarPlateHash(text), hash.transfer(text));
  }
}
