/*
 * Builds 8-byte Modbus RTU request frames, checks the CRC-16 on replies, formats bytes as hex and
 * decodes function-3 replies into liquid and temperature readings. The parse methods do not check
 * the CRC themselves, so a caller should run hasValidCrc on a reply first.
 */
package com.velrizo.jiliang.util;

public final class Modbus {

    private Modbus() {}

    /**
     * Reflected CRC-16 with initial value 0xFFFF and polynomial 0xA001, processed bit by bit from
     * the low end.
     */
    public static int crc16(byte[] data, int offset, int len) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + len; i++) {
            crc ^= data[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                if ((crc & 1) != 0) {
                    crc = (crc >> 1) ^ 0xA001;
                } else {
                    crc = crc >> 1;
                }
            }
        }
        return crc & 0xFFFF;
    }

    public static byte[] command(int address, int function, int startReg, int count) {
        byte[] cmd = new byte[8];
        cmd[0] = (byte) address;
        cmd[1] = (byte) function;
        cmd[2] = (byte) ((startReg >> 8) & 0xFF);
        cmd[3] = (byte) (startReg & 0xFF);
        cmd[4] = (byte) ((count >> 8) & 0xFF);
        cmd[5] = (byte) (count & 0xFF);
        int crc = crc16(cmd, 0, 6);
        // The CRC goes into the frame low byte first, so 0x1234 is sent as 0x34 then 0x12.
        cmd[6] = (byte) (crc & 0xFF);
        cmd[7] = (byte) ((crc >> 8) & 0xFF);
        return cmd;
    }

    public static boolean hasValidCrc(byte[] data) {
        // Anything shorter than four bytes cannot hold both payload and CRC.
        if (data == null || data.length < 4) return false;
        // The last two bytes are read back in the same low-then-high order that command writes.
        int actual = (data[data.length - 1] & 0xFF) << 8 | (data[data.length - 2] & 0xFF);
        return crc16(data, 0, data.length - 2) == actual;
    }

    public static String hex(byte[] data) {
        if (data == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) sb.append(' ');
            int v = b & 0xFF;
            // Pads single digits, so the bytes 1, 3 and 10 become "01 03 0A".
            if (v < 16) sb.append('0');
            sb.append(Integer.toHexString(v).toUpperCase());
        }
        return sb.toString();
    }

    public static double parseLiquid(byte[] res) {
        // Byte 1 must be function code 3, and the data starts at byte 3, after the address,
        // function and byte-count bytes.
        if (res == null || res.length < 7 || (res[1] & 0xFF) != 0x03) return Double.NaN;
        // Bytes 3-4 hold the low word and bytes 5-6 the high word; high=1 and low=500 give
        // (65536+500)/1000 = 66.036.
        int low = ((res[3] & 0xFF) << 8) | (res[4] & 0xFF);
        int high = ((res[5] & 0xFF) << 8) | (res[6] & 0xFF);
        return (high * 65536.0 + low) / 1000.0;
    }

    public static double parseTemperature(byte[] res) {
        if (res == null || res.length < 5 || (res[1] & 0xFF) != 0x03) return Double.NaN;
        int raw = ((res[3] & 0xFF) << 8) | (res[4] & 0xFF);
        // Two's-complement sign fix: a raw value of 65526 becomes -10, which gives -1.0.
        if (raw > 32767) raw -= 65536;
        return raw / 10.0;
    }
}
