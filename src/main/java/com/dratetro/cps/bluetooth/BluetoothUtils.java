package com.dratetro.cps.bluetooth;

import java.util.UUID;

/**
 * Class that handles various bluetooth le helper methods
 */
public class BluetoothUtils {

    private static final String logTag = BluetoothUtils.class.getSimpleName();

    // lower case: the UUIDs parsed here are matched case-sensitively against the building's beacon list
    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    // the product's own beacon UUID is not known here; the nil UUID stands in (nothing reads it)
    public static final UUID dratetroUUID = new UUID(0L, 0L);

    /**
     * Hex representation of bytes
     * @param bytes bytes converted to hex
     * @return hex string
     */
    private static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];

        for (int j = 0; j < bytes.length; j++) {
            int c = bytes[j] & 0xFF;
            chars[j * 2] = HEX_DIGITS[c >>> 4];
            chars[j * 2 + 1] = HEX_DIGITS[c & 0x0F];
        }

        return new String(chars);
    }

    /**
     * Where the iBeacon marker 0x02 0x15 stands, as y with the marker at y + 2 for y from 2 to 5;
     * -1 without one.
     */
    private static int markerStart(final byte[] a) {
        for (int y = 2; y <= 5; y++) {
            if (((a[y + 2] & 0xff) == 0x02) && ((a[y + 3] & 0xff) == 0x15)) {
                return y;
            }
        }
        return -1;
    }

    /**
     * How far before its usual place (y = 5, after a 3-byte flags block) the marker stands; the
     * fields below move with it.
     */
    private static int shift(byte[] ibeaconPacket) {
        int y = markerStart(ibeaconPacket);
        return y < 0 ? 0 : y - 5;
    }

    /**
     * Gets the major value from a iBeacon packet
     * @param ibeaconPacket beacon package
     * @return the major value
     */
    public static Integer getMajor(byte[] ibeaconPacket) {
        int shift = shift(ibeaconPacket);
        Integer v = (ibeaconPacket[25 + shift] & 0xff) * 0x100 + (ibeaconPacket[26 + shift] & 0xff);
        return v;
    }

    /**
     * Gets the minor value from an iBeacon packet
     * @param ibeaconPacket beacon package
     * @return the minor value
     */
    public static Integer getMinor(byte[] ibeaconPacket) {
        int shift = shift(ibeaconPacket);
        Integer v = (ibeaconPacket[27 + shift] & 0xff) * 0x100 + (ibeaconPacket[28 + shift] & 0xff);
        return v;
    }

    /**
     * Gets the tx power of an iBeacon packet.
     * @param ibeaconPacket beacon package
     * @return Tx power
     */
    public static Integer getTxPower(byte[] ibeaconPacket) {
        int power = ibeaconPacket[29 + shift(ibeaconPacket)];

        return power;
    }

    /**
     * Returns the UUID string of an iBeacon package
     * @param ibeaconPacket beacon package
     * @return the uuid
     */
    public static String getUUIDString(byte[] ibeaconPacket) {
        byte[] uuidBytes = new byte[16];
        System.arraycopy(ibeaconPacket, 9 + shift(ibeaconPacket), uuidBytes, 0, 16);
        String hexString = bytesToHex(uuidBytes);
        String uuid = hexString.substring(0, 8) + "-" +
                hexString.substring(8, 12) + "-" +
                hexString.substring(12, 16) + "-" +
                hexString.substring(16, 20) + "-" +
                hexString.substring(20, 32);
        return uuid;
    }

    /**
     * Checks if a byte array represents an iBeacon packet
     * @param a data array
     * @return true in case of a match
     */
    public static boolean isIBeacon(final byte[] a) {
        if (a == null || a.length < 30) {
            return false;
        }
        return markerStart(a) >= 0;
    }
}
