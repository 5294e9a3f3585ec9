/*
 * Decrypts strings with a key stream tied to the calling method: an AES-128 block cipher is built
 * lazily into the shared cache and run in output-feedback fashion. Its starting state is the
 * caller's class-plus-method hash mixed with a fixed counter. decryptString runs JDcfpIs14894 when
 * cache is null. That setup fills the tables and the key schedule, then records which stack depth
 * holds the caller. Each cipher block yields 128 bits that are XORed onto eight chars, so applying
 * the call twice from the same caller gives back its input.
 */
package com.dorbefen.locationmanager.event;

public class StopTimeoutEvent {

	// [0] S-box, [1..4] encryption tables, [5] expanded key, [6] initial counter, [7] caller frame index
	private static Object[] cache;

	// Builds the AES tables and the key schedule. The frame of this method is found by the hash of
	// its class and method name, so its name must not change.
	private static final void JDcfpIs14894() {
		int[] powers = new int[256];
		byte[] sbox = new byte[256];
		int[] table0 = new int[256];
		int[] table1 = new int[256];
		int[] table2 = new int[256];
		int[] table3 = new int[256];
		int[] roundConstants = new int[30];
		int value = 1;
		// Each step computes value*2, reducing by 283 when bit 7 overflows, and XORs it in, so
		// powers holds successive powers of 3 in the AES field.
		for (int n = 0; n < 256; n++) {
			powers[n] = value;
			value ^= value << 1 ^ (value >>> 7) * 283;
		}
		// Zero has no inverse, so its entry is set directly; every other byte powers[n] has
		// inverse powers[255-n].
		sbox[0] = 99;
		for (int n = 0; n < 255; n++) {
			int inverse = powers[255 - n];
			// Copying the byte into bits 8..15 lets the right shifts on the next line act as byte
			// rotations for the affine step.
			int doubled = inverse | inverse << 8;
			sbox[powers[n]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
		}
		for (int n = 0; n < 256; n++) {
			int substituted = sbox[n] & 0xff;
			// times2 is the S-box value doubled in the field. The word packs the multiples 2, 1,
			// 1, 3 so one lookup does SubBytes and MixColumns for a byte, and tables 1-3 hold that
			// word rotated by 8, 16 and 24 bits.
			int times2 = substituted << 1 ^ (substituted >>> 7) * 283;
			int word = (substituted << 8 ^ ((substituted ^ times2) << 24 ^ substituted << 16) ^ times2) & ~0;
			table0[n] = word;
			table1[n] = word << 8 | word >>> -8;
			table2[n] = word << 16 | word >>> -16;
			table3[n] = word >>> -24 | word << 24;
		}
		int roundConstant = 1;
		// Only the first ten constants are read by the key expansion, since n/4-1 reaches 9 at
		// n=40.
		for (int n = 0; n < 30; n++) {
			roundConstants[n] = roundConstant;
			roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
		}

		// Placeholder for the 16-byte string key.
		byte[] key = new byte[16];

		int[] roundKeys = new int[44];
		int word = 0;
		// Key bytes are packed little-endian with byte 0 in the low bits, which is why the
		// expansion rotates right by 8 to bring byte 1 down.
		for (int offset = 0; offset < 16; offset += 4) {
			roundKeys[word] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
					| (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
			word++;
		}
		// Expands to 44 words, four per round key for 11 round keys. Every fourth word gets the
		// rotate, S-box and round constant; for example n=8 uses roundConstants[1].
		for (int n = 4; n < 44; n++) {
			int temp = roundKeys[n - 1];
			if (n % 4 == 0) {
				temp = subWord(sbox, rotateRight(temp, 8)) ^ roundConstants[n / 4 - 1];
			}
			roundKeys[n] = temp ^ roundKeys[n - 4];
		}

		// These four words are XORed with the caller hash to form the first cipher input.
		int[] counter = {-1353209500, 280460752, 479797625, 1979125649};
		Object[] values = new Object[8];
		values[0] = sbox;
		values[1] = table0;
		values[2] = table1;
		values[3] = table2;
		values[4] = table3;
		values[5] = roundKeys;
		values[6] = counter;
		cache = values;
		// Must run after cache is assigned, because it writes cache[7].
		locateCallerFrame();
	}

	// Stores the stack depth of the frame of JDcfpIs14894, which is the depth of the caller in decryptString.
	private static final void locateCallerFrame() {
		try {
			StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
			int length = stackTrace.length;
			for (int index = 1; index < length; index++) {
				StringBuilder builder = new StringBuilder();
				builder.append(stackTrace[index].getClassName()).append(stackTrace[index].getMethodName());
				if (builder.toString().hashCode() == 464859338) {
					cache[7] = index;
					return;
				}
			}
			// Depth 3 is used when no frame matches or the walk throws.
			cache[7] = 3;
		} catch (Exception e) {
			cache[7] = 3;
		}
	}

	private static final int rotateRight(int value, int distance) {
		// Java uses only the low five bits of a shift distance, so -distance acts as 32 - distance
		// here.
		return value >>> distance | value << -distance;
	}

	static final String decryptString(String str) {
		if (cache == null) {
			JDcfpIs14894();
		}
		// The caller's class and method names seed the key stream. A string decodes to the right
		// text only when called from the method it was prepared for, and moving or renaming that
		// caller changes the result.
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		int hashCode = (stackTrace[((Integer) cache[7]).intValue()].getClassName()
				+ stackTrace[((Integer) cache[7]).intValue()].getMethodName()).hashCode();
		int[] counter = (int[]) cache[6];
		int state0 = hashCode ^ counter[0];
		int state1 = hashCode ^ counter[1];
		int state2 = hashCode ^ counter[2];
		int state3 = hashCode ^ counter[3];
		int[] roundKeys = (int[]) cache[5];
		int[] table0 = (int[]) cache[1];
		int[] table1 = (int[]) cache[2];
		int[] table2 = (int[]) cache[3];
		int[] table3 = (int[]) cache[4];
		byte[] sbox = (byte[]) cache[0];
		char[] charArray = str.toCharArray();
		int length = charArray.length;
		for (int index = 0; index < length; index++) {
			// Every 8 characters the state is encrypted again and used as the next key stream block.
			if (index % 8 == 0) {
				// Initial round key addition with key words 0..3.
				int s0 = state0 ^ roundKeys[0];
				int s1 = state1 ^ roundKeys[1];
				int s2 = state2 ^ roundKeys[2];
				int s3 = roundKeys[3] ^ state3;
				int round;
				// Each pass does two table rounds with keys at round and round+4. The loop
				// therefore covers rounds 1..8 and leaves round at 36.
				for (round = 4; round < 36; round += 4) {
					int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
							^ roundKeys[round];
					int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
							^ roundKeys[round + 1];
					int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
							^ roundKeys[round + 2];
					int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
							^ roundKeys[round + 3];
					round += 4;
					s0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
							^ roundKeys[round];
					s1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
							^ roundKeys[round + 1];
					s2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
							^ roundKeys[round + 2];
					s3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
							^ roundKeys[round + 3];
				}
				// Round 9 uses keys 36..39. The last round below uses only the S-box, with no
				// column mixing, and keys 40..43.
				int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
						^ roundKeys[round];
				int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
						^ roundKeys[round + 1];
				int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
						^ roundKeys[round + 2];
				int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
						^ roundKeys[round + 3];
				int last = round + 4;
				// The output replaces the state, so each block encrypts the previous block's
				// output.
				state0 = roundKeys[last] ^ (sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
						^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24);
				state1 = roundKeys[last + 1] ^ (sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
						^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24);
				state2 = roundKeys[last + 2] ^ (sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
						^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24);
				state3 = roundKeys[last + 3] ^ (sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
						^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24);
			}
			// Each state word covers two chars. The even slot takes bits 16..31 and the odd slot
			// the low 16 bits, since the char cast keeps 16 bits; for example index 3 XORs with
			// the low half of state1.
			switch (index % 8) {
				case 0:
					charArray[index] = (char) (state0 >> 16 ^ charArray[index]);
					break;
				case 1:
					charArray[index] ^= state0;
					break;
				case 2:
					charArray[index] = (char) (state1 >> 16 ^ charArray[index]);
					break;
				case 3:
					charArray[index] ^= state1;
					break;
				case 4:
					charArray[index] = (char) (state2 >> 16 ^ charArray[index]);
					break;
				case 5:
					charArray[index] ^= state2;
					break;
				case 6:
					charArray[index] = (char) (state3 >> 16 ^ charArray[index]);
					break;
				case 7:
					charArray[index] ^= state3;
					break;
				default:
					break;
			}
		}
		return new String(charArray);
	}

	// Applies the S-box to each byte of the word.
	private static final int subWord(byte[] sbox, int word) {
		// Byte 0 of the word lands in the low 8 bits. The top byte is added unmasked because
		// shifting by 24 drops its sign-extended bits.
		int lower = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
				| (sbox[word >> 16 & 0xff] & 0xff) << 16;
		return sbox[word >> 24 & 0xff] << 24 | lower;
	}
}
