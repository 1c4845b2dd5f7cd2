/*
 * Wraps a non-empty byte array as a value that compares by content, hashes from its leading bytes
 * and prints as lowercase hex. Instances come from of, which copies the caller's array, or from
 * wrap, which keeps it as given. BytesHashCode is the concrete form and hands out copies from
 * asBytes.
 */
package com.obnerex.patron.ble;

import java.io.Serializable;
import java.security.MessageDigest;

public abstract class HashCode {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static HashCode of(byte[] bytes) {
        Preconditions.checkArgument(bytes.length >= 1, "A HashCode must contain at least 1 byte.");
        // Cloning keeps later changes to the caller's array from altering this value.
        return wrap(bytes.clone());
    }

    static HashCode wrap(byte[] bytes) {
        return new BytesHashCode(bytes);
    }

    /**
     * 两个 hashcode 的字节内容相同时即相等
     */
    @Override
    public final boolean equals(Object object) {
        boolean eq = false;
        if (object instanceof HashCode) {
            HashCode that = (HashCode) object;
            eq = MessageDigest.isEqual(asBytes(), that.asBytes());
        }
        return eq;
    }

    @Override
    public final int hashCode() {
        int ans;
        if (bitCount() >= 32) {
            ans = asInt();
        } else {
            byte[] bytes = asBytes();
            // Fewer than four bytes are packed little-endian, e.g. {0x01, 0x02} gives 0x0201,
            // which is 513.
            ans = (bytes[0] & 0xFF);
            for (int i = 1; i < bytes.length; i++) {
                ans |= ((bytes[i] & 0xFF) << (i * 8));
            }
        }
        return ans;
    }

    /**
     * 返回 十六进制数字字符串表示的此hashcode，这个字符串的长度是这个hashcode的两倍长度
     *
     */
    @Override
    public final String toString() {
        byte[] bytes = asBytes();
        StringBuilder ans = new StringBuilder(2 * bytes.length);
        for (byte b : bytes) {
            // Masking after the shift drops sign extension, so byte -1 prints as ff rather than
            // indexing out of range.
            ans.append(HEX_DIGITS[(b >> 4) & 0xF]).append(HEX_DIGITS[b & 0xF]);
        }
        return ans.toString();
    }

    public abstract int bitCount();

    public abstract byte[] asBytes();

    public abstract int asInt();
    private static final class BytesHashCode extends HashCode implements Serializable {
        private static final long serialVersionUID = 0L;
        final byte[] bytes;

        BytesHashCode(byte[] bytes) {
            this.bytes = Preconditions.requireNonNull(bytes);
        }
        @Override
        public int bitCount() {
            return this.bytes.length * 8;
        }

        @Override
        public byte[] asBytes() {
            return bytes.clone();
        }

        @Override
        public int asInt() {
            // Reads the first four bytes little-endian and needs at least four of them, which
            // hashCode ensures by checking bitCount first.
            return (bytes[0] & 0xFF)
                    | ((bytes[1] & 0xFF) << 8)
                    | ((bytes[2] & 0xFF) << 16)
                    | ((bytes[3] & 0xFF) << 24);
        }

    }
}
