/*
 * Pairs a schedule entry's enabled flag with a JSON state object, which the constructor stores and
 * the two getters return unchanged. The rest of the class is two parallel string decoders,
 * decryptStringC and decryptStringD, each backed by its own static table set that is built on
 * first use. Each table set holds an AES-128 S-box, four round lookup tables, a 44-word expanded
 * key, four seed words and a stack-frame index. A decoder hashes the class and method name found
 * at that frame depth and XORs the hash into the seed words. It then repeatedly encrypts that
 * state and XORs the output, 16 bits at a time, into the characters.
 */
package com.dorbefen.locationmanager.scheduler;

import org.json.JSONObject;

/**
 * A schedule entry: whether it is enabled and the state it carries.
 */
public class ScheduleEvent {
    /**
     * Eight-slot table set filled by initTablesC: slot 0 is the S-box, slots 1 to 4 the round
     * tables, slot 5 the expanded key words, slot 6 the seed words and slot 7 a boxed Integer
     * frame index; it stays null until the first decryptStringC call.
     */
    private static Object[] cipherTablesC;
    /**
     * Same eight-slot layout as cipherTablesC, filled by initTablesD for decryptStringD.
     */
    private static Object[] cipherTablesD;

    /**
     * Decodes a string with a keystream seeded from the hash of the calling frame's class and method name.
     */
    static final String decryptStringD(final String encStr) {
      // The tables are built lazily, so the first call pays for the table construction and the
      // stack search.
      if ((cipherTablesD == null)) {
        initTablesD();
      }

      StackTraceElement[] stackTrace = java.lang.Thread.currentThread().getStackTrace();
      // The frame index was fixed when the tables were built, but the name is read from the
      // current stack, so the same input decodes differently when the frame at that depth belongs
      // to a different caller.
      String callerString = "" + stackTrace[((Integer) cipherTablesD[7]).intValue()].getClassName() + stackTrace[((Integer) cipherTablesD[7]).intValue()].getMethodName();
      int callerHash = callerString.hashCode();

      int[] xor4 = (int[]) cipherTablesD[6];
      // All four state words start from the same hash, so they differ only by the fixed seed
      // words.
      int a0 = callerHash ^ xor4[0];
      int a1 = callerHash ^ xor4[1];
      int a2 = callerHash ^ xor4[2];
      int a3 = callerHash ^ xor4[3];

      int[] keys = (int[]) cipherTablesD[5];
      int[] tab0 = (int[]) cipherTablesD[1];
      int[] tab1 = (int[]) cipherTablesD[2];
      int[] tab2 = (int[]) cipherTablesD[3];
      int[] tab3 = (int[]) cipherTablesD[4];
      byte[] subBytes = (byte[]) cipherTablesD[0];

      char[] arr = encStr.toCharArray();
      int len = arr.length;

      for (int idx = 0; idx < len; idx++) {
        try {
          // every 8 chars the 128-bit state is run through the block cipher to get the next keystream block
          if ((idx % 8) == 0) {
            // Initial round-key step with expanded key words 0 to 3.
            int t0 = a0 ^ keys[0];
            int t1 = a1 ^ keys[1];
            int t2 = a2 ^ keys[2];
            int t3 = keys[3] ^ a3;
            int u0, u1, u2, u3, k;

            // Each pass runs two rounds because k also advances inside the body, so passes start
            // at 4, 12, 20 and 28 and use key words 4 to 35, eight rounds in total.
            for (k = 4; k < 36; k += 4) {
              // Each new word takes its low byte from its own word and higher bytes from the next
              // words in turn, which merges the row shift into the table lookups.
              u0 = tab0[t0 & 0xFF] ^ tab1[t1 >> 8   & 0xFF] ^ tab2[t2 >> 16 & 0xFF] ^ tab3[t3 >>> 24        ] ^ keys[k + 0];
              u1 = tab0[t1 & 0xFF] ^ tab1[t2 >> 8   & 0xFF] ^ tab2[t3 >> 16 & 0xFF] ^ tab3[t0 >>> 24        ] ^ keys[k + 1];
              u2 = tab0[t2 & 0xFF] ^ tab1[t3 >> 8   & 0xFF] ^ tab2[t0 >> 16 & 0xFF] ^ tab3[t1 >>> 24        ] ^ keys[k + 2];
              u3 = tab0[t3 & 0xFF] ^ tab1[t0 >> 8   & 0xFF] ^ tab2[t1 >> 16 & 0xFF] ^ tab3[t2 >>> 24        ] ^ keys[k + 3];

              k = (k + 4);

              t0 = tab0[u0 & 0xFF] ^ tab1[u1 >> 8   & 0xFF] ^ tab2[u2 >> 16 & 0xFF] ^ tab3[u3 >>> 24        ] ^ keys[k + 0];
              t1 = tab0[u1 & 0xFF] ^ tab1[u2 >> 8   & 0xFF] ^ tab2[u3 >> 16 & 0xFF] ^ tab3[u0 >>> 24        ] ^ keys[k + 1];
              t2 = tab0[u2 & 0xFF] ^ tab1[u3 >> 8   & 0xFF] ^ tab2[u0 >> 16 & 0xFF] ^ tab3[u1 >>> 24        ] ^ keys[k + 2];
              t3 = tab0[u3 & 0xFF] ^ tab1[u0 >> 8   & 0xFF] ^ tab2[u1 >> 16 & 0xFF] ^ tab3[u2 >>> 24        ] ^ keys[k + 3];
            }

            // Ninth round, using key words 36 to 39.
            u0 = tab0[t0 & 0xFF] ^ tab1[t1 >> 8   & 0xFF] ^ tab2[t2 >> 16 & 0xFF] ^ tab3[t3 >>> 24        ] ^ keys[k + 0];
            u1 = tab0[t1 & 0xFF] ^ tab1[t2 >> 8   & 0xFF] ^ tab2[t3 >> 16 & 0xFF] ^ tab3[t0 >>> 24        ] ^ keys[k + 1];
            u2 = tab0[t2 & 0xFF] ^ tab1[t3 >> 8   & 0xFF] ^ tab2[t0 >> 16 & 0xFF] ^ tab3[t1 >>> 24        ] ^ keys[k + 2];
            u3 = tab0[t3 & 0xFF] ^ tab1[t0 >> 8   & 0xFF] ^ tab2[t1 >> 16 & 0xFF] ^ tab3[t2 >>> 24        ] ^ keys[k + 3];

            k = (k + 4);

            // The final round uses plain S-box bytes without the mixing tables and key words 40 to
            // 43; the top byte needs no mask because shifting by 24 drops its sign bits. The
            // output replaces the state, so each new block encrypts the previous output.
            a0 = keys[k + 0] ^ (subBytes[u0 & 0xFF] & 0xFF ^ (subBytes[u1 >> 8 & 0xFF] & 0xFF) << 8
                ^ (subBytes[u2 >> 16 & 0xFF] & 0xFF) << 16 ^ subBytes[u3 >>> 24] << 24);
            a1 = keys[k + 1] ^ (subBytes[u1 & 0xFF] & 0xFF ^ (subBytes[u2 >> 8 & 0xFF] & 0xFF) << 8
                ^ (subBytes[u3 >> 16 & 0xFF] & 0xFF) << 16 ^ subBytes[u0 >>> 24] << 24);
            a2 = keys[k + 2] ^ (subBytes[u2 & 0xFF] & 0xFF ^ (subBytes[u3 >> 8 & 0xFF] & 0xFF) << 8
                ^ (subBytes[u0 >> 16 & 0xFF] & 0xFF) << 16 ^ subBytes[u1 >>> 24] << 24);
            a3 = keys[k + 3] ^ (subBytes[u3 & 0xFF] & 0xFF ^ (subBytes[u0 >> 8 & 0xFF] & 0xFF) << 8
                ^ (subBytes[u1 >> 16 & 0xFF] & 0xFF) << 16 ^ subBytes[u2 >>> 24] << 24);
          }
        } catch (java.lang.Exception ignored0) {
          // If the block step fails, characters decoded so far are returned and the rest stay as
          // given.
          return new String(arr);
        }
        try {
          // Each 32-bit word covers two characters, its high half for the even position and its
          // low half for the odd one; for example index 5 uses the low 16 bits of a2, and index 9
          // uses the high half of a0 from the second block.
          switch(idx % 8) {
          case 0:
            arr[idx] = (char)(a0 >> 16 ^ arr[idx]);
            break;
          case 1:
            // The compound XOR narrows the result to char, so only the low 16 bits of a0 take
            // part.
            arr[idx] ^= a0;
            break;
          case 2:
            arr[idx] = (char)(a1 >> 16 ^ arr[idx]);
            break;
          case 3:
            arr[idx] ^= a1;
            break;
          case 4:
            arr[idx] = (char)(a2 >> 16 ^ arr[idx]);
            break;
          case 5:
            arr[idx] ^= a2;
            break;
          case 6:
            arr[idx] = (char)(a3 >> 16 ^ arr[idx]);
            break;
          case 7:
            arr[idx] ^= a3;
            break;
          }
        } catch (Exception ignored0) {
          // leave this char as it is
        }
      }
      // The output always has the input's length; an empty input still builds the tables and reads
      // the stack but runs no block.
      return new String(arr);
    }

