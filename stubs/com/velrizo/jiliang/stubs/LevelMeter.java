package com.velrizo.jiliang.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.velrizo.jiliang.util.Modbus;

import java.util.UUID;

/**
 * Stand-in for the tank-level meter: a BLE device named DRKJ-… with service FFE0 and one
 * characteristic FFE1 (write, notify, CCCD). It keeps Modbus holding registers, the level as a
 * 32-bit count of 1/1000 (low word at 0x0000, high word at 0x0001) and the temperature ×10, signed,
 * at 0x000C, and answers each function-03 request with the registers asked for and the reply's CRC.
 */
public class LevelMeter extends BleDevice {
    public final int[] registers = new int[16];
    /** A meter that hears requests but never answers them. */
    public boolean silent;

    public LevelMeter(BluetoothAdapter adapter, String address, String name) {
        super(adapter, address, name, -58);
    }

    public void setLevel(long thousandths) {
        registers[0] = (int) (thousandths & 0xFFFF);
        registers[1] = (int) ((thousandths >> 16) & 0xFFFF);
    }

    public void setTemperature(int tenths) {
        registers[0x0C] = tenths & 0xFFFF;
    }

    @Override protected BluetoothGattService service() {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic io = new BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        io.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(io);
        return service;
    }

    /** A request is address, function, start register and count big-endian, then its CRC; others go unanswered. */
    @Override protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] request) {
        if (silent || request == null || request.length != 8 || request[1] != 0x03 || !Modbus.hasValidCrc(request)) return;
        int start = ((request[2] & 0xFF) << 8) | (request[3] & 0xFF);
        int count = ((request[4] & 0xFF) << 8) | (request[5] & 0xFF);
        if (start + count > registers.length) return;
        byte[] reply = new byte[5 + 2 * count];
        reply[0] = request[0];
        reply[1] = 0x03;
        reply[2] = (byte) (2 * count);
        for (int i = 0; i < count; i++) {
            reply[3 + 2 * i] = (byte) (registers[start + i] >> 8);
            reply[4 + 2 * i] = (byte) registers[start + i];
        }
        int crc = Modbus.crc16(reply, 0, reply.length - 2);
        reply[reply.length - 2] = (byte) crc;
        reply[reply.length - 1] = (byte) (crc >> 8);
        sendNotification(characteristic, reply);
    }
}
