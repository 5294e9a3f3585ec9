package com.dorbefen.locationmanager.http;

/**
 * Holds an HTTP status and body, along with a table-driven block cipher used as a key stream for
 * decoding strings.
 */
public class HttpResponse {
    public int status;
    public String responseText;

    public HttpResponse(int status, String responseText) {
        this.status = status;
        // responseText is never null; a null argument becomes an empty string.
        this.responseText = "";
        if (responseText != null) {
            this.responseText = responseText;
        }
    }

    public Boolean isSuccess() {
        return status >= 200 && status < 300;
    }

    /**
     * Java masks shift counts to five bits, so x << -n shifts left by 32-n. For example,
     * rotateRight(0x11223344, 8) gives 0x44112233.
     */
    private static final int rotateRight(int x, int n) { return (x >>> n) | (x << -n); }

    private static final int subWord(byte[] sbox, int w) {
        int result = (int) sbox[14] << 16;
        try {
            // The top byte is left unmasked because the shift by 24 drops its sign extension.
            result = ((int) sbox[w & 0xff] & 0xff) |
                     (((int) sbox[(w >> 8) & 0xff] & 0xff) << 8) |
                     (((int) sbox[(w >> 16) & 0xff] & 0xff) << 16) |
                     (((int) sbox[(w >> 24) & 0xff]) << 24);
            return result;
        } catch (Exception e) {
            try {
                return (int) sbox[w & 0x7f] >> 8;
            } catch (Exception e2) {
                return result;
            }
        }
    }

    private static Object[] tables;

    private static final void initTables() {
        final int[] tbox0 = new int[256];
        final byte[] sbox  = new byte[256];
        final int[] tbox1 = new int[256];
        final int[] tbox2 = new int[256];
        final int[] tbox3 = new int[256];
        final int[] rcon  = new int[30];
        final int[] powTbl = new int[256];

        {
            int t=1;
            for (int i=0;i<256;i++) {
                powTbl[i] = t;
                // 283 is 0x11B, the field polynomial. For example, powTbl[1]=3 and powTbl[2]=5.
                t ^= ((t<<1) ^ ((t>>>7)*283)); // multiply by {03} in GF(2^8)
            }

            sbox[0] = 0x63; // zero has no inverse
            for (int i=0;i<255;i++) {
                // Because 3 generates all 255 non-zero elements, powTbl[255] is 1 and
                // powTbl[255-i] * powTbl[i] = 1. For i=0 this gives 1 as the inverse of 1.
                t = powTbl[255-i]; // inverse of powTbl[i]
                // Copying the byte into bits 8 to 15 makes the right shifts below act as 8-bit
                // rotations. The byte cast drops the extra bits.
                t |= t << 8;
                t ^= (t>>4)^(t>>5)^(t>>6)^(t>>7); // affine transform
                sbox[powTbl[i]] = (byte)(t^0x63);
            }
        } // end of init of power and sbox tables

        for (int i=0;i<256;i++) {
            // Bytes are signed, so the mask keeps the index in the range 0 to 255.
            final int s = sbox[i]&0xff;
            // pack {02}s, {01}s, {01}s, {03}s from low to high byte
            int s_ = s<<1 ^((s>>>7)*283); // {02}s
            int t = (s_ ^ s) << 24;	//{03}
            t|= s << 16;		//{01}
            t|= s << 8;		//{01}
            t|= s_;			//{02}

            // One rotated copy per byte position lets each round column be computed with four
            // lookups and no shifts.
            tbox0[i] = t&0xffffffff;
            // rotate left by 8
            tbox1[i] = (t << 8)|(t >>> (32-8) );
            // rotate left by 16
            tbox2[i] = (t << 16)|(t >>> (32-16) );
            // rotate left by 24
            tbox3[i] = (t << 24)|(t >>> (32-24) );
        }
        // round constants
        int r=1;
        // r stays within one byte after each reduction. For example, rcon[0]=1, rcon[1]=2 and
        // rcon[8]=0x1B.
        for (int i=0;i<rcon.length;i++) {
            rcon[i] = r&0xffffffff;
            // multiply by {02}
            r = (r << 1)^((r >>> 7)*283);
        }

        // key (placeholder)
        final byte[] k = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, };

        final int rounds = 10;

