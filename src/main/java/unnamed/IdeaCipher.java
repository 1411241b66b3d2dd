/*
 * Decrypts hex-encoded text with the IDEA block cipher in ECB mode under the key held in the key
 * field. The decrypt method turns the hex into bytes, and ideaCrypt builds the 52 decryption
 * subkeys and runs each 8-byte block through eight rounds plus an output transform. The helpers
 * supply 16-bit word packing, multiplication modulo 65537 and its inverse.
 */
package unnamed;

public final class IdeaCipher {
    /**
     * Must be set before decrypt is called; it is padded to a multiple of 16 bytes and only the
     * first 16 bytes are used.
     */
    public byte[] key;

    /**
     * hex → IDEA 解密 → String，去掉末尾 6 个字符
     * 返回 String 或空串（若出错）
     */
    public final  String decrypt(String hexCipher) {
        String plain = "";
        try {
            // Null input, odd length or a non-hex digit throws here, and the catch turns that into
            // an empty string.
            byte[] cipher = hexToBytes(hexCipher.getBytes());
            // Decodes the plaintext bytes with the platform default charset.
            String text = new String(ideaCrypt(key, cipher));
            // A decoded text shorter than 6 characters makes substring throw, which also yields
            // the empty string.
            int nullOff = text.length() - 6;
            return text.substring(0, nullOff);
        } catch (Exception e) {
            return plain;
        }
    }

    /**
     * Reads two bytes big-endian as an unsigned 16-bit word; the masks stop the signed bytes from
     * sign-extending.
     */
    private static int readWord(byte[] buf, int offset) {
        return (buf[offset] << 8 & '\uff00') + (buf[offset + 1] & 255);
    }

    private static void writeWord(int word, byte[] buf, int offset) {
        buf[offset] = (byte)(word >>> 8);
        buf[offset + 1] = (byte)word;
    }

    /**
     * Multiplies modulo 65537, with 0 standing for 65536, so each word value in 0 to 65535 has an
     * inverse.
     */
    private static int mulMod(int a, int b) {
        int result;
        if (a == 0) {
            result = 65537 - b;
        } else if (b == 0) {
            result = 65537 - a;
        } else {
            int p = a * b;
            int low = p & '\uffff';
            // The unsigned shift keeps the high half correct when a*b overflows int into the
            // negative range.
            int high = p >>> 16;
            // Because 65536 is congruent to -1 modulo 65537, high*65536+low reduces to low-high,
            // adding 1 when the difference goes negative.
            result = low - high + (low < high ? 1 : 0);
        }

        return result & '\uffff';
    }

    /**
     * Extended Euclid modulo 65537; 0 and 1 are their own inverses. For v=2, t1=32768 and r0=1, so
     * the loop is skipped and 1-32768 masks to 32769, with 2*32769=65538 being congruent to 1.
     */
    private static int mulInverse(int v) {
        if (v < 2) {
            return v;
        } else {
            int t0 = 1;
            int t1 = 65537 / v;

            int r0;
            int q;
            for(r0 = 65537 % v; r0 != 1; ) {
                q = v / r0;
                v = v % r0;
                t0 += t1 * q;
                t0 &= '\uffff';
                if (v == 1) {
                    return t0;
                }

                q = r0 / v;
                r0 = r0 % v;
                t1 += t0 * q;
                t1 &= '\uffff';
            }

            return 1 - t1 & '\uffff';
        }
    }

    /**
     * Always adds 1 to blockLen bytes of value pad, so input that is already a whole number of
     * blocks gains a full extra block.
     */
    private static byte[] padToBlock(byte[] input, int blockLen) {
        int srcLen = input.length;
        int pad = blockLen - srcLen % blockLen;
        byte[] out = new byte[srcLen + pad];
        System.arraycopy(input, 0, out, 0, srcLen);
        for (int i = srcLen; i < out.length; i++) {
            out[i] = (byte) pad;
        }
        return out;
    }