    /**
     * Substitutes each byte of the word through the S-box; falls back to other values if the lookup fails.
     */
    private static final int sboxWord(byte[] sbox, int word) {
      // This preset value is returned only if both lookups below fail.
      int ret = (sbox[14] << 16);
      try {
        // With a 256-entry table every index is masked into range, so the normal path returns here
        // with all four bytes substituted.
        int low = sbox[word & 0xFF] & 0xFF |
              (sbox[(word >>  8) & 0xFF] & 0xFF) <<  8 |
              (sbox[(word >> 16) & 0xFF] & 0xFF) << 16;
        ret = sbox[(word >> 24) & 0xFF] << 24 | low;
        return ret;
      } catch (java.lang.Exception ignored0) {
      }
      try {
        return sbox[word & 0x7f] >> 8;
      } catch (java.lang.Exception ignored0) {
      }
      return ret;
    }

    /**
     * Decodes a string with a keystream seeded from the hash of the calling frame's class and method name.
     */
    static final String decryptStringC(final String encStr) {
      if ((cipherTablesC == null)) {
        initTablesC();
      }

      // Same steps as decryptStringD, but with the C table set, so the key, seed words and frame
      // index all differ.
      StackTraceElement[] stackTrace = java.lang.Thread.currentThread().getStackTrace();
      String callerString = "" + stackTrace[((Integer) cipherTablesC[7]).intValue()].getClassName() + stackTrace[((Integer) cipherTablesC[7]).intValue()].getMethodName();
      int callerHash = callerString.hashCode();

      int[] xor4 = (int[]) cipherTablesC[6];
      int a0 = callerHash ^ xor4[0];
      int a1 = callerHash ^ xor4[1];
      int a2 = callerHash ^ xor4[2];
      int a3 = callerHash ^ xor4[3];

      int[] keys = (int[]) cipherTablesC[5];
      int[] tab0 = (int[]) cipherTablesC[1];
      int[] tab1 = (int[]) cipherTablesC[2];
      int[] tab2 = (int[]) cipherTablesC[3];
      int[] tab3 = (int[]) cipherTablesC[4];
      byte[] subBytes = (byte[]) cipherTablesC[0];

      char[] arr = encStr.toCharArray();
      int len = arr.length;

      for (int idx = 0; idx < len; idx++) {
        try {
          // every 8 chars the 128-bit state is run through the block cipher to get the next keystream block
          if ((idx % 8) == 0) {
            int t0 = a0 ^ keys[0];
            int t1 = a1 ^ keys[1];
            int t2 = a2 ^ keys[2];
            int t3 = keys[3] ^ a3;
            int u0, u1, u2, u3, k;

            for (k = 4; k < 36; k += 4) {
              u0 = tab0[t0 & 0xFF] ^ tab1[t1 >> 8   & 0xFF] ^ tab2[t2 >> 16 & 0xFF] ^ tab3[t3 >>> 24        ] ^ keys[k + 0];
              u1 = tab0[t1 & 0xFF] ^ tab1[t2 >> 8   & 0xFF] ^ tab2[t3 >> 16 & 0xFF] ^ tab3[t0 >>> 24        ] ^ keys[k + 1];
              u2 = tab0[t2 & 0xFF] ^ tab1[t3 >> 8   & 0xFF] ^ tab2[t0 >> 16 & 0xFF] ^ tab3[t1 >>> 24        ] ^ keys[k + 2];
              u3 = tab0[t3 & 0xFF] ^ tab1[t0 >> 8   & 0xFF] ^ tab2[t1 >> 16 & 0xFF] ^ tab3[t2 >>> 24        ] ^ keys[k + 3];

              k = (k + 4);

              t0 = tab0[u0 & 0xFF] ^ tab1[u1 >> 8   & 0xFF] ^ tab2[u2 >> 16 & 0xFF] ^ tab3[u3 >>> 24        ] ^ keys[k + 0];
              t1 = tab0[u1 & 0xFF] ^ tab1[u2 >> 8   & 0xFF] ^ tab2[u3 >> 16 & 0xFF] ^ tab3[u0 >>> 24        ] ^ keys[k + 1];
              t2 = tab0[u2 & 0xFF] ^ tab1[u3 >> 8   & 0xFF] ^ tab2[u0 >> 16 & 0xFF] ^ tab3[u1 >>> 24        ] ^ keys[k + 2];
              t3 = tab0[u3 & 0xFF] ^ tab1[u0 >> 8   & 0xFF] ^ tab2[u1 >> 16 & 0xFF] ^ tab3[u2 >>> 24        ] ^ keys[k + 3];
            }

            u0 = tab0[t0 & 0xFF] ^ tab1[t1 >> 8   & 0xFF] ^ tab2[t2 >> 16 & 0xFF] ^ tab3[t3 >>> 24        ] ^ keys[k + 0];
            u1 = tab0[t1 & 0xFF] ^ tab1[t2 >> 8   & 0xFF] ^ tab2[t3 >> 16 & 0xFF] ^ tab3[t0 >>> 24        ] ^ keys[k + 1];
            u2 = tab0[t2 & 0xFF] ^ tab1[t3 >> 8   & 0xFF] ^ tab2[t0 >> 16 & 0xFF] ^ tab3[t1 >>> 24        ] ^ keys[k + 2];
            u3 = tab0[t3 & 0xFF] ^ tab1[t0 >> 8   & 0xFF] ^ tab2[t1 >> 16 & 0xFF] ^ tab3[t2 >>> 24        ] ^ keys[k + 3];

            k = (k + 4);

            a0 = keys[k + 0] ^ (subBytes[u0 & 0xFF] & 0xFF ^ (subBytes[u1 >> 8 & 0xFF] & 0xFF) << 8
                ^ (subBytes[u2 >> 16 & 0xFF] & 0xFF) << 16 ^ subBytes[u3 >>> 24] << 24);
            a1 = keys[k + 1] ^ (subBytes[u1 & 0xFF] & 0xFF ^ (subBytes[u2 >> 8 & 0xFF] & 0xFF) << 8
                ^ (subBytes[u3 >> 16 & 0xFF] & 0xFF) << 16 ^ subBytes[u0 >>> 24] << 24);
            a2 = keys[k + 2] ^ (subBytes[u2 & 0xFF] & 0xFF ^ (subBytes[u3 >> 8 & 0xFF] & 0xFF) << 8
                ^ (subBytes[u0 >> 16 & 0xFF] & 0xFF) << 16 ^ subBytes[u1 >>> 24] << 24);
            a3 = keys[k + 3] ^ (subBytes[u3 & 0xFF] & 0xFF ^ (subBytes[u0 >> 8 & 0xFF] & 0xFF) << 8
                ^ (subBytes[u1 >> 16 & 0xFF] & 0xFF) << 16 ^ subBytes[u2 >>> 24] << 24);
          }
        } catch (java.lang.Exception ignored0) {
          return new String(arr);
        }
        try {
          switch(idx % 8) {
          case 0:
            arr[idx] = (char)(a0 >> 16 ^ arr[idx]);
            break;
          case 1:
            arr[idx] ^= a0;
            break;
          case 2:
            arr[idx] = (char)(a1 >> 16 ^ arr[idx]);
            break;
          case 3:
            arr[idx] ^= a1;
            break;
          case 4:
            arr[idx] = (char)(a2 >> 16 ^ arr[idx]);
            break;
          case 5:
            arr[idx] ^= a2;
            break;
          case 6:
            arr[idx] = (char)(a3 >> 16 ^ arr[idx]);
            break;
          case 7:
            arr[idx] ^= a3;
            break;
          }
        } catch (Exception ignored0) {
          // leave this char as it is
        }
      }
      return new String(arr);
    }

