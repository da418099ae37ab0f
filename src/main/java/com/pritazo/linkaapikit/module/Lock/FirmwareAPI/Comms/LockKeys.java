/*
 * Turns a 32-character hex string into a Key that wraps 16 bytes, and names the single privilege
 * level, PRIV_ADMIN, that key slots are recorded with.
 */
package com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms;

public class LockKeys {

    public enum Privilege {
        PRIV_ADMIN
    }

    /** A 16-byte lock key. */
    public static class Key {
        public final byte[] bytes;

        /**
         * Keeps the given array itself, not a copy.
         */
        Key(byte[] bytes) {
            this.bytes = bytes;
        }
    }

    /** Parses 32 hex characters; null for anything else. */
    public static Key parseKey(String hex) {
        if (hex == null || hex.length() != 32) {
            return null;
        }
        byte[] bytes = new byte[16];
        for (int i = 0; i < 16; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            // Two digits per byte, high nibble first: "AF" gives 0xAF, which is stored as the
            // signed byte -81.
            bytes[i] = (byte) (hi << 4 | lo);
        }
        return new Key(bytes);
    }
}
