/*
 * Static numeric helpers for the geometry code: range clamping, fixed byte sizes of primitive
 * types, wrappers over Double constants and NaN checks, and a small family of 31-bit hashes.
 * hashInt and combineHash use the same mixing scheme. Each feeds the four bytes of an int, low
 * byte first, through h*33+byte and then masks off the sign bit. The double variants first fold
 * the 64-bit pattern into an int and then reuse them.
 */
package com.esri.core.geometry;

/**
 * Numeric helpers: clamping, hashing and double constants.
 *
 */
final class NumberUtils {
	/**
	 * 0/0d evaluates to NaN when the class loads; any comparison with NaN is false, so test for it
	 * with isNaN rather than ==.
	 */
	public static final double NAN = 0 / 0d;

	/**
	 * The lower bound is fixed at 0; for example clampInt(-3, 10) gives 0 and clampInt(12, 10)
	 * gives 10.
	 */
	static int clampInt(int number, int max) {
		if (number < 0)
			number = 0;
		else if (number > max)
			number = max;
		return number;
	}

	private static long clampLong(long number, long min, long max) {
		if (number < min)
			number = min;
		else if (number > max)
			number = max;
		return number;
	}

	/**
	 * A NaN number fails both comparisons and is returned unchanged.
	 */
	public static double clampDouble(double number, double min, double max) {
		if (number < min)
			number = min;
		else if (number > max)
			number = max;
		return number;
	}

	 public static int getDoubleSize() {
		 return 8;
	}

	private static int getLongSize() {
		return 8;
	}

	private static int getFloatSize() {
		return 4;
	}

	private static int getReferenceSize() {
		return 8;
	}

	private static int getByteSize() {
		return 1;
	}

	public static boolean isNaN(double d) {
		return Double.isNaN(d);
	}

	public static double getNaN() {
		return NAN;
	}

	public static int hashInt(int x) {
		int h = 177573;
		h = h + (x & 0xFF);
		// (h << 5) + h is h*33; int arithmetic wraps on overflow, and the final mask keeps the
		// result non-negative.
		h = ((h << 5) + h) + (x >> 8 & 0xFF);
		h = ((h << 5) + h) + (x >> 16 & 0xFF);
		h = ((h << 5) + h) + (x >> 24 & 0xFF);
		return h & 0x7FFFFFFF;
	}

	public static int hashDouble(double x) {
		long bits = doubleToLongBits(x);
		// XOR of the high and low halves lets both halves affect the hash; doubleToLongBits maps
		// every NaN to one pattern, so all NaNs hash alike.
		return hashInt((int) (bits ^ bits >>> 32));
	}

	public static int combineHash(int h, int x) {
		h = ((h << 5) + h) + (x & 0xFF);
		h = ((h << 5) + h) + (x >> 8 & 0xFF);
		h = ((h << 5) + h) + (x >> 16 & 0xFF);
		h = ((h << 5) + h) + (x >> 24 & 0xFF);
		return h & 0x7FFFFFFF;
	}

	public static int combineHashDouble(int h, double x) {
		long bits = doubleToLongBits(x);
		return combineHash(h, (int) (bits ^ bits >>> 32));
	}

	public static long doubleToLongBits(double x) {
		return Double.doubleToLongBits(x);
	}

	public static double getNegativeInfinity() {
		return Double.NEGATIVE_INFINITY;
	}

	public static double getPositiveInfinity() {
		return Double.POSITIVE_INFINITY;
	}

	public static int getMaxInt() {
		return Integer.MAX_VALUE;
	}

	public static double getEpsilon() {
		// Machine epsilon for double, 2^-52, the gap between 1.0 and the next larger double.
		return 2.2204460492503131e-16d;
	}

	public static double getMaxDouble() {
		return Double.MAX_VALUE;
	}

	// linear congruential generator step
	public static int nextRandom(int x) {
		// The result is masked to 31 bits, so it is non-negative and can be passed back in as the
		// next x.
		return (x * 1103515245 + 12345) & 0x7fffffff;
	}
}
