/*
 * Builds two copies of an AES-128 style block cipher and uses each one to make a key stream that
 * is XORed into the characters of a string, so applying a cipher twice from the same caller frame
 * restores the input. Each applyCipher method builds its tables lazily on first use and keeps them
 * in a static Object array. The tables are the S-box, four T-tables, the expanded round keys, four
 * seed words and a stack frame index. The first block is the seed XORed with the hash of a stack
 * frame's class and method names, so the output depends on where the call comes from. The Text
 * constants are produced by running applyCipherB and then applyCipherA on literals when Text is
 * initialized.
 */
package com.dorbefen.locationmanager;

public class Constants {


    // Cipher tables for obfuscation
    private static Object[] cipherTablesA = null;
    /**
     * Both arrays share one layout: slot 0 holds the S-box bytes, slots 1 to 4 the round T-tables,
     * slot 5 the 44 expanded key words, slot 6 the four seed words and slot 7 a boxed Integer
     * frame index. A null array means its tables have not been built yet.
     */
    private static Object[] cipherTablesB = null;

    /**
     * Builds the tables in dependency order: powers, S-box, T-tables, round constants and then the
     * expanded key. It publishes the array before calling locateCallerFrameA, because that method
     * writes slot 7 of cipherTablesA and would fail on a null array.
     */
    private static final void initCipherTablesA (){

        int byteCount = 256;
        int powerTable[] = new int[byteCount];
        byte byteLookup[] = new byte[byteCount];
        int te0[] = new int[byteCount];
        int te1[] = new int[byteCount];
        int te2[] = new int[byteCount];
        int te3[] = new int[byteCount];
        int rcon[] = new int[30];
        int value = 1;
        // powerTable[k] holds 3 to the power k in GF(2^8): x ^ (x << 1) multiplies by 3, and (x
        // >>> 7) * 283 reduces by 0x11B when the doubled value passes eight bits. The first
        // entries are 1, 3, 5, 15 and 17.
        for (int k = 0; k < byteCount; k++) {
            powerTable[k] = value;
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Zero has no inverse in the field, so its S-box entry is set directly to 0x63 (99), which
        // is the affine constant applied to zero.
        byteLookup[0] = 99;
        try {
            // The inverse of 3^k is 3^(255-k). Writing r | r << 8 lets the right shifts act as
            // byte rotations for the AES affine transform, and the byte cast keeps only the low
            // eight bits.
            for (int k = 0; k < 255; k++) {
                int r = powerTable[255 - k];
                r |= r << 8;
                byteLookup[powerTable[k]] = (byte) ((r ^ r >> 4 ^ r >> 5 ^ r >> 6 ^ r >> 7) ^ 0x63);
            }
            // Each T-table word packs the MixColumns column for S-box output s in little-endian
            // order: the low byte is 2s, the next two bytes are s and the high byte is 3s. te1 to
            // te3 are the same word rotated left by 8, 16 and 24 bits; in Java, a shift count of
            // -8 acts as 24.
            for (int k = 0; k < byteCount; k++) {
                int r = byteLookup[k] & 0xff;
                int doubled = r << 1 ^ (r >>> 7) * 283;
                int word = ((r ^ doubled) << 24 ^ r << 16 ^ r << 8 ^ doubled) & 0xffffffff;
                te0[k] = word;
                te1[k] = word << 8 | word >>> -8;
                te2[k] = word << 16 | word >>> -16;
                te3[k] = word << 24 | word >>> -24;
            }
            // The round constants start at 1 and double in GF(2^8). Key expansion for a 16-byte
            // key reads only the first ten, because k / nk - 1 reaches at most 9 for k up to 43.
            int l = 1;
            for (int k = 0; k < 30; k++) {
                rcon[k] = l;
                l = l << 1 ^ (l >>> 7) * 283;
            }
        }
        catch(Exception ex){}
        byte keyBytes[] = new byte[16];
        try {
            keyBytes[0] = 0;
            keyBytes[1] = 0;
            keyBytes[2] = 0;
            keyBytes[3] = 0;
            keyBytes[4] = 0;
            keyBytes[5] = 0;
            keyBytes[6] = 0;
            keyBytes[7] = 0;
        }
        catch(Exception ex){}
        finally {
            keyBytes[8] = 0;
            keyBytes[9] = 0;
            keyBytes[10] = 0;
            keyBytes[11] = 0;
            keyBytes[12] = 0;
            keyBytes[13] = 0;
            keyBytes[14] = 0;
            keyBytes[15] = 0;
        }
        // A 16-byte key gives nk = 4, nr = 10 and nw = 44. applyCipherA relies on these sizes
        // through its fixed round bounds, which read round key words up to index 43.
        int nk = keyBytes.length / 4;
        int nr = nk + 6;
        int nw = 4 * (nr + 1);
        int roundKeys[] = new int[nw];
        try {
            int wordIndex = 0;
            // Loads the key into the first nk round key words, with the least significant byte
            // first.
            for (int i1 = 0; i1 < keyBytes.length; i1 += 4) {
                roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = keyBytes[i1] & 0xff | (keyBytes[i1 + 1] & 0xff) << 8 |
                              (keyBytes[i1 + 2] & 0xff) << 16 | keyBytes[i1 + 3] << 24;
                wordIndex++;
            }
        }
        catch(Exception ex){}
        try {
            int l = nr + 1 << 2;
            // This is AES key expansion. Each new word is the word nk places back XORed with the
            // previous word. At every nk-th position that previous word is first rotated one byte,
            // substituted through the S-box and XORed with a round constant. The index (k >> 2) *
            // 4 + (k & 3) equals k. With nk fixed at 4, the nk > 6 branch never runs.
            for (int k = nk; k < l; k++) {
                int word = roundKeys[(k - 1 >> 2) * 4 + (k - 1 & 3)];
                if (k % nk == 0)
                    word = substituteWord(byteLookup, rotateRightAlt(word, 8)) ^ rcon[k / nk - 1];
                else
                if (nk > 6 && k % nk == 4)
                    word = substituteWord(byteLookup, word);
                roundKeys[(k >> 2) * 4 + (k & 3)] = roundKeys[(k - nk >> 2) * 4 + (k - nk & 3)] ^ word;
            }
        }
        catch(Exception ex){}
        // Slot 6 receives the fixed seed words. Slot 7 stays null until locateCallerFrameA fills
        // it.
        cipherTablesA = (new Object[]{byteLookup, te0, te1, te2, te3, roundKeys,
            (new int[] {1498308747, 1324879591, -33115869, 1003806918}), null});
        locateCallerFrameA();
    }

    // Stores the index of the stack frame whose class and method name hash matches
    private static final void locateCallerFrameA () {

        // Walks the stack outward from frame 1 and records the first frame whose class name
        // followed by method name hashes to the constant. If no frame matches, or the walk throws,
        // slot 7 becomes 3. The index is counted in this method's own trace, which also holds
        // initCipherTablesA and this method above applyCipherA. applyCipherA later uses the same
        // number against its own shallower trace.
        try {
            StackTraceElement stackTrace[] = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            for (int frameIndex = 1; frameIndex < length; frameIndex++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stackTrace[frameIndex].getClassName()).append(stackTrace[frameIndex].getMethodName());
                }
                catch(Exception ex) {
                    // A failed frame read sets slot 7 to 4, but the finally block still tests the
                    // partly built name. A later match, or the fallback of 3, then overwrites the
                    // 4.
                    cipherTablesA[7] = 4;
                }
                finally {
                    if (builder.toString().hashCode() == -314296334) {
                        cipherTablesA[7] = frameIndex;
                        return;
                    }
                }
            }
            cipherTablesA[7] = 3;
        }
        catch(Exception ex){
            cipherTablesA[7] = 3;
        }
    }

    static final String applyCipherA (String tableKey) {

        if (cipherTablesA == null)
            initCipherTablesA();
        // Slot 7 chooses the frame whose names feed the key. An index at or beyond the current
        // stack depth throws ArrayIndexOutOfBoundsException, which is not caught here. A null
        // tableKey throws at toCharArray.
        StackTraceElement stackTrace[] = Thread.currentThread().getStackTrace();
        int callerHash = (stackTrace[((Integer)cipherTablesA[7]).intValue()].getClassName()
            + stackTrace[((Integer)cipherTablesA[7]).intValue()].getMethodName()).hashCode();
        int seed[] = (int[])cipherTablesA[6];
        // The caller hash is XORed into all four seed words. Two calls whose selected frames have
        // the same class and method names therefore produce the same key stream.
        int block0 = callerHash ^ seed[0];
        int block1 = callerHash ^ seed[1];
        int block2 = callerHash ^ seed[2];
        int block3 = callerHash ^ seed[3];
        int roundKeys[] = (int[])cipherTablesA[5];
        int te0[] = (int[])cipherTablesA[1];
        int te1[] = (int[])cipherTablesA[2];
        int te2[] = (int[])cipherTablesA[3];
        int te3[] = (int[])cipherTablesA[4];
        byte byteLookup[] = (byte[])cipherTablesA[0];
        char chars[] = tableKey.toCharArray();
        try {
            // Each AES block gives 128 bits, split into eight 16-bit halves. One block therefore
            // covers exactly eight chars before the next block is needed.
            for (int index = 0; index < chars.length; index++) {
                // Every eight chars the block is encrypted again to give the next key stream
                if (index % 8 == 0) {
                    // This is one AES-128 encryption with T-tables, starting with the AddRoundKey
                    // step on round key words 0 to 3.
                    int state0 = block0 ^ roundKeys[0];
                    int state1 = block1 ^ roundKeys[1];
                    int state2 = block2 ^ roundKeys[2];
                    int state3 = block3 ^ roundKeys[3];
                    int round;
                    // round advances by 4 in the loop header and by 4 more inside the body, so
                    // each pass does two full rounds. The loop runs for round = 4, 12, 20 and 28,
                    // giving eight rounds and leaving round at 36.
                    for (round = 4; round < 36; round += 4) {
                        int temp0 = te0[state0 & 0xff] ^ te1[state1 >> 8 & 0xff] ^ te2[state2 >> 16 & 0xff] ^ te3[state3 >>> 24] ^ roundKeys[round];
                        int temp1 = te0[state1 & 0xff] ^ te1[state2 >> 8 & 0xff] ^ te2[state3 >> 16 & 0xff] ^ te3[state0 >>> 24] ^ roundKeys[round + 1];
                        int temp2 = te0[state2 & 0xff] ^ te1[state3 >> 8 & 0xff] ^ te2[state0 >> 16 & 0xff] ^ te3[state1 >>> 24] ^ roundKeys[round + 2];
                        int temp3 = te0[state3 & 0xff] ^ te1[state0 >> 8 & 0xff] ^ te2[state1 >> 16 & 0xff] ^ te3[state2 >>> 24] ^ roundKeys[round + 3];
                        round += 4;
                        state0 = te0[temp0 & 0xff] ^ te1[temp1 >> 8 & 0xff] ^ te2[temp2 >> 16 & 0xff] ^ te3[temp3 >>> 24] ^ roundKeys[round];
                        state1 = te0[temp1 & 0xff] ^ te1[temp2 >> 8 & 0xff] ^ te2[temp3 >> 16 & 0xff] ^ te3[temp0 >>> 24] ^ roundKeys[round + 1];
                        state2 = te0[temp2 & 0xff] ^ te1[temp3 >> 8 & 0xff] ^ te2[temp0 >> 16 & 0xff] ^ te3[temp1 >>> 24] ^ roundKeys[round + 2];
                        state3 = te0[temp3 & 0xff] ^ te1[temp0 >> 8 & 0xff] ^ te2[temp1 >> 16 & 0xff] ^ te3[temp2 >>> 24] ^ roundKeys[round + 3];
                    }
                    // This ninth full round uses words 36 to 39. The final round then uses words
                    // 40 to 43, skips MixColumns and uses only the S-box, matching the 44 words
                    // built by key expansion.
                    int temp0 = te0[state0 & 0xff] ^ te1[state1 >> 8 & 0xff] ^ te2[state2 >> 16 & 0xff] ^ te3[state3 >>> 24] ^ roundKeys[round];
                    int temp1 = te0[state1 & 0xff] ^ te1[state2 >> 8 & 0xff] ^ te2[state3 >> 16 & 0xff] ^ te3[state0 >>> 24] ^ roundKeys[round + 1];
                    int temp2 = te0[state2 & 0xff] ^ te1[state3 >> 8 & 0xff] ^ te2[state0 >> 16 & 0xff] ^ te3[state1 >>> 24] ^ roundKeys[round + 2];
                    int temp3 = te0[state3 & 0xff] ^ te1[state0 >> 8 & 0xff] ^ te2[state1 >> 16 & 0xff] ^ te3[state2 >>> 24] ^ roundKeys[round + 3];
                    int last = round + 4;
                    // The ciphertext replaces block0 to block3. The next group of eight chars
                    // therefore uses the encryption of this output, chaining the blocks like
                    // output feedback mode.
                    block0 = byteLookup[temp0 & 0xff] & 0xff ^ (byteLookup[temp1 >> 8 & 0xff] & 0xff) << 8 ^ (byteLookup[temp2 >> 16 & 0xff] & 0xff) << 16 ^ byteLookup[temp3 >>> 24] << 24 ^ roundKeys[last + 0];
                    block1 = byteLookup[temp1 & 0xff] & 0xff ^ (byteLookup[temp2 >> 8 & 0xff] & 0xff) << 8 ^ (byteLookup[temp3 >> 16 & 0xff] & 0xff) << 16 ^ byteLookup[temp0 >>> 24] << 24 ^ roundKeys[last + 1];
                    block2 = byteLookup[temp2 & 0xff] & 0xff ^ (byteLookup[temp3 >> 8 & 0xff] & 0xff) << 8 ^ (byteLookup[temp0 >> 16 & 0xff] & 0xff) << 16 ^ byteLookup[temp1 >>> 24] << 24 ^ roundKeys[last + 2];
                    block3 = byteLookup[temp3 & 0xff] & 0xff ^ (byteLookup[temp0 >> 8 & 0xff] & 0xff) << 8 ^ (byteLookup[temp1 >> 16 & 0xff] & 0xff) << 16 ^ byteLookup[temp2 >>> 24] << 24 ^ roundKeys[last + 3];
                }
                try {
                    // Even positions take the high 16 bits of a block word and odd positions the
                    // low 16 bits. The char cast keeps the low 16 bits, so index 2 is XORed with
                    // bits 16 to 31 of block1 and index 3 with bits 0 to 15.
                    switch (index % 8) {

                    case 0: 
                        chars[index] = (char)(chars[index] ^ block0 >> 16);
                        break;

                    case 1: 
                        chars[index] = (char)(chars[index] ^ block0);
                        break;

                    case 2: 
                        chars[index] = (char)(chars[index] ^ block1 >> 16);
                        break;

                    case 3: 
                        chars[index] = (char)(chars[index] ^ block1);
                        break;

                    case 4: 
                        chars[index] = (char)(chars[index] ^ block2 >> 16);
                        break;

                    case 5: 
                        chars[index] = (char)(chars[index] ^ block2);
                        break;

                    case 6: 
                        chars[index] = (char)(chars[index] ^ block3 >> 16);
                        break;

                    case 7: 
                        chars[index] = (char)(chars[index] ^ block3);
                        break;
                    }
                }
                catch(Exception ex) {}
            }
        }
        catch(Exception ex) {}
        // The input String is left unchanged, because toCharArray returns a new array.
        return new String(chars);
    }

    /**
     * Replaces each of the four bytes of word with its S-box entry (the SubWord step). Every index
     * is masked to the range 0 to 255, so a 256-entry table never reaches the catch branch.
     */
    private static final int substituteWord (byte cipherBlocks[], int word) {

        int result = cipherBlocks[14] << 16;
        try {
            result = cipherBlocks[word & 0xff] & 0xff | (cipherBlocks[word >> 8 & 0xff] & 0xff) << 8 | (cipherBlocks[word >> 16 & 0xff] & 0xff) << 16 | cipherBlocks[word >> 24 & 0xff] << 24;
            return result;
        }
        catch(Exception ex) {
            try {
                return cipherBlocks[word & 0x7f] >> 8;
            }
            catch(Exception ignored) {}
            return result;
        }
    }

 
    /**
     * Because the condition is always true, this returns value rotated right by bitsToRotate bits.
     * For example, 0x11223344 rotated by 8 becomes 0x44112233. In the little-endian word layout
     * this is the AES RotWord step.
     */
    private static final int rotateRightAlt (int value, int bitsToRotate) {
        int result = bitsToRotate;
        int mixed = result + value >> 24;
        if (0 == 0) {
            result = value >>> bitsToRotate | value << -bitsToRotate;
        } else {
            result = value + mixed;
        }
        return result;
    }

    /**
     * Each constant is computed once, when Text is initialized. applyCipherB runs first and
     * applyCipherA is applied to its output, and each cipher keys itself from the stack frame it
     * selects at that moment.
     */
    public static class Text {

        public static final String textValueOne = applyCipherA(applyCipherB(""));
        public static final String textValueTwo = applyCipherA(applyCipherB(""));
        public static final String textValueThree = applyCipherA(applyCipherB(""));
        public static final String textValueFour = applyCipherA(applyCipherB(""));

    }

    /**
     * Builds the same kind of table set as initCipherTablesA, with its own seed words. It uses
     * substituteWordAlt and rotateRight, whose code matches substituteWord and rotateRightAlt. It
     * publishes cipherTablesB before calling locateCallerFrameB.
     */
    private static final void initCipherTablesB (){

        int byteCount = 256;
        int powerTable[] = new int[byteCount];
        byte byteLookup[] = new byte[byteCount];
        int te0[] = new int[byteCount];
        int te1[] = new int[byteCount];
        int te2[] = new int[byteCount];
        int te3[] = new int[byteCount];
        int rcon[] = new int[30];
        int value = 1;
        for (int k = 0; k < byteCount; k++) {
            powerTable[k] = value;
            // This is the same GF(2^8) power sequence by 3 as in initCipherTablesA, so the S-box
            // and T-tables built from it are identical to table set A.
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        byteLookup[0] = 99;
        try {
            for (int k = 0; k < 255; k++) {
                int r = powerTable[255 - k];
                r |= r << 8;
                byteLookup[powerTable[k]] = (byte) ((r ^ r >> 4 ^ r >> 5 ^ r >> 6 ^ r >> 7) ^ 0x63);
            }
            for (int k = 0; k < byteCount; k++) {
                int r = byteLookup[k] & 0xff;
                int doubled = r << 1 ^ (r >>> 7) * 283;
                int word = ((r ^ doubled) << 24 ^ r << 16 ^ r << 8 ^ doubled) & 0xffffffff;
                te0[k] = word;
                te1[k] = word << 8 | word >>> -8;
                te2[k] = word << 16 | word >>> -16;
                te3[k] = word << 24 | word >>> -24;
            }
            int l = 1;
            for (int k = 0; k < 30; k++) {
                rcon[k] = l;
                l = l << 1 ^ (l >>> 7) * 283;
            }
        }
        catch(Exception ex){}
        byte keyBytes[] = new byte[16];
        try {
            keyBytes[0] = 0;
            keyBytes[1] = 0;
            keyBytes[2] = 0;
            keyBytes[3] = 0;
            keyBytes[4] = 0;
            keyBytes[5] = 0;
            keyBytes[6] = 0;
            keyBytes[7] = 0;
        }
        catch(Exception ex){}
        finally {
            keyBytes[8] = 0;
            keyBytes[9] = 0;
            keyBytes[10] = 0;
            keyBytes[11] = 0;
            keyBytes[12] = 0;
            keyBytes[13] = 0;
            keyBytes[14] = 0;
            keyBytes[15] = 0;
        }
        // A 16-byte key again gives 10 rounds and 44 words, the count that the round bounds in
        // applyCipherB read up to.
        int nk = keyBytes.length / 4;
        int nr = nk + 6;
        int amount = 4 * (nr + 1);
        int roundKeys[] = new int[amount];
        try {
            int wordIndex = 0;
            for (int i1 = 0; i1 < keyBytes.length; i1 += 4) {
                roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = keyBytes[i1] & 0xff | (keyBytes[i1 + 1] & 0xff) << 8 | (keyBytes[i1 + 2] & 0xff) << 16 |
                        keyBytes[i1 + 3] << 24;
                wordIndex++;
            }
        }
        catch(Exception ex){}
        try {
            int l = nr + 1 << 2;
            // Key expansion with the same index rule as in table set A: each word depends on the
            // word before it and the word nk places back, so words must be filled in increasing
            // order.
            for (int k = nk; k < l; k++) {
                int word = roundKeys[(k - 1 >> 2) * 4 + (k - 1 & 3)];
                if (k % nk == 0)
                    word = substituteWordAlt(byteLookup, rotateRight(word, 8)) ^ rcon[k / nk - 1];
                else
                if (nk > 6 && k % nk == 4)
                    word = substituteWordAlt(byteLookup, word);
                roundKeys[(k >> 2) * 4 + (k & 3)] = roundKeys[(k - nk >> 2) * 4 + (k - nk & 3)] ^ word;
            }
        }
        catch(Exception ex){}
        // The tables differ from cipherTablesA only through the seed words and the key bytes set
        // above. Slot 7 is left null for locateCallerFrameB.
        cipherTablesB = new Object[]{byteLookup,te0,te1,te2,te3,roundKeys,
            new int[] {-448160310, 278729925, -1769148559, 1726056426}, null};
        locateCallerFrameB();
    }

    // Stores the index of the stack frame whose class and method name hash matches
    private static final void locateCallerFrameB (){

        // The search works as in locateCallerFrameA but with a different target hash. If no frame
        // matches, it falls back to index 3.
        try {
            StackTraceElement stackTrace[] = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            for (int frameIndex = 1; frameIndex < length; frameIndex++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stackTrace[frameIndex].getClassName()).append(stackTrace[frameIndex].getMethodName());
                }
                catch(Exception ex) {
                    // As in table set A, this 4 is only kept if no later frame matches. Otherwise
                    // the match or the fallback of 3 replaces it.
                    cipherTablesB[7] = 4;
                }
                finally {
                    if (builder.toString().hashCode() == -314267474) {
                        cipherTablesB[7] = frameIndex;
                        return;
                    }
                }
            }
            cipherTablesB[7] = 3;
        }
        catch(Exception ex){
            cipherTablesB[7] = 3;
        }
    }

    static final String applyCipherB (String tableKey){

        if (cipherTablesB == null)
            initCipherTablesB();
        // The frame index from slot 7 is read against this method's own trace. Its class and
        // method names decide the starting block, so applyCipherB only undoes its own output when
        // called with the same selected frame names.
        StackTraceElement stackTrace[] = Thread.currentThread().getStackTrace();
        int callerHash = (stackTrace[((Integer)cipherTablesB[7]).intValue()].getClassName()
            + stackTrace[((Integer)cipherTablesB[7]).intValue()].getMethodName()).hashCode();
        int seed[] = (int[])cipherTablesB[6];
        int block0 = callerHash ^ seed[0];
        int block1 = callerHash ^ seed[1];
        int block2 = callerHash ^ seed[2];
        int block3 = callerHash ^ seed[3];
        int roundKeys[] = (int[])cipherTablesB[5];
        int te0[] = (int[])cipherTablesB[1];
        int te1[] = (int[])cipherTablesB[2];
        int te2[] = (int[])cipherTablesB[3];
        int te3[] = (int[])cipherTablesB[4];
        byte byteLookup[] = (byte[])cipherTablesB[0];
        char chars[] = tableKey.toCharArray();
        try {
            // A new block is produced at indices 0, 8, 16 and so on. For an input of length 10,
            // two encryptions run and indices 8 and 9 use the high and low halves of the second
            // block0.
            for (int index = 0; index < chars.length; index++) {
                // Every eight chars the block is encrypted again to give the next key stream
                if (index % 8 == 0) {
                    int state0 = block0 ^ roundKeys[0];
                    int state1 = block1 ^ roundKeys[1];
                    int state2 = block2 ^ roundKeys[2];
                    int state3 = block3 ^ roundKeys[3];
                    int round;
                    for (round = 4; round < 36; round += 4) {
                        int temp0 = te0[state0 & 0xff] ^ te1[state1 >> 8 & 0xff] ^ te2[state2 >> 16 & 0xff] ^ te3[state3 >>> 24] ^ roundKeys[round];
                        int temp1 = te0[state1 & 0xff] ^ te1[state2 >> 8 & 0xff] ^ te2[state3 >> 16 & 0xff] ^ te3[state0 >>> 24] ^ roundKeys[round + 1];
                        int temp2 = te0[state2 & 0xff] ^ te1[state3 >> 8 & 0xff] ^ te2[state0 >> 16 & 0xff] ^ te3[state1 >>> 24] ^ roundKeys[round + 2];
                        int temp3 = te0[state3 & 0xff] ^ te1[state0 >> 8 & 0xff] ^ te2[state1 >> 16 & 0xff] ^ te3[state2 >>> 24] ^ roundKeys[round + 3];
                        round += 4;
                        state0 = te0[temp0 & 0xff] ^ te1[temp1 >> 8 & 0xff] ^ te2[temp2 >> 16 & 0xff] ^ te3[temp3 >>> 24] ^ roundKeys[round];
                        state1 = te0[temp1 & 0xff] ^ te1[temp2 >> 8 & 0xff] ^ te2[temp3 >> 16 & 0xff] ^ te3[temp0 >>> 24] ^ roundKeys[round + 1];
                        state2 = te0[temp2 & 0xff] ^ te1[temp3 >> 8 & 0xff] ^ te2[temp0 >> 16 & 0xff] ^ te3[temp1 >>> 24] ^ roundKeys[round + 2];
                        state3 = te0[temp3 & 0xff] ^ te1[temp0 >> 8 & 0xff] ^ te2[temp1 >> 16 & 0xff] ^ te3[temp2 >>> 24] ^ roundKeys[round + 3];
                    }

                    int temp0 = te0[state0 & 0xff] ^ te1[state1 >> 8 & 0xff] ^ te2[state2 >> 16 & 0xff] ^ te3[state3 >>> 24] ^ roundKeys[round];
                    int temp1 = te0[state1 & 0xff] ^ te1[state2 >> 8 & 0xff] ^ te2[state3 >> 16 & 0xff] ^ te3[state0 >>> 24] ^ roundKeys[round + 1];
                    int temp2 = te0[state2 & 0xff] ^ te1[state3 >> 8 & 0xff] ^ te2[state0 >> 16 & 0xff] ^ te3[state1 >>> 24] ^ roundKeys[round + 2];
                    int temp3 = te0[state3 & 0xff] ^ te1[state0 >> 8 & 0xff] ^ te2[state1 >> 16 & 0xff] ^ te3[state2 >>> 24] ^ roundKeys[round + 3];
                    int last = round + 4;
                    block0 = byteLookup[temp0 & 0xff] & 0xff ^ (byteLookup[temp1 >> 8 & 0xff] & 0xff) << 8 ^ (byteLookup[temp2 >> 16 & 0xff] & 0xff) << 16 ^ byteLookup[temp3 >>> 24] << 24 ^ roundKeys[last + 0];
                    block1 = byteLookup[temp1 & 0xff] & 0xff ^ (byteLookup[temp2 >> 8 & 0xff] & 0xff) << 8 ^ (byteLookup[temp3 >> 16 & 0xff] & 0xff) << 16 ^ byteLookup[temp0 >>> 24] << 24 ^ roundKeys[last + 1];
                    block2 = byteLookup[temp2 & 0xff] & 0xff ^ (byteLookup[temp3 >> 8 & 0xff] & 0xff) << 8 ^ (byteLookup[temp0 >> 16 & 0xff] & 0xff) << 16 ^ byteLookup[temp1 >>> 24] << 24 ^ roundKeys[last + 2];
                    block3 = byteLookup[temp3 & 0xff] & 0xff ^ (byteLookup[temp0 >> 8 & 0xff] & 0xff) << 8 ^ (byteLookup[temp1 >> 16 & 0xff] & 0xff) << 16 ^ byteLookup[temp2 >>> 24] << 24 ^ roundKeys[last + 3];
                }
                try {
                    // XOR is its own inverse, so running this switch again with the same key
                    // stream restores each char.
                    switch (index % 8) {

                    case 0:
                        chars[index] = (char)(chars[index] ^ block0 >> 16);
                        break;

                    case 1:
                        chars[index] = (char)(chars[index] ^ block0);
                        break;

                    case 2:
                        chars[index] = (char)(chars[index] ^ block1 >> 16);
                        break;

                    case 3:
                        chars[index] = (char)(chars[index] ^ block1);
                        break;

                    case 4:
                        chars[index] = (char)(chars[index] ^ block2 >> 16);
                        break;

                    case 5:
                        chars[index] = (char)(chars[index] ^ block2);
                        break;

                    case 6:
                        chars[index] = (char)(chars[index] ^ block3 >> 16);
                        break;

                    case 7:
                        chars[index] = (char)(chars[index] ^ block3);
                        break;
                    } 
                }
                catch(Exception ex){}
            }
        }
        catch(Exception ex){}
        return new String(chars);
    }

    /**
     * This code matches substituteWord: a byte-wise S-box substitution whose masked indices stay
     * within a 256-entry table.
     */
    private static final int substituteWordAlt (byte cipherBlocks[], int word){

        int result = cipherBlocks[14] << 16;
        try {
            result = cipherBlocks[word & 0xff] & 0xff | (cipherBlocks[word >> 8 & 0xff] & 0xff) << 8 | (cipherBlocks[word >> 16 & 0xff] & 0xff) << 16 | cipherBlocks[word >> 24 & 0xff] << 24;
            return result;
        }
        catch(Exception ex){
            try {
                return cipherBlocks[word & 0x7f] >> 8;
            }
            catch(Exception ignored) {}
            return result;
        }
    }

    /**
     * This code matches rotateRightAlt. It returns value rotated right by bitsToRotate bits, and
     * key expansion calls it with 8 to form RotWord.
     */
    private static final int rotateRight (int value, int bitsToRotate){
        int result = bitsToRotate;
        int mixed = result + value >> 24;
        if (0 == 0) {
            result = value >>> bitsToRotate | value << -bitsToRotate;
        } else {
            result = value + mixed;
        }
        return result;
    }

}