    /**
     * Rotates right because Java uses only the low five bits of a shift count, so -8 acts as 24;
     * rotating 0xAABBCCDD by 8 gives 0xDDAABBCC.
     */
    private static final int rotateWordRight(int v, int shift) {
        int mixed = shift + v >> 24;
        return (v >>> shift) | (v << -shift);
    }

    private static final int rotateRight(int v, int s) {
        int mixed = s + v >> 24;
        return (v >>> s) | (v << -s);
    }

    /**
     * Substitutes each byte of the word through the S-box; falls back to other values if the lookup fails.
     */
    private static final int sboxWordLookup(byte[] subTable, int value) {
        // Same substitution as sboxWord, used by the C key expansion.
        int part = subTable[14] << 16;
        try {
            int low = subTable[value & 0xff] & 0xff |
                    (subTable[value >> 8 & 0xff] & 0xff) << 8 |
                    (subTable[value >> 16 & 0xff] & 0xff) << 16;
            part = subTable[value >> 24 & 0xff] << 24 | low;
            return part;
        } catch (Exception unused) {
        }
        try {
            return subTable[value & 0x7f] >> 8;
        } catch (Exception unused2) {
        }
        return part;
    }

    /**
     * Builds the S-box, round tables, round constants and expanded key from scratch, then
     * publishes them and runs the frame search.
     */
    private static final void initTablesD() {
        int [] sRD = new int[256];
        byte [] sTableD = new byte[256];
        int [] U1TempX = new int[256];
        int [] U2TempX = new int[256];
        int [] U3TempX = new int[256];
        int [] U4TempX = new int[256];
        int [] rConD = new int[30];

        // powers of 3 in GF(2^8)
        int cs = 1;
        // The recurrence multiplies by 3 and reduces with 0x11b, so the values cycle with period
        // 255 and sRD[255] comes back to 1.
        for (int i8 = 0; i8 < 256; i8++) {
          sRD[i8] = cs;
          cs ^= cs << 1 ^ (cs >>> 7) * 0x11b;
        }

        // Zero has no multiplicative inverse, so its entry is set directly.
        sTableD[0] = 0x63;
        try {
          // S-box: affine transform of the multiplicative inverse
          for (int i = 0; i < 255; i++) {
            // The inverse of 3^i is 3^(255-i); for i = 0 this reads sRD[255] = 1, the inverse of
            // 1.
            int inv = sRD[(255 - i)];
            // Copying the byte into bits 8 to 15 lets the right shifts act as 8-bit rotations, and
            // the byte cast keeps only the low 8 bits.
            int t = inv | inv << 8;
            sTableD[sRD[i]] = (byte)(t ^ (t >> 4 ^ t >> 5 ^ t >> 6 ^ t >> 7) ^ 0x63);
          }

          for (int i8 = 0; i8 < 0x100; i8++) {
            int k = sTableD[i8] & 0xFF;
            // c is 2 times s in the field, since 283 is 0x11b.
            int c = (k << 1) ^ ((k >>> 7) * 283);
            // From low to high the bytes are 2s, s, s and 3s, one column of the mixing step.
            int sReg = (k << 8 ^ ((k ^ c) << 24 ^ k << 16) ^ c) & 0xFFFFFFFF;

            U1TempX[i8] = sReg;
            // Shift counts of -8, -16 and -24 mean 24, 16 and 8, so the three tables are byte
            // rotations of the first.
            U2TempX[i8] = sReg << 8 | sReg >>> -8;
            U3TempX[i8] = sReg << 16 | sReg >>> -16;
            U4TempX[i8] = sReg >>> -24 | sReg << 24;
          }

          int rc = 1;
          for (int i8 = 0; i8 < 0x1e; i8++) {
            rConD[i8] = rc;
            // The constant doubles each step: 1, 2, 4 up to 0x80, then reduces to 0x1b; only the
            // first ten are read.
            rc = (rc >>> 7) * 0x11b ^ rc << 1;
          }
        } catch (Exception e) {
          // keep whatever tables were built
        }

        byte [] originForKey = new byte [16];
        originForKey[0] = (byte)(-8);
        originForKey[1] = (byte)(18);
        originForKey[2] = (byte)(52);
        originForKey[3] = (byte)(86);
        originForKey[4] = (byte)(120);
        originForKey[5] = (byte)(-112);
        originForKey[6] = (byte)(-85);
        originForKey[7] = (byte)(-51);
        originForKey[8] = (byte)(-16);
        originForKey[9] = (byte)(18);
        originForKey[10] = (byte)(52);
        originForKey[11] = (byte)(86);
        originForKey[12] = (byte)(120);
        originForKey[13] = (byte)(-112);
        originForKey[14] = (byte)(-85);
        originForKey[15] = (byte)(-51);

        int [] dataD = new int [44];
        int k = 0;
        int t = 0;
        try {
          while (t < 16) {
            // For k from 0 to 3 this index equals k, so word 0 holds bytes 0 to 3 with byte 0
            // lowest.
            int valInner = (k >> 2) * 4 + k & 3;
            dataD[valInner] = (originForKey[t] & 0xFF) |
              ((originForKey[t + 1] & 0xFF) << 8) |
              ((originForKey[t + 2] & 0xFF) << 16) |
              (originForKey[t + 3] << 24);
            t = t + 4;
            k = (k + 1);
          }
        } catch (Exception e) {
          // go on with the key expansion
        }

        // key expansion
        try {
          for (int i8 = 4; i8 < 44; i8 = (i8 + 1)) {
            // Each new word starts from the previous word.
            int w = dataD[(i8 - 1 >> 2) * 4 + (i8 - 1 & 3)];
            // Every fourth word is rotated, substituted and XORed with a round constant; for
            // example word 4 uses rConD[0] = 1 and word 40 uses rConD[9].
            if ((i8 % 4 == 0)) {
              w = sboxWord(sTableD, rotateWordRight(w, 8)) ^ rConD[i8 / 4 - 1];
            }
            // Each new word is also XORed with the word four places earlier, which fills all 44
            // words for eleven round keys.
            dataD[((i8 >> 2) * 4 + (i8 & 3))] = w ^ dataD[(i8 - 4 >> 2) * 4 + (i8 - 4 & 3)];
          }
        } catch (Exception e) {
          // stop expanding
        }

        // Seed words that the decoder XORs with the caller hash to form its starting state.
        int[] x4D = new int [] {1640692664, 229977283, -1075569490, -1244053353};

        Object[] result = new Object[8];
        result[0] = sTableD;
        result[1] = U1TempX;
        result[2] = U2TempX;
        result[3] = U3TempX;
        result[4] = U4TempX;
        result[5] = dataD;
        result[6] = x4D;
        // The array must be stored before findCallerIndexD runs, because that method writes its
        // slot 7. If no frame matches, slot 7 falls back to 3.
        cipherTablesD = result;
        findCallerIndexD();
    }

