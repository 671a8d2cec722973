/*
 * Checks Modbus request building, CRC checking and the rejection of unusable replies.
 */
package com.velrizo.jiliang.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModbusTest {
    @Test
    public void requestCarriesItsCrcLowByteFirst() {
        // Read function 0x03 from address 0 for 2 registers. The CRC 0x0BC4 is sent low byte first
        // (C4 0B), and flipping one bit of it fails the check.
        byte[] request = Modbus.command(1, 0x03, 0x0000, 2);
        assertEquals("01 03 00 00 00 02 C4 0B", Modbus.hex(request));
        assertTrue(Modbus.hasValidCrc(request));
        request[7] ^= 1;
        assertFalse(Modbus.hasValidCrc(request));
    }

    @Test
    public void repliesOfAnotherFunctionOrTooShortReadAsNaN() {
        // Function 0x04, a reply with only two data bytes, and the exception reply 0x83 all read
        // as NaN.
        assertTrue(Double.isNaN(Modbus.parseLiquid(new byte[]{1, 0x04, 4, 0, 1, 0, 0, 0, 0})));
        assertTrue(Double.isNaN(Modbus.parseLiquid(new byte[]{1, 0x03, 2, 0, 1})));
        assertTrue(Double.isNaN(Modbus.parseTemperature(new byte[]{1, (byte) 0x83, 2})));
    }
}
