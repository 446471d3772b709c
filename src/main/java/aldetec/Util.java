package aldetec;

import java.util.Random;

/**
 * Produces random int OTPs, which may be negative, from one shared Random instance.
 */
public class Util {

	static Random r = new Random();

	public static int getOtp() {
		return r.nextInt();
	}
}