        // initialize key schedule:
        final int[] keyCText = new int[(rounds+1) * 4];
        int i=0;
        r=0;

        // The key length must be a multiple of 4. Each group of 4 bytes is packed with the first
        // byte lowest.
        while (r < k.length) {
            final int k0 = ((int)k[r]&0xff);
            final int k1 = ((int)k[r+1]&0xff)<<8;
            final int k2 = ((int)k[r+2]&0xff)<<16;
            final int k3 = ((int)k[r+3])<<24;

            // This index always equals i.
            keyCText[(i>>2)*4 + (i&3)] = k0|k1|k2|k3;
            i++;
            r+=4;
        }
        final int nk = 4;
        // Each new word is the word nk places back XORed with the previous word, substituted once
        // every nk words.
        for (int j=nk;j<((rounds+1)<<2);j++) {
            int tmp = keyCText[((j-1)>>2)*4 + ((j-1)&3)];
            if (j%nk==0) {
                // On a word packed low byte first, rotating right by 8 does RotWord. The rcon
                // index starts at 0 when j=4.
                tmp = subWord(sbox, rotateRight(tmp, 8)) ^ rcon[(j/nk)-1];
            } else if (nk > 6 && j%nk==4) {
                tmp = subWord(sbox, tmp);
            }
            keyCText[(j>>2)*4 + (j&3)] = keyCText[((j-nk)>>2)*4 + ((j-nk)&3)] ^ tmp;
        }

        // key mask (placeholder)
        final int[] keyMask = new int[] { 0x00000000, 0x00000000, 0x00000000, 0x00000000, };

        // Decrypt reads these slots by position, so this order and the casts there must stay in
        // step.
        tables = new Object[] {
            (Object)sbox,
            (Object)tbox0,
            (Object)tbox1,
            (Object)tbox2,
            (Object)tbox3,
            (Object)keyCText,
            (Object)keyMask,
            null, // frame index, set by resolveCaller
        };