    /**
     * Stores the index of the stack frame whose class and method name hash to a fixed value.
     */
    private static final void findCallerIndexC() {
        // A failure anywhere in the search falls through to storing index 3.
        try {
            StackTraceElement[] frames = Thread.currentThread().getStackTrace();
            int count = frames.length;
            // The scan starts at frame 1, skipping index 0.
            for (int j = 1; j < count; j++) {
                StringBuilder k = new StringBuilder();
                try {
                    k.append(frames[j].getClassName()).append(frames[j].getMethodName());
                } catch (Exception ignored) {
                    // An Exception while reading a frame records 4, but the scan continues, so a
                    // later match still overrides it.
                    cipherTablesC[7] = 4;
                } catch (Error err) {
                    // An Error is rethrown unless the partly built name already hashes to the
                    // target.
                    if (k.toString().hashCode() != 340817620) {
                        throw err;
                    }
                    cipherTablesC[7] = j;
                    return;
                }
                if (k.toString().hashCode() == 340817620) {
                    cipherTablesC[7] = j;
                    return;
                }
            }
            // If no frame hashes to the target, the index falls back to 3.
            cipherTablesC[7] = 3;
        } catch (Exception ignored) {
            cipherTablesC[7] = 3;
        }
    }

    /**
     * Stores the index of the stack frame whose class and method name hash to a fixed value.
     */
    private static final void findCallerIndexD() {
        // Same search as findCallerIndexC, but with its own target hash and writing to
        // cipherTablesD.
        try {
            StackTraceElement[] stackTraceElementArray = Thread.currentThread().getStackTrace();
            int n = stackTraceElementArray.length;
            for (int j = 1; j < n; ++j) {
                StringBuilder stringBuilder = new StringBuilder();
                try {
                    stringBuilder.append(stackTraceElementArray[j].getClassName())
                            .append(stackTraceElementArray[j].getMethodName());
                } catch (Exception ignored) {
                    cipherTablesD[7] = 4;
                } catch (Error err) {
                    if (stringBuilder.toString().hashCode() != -941867105) {
                        throw err;
                    }
                    cipherTablesD[7] = j;
                    return;
                }
                if (stringBuilder.toString().hashCode() == -941867105) {
                    cipherTablesD[7] = j;
                    return;
                }
            }
            cipherTablesD[7] = 3;
        } catch (Exception ignored) {
            cipherTablesD[7] = 3;
        }
    }