    private static byte[] ideaCrypt(byte[] key, byte[] data) {
        key = padToBlock(key, 16);
        data = padToBlock(data, 8);
        int dataLen = data.length;
        int blockCnt = dataLen / 8;
        byte[] out = new byte[dataLen];

        for (int blockNo = 0; blockNo < blockCnt; ++blockNo) {
            byte[] a16 = new byte[16];
            byte[] b8 = new byte[8];
            System.arraycopy(key, 0, a16, 0, 16);
            System.arraycopy(data, blockNo << 3, b8, 0, 8);

            byte[] kData = a16;
            byte[] cData = b8;
            byte[] result = new byte[8];
            byte[] K = kData;
            int Z_len = 52;
            int[] Z = new int[Z_len];
            if (K.length < 16) {
                byte[] Ktmp = new byte[16];
                System.arraycopy(K, 0, Ktmp, Ktmp.length - K.length, K.length);
                K = Ktmp;
            }

            int val;
            for (int idx = 0; idx < 8; ++idx) {
                val = readWord(K, idx << 1);
                Z[idx] = val;
            }

            // Each further subkey is the 128-bit key rotated left by 25 bits, built from word
            // pairs: low 7 bits of one word shifted up 9, joined with the high 9 bits of the next,
            // with indices wrapping within each group of eight.
            for (int idx = 8; idx < 52; ++idx) {
                if ((idx & 7) < 6) {
                    val = (Z[idx - 7] & 127) << 9 | Z[idx - 6] >> 7;
                    val &= '\uffff';
                    Z[idx] = val;
                } else if ((idx & 7) == 6) {
                    val = (Z[idx - 7] & 127) << 9 | Z[idx - 14] >> 7;
                    val &= '\uffff';
                    Z[idx] = val;
                } else {
                    val = (Z[idx - 15] & 127) << 9 | Z[idx - 14] >> 7;
                    val &= '\uffff';
                    Z[idx] = val;
                }
            }

            // build the decryption subkeys from the encryption subkeys, filled from the end
            int k6 = 52;
            // Decryption reverses the subkey order, replacing multiplicative keys with their
            // mulInverse and additive keys with their negation mod 65536.
            int src = 0;
            int[] dk = new int[k6];
            int a = mulInverse(Z[src++]);
            int b = 0 - Z[src++] & '\uffff';
            int c = 0 - Z[src++] & '\uffff';
            int d = mulInverse(Z[src++]);
            int dst = k6 - 1;
            dk[dst] = d;
            --dst;
            dk[dst] = c;
            --dst;
            dk[dst] = b;
            --dst;
            dk[dst] = a;

            // The middle rounds store the two negated additive keys in swapped order, because each
            // encryption round swaps X2 and X3.
            for (int x = 1; x < 8; ++x) {
                a = Z[src++];
                b = Z[src++];
                --dst;
                dk[dst] = b;
                --dst;
                dk[dst] = a;
                a = mulInverse(Z[src++]);
                b = 0 - Z[src++] & '\uffff';
                c = 0 - Z[src++] & '\uffff';
                d = mulInverse(Z[src++]);
                --dst;
                dk[dst] = d;
                --dst;
                dk[dst] = b;
                --dst;
                dk[dst] = c;
                --dst;
                dk[dst] = a;
            }

            a = Z[src++];
            b = Z[src++];
            --dst;
            dk[dst] = b;
            --dst;
            dk[dst] = a;
            a = mulInverse(Z[src++]);
            b = 0 - Z[src++] & '\uffff';
            c = 0 - Z[src++] & '\uffff';
            d = mulInverse(Z[src]);
            --dst;
            dk[dst] = d;
            --dst;
            dk[dst] = c;
            --dst;
            dk[dst] = b;
            --dst;
            dk[dst] = a;
            int[] K1 = dk;
            int X1 = readWord(cData, 0);
            int X2 = readWord(cData, 2);
            int X3 = readWord(cData, 4);
            int X4 = readWord(cData, 6);

            int k = 0;
            int X5r;
            int X6r;
            int X7r;
            int X8r;
            // Each round takes six subkeys; after eight rounds k has reached 48, leaving four for
            // the output transform.
            for (int rnd = 0; rnd < 8; ++rnd) {
                X5r = mulMod(X1, K1[k++]);
                X6r = X2 + K1[k++] & '\uffff';
                X7r = X3 + K1[k++] & '\uffff';
                X8r = mulMod(X4, K1[k++]);
                int tmp1 = X6r;
                int tmp2 = X7r;
                int tmp3 = X7r ^ X5r;
                int tmp4 = X6r ^ X8r;
                tmp3 = mulMod(tmp3, K1[k++]);
                tmp4 = tmp3 + tmp4 & '\uffff';
                tmp4 = mulMod(tmp4, K1[k++]);
                tmp3 = tmp3 + tmp4 & '\uffff';
                X1 = X5r ^ tmp4;
                X4 = X8r ^ tmp3;
                X2 = tmp4 ^ tmp2;
                X3 = tmp3 ^ tmp1;
            }

            // X3 and X2 are used in swapped order here to undo the swap made at the end of the
            // last round.
            int X5 = mulMod(X1, K1[k++]);
            int X6 = X3 + K1[k++] & '\uffff';
            int X7 = X2 + K1[k++] & '\uffff';
            int X8 = mulMod(X4, K1[k]);
            writeWord(X5, result, 0);
            writeWord(X6, result, 2);
            writeWord(X7, result, 4);
            writeWord(X8, result, 6);
            System.arraycopy(result, 0, out, blockNo << 3, 8);
        }

        return out;
    }

    /**
     * Parses each pair of hex characters as one byte, so values above 127 wrap to negative bytes.
     */
    private static byte[] hexToBytes(byte[] hexBytes) {
        if (hexBytes.length % 2 != 0) {
            throw new IllegalArgumentException("Length Not Double Num");
        } else {
            byte[] out = new byte[hexBytes.length / 2];

            for (int i = 0; i < hexBytes.length; i += 2) {
                String byteStr = new String(hexBytes, i, 2);
                out[i / 2] = (byte) Integer.parseInt(byteStr, 16);
            }

            return out;
        }
    }
}