        // The frame index is found once, during the first decrypt call, and then reused by every
        // later call at whatever stack depth it happens. If no frame matches, it falls back to 3.
        resolveCaller();
    }

    // stores the index of the stack frame whose class and method name hash to a fixed value
    private static final void resolveCaller() {
        try {
            final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            for (int i = 1, s = stackTrace.length; i < s; i++) {
                final StringBuilder frame = new StringBuilder();
                try {
                    frame.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                } catch (Exception e) {
                    // If a frame's names cannot be read, the index falls back to 4 and the search
                    // goes on.
                    tables[7] = 4;
                }
                // The first matching frame wins. The search starts at 1, so frame 0 is never
                // tested.
                if (frame.toString().hashCode() == 1992646846) {
                    tables[7] = i;
                    return;
                }
            }
            tables[7] = 3;
        } catch (Exception e) {
            // If the whole stack walk throws, the index falls back to 3.
            tables[7] = 3;
        }
    }

    // the key stream depends on the class and method name of the caller
    static final String decrypt(String encoded) {
        if (tables == null) { initTables(); }
        // The key stream is seeded from the hash of the class and method name at the stored frame
        // index. The same input read from a different call site gives different output.
        final String caller = new StringBuilder().append(Thread.currentThread().getStackTrace()[(int)tables[7]].getClassName()).append(Thread.currentThread().getStackTrace()[(int)tables[7]].getMethodName()).toString();
        final int callerHash = caller.hashCode();
        final int[] keyMask = (int[])tables[6];
        // All four state words start from the same caller hash, each XORed with its mask word.
        int s0 = callerHash^keyMask[0];
        int s1 = callerHash^keyMask[1];
        int s2 = callerHash^keyMask[2];
        int s3 = callerHash^keyMask[3];
        final int[] keyCText = (int[])tables[5];
        final int[] tbox0 = (int[])tables[1];
        final int[] tbox1 = (int[])tables[2];
        final int[] tbox2 = (int[])tables[3];
        final int[] tbox3 = (int[])tables[4];
        final byte[] sbox = (byte[])tables[0];
        int t0 = 0,t1=0,t2=0,t3=0;

        // Output length always equals input length. Empty input returns an empty string without
        // running the cipher, and null input throws.
        final char[] data = encoded.toCharArray();
        final int nkOffset = 4;
        final int len = data.length;
        for (int i=0;i<len;i++) {
            // Each block of 8 chars uses 128 bits (8 × 16). The next block re-encrypts the
            // previous output state rather than a counter, so chars must be processed in order
            // from index 0.
            if (i%8==0) {
                // every 8 chars the state is encrypted again to give the next key stream block
                // initial round key
                s0 ^= keyCText[0];
                s1 ^= keyCText[1];
                s2 ^= keyCText[2];
                s3 ^= keyCText[3];

                // two rounds per pass
                int round;
                // The loop runs with round = 4, 12, 20 and 28, giving rounds 1 to 8 with
                // keyCText[4..35]. It leaves round at 36 for the rounds after it.
                for (round = nkOffset; round < nkOffset + 32; round+=8) {

                    t0 = tbox0[s0&0xff] ^ tbox1[(s1>>8)&0xff] ^ tbox2[(s2>>16)&0xff] ^ tbox3[(s3>>>24)] ^ keyCText[round];
                    t1 = tbox0[s1&0xff] ^ tbox1[(s2>>8)&0xff] ^ tbox2[(s3>>16)&0xff] ^ tbox3[(s0>>>24)] ^ keyCText[round+1];
                    t2 = tbox0[s2&0xff] ^ tbox1[(s3>>8)&0xff] ^ tbox2[(s0>>16)&0xff] ^ tbox3[(s1>>>24)] ^ keyCText[round+2];
                    t3 = tbox0[s3&0xff] ^ tbox1[(s0>>8)&0xff] ^ tbox2[(s1>>16)&0xff] ^ tbox3[(s2>>>24)] ^ keyCText[round+3];

                    s0 = tbox0[t0&0xff]    ^ tbox1[(t1>>8)&0xff]  ^ tbox2[(t2>>16)&0xff]  ^ tbox3[(t3>>>24)]      ^ keyCText[round+4];
                    s1 = tbox0[t1&0xff]    ^ tbox1[(t2>>8)&0xff]  ^ tbox2[(t3>>16)&0xff]  ^ tbox3[(t0>>>24)]      ^ keyCText[round+5];
                    s2 = tbox0[t2&0xff]    ^ tbox1[(t3>>8)&0xff]  ^ tbox2[(t0>>16)&0xff]  ^ tbox3[(t1>>>24)]      ^ keyCText[round+6];
                    s3 = tbox0[t3&0xff]    ^ tbox1[(t0>>8)&0xff]  ^ tbox2[(t1>>16)&0xff]  ^ tbox3[(t2>>>24)]      ^ keyCText[round+7];
                }

                // ninth round
                t0 = tbox0[s0&0xff] ^ tbox1[(s1>>8)&0xff] ^ tbox2[(s2>>16)&0xff] ^ tbox3[(s3>>>24)] ^ keyCText[round];
                t1 = tbox0[s1&0xff] ^ tbox1[(s2>>8)&0xff] ^ tbox2[(s3>>16)&0xff] ^ tbox3[(s0>>>24)] ^ keyCText[round+1];
                t2 = tbox0[s2&0xff] ^ tbox1[(s3>>8)&0xff] ^ tbox2[(s0>>16)&0xff] ^ tbox3[(s1>>>24)] ^ keyCText[round+2];
                t3 = tbox0[s3&0xff] ^ tbox1[(s0>>8)&0xff] ^ tbox2[(s1>>16)&0xff] ^ tbox3[(s2>>>24)] ^ keyCText[round+3];

                // final round without MixColumns
                s0 = (  (sbox[t0&0xff]&0xff)       ^ ((sbox[(t1>>8)&0xff]&0xff)<<8)  ^  ((sbox[(t2>>16)&0xff]&0xff)<<16)  ^  (sbox[t3>>>24]<<24)  ^ keyCText[round + 4 + 0]);
                s1 = (  (sbox[t1&0xff]&0xff)       ^ ((sbox[(t2>>8)&0xff]&0xff)<<8)  ^  ((sbox[(t3>>16)&0xff]&0xff)<<16)  ^  (sbox[t0>>>24]<<24)  ^ keyCText[round + 4 + 1]);
                s2 = (  (sbox[t2&0xff]&0xff)       ^ ((sbox[(t3>>8)&0xff]&0xff)<<8)  ^  ((sbox[(t0>>16)&0xff]&0xff)<<16)  ^  (sbox[t1>>>24]<<24)  ^ keyCText[round + 4 + 2]);
                s3 = (  (sbox[t3&0xff]&0xff)       ^ ((sbox[(t0>>8)&0xff]&0xff)<<8)  ^  ((sbox[(t1>>16)&0xff]&0xff)<<16)  ^  (sbox[t2>>>24]<<24)  ^ keyCText[round + 4 + 3]);
            }
            // Even positions take the high 16 bits of a state word and odd positions the low 16
            // bits. For example, i=3 uses the low half of s1. The char cast keeps only those 16
            // bits. Because this is an XOR, the same call both encodes and decodes for the same
            // caller hash.
            switch (i%8) {
                case 0:
                    data[i] = (char)((s0>>16)^data[i]);
                    break;
                case 1:
                    data[i] = (char)((s0)^data[i]);
                    break;
                case 2:
                    data[i] = (char)((s1>>16)^data[i]);
                    break;
                case 3:
                    data[i] = (char)((s1)^data[i]);
                    break;
                case 4:
                    data[i] = (char)((s2>>16)^data[i]);
                    break;
                case 5:
                    data[i] = (char)((s2)^data[i]);
                    break;
                case 6:
                    data[i] = (char)((s3>>16)^data[i]);
                    break;
                case 7:
                    data[i] = (char)((s3)^data[i]);
                    break;
            }
        }
        return new String(data);
    }

    /**
     * Same rotation as rotateRight.
     */
    private static final int rotateRightAlt(int x, int n) { return (x >>> n) | (x << -n); }

    /**
     * Same byte-wise substitution as subWord.
     */
    private static final int subWordAlt(byte[] sbox, int w) {
        int result = (int) sbox[14] << 16;
        try {
            result = ((int) sbox[w & 0xff] & 0xff) |
                     (((int) sbox[(w >> 8) & 0xff] & 0xff) << 8) |
                     (((int) sbox[(w >> 16) & 0xff] & 0xff) << 16) |
                     (((int) sbox[(w >> 24) & 0xff]) << 24);
            return result;
        } catch (Exception e) {
            try {
                return (int) sbox[w & 0x7f] >> 8;
            } catch (Exception e2) {
                return result;
            }
        }
    }

    private static Object[] altTables;

    /**
     * Builds the same tables as initTables, kept separate for decryptAlt.
     */
    private static final void initAltTables() {
        final int[] tbox0 = new int[256];
        final byte[] sbox  = new byte[256];
        final int[] tbox1 = new int[256];
        final int[] tbox2 = new int[256];
        final int[] tbox3 = new int[256];
        final int[] rcon  = new int[30];
        final int[] powTbl = new int[256];

        {
            int t=1;
            for (int i=0;i<256;i++) {
                powTbl[i] = t;
                t ^= ((t<<1) ^ ((t>>>7)*283)); // multiply by {03} in GF(2^8)
            }

            sbox[0] = 0x63; // zero has no inverse
            for (int i=0;i<255;i++) {
                t = powTbl[255-i]; // inverse of powTbl[i]
                t |= t << 8;
                t ^= (t>>4)^(t>>5)^(t>>6)^(t>>7); // affine transform
                sbox[powTbl[i]] = (byte)(t^0x63);
            }
        } // end of init of power and sbox tables

        for (int i=0;i<256;i++) {
            final int s = sbox[i]&0xff;
            // pack {02}s, {01}s, {01}s, {03}s from low to high byte
            int s_ = s<<1 ^((s>>>7)*283); // {02}s
            int t = (s_ ^ s) << 24;	//{03}
            t|= s << 16;		//{01}
            t|= s << 8;		//{01}
            t|= s_;			//{02}

            tbox0[i] = t&0xffffffff;
            // rotate left by 8
            tbox1[i] = (t << 8)|(t >>> (32-8) );
            // rotate left by 16
            tbox2[i] = (t << 16)|(t >>> (32-16) );
            // rotate left by 24
            tbox3[i] = (t << 24)|(t >>> (32-24) );
        }
        // round constants
        int r=1;
        for (int i=0;i<rcon.length;i++) {
            rcon[i] = r&0xffffffff;
            // multiply by {02}
            r = (r << 1)^((r >>> 7)*283);
        }

        // key (placeholder)
        final byte[] k = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, };

        final int rounds = 10;

        // initialize key schedule:
        final int[] keyCText = new int[(rounds+1) * 4];
        int i=0;
        r=0;

        while (r < k.length) {
            final int k0 = ((int)k[r]&0xff);
            final int k1 = ((int)k[r+1]&0xff)<<8;
            final int k2 = ((int)k[r+2]&0xff)<<16;
            final int k3 = ((int)k[r+3])<<24;

            keyCText[(i>>2)*4 + (i&3)] = k0|k1|k2|k3;
            i++;
            r+=4;
        }
        final int nk = 4;
        for (int j=nk;j<((rounds+1)<<2);j++) {
            int tmp = keyCText[((j-1)>>2)*4 + ((j-1)&3)];
            if (j%nk==0) {
                tmp = subWordAlt(sbox, rotateRightAlt(tmp, 8)) ^ rcon[(j/nk)-1];
            } else if (nk > 6 && j%nk==4) {
                tmp = subWordAlt(sbox, tmp);
            }
            keyCText[(j>>2)*4 + (j&3)] = keyCText[((j-nk)>>2)*4 + ((j-nk)&3)] ^ tmp;
        }

        // key mask (placeholder)
        final int[] keyMask = new int[] { 0x00000000, 0x00000000, 0x00000000, 0x00000000, };

        altTables = new Object[] {
            (Object)sbox,
            (Object)tbox0,
            (Object)tbox1,
            (Object)tbox2,
            (Object)tbox3,
            (Object)keyCText,
            (Object)keyMask,
            null, // frame index, set by resolveCallerAlt
        };

        resolveCallerAlt();
    }

    // stores the index of the stack frame whose class and method name hash to a fixed value
    private static final void resolveCallerAlt() {
        try {
            final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            for (int i = 1, s = stackTrace.length; i < s; i++) {
                final StringBuilder frame = new StringBuilder();
                try {
                    frame.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                } catch (Exception e) {
                    altTables[7] = 4;
                }
                // This uses its own hash constant, so the frame found here can differ from the one
                // found by resolveCaller.
                if (frame.toString().hashCode() == -559246613) {
                    altTables[7] = i;
                    return;
                }
            }
            altTables[7] = 3;
        } catch (Exception e) {
            altTables[7] = 3;
        }
    }

    // the key stream depends on the class and method name of the caller
    static final String decryptAlt(String encoded) {
        // Same cipher as decrypt but with its own tables and frame index. The two must not share
        // state.
        if (altTables == null) { initAltTables(); }
        final String caller = new StringBuilder().append(Thread.currentThread().getStackTrace()[(int)altTables[7]].getClassName()).append(Thread.currentThread().getStackTrace()[(int)altTables[7]].getMethodName()).toString();
        final int callerHash = caller.hashCode();
        final int[] keyMask = (int[])altTables[6];
        int s0 = callerHash^keyMask[0];
        int s1 = callerHash^keyMask[1];
        int s2 = callerHash^keyMask[2];
        int s3 = callerHash^keyMask[3];
        final int[] keyCText = (int[])altTables[5];
        final int[] tbox0 = (int[])altTables[1];
        final int[] tbox1 = (int[])altTables[2];
        final int[] tbox2 = (int[])altTables[3];
        final int[] tbox3 = (int[])altTables[4];
        final byte[] sbox = (byte[])altTables[0];
        int t0 = 0,t1=0,t2=0,t3=0;

        final char[] data = encoded.toCharArray();
        final int nkOffset = 4;
        final int len = data.length;
        for (int i=0;i<len;i++) {
            if (i%8==0) {
                // every 8 chars the state is encrypted again to give the next key stream block
                // initial round key
                s0 ^= keyCText[0];
                s1 ^= keyCText[1];
                s2 ^= keyCText[2];
                s3 ^= keyCText[3];

                // two rounds per pass
                int round;
                for (round = nkOffset; round < nkOffset + 32; round+=8) {
                    t0 = tbox0[s0&0xff] ^ tbox1[(s1>>8)&0xff] ^ tbox2[(s2>>16)&0xff] ^ tbox3[(s3>>>24)] ^ keyCText[round];
                    t1 = tbox0[s1&0xff] ^ tbox1[(s2>>8)&0xff] ^ tbox2[(s3>>16)&0xff] ^ tbox3[(s0>>>24)] ^ keyCText[round+1];
                    t2 = tbox0[s2&0xff] ^ tbox1[(s3>>8)&0xff] ^ tbox2[(s0>>16)&0xff] ^ tbox3[(s1>>>24)] ^ keyCText[round+2];
                    t3 = tbox0[s3&0xff] ^ tbox1[(s0>>8)&0xff] ^ tbox2[(s1>>16)&0xff] ^ tbox3[(s2>>>24)] ^ keyCText[round+3];

                    s0 = tbox0[t0&0xff]    ^ tbox1[(t1>>8)&0xff]  ^ tbox2[(t2>>16)&0xff]  ^ tbox3[(t3>>>24)]      ^ keyCText[round+4];
                    s1 = tbox0[t1&0xff]    ^ tbox1[(t2>>8)&0xff]  ^ tbox2[(t3>>16)&0xff]  ^ tbox3[(t0>>>24)]      ^ keyCText[round+5];
                    s2 = tbox0[t2&0xff]    ^ tbox1[(t3>>8)&0xff]  ^ tbox2[(t0>>16)&0xff]  ^ tbox3[(t1>>>24)]      ^ keyCText[round+6];
                    s3 = tbox0[t3&0xff]    ^ tbox1[(t0>>8)&0xff]  ^ tbox2[(t1>>16)&0xff]  ^ tbox3[(t2>>>24)]      ^ keyCText[round+7];
                }

                // ninth round
                t0 = tbox0[s0&0xff] ^ tbox1[(s1>>8)&0xff] ^ tbox2[(s2>>16)&0xff] ^ tbox3[(s3>>>24)] ^ keyCText[round];
                t1 = tbox0[s1&0xff] ^ tbox1[(s2>>8)&0xff] ^ tbox2[(s3>>16)&0xff] ^ tbox3[(s0>>>24)] ^ keyCText[round+1];
                t2 = tbox0[s2&0xff] ^ tbox1[(s3>>8)&0xff] ^ tbox2[(s0>>16)&0xff] ^ tbox3[(s1>>>24)] ^ keyCText[round+2];
                t3 = tbox0[s3&0xff] ^ tbox1[(s0>>8)&0xff] ^ tbox2[(s1>>16)&0xff] ^ tbox3[(s2>>>24)] ^ keyCText[round+3];

                // final round without MixColumns
                s0 = (  (sbox[t0&0xff]&0xff)       ^ ((sbox[(t1>>8)&0xff]&0xff)<<8)  ^  ((sbox[(t2>>16)&0xff]&0xff)<<16)  ^  (sbox[t3>>>24]<<24)  ^ keyCText[round + 4 + 0]);
                s1 = (  (sbox[t1&0xff]&0xff)       ^ ((sbox[(t2>>8)&0xff]&0xff)<<8)  ^  ((sbox[(t3>>16)&0xff]&0xff)<<16)  ^  (sbox[t0>>>24]<<24)  ^ keyCText[round + 4 + 1]);
                s2 = (  (sbox[t2&0xff]&0xff)       ^ ((sbox[(t3>>8)&0xff]&0xff)<<8)  ^  ((sbox[(t0>>16)&0xff]&0xff)<<16)  ^  (sbox[t1>>>24]<<24)  ^ keyCText[round + 4 + 2]);
                s3 = (  (sbox[t3&0xff]&0xff)       ^ ((sbox[(t0>>8)&0xff]&0xff)<<8)  ^  ((sbox[(t1>>16)&0xff]&0xff)<<16)  ^  (sbox[t2>>>24]<<24)  ^ keyCText[round + 4 + 3]);
            }
            switch (i%8) {
                case 0:
                    data[i] = (char)((s0>>16)^data[i]);
                    break;
                case 1:
                    data[i] = (char)((s0)^data[i]);
                    break;
                case 2:
                    data[i] = (char)((s1>>16)^data[i]);
                    break;
                case 3:
                    data[i] = (char)((s1)^data[i]);
                    break;
                case 4:
                    data[i] = (char)((s2>>16)^data[i]);
                    break;
                case 5:
                    data[i] = (char)((s2)^data[i]);
                    break;
                case 6:
                    data[i] = (char)((s3>>16)^data[i]);
                    break;
                case 7:
                    data[i] = (char)((s3)^data[i]);
                    break;
            }
        }
        return new String(data);
    }
}