    /**
     * Same construction as initTablesD; only the key bytes and seed words differ, and the key
     * expansion uses rotateRight and sboxWordLookup.
     */
    private static final void initTablesC() {
        int [] sRD = new int[256];
        byte [] sTableD = new byte[256];
        int [] U1TempX = new int[256];
        int [] U2TempX = new int[256];
        int [] U3TempX = new int[256];
        int [] U4TempX = new int[256];
        int [] rConD = new int[30];

        // powers of 3 in GF(2^8)
        int cs = 1;
        for (int i8 = 0; i8 < 256; i8++) {
          sRD[i8] = cs;
          cs ^= cs << 1 ^ (cs >>> 7) * 0x11b;
        }

        sTableD[0] = 0x63;
        try {
          // S-box: affine transform of the multiplicative inverse
          for (int i = 0; i < 255; i++) {
            int inv = sRD[(255 - i)];
            int j = inv | inv << 8;
            sTableD[sRD[i]] = (byte)(j ^ (j >> 4 ^ j >> 5 ^ j >> 6 ^ j >> 7) ^ 0x63);
          }

          for (int i8 = 0; i8 < 0x100; i8++) {
            int k = sTableD[i8] & 0xFF;
            int c = (k << 1) ^ ((k >>> 7) * 283);
            int mv = (k << 8 ^ ((k ^ c) << 24 ^ k << 16) ^ c) & 0xFFFFFFFF;

            U1TempX[i8] = mv;
            U2TempX[i8] = mv << 8 | mv >>> -8;
            U3TempX[i8] = mv << 16 | mv >>> -16;
            U4TempX[i8] = mv >>> -24 | mv << 24;
          }

          int rc = 1;
          for (int i8 = 0; i8 < 0x1e; i8++) {
            rConD[i8] = rc;
            rc = (rc >>> 7) * 0x11b ^ rc << 1;
          }
        } catch (Exception e) {
          // keep whatever tables were built
        }

        byte [] originForKeyD = new byte [16];
        originForKeyD[0] = (byte)(17);
        originForKeyD[1] = (byte)(34);
        originForKeyD[2] = (byte)(51);
        originForKeyD[3] = (byte)(68);
        originForKeyD[4] = (byte)(85);
        originForKeyD[5] = (byte)(102);
        originForKeyD[6] = (byte)(119);
        originForKeyD[7] = (byte)(-120);
        originForKeyD[8] = (byte)(-103);
        originForKeyD[9] = (byte)(-86);
        originForKeyD[10] = (byte)(-69);
        originForKeyD[11] = (byte)(-52);
        originForKeyD[12] = (byte)(-35);
        originForKeyD[13] = (byte)(-18);
        originForKeyD[14] = (byte)(-1);
        originForKeyD[15] = (byte)(0);

        int [] dataD = new int [44];
        int k = 0;
        int j = 0;
        try {
          while (j < 16) {
            int valD = (k >> 2) * 4 + k & 3;
            dataD[valD] = (originForKeyD[j] & 0xFF) |
              ((originForKeyD[j + 1] & 0xFF) << 8) |
              ((originForKeyD[j + 2] & 0xFF) << 16) |
              (originForKeyD[j + 3] << 24);
            j = j + 4;
            k = k + 1;
          }
        } catch (Exception e) {
          // go on with the key expansion
        }

        // key expansion
        try {
          for (int i8 = 4; i8 < 44; i8 = i8 + 1) {
            int w = dataD[(i8 - 1 >> 2) * 4 + (i8 - 1 & 3)];
            if ((i8 % 4 == 0)) {
              w = sboxWordLookup(sTableD, rotateRight(w, 8)) ^ rConD[i8 / 4 - 1];
            }
            dataD[((i8 >> 2) * 4 + (i8 & 3))] = w ^ dataD[(i8 - 4 >> 2) * 4 + (i8 - 4 & 3)];
          }
        } catch (Exception e) {
          // stop expanding
        }

        int[] x4D = new int [] {741822061, 2077357506, -857647371, 1559913826};

        Object[] resultD = new Object[8];
        resultD[0] = sTableD;
        resultD[1] = U1TempX;
        resultD[2] = U2TempX;
        resultD[3] = U3TempX;
        resultD[4] = U4TempX;
        resultD[5] = dataD;
        resultD[6] = x4D;
        // Published before the search, since findCallerIndexC writes into slot 7 and would fail on
        // a null field.
        cipherTablesC = resultD;
        findCallerIndexC();
    }
    /**
     * May return null, because the constructor accepts any Boolean.
     */
    public Boolean getEnabled() {
        return mEnabled;
    }

    /**
     * Returns the same JSONObject the constructor received, so changes made through it are seen by
     * every holder.
     */
    public JSONObject getState() {
        return mState;
    }
    private JSONObject mState;
    private Boolean mEnabled;

    /**
     * Both arguments are stored by reference and neither is checked for null.
     */
    public ScheduleEvent(Boolean enabled, JSONObject state) {
        mState = state;
        mEnabled = enabled;
    }
}
