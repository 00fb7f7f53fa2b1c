/*
 * Starts one thread that hashes a fixed string 100 times under a fixed community code, printing
 * each hash and whether it verifies.
 */
package ga.hash;

public class Tester {
  static class TestThread extends Thread {
    public void run() {
      String communityCode = "33010500806000010000";
      for (int i = 0; i < 100; i++) {
        String idCard = "1幢1单元16楼1603室";
        String hash = HashUtils.getHash(communityCode, idCard);
        System.out.printf("%s -> content: %s, verify: %s\n", idCard, hash, Hash.getInstance().verify(hash) ? "pass" : "failed");

        // True only at i = 0 and i = 80, so it pauses twice.
        if (i % 80 == 0) {
          try {
            System.gc();
            Thread.sleep(200);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  public static void main(String[] args) {
    TestThread t = new TestThread();
    t.start();
  }

}
