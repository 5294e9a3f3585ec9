/*
 * Holds one stored location record (row id, UUID, timestamp and parsed JSON) and hands unlock and
 * destroy requests back to the LocationDAO that built it. The constructor parses the location text
 * as a JSONArray or JSONObject based on its first character, and logs through TSLog when that
 * fails. The log text comes from decipher and decipherAlt, two separate copies of one string
 * decoder. Each lazily builds AES-128 tables and round keys into its own static state array,
 * re-encrypts a 128-bit block every eight characters, and XORs 16-bit halves of it into the
 * characters. Each decoder seeds that block from the hash of a stack frame's class and method
 * name, so its output depends on where it is called from.
 */
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationModel {
    /**
     * Nullable row id supplied by the DAO; it is public, so callers can read it directly or
     * through getId.
     */
    public Integer id = null;
    /**
     * destroy sets this to true before asking the DAO to delete the record, so it stays true even
     * when the DAO reports failure.
     */
    public boolean destroyed = false;
    /**
     * Holds a JSONArray or a JSONObject after a successful parse and stays null when parsing
     * failed.
     */
    public Object json = null;
    /**
     * The store that created this record; unlock and destroy pass this instance back to it, so
     * both calls need it to be non-null.
     */
    private LocationDAO dao = null;
    private String uuid;
    private String timestamp;

    /**
     * Copies the identifiers as given and parses locationJson at once; a parse failure is logged
     * and swallowed, leaving json null, so callers should check getJson before use.
     */
    public LocationModel(LocationDAO dao, Integer id, String uuid, String timestamp, String locationJson) {
        this.dao = dao;
        this.id = id;
        this.uuid = uuid;
        this.timestamp = timestamp;
        try {
            // Only the first character picks the parser: '[' gives an array, '{' an object, and
            // anything else, leading whitespace included, raises a JSONException that the catch
            // below logs. An empty string makes charAt throw StringIndexOutOfBoundsException and a
            // null string a NullPointerException; the catch handles neither.
            switch (locationJson.charAt(0)) {
                case '[':
                    this.json = new JSONArray(locationJson);
                    break;
                case '{':
                    this.json = new JSONObject(locationJson);
                    break;
                default:
                    // The message is built by running the literal through decipherAlt and then
                    // through decipher.
                    throw new JSONException(decipher(decipherAlt("")));
            }
        } catch (JSONException e) {
            // Logs the decoded prefix followed by the parser's message and prints the stack trace;
            // the constructor still returns normally with json left null.
            TSLog.logger.error(TSLog.error(decipher(decipherAlt("")) + e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Delegates to the DAO with this record and returns the DAO's Boolean unchanged.
     */
    public Boolean unlock() {
        return dao.unlock(this);
    }

    /**
     * The flag is set first and is not cleared again when the DAO returns false.
     */
    public Boolean destroy() {
        destroyed = true;
        return dao.destroy(this);
    }

    /**
     * Plain accessors; getJson returns an Object that callers must cast to JSONArray or JSONObject
     * after checking which one it holds.
     */
    public Integer getId() { return id; }
    public Object getJson() { return json; }
    public String getUUID() { return this.uuid; }
    public String getTimestamp() { return this.timestamp; }

    // Rotates a word right by the given number of bits.
    private static final int rotateWord(int value, int shift) {
        int original = value;
        int result = shift;
        int carry = result + original >> 24;
        if (0 == 0) {
            // Java keeps only the low five bits of a shift count, so -shift acts as 32 - shift;
            // with shift 8, 0x11223344 becomes 0x44112233.
            result = value >>> shift | value << -shift;
        } else {
            int counter = 0;
            if (counter == 0) {
                counter++;
                result = original + carry;
            }
        }
        return result;
    }

    // Substitutes each byte of a word through the S-box.
    private static final int subWord(byte[] sBox, int word) {
        int result = sBox[14] << 16;
        int attempt = 0;
        Exception error = null;
        while (true) {
            if (attempt != 0) {
                int fallbackAttempt = 0;
                Exception fallbackError = null;
                while (fallbackAttempt == 0) {
                    try {
                        fallbackAttempt = 2;
                        return sBox[word & 0x7f] >> 8;
                    } catch (Exception e) {
                        fallbackError = e;
                    }
                }
                return result;
            }
            try {
                attempt = 3;
                // Each of the four bytes is looked up separately and keeps its position; the top
                // byte's sign extension is pushed out by the shift of 24. Because initCipherState
                // sets sBox[0] to 99, a zero word maps to 0x63636363.
                result = sBox[word & 0xff] & 0xff | (sBox[word >> 8 & 0xff] & 0xff) << 8
                        | (sBox[word >> 16 & 0xff] & 0xff) << 16 | sBox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Exception e) {
                error = e;
            }
        }
    }

    // Builds the S-box and lookup tables, expands the key and records the caller frame index.
    private static final void initCipherState() {
        // These arrays end up in cipherState: the S-box, four round tables, round keys and seed.
        // Slot 7 is filled afterwards by findCallerIndex.
        int[] powers = new int[256];
        byte[] sBox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        int power = 1;
        // Fills powers[i] with 3 to the power i in GF(2^8). Each step XORs the value with its
        // doubling, and 283 (0x11B) is XORed in when the high bit shifts out, so values stay below
        // 256. The first values are 1, 3, 5, 15, 17.
        for (int index = 0; index < 256; index++) {
            powers[index] = power;
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no multiplicative inverse, so its S-box entry is set directly; the loop below
        // fills the other 255 entries.
        sBox[0] = 99;
        int tableAttempt = 0;
        Exception tableError = null;
        while (true) {
            if (tableAttempt != 0) {
                break;
            }
            try {
                tableAttempt = 2;
                for (int index = 0; index < 255; index++) {
                    // powers repeats every 255 steps, so powers[255 - index] is the inverse of
                    // powers[index]; for index 0 both are 1.
                    int inverse = powers[255 - index];
                    // Copying the byte into bits 8 to 15 makes the right shifts by 4, 5, 6 and 7
                    // act as left rotations of the byte by 4, 3, 2 and 1. The cast keeps the low
                    // eight bits after the XOR with 0x63.
                    int doubledInverse = inverse | inverse << 8;
                    sBox[powers[index]] = (byte) (doubledInverse ^ (doubledInverse >> 4 ^ doubledInverse >> 5
                            ^ doubledInverse >> 6 ^ doubledInverse >> 7) ^ 0x63);
                }
                for (int index = 0; index < 256; index++) {
                    // Each entry merges substitution with column mixing. doubled is 2·s in
                    // GF(2^8), and column packs 3·s, s, s and 2·s from the high byte down. table1
                    // to table3 are that column rotated left by 8, 16 and 24 bits (a shift of -8
                    // counts as 24), so one lookup per byte covers every byte position.
                    int substituted = sBox[index] & 0xff;
                    int doubled = substituted << 1 ^ (substituted >>> 7) * 283;
                    int column = ((substituted ^ doubled) << 24 ^ substituted << 16 ^ substituted << 8 ^ doubled) & ~0;
                    table0[index] = column;
                    table1[index] = column << 8 | column >>> -8;
                    table2[index] = column << 16 | column >>> -16;
                    table3[index] = column << 24 | column >>> -24;
                }
                // Round constants are successive doublings in GF(2^8): 1, 2, 4 up to 128, then 27
                // and 54. With four key words, the expansion reads only the first ten.
                int roundConstant = 1;
                for (int index = 0; index < 30; index++) {
                    roundConstants[index] = roundConstant;
                    roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
                }
            } catch (Exception e) {
                // tableAttempt is already non-zero at this point, so the next pass breaks out
                // rather than rebuilding the tables.
                tableError = e;
                continue;
            }
            break;
        }
        // The 16 key bytes are assigned in two halves, the second inside finally, so all sixteen
        // get assigned even if the first half throws.
        byte[] key = new byte[16];
        int keyAttempt = 0;
        Exception keyError = null;
        try {
            while (true) {
                if (keyAttempt != 0) {
                    break;
                }
                try {
                    keyAttempt++;
                    key[0] = 0;
                    key[1] = 0;
                    key[2] = 0;
                    key[3] = 0;
                    key[4] = 0;
                    key[5] = 0;
                    key[6] = 0;
                    key[7] = 0;
                    break;
                } catch (Exception e) {
                    keyError = e;
                }
            }
        } finally {
            key[8] = 0;
            key[9] = 0;
            key[10] = 0;
            key[11] = 0;
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        // Four key words give ten rounds and 44 round-key words; decipher's round loop reads up to
        // word 43.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int expandAttempt = 0;
        Exception expandError = null;
        expansion:
        while (true) {
            if (expandAttempt != 0) {
                break;
            }
            int wordIndex;
            int byteIndex;
            try {
                expandAttempt += 3;
                wordIndex = 0;
                byteIndex = 0;
            } catch (Exception e) {
                expandError = e;
                continue;
            }
            loading:
            while (true) {
                int loadAttempt = 0;
                Exception loadError = null;
                try {
                    while (true) {
                        if (loadAttempt == 0) {
                            try {
                                loadAttempt += 3;
                                // Each pass of the loading loop packs four key bytes into one
                                // little-endian word (byte 0 lowest) and advances by four. Once
                                // byteIndex reaches 16, control falls through to the expansion
                                // below.
                                if (byteIndex < 16) {
                                    roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[byteIndex] & 0xff
                                            | (key[byteIndex + 1] & 0xff) << 8
                                            | (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
                                    byteIndex += 4;
                                    wordIndex++;
                                    break;
                                }
                            } catch (Exception e) {
                                loadError = e;
                                continue;
                            }
                        }
                        // The + binds tighter than <<, so this is (10 + 1) * 4 = 44.
                        int totalWords = rounds + 1 << 2;
                        for (int index = keyWords; index < totalWords; index++) {
                            // (i >> 2) * 4 + (i & 3) equals i, so each word is read and written at
                            // its plain position. Every fourth word is the previous word rotated,
                            // substituted and XORed with a round constant; every word is then
                            // XORed with the word four places back.
                            int temp = roundKeys[(index - 1 >> 2) * 4 + (index - 1 & 3)];
                            if (index % keyWords == 0) {
                                temp = subWord(sBox, rotateWord(temp, 8)) ^ roundConstants[index / keyWords - 1];
                            } else if (keyWords > 6 && index % keyWords == 4) {
                                temp = subWord(sBox, temp);
                            }
                            roundKeys[(index >> 2) * 4 + (index & 3)] =
                                    roundKeys[(index - keyWords >> 2) * 4 + (index - keyWords & 3)] ^ temp;
                        }
                        break loading;
                    }
                } catch (Exception e) {
                    expandError = e;
                    continue expansion;
                }
            }
            break;
        }
        int[] seed = new int[4];
        // Each decoder has its own four seed words; decipher XORs each with the call-site hash to
        // form its first 128-bit block.
        seed[0] = -514076681;
        seed[1] = -579323238;
        seed[2] = 1389288151;
        seed[3] = -884536604;
        Object[] state = new Object[8];
        state[0] = sBox;
        state[1] = table0;
        state[2] = table1;
        state[3] = table2;
        state[4] = table3;
        state[5] = roundKeys;
        state[6] = seed;
        // cipherState has to be assigned before findCallerIndex runs, because that method writes
        // the frame index into slot 7 of this array.
        cipherState = state;
        findCallerIndex();
    }

    // Records the index of the stack frame whose class and method name hash to the expected value.
    private static final void findCallerIndex() {
        int attempt = 0;
        Exception error = null;
        while (true) {
            if (attempt != 0) {
                cipherState[7] = 3;
                return;
            }
            try {
                attempt = 2;
                // Frame 0 is getStackTrace itself, so the scan starts at 1. Each frame's class
                // name and method name are joined with no separator and their String hash is
                // compared with expectedHash.
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                int expectedHash = 1067002068;
                for (int frame = 1; frame < length; frame++) {
                    StringBuilder builder = new StringBuilder();
                    int appendAttempt = 0;
                    Exception appendError = null;
                    try {
                        while (true) {
                            if (appendAttempt != 0) {
                                cipherState[7] = 4;
                                break;
                            }
                            try {
                                appendAttempt = 2;
                                builder = builder.append(stackTrace[frame].getClassName())
                                        .append(stackTrace[frame].getMethodName());
                                break;
                            } catch (Exception e) {
                                appendError = e;
                            }
                        }
                    } finally {
                        // The comparison sits in finally, so it runs even when building the name
                        // failed. The first matching frame wins, and its index is stored in slot 7
                        // as an Integer.
                        if (builder.toString().hashCode() == expectedHash) {
                            cipherState[7] = frame;
                            return;
                        }
                    }
                }
                // When no frame matches, the index defaults to 3.
                cipherState[7] = 3;
            } catch (Exception e) {
                error = e;
                continue;
            }
            return;
        }
    }

    // Decodes an embedded string; the keystream depends on the class and method of a recorded stack frame.
    static final String decipher(String encoded) {
        // State is built on the first call; later calls reuse the static tables and the recorded
        // frame index.
        if (cipherState == null) {
            initCipherState();
        }
        // The recorded index is applied to this call's own stack trace, so the hash, and with it
        // the whole keystream, comes from whatever frame sits at that depth. The same input called
        // from a different place or depth gives different output. An index beyond the current
        // stack depth throws ArrayIndexOutOfBoundsException.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int callerHash = (stackTrace[((Integer) cipherState[7]).intValue()].getClassName()
                + stackTrace[((Integer) cipherState[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) cipherState[6];
        // The same hash is XORed into all four seed words to make the starting block.
        int block0 = callerHash ^ seed[0];
        int block1 = callerHash ^ seed[1];
        int block2 = callerHash ^ seed[2];
        int block3 = callerHash ^ seed[3];
        int[] roundKeys = (int[]) cipherState[5];
        int[] table0 = (int[]) cipherState[1];
        int[] table1 = (int[]) cipherState[2];
        int[] table2 = (int[]) cipherState[3];
        int[] table3 = (int[]) cipherState[4];
        byte[] sBox = (byte[]) cipherState[0];
        // Works on a copied char array, so the encoded String itself is not modified.
        char[] chars = encoded.toCharArray();
        int attempt = 0;
        Exception error = null;
        while (true) {
            if (attempt == 0) {
                try {
                    attempt = 1;
                    int length = chars.length;
                    int index = 0;
                    while (index < length) {
                        // A fresh keystream block every eight characters
                        if (index % 8 == 0) {
                            // Initial key addition with round-key words 0 to 3.
                            int state0 = block0 ^ roundKeys[0];
                            int state1 = block1 ^ roundKeys[1];
                            int state2 = block2 ^ roundKeys[2];
                            int state3 = block3 ^ roundKeys[3];
                            int round;
                            int nextRound;
                            // Each pass does two table rounds. Round 4 uses key words 4 to 7 and 8
                            // to 11, and round then grows by 8 until it reaches 36, so four passes
                            // cover rounds one to eight with key words up to 35.
                            for (round = 4; round < 36; round = nextRound + 4) {
                                int temp0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff]
                                        ^ table3[state3 >>> 24] ^ roundKeys[round];
                                int temp1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff]
                                        ^ table3[state0 >>> 24] ^ roundKeys[round + 1];
                                int temp2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff]
                                        ^ table3[state1 >>> 24] ^ roundKeys[round + 2];
                                int temp3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff]
                                        ^ table3[state2 >>> 24] ^ roundKeys[round + 3];
                                nextRound = round + 4;
                                state0 = table0[temp0 & 0xff] ^ table1[temp1 >> 8 & 0xff] ^ table2[temp2 >> 16 & 0xff]
                                        ^ table3[temp3 >>> 24] ^ roundKeys[nextRound];
                                state1 = table0[temp1 & 0xff] ^ table1[temp2 >> 8 & 0xff] ^ table2[temp3 >> 16 & 0xff]
                                        ^ table3[temp0 >>> 24] ^ roundKeys[nextRound + 1];
                                state2 = table0[temp2 & 0xff] ^ table1[temp3 >> 8 & 0xff] ^ table2[temp0 >> 16 & 0xff]
                                        ^ table3[temp1 >>> 24] ^ roundKeys[nextRound + 2];
                                state3 = table0[temp3 & 0xff] ^ table1[temp0 >> 8 & 0xff] ^ table2[temp1 >> 16 & 0xff]
                                        ^ table3[temp2 >>> 24] ^ roundKeys[nextRound + 3];
                            }
                            // Ninth round; round equals 36 here, so it uses key words 36 to 39.
                            int temp0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff]
                                    ^ table3[state3 >>> 24] ^ roundKeys[round];
                            int temp1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff]
                                    ^ table3[state0 >>> 24] ^ roundKeys[round + 1];
                            int temp2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff]
                                    ^ table3[state1 >>> 24] ^ roundKeys[round + 2];
                            int temp3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff]
                                    ^ table3[state2 >>> 24] ^ roundKeys[round + 3];
                            int lastRound = round + 4;
                            // The final round uses the S-box alone with no column mixing, plus key
                            // words 40 to 43. Its output replaces the block, so the next group of
                            // eight characters encrypts this output again rather than a counter.
                            block0 = sBox[temp0 & 0xff] & 0xff ^ (sBox[temp1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[temp2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[temp3 >>> 24] << 24 ^ roundKeys[lastRound + 0];
                            block1 = sBox[temp1 & 0xff] & 0xff ^ (sBox[temp2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[temp3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[temp0 >>> 24] << 24 ^ roundKeys[lastRound + 1];
                            block2 = sBox[temp2 & 0xff] & 0xff ^ (sBox[temp3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[temp0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[temp1 >>> 24] << 24 ^ roundKeys[lastRound + 2];
                            block3 = sBox[temp3 & 0xff] & 0xff ^ (sBox[temp0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[temp1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[temp2 >>> 24] << 24 ^ roundKeys[lastRound + 3];
                        }
                        int xorAttempt = 0;
                        Exception xorError = null;
                        while (true) {
                            if (xorAttempt == 0) {
                                try {
                                    xorAttempt = 3;
                                    // Each 32-bit word feeds two characters. The cast to char
                                    // keeps the low 16 bits, so even positions take a word's upper
                                    // half through the shift by 16 and odd positions its lower
                                    // half. Index 10, for example, is case 2 and uses the upper
                                    // half of block1 from the second block. XOR undoes itself, so
                                    // the same routine both encodes and decodes.
                                    switch (index % 8) {
                                        case 0:
                                            chars[index] = (char) (block0 >> 16 ^ chars[index]);
                                            break;
                                        case 1:
                                            chars[index] = (char) (block0 ^ chars[index]);
                                            break;
                                        case 2:
                                            chars[index] = (char) (block1 >> 16 ^ chars[index]);
                                            break;
                                        case 3:
                                            chars[index] = (char) (block1 ^ chars[index]);
                                            break;
                                        case 4:
                                            chars[index] = (char) (block2 >> 16 ^ chars[index]);
                                            break;
                                        case 5:
                                            chars[index] = (char) (block2 ^ chars[index]);
                                            break;
                                        case 6:
                                            chars[index] = (char) (block3 >> 16 ^ chars[index]);
                                            break;
                                        case 7:
                                            chars[index] = (char) (block3 ^ chars[index]);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception e) {
                                    // xorAttempt is already non-zero, so a throwing step leaves
                                    // that character unchanged and index still advances.
                                    xorError = e;
                                    continue;
                                }
                            }
                            index++;
                            break;
                        }
                    }
                } catch (Exception e) {
                    // attempt is already 1, so an exception here ends the pass and the characters
                    // changed so far are returned.
                    error = e;
                    continue;
                }
            }
            return new String(chars);
        }
    }

    /**
     * Lazily built state for decipher: slot 0 is the S-box, 1 to 4 the round tables, 5 the round
     * keys, 6 the seed words and 7 the stack-frame index as an Integer. It stays null until the
     * first decipher call.
     */
    static private Object[] cipherState;
    /**
     * Same layout, but read and written only by decipherAlt and its helpers, so the two decoders
     * never share tables or a frame index.
     */
    static private Object[] cipherStateAlt;

    // Rotates a word right by the given number of bits.
    private static final int rotateWordAlt(int value, int shift) {
        int original = value;
        int result = shift;
        int carry = result + original >> 24;
        if (0 == 0) {
            // Same right rotation as rotateWord; the Alt key expansion calls this copy.
            result = value >>> shift | value << -shift;
        } else {
            int counter = 0;
            if (counter == 0) {
                counter++;
                result = original + carry;
            }
        }
        return result;
    }

    // Substitutes each byte of a word through the S-box.
    private static final int subWordAlt(byte[] sBox, int word) {
        int result = sBox[14] << 16;
        int attempt = 0;
        Exception error = null;
        while (true) {
            if (attempt != 0) {
                int fallbackAttempt = 0;
                Exception fallbackError = null;
                while (fallbackAttempt == 0) {
                    try {
                        fallbackAttempt = 2;
                        return sBox[word & 0x7f] >> 8;
                    } catch (Exception e) {
                        fallbackError = e;
                    }
                }
                return result;
            }
            try {
                attempt = 3;
                // Same byte-by-byte substitution as subWord, used only by initCipherStateAlt.
                result = sBox[word & 0xff] & 0xff | (sBox[word >> 8 & 0xff] & 0xff) << 8
                        | (sBox[word >> 16 & 0xff] & 0xff) << 16 | sBox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Exception e) {
                error = e;
            }
        }
    }

    // Builds the S-box and lookup tables, expands the key and records the caller frame index.
    private static final void initCipherStateAlt() {
        // Builds the same tables and round keys as initCipherState. Only the seed words and the
        // hash sought by findCallerIndexAlt differ, and the result is stored in cipherStateAlt.
        int[] powers = new int[256];
        byte[] sBox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        int power = 1;
        for (int index = 0; index < 256; index++) {
            powers[index] = power;
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        sBox[0] = 99;
        int tableAttempt = 0;
        Exception tableError = null;
        while (true) {
            if (tableAttempt != 0) {
                break;
            }
            try {
                tableAttempt = 2;
                for (int index = 0; index < 255; index++) {
                    int inverse = powers[255 - index];
                    int doubledInverse = inverse | inverse << 8;
                    sBox[powers[index]] = (byte) (doubledInverse ^ (doubledInverse >> 4 ^ doubledInverse >> 5
                            ^ doubledInverse >> 6 ^ doubledInverse >> 7) ^ 0x63);
                }
                for (int index = 0; index < 256; index++) {
                    int substituted = sBox[index] & 0xff;
                    int doubled = substituted << 1 ^ (substituted >>> 7) * 283;
                    int column = ((substituted ^ doubled) << 24 ^ substituted << 16 ^ substituted << 8 ^ doubled) & ~0;
                    table0[index] = column;
                    table1[index] = column << 8 | column >>> -8;
                    table2[index] = column << 16 | column >>> -16;
                    table3[index] = column << 24 | column >>> -24;
                }
                int roundConstant = 1;
                for (int index = 0; index < 30; index++) {
                    roundConstants[index] = roundConstant;
                    roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
                }
            } catch (Exception e) {
                tableError = e;
                continue;
            }
            break;
        }
        byte[] key = new byte[16];
        int keyAttempt = 0;
        Exception keyError = null;
        try {
            while (true) {
                if (keyAttempt != 0) {
                    break;
                }
                try {
                    keyAttempt++;
                    key[0] = 0;
                    key[1] = 0;
                    key[2] = 0;
                    key[3] = 0;
                    key[4] = 0;
                    key[5] = 0;
                    key[6] = 0;
                    key[7] = 0;
                    break;
                } catch (Exception e) {
                    keyError = e;
                }
            }
        } finally {
            key[8] = 0;
            key[9] = 0;
            key[10] = 0;
            key[11] = 0;
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int expandAttempt = 0;
        Exception expandError = null;
        expansion:
        while (true) {
            if (expandAttempt != 0) {
                break;
            }
            int wordIndex;
            int byteIndex;
            try {
                expandAttempt += 3;
                wordIndex = 0;
                byteIndex = 0;
            } catch (Exception e) {
                expandError = e;
                continue;
            }
            loading:
            while (true) {
                int loadAttempt = 0;
                Exception loadError = null;
                try {
                    while (true) {
                        if (loadAttempt == 0) {
                            try {
                                loadAttempt += 3;
                                if (byteIndex < 16) {
                                    // Same little-endian packing of four key bytes per word as the
                                    // first expansion.
                                    roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[byteIndex] & 0xff
                                            | (key[byteIndex + 1] & 0xff) << 8
                                            | (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
                                    byteIndex += 4;
                                    wordIndex++;
                                    break;
                                }
                            } catch (Exception e) {
                                loadError = e;
                                continue;
                            }
                        }
                        int totalWords = rounds + 1 << 2;
                        for (int index = keyWords; index < totalWords; index++) {
                            int temp = roundKeys[(index - 1 >> 2) * 4 + (index - 1 & 3)];
                            if (index % keyWords == 0) {
                                // Goes through the Alt helpers, so this expansion shares no method
                                // with decipher's.
                                temp = subWordAlt(sBox, rotateWordAlt(temp, 8)) ^ roundConstants[index / keyWords - 1];
                            } else if (keyWords > 6 && index % keyWords == 4) {
                                temp = subWordAlt(sBox, temp);
                            }
                            roundKeys[(index >> 2) * 4 + (index & 3)] =
                                    roundKeys[(index - keyWords >> 2) * 4 + (index - keyWords & 3)] ^ temp;
                        }
                        break loading;
                    }
                } catch (Exception e) {
                    expandError = e;
                    continue expansion;
                }
            }
            break;
        }
        int[] seed = new int[4];
        // Seed words differ from decipher's, so the same input and call site give a different
        // keystream here.
        seed[0] = -192390313;
        seed[1] = 2065773919;
        seed[2] = 1460435567;
        seed[3] = 93069016;
        Object[] state = new Object[8];
        state[0] = sBox;
        state[1] = table0;
        state[2] = table1;
        state[3] = table2;
        state[4] = table3;
        state[5] = roundKeys;
        state[6] = seed;
        // Assigned before findCallerIndexAlt, which writes slot 7 of this array.
        cipherStateAlt = state;
        findCallerIndexAlt();
    }

    // Records the index of the stack frame whose class and method name hash to the expected value.
    private static final void findCallerIndexAlt() {
        int attempt = 0;
        Exception error = null;
        while (true) {
            if (attempt != 0) {
                cipherStateAlt[7] = 3;
                return;
            }
            try {
                attempt = 2;
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                // Only the sought hash differs from findCallerIndex; the frame scan and the
                // fallback index of 3 are the same.
                int expectedHash = -1560159118;
                for (int frame = 1; frame < length; frame++) {
                    StringBuilder builder = new StringBuilder();
                    int appendAttempt = 0;
                    Exception appendError = null;
                    try {
                        while (true) {
                            if (appendAttempt != 0) {
                                cipherStateAlt[7] = 4;
                                break;
                            }
                            try {
                                appendAttempt = 2;
                                builder = builder.append(stackTrace[frame].getClassName())
                                        .append(stackTrace[frame].getMethodName());
                                break;
                            } catch (Exception e) {
                                appendError = e;
                            }
                        }
                    } finally {
                        // As before, the first frame whose joined class and method name hashes to
                        // the expected value sets slot 7.
                        if (builder.toString().hashCode() == expectedHash) {
                            cipherStateAlt[7] = frame;
                            return;
                        }
                    }
                }
                cipherStateAlt[7] = 3;
            } catch (Exception e) {
                error = e;
                continue;
            }
            return;
        }
    }

    // Decodes an embedded string; the keystream depends on the class and method of a recorded stack frame.
    static final String decipherAlt(String encoded) {
        // Builds its own state on the first call, independently of cipherState.
        if (cipherStateAlt == null) {
            initCipherStateAlt();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // As in decipher, the frame at the recorded index of this call's stack decides the
        // keystream.
        int callerHash = (stackTrace[((Integer) cipherStateAlt[7]).intValue()].getClassName()
                + stackTrace[((Integer) cipherStateAlt[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) cipherStateAlt[6];
        int block0 = callerHash ^ seed[0];
        int block1 = callerHash ^ seed[1];
        int block2 = callerHash ^ seed[2];
        int block3 = callerHash ^ seed[3];
        int[] roundKeys = (int[]) cipherStateAlt[5];
        int[] table0 = (int[]) cipherStateAlt[1];
        int[] table1 = (int[]) cipherStateAlt[2];
        int[] table2 = (int[]) cipherStateAlt[3];
        int[] table3 = (int[]) cipherStateAlt[4];
        byte[] sBox = (byte[]) cipherStateAlt[0];
        char[] chars = encoded.toCharArray();
        int attempt = 0;
        Exception error = null;
        while (true) {
            if (attempt == 0) {
                try {
                    attempt = 1;
                    int length = chars.length;
                    int index = 0;
                    while (index < length) {
                        // A fresh keystream block every eight characters
                        if (index % 8 == 0) {
                            int state0 = block0 ^ roundKeys[0];
                            int state1 = block1 ^ roundKeys[1];
                            int state2 = block2 ^ roundKeys[2];
                            int state3 = block3 ^ roundKeys[3];
                            int round;
                            int nextRound;
                            // Same two-rounds-per-pass schedule as decipher: four passes reach
                            // round 36, and the two steps below finish with key words 36 to 43.
                            for (round = 4; round < 36; round = nextRound + 4) {
                                int temp0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff]
                                        ^ table3[state3 >>> 24] ^ roundKeys[round];
                                int temp1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff]
                                        ^ table3[state0 >>> 24] ^ roundKeys[round + 1];
                                int temp2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff]
                                        ^ table3[state1 >>> 24] ^ roundKeys[round + 2];
                                int temp3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff]
                                        ^ table3[state2 >>> 24] ^ roundKeys[round + 3];
                                nextRound = round + 4;
                                state0 = table0[temp0 & 0xff] ^ table1[temp1 >> 8 & 0xff] ^ table2[temp2 >> 16 & 0xff]
                                        ^ table3[temp3 >>> 24] ^ roundKeys[nextRound];
                                state1 = table0[temp1 & 0xff] ^ table1[temp2 >> 8 & 0xff] ^ table2[temp3 >> 16 & 0xff]
                                        ^ table3[temp0 >>> 24] ^ roundKeys[nextRound + 1];
                                state2 = table0[temp2 & 0xff] ^ table1[temp3 >> 8 & 0xff] ^ table2[temp0 >> 16 & 0xff]
                                        ^ table3[temp1 >>> 24] ^ roundKeys[nextRound + 2];
                                state3 = table0[temp3 & 0xff] ^ table1[temp0 >> 8 & 0xff] ^ table2[temp1 >> 16 & 0xff]
                                        ^ table3[temp2 >>> 24] ^ roundKeys[nextRound + 3];
                            }
                            int temp0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff]
                                    ^ table3[state3 >>> 24] ^ roundKeys[round];
                            int temp1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff]
                                    ^ table3[state0 >>> 24] ^ roundKeys[round + 1];
                            int temp2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff]
                                    ^ table3[state1 >>> 24] ^ roundKeys[round + 2];
                            int temp3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff]
                                    ^ table3[state2 >>> 24] ^ roundKeys[round + 3];
                            int lastRound = round + 4;
                            block0 = sBox[temp0 & 0xff] & 0xff ^ (sBox[temp1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[temp2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[temp3 >>> 24] << 24 ^ roundKeys[lastRound + 0];
                            block1 = sBox[temp1 & 0xff] & 0xff ^ (sBox[temp2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[temp3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[temp0 >>> 24] << 24 ^ roundKeys[lastRound + 1];
                            block2 = sBox[temp2 & 0xff] & 0xff ^ (sBox[temp3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[temp0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[temp1 >>> 24] << 24 ^ roundKeys[lastRound + 2];
                            block3 = sBox[temp3 & 0xff] & 0xff ^ (sBox[temp0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[temp1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[temp2 >>> 24] << 24 ^ roundKeys[lastRound + 3];
                        }
                        int xorAttempt = 0;
                        Exception xorError = null;
                        while (true) {
                            if (xorAttempt == 0) {
                                try {
                                    xorAttempt = 3;
                                    // Same half-word layout as decipher: positions 0 and 1 use
                                    // block0, and so on up to positions 6 and 7, which use block3.
                                    switch (index % 8) {
                                        case 0:
                                            chars[index] = (char) (block0 >> 16 ^ chars[index]);
                                            break;
                                        case 1:
                                            chars[index] = (char) (block0 ^ chars[index]);
                                            break;
                                        case 2:
                                            chars[index] = (char) (block1 >> 16 ^ chars[index]);
                                            break;
                                        case 3:
                                            chars[index] = (char) (block1 ^ chars[index]);
                                            break;
                                        case 4:
                                            chars[index] = (char) (block2 >> 16 ^ chars[index]);
                                            break;
                                        case 5:
                                            chars[index] = (char) (block2 ^ chars[index]);
                                            break;
                                        case 6:
                                            chars[index] = (char) (block3 >> 16 ^ chars[index]);
                                            break;
                                        case 7:
                                            chars[index] = (char) (block3 ^ chars[index]);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception e) {
                                    xorError = e;
                                    continue;
                                }
                            }
                            index++;
                            break;
                        }
                    }
                } catch (Exception e) {
                    error = e;
                    continue;
                }
            }
            // Returns the transformed copy; the constructor passes this result on to decipher.
            return new String(chars);
        }
    }

}
