/*
 * Builds an eight-character uppercase hex code from two character codes: each hex digit becomes a
 * rotation count, one fixed 16-bit seed is rotated left by the first count and another right by
 * the second, and each result is padded to four digits.
 */
package jhim.helpers;

public class DialogSixChecksum {

  private static int _h1 = 18193;
  private static int _h2 = 62262;

  public static String calculate(int L, int R) {
    L = hexToInt(L);
    R = hexToInt(R);

    String left = "0000" + Long.toHexString(rotateLeft(_h1, L));
    left = left.substring(left.length() - 4, left.length()).toUpperCase();

    String right = "0000" + Long.toHexString(rotateRight(_h2, R));
    right = right.substring(right.length() - 4, right.length()).toUpperCase();

    return(left + right);
  }

  /**
   * Maps ASCII '0'-'9' and 'A'-'F' to 0-15; any other code, lowercase letters included, yields 0,
   * which means no rotation.
   */
  private static int hexToInt(int car) {
    if(car > 47 && car < 58) {
      return car - 48;
    }
    else if (car > 64 && car < 71) {
      return car - 55;
    }
    else {
      return 0;
    }
  }

  private static long rotateRight(long num, int off) {
    for(int i = 0; i < off; i++) {
      long flag = num & 1;
      num >>= 1;
      num |= flag * 32768;
    }

    return num;
  }
  private static long rotateLeft(long num, int off) {
    for(int i = 0; i < off; i++) {
      long flag = num & 32768;
      num <<= 1;
      if(flag != 0) {
        num |= 1;
      }

      num &= 65535;
    }

    return num;
  }
}
