package com.velrizo.jiliang.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the ESP32 relay board: a BLE device named ESP32-… with RelayBleManager's service,
 * an RX characteristic that takes commands and a TX characteristic (notify, CCCD) that answers. It
 * keeps relays 1 and 2 on or off: {"relay":1|2,"cmd":"on"|"off"} switches one, and every command,
 * {"relay":0,"cmd":"status"} too, is answered with the states, {"state":{"1":"on","2":"off"}}, in
 * notifications of at most 20 bytes as a real link carries it.
 */
public class Relay extends BleDevice {
    private static final UUID SERVICE = UUID.fromString("4fafc201-1fb5-459e-8fcc-c5c9c331914b");
    private static final UUID RX = UUID.fromString("12a59e0a-17cc-11ec-9621-0242ac130002");
    private static final UUID TX = UUID.fromString("12a5a148-17cc-11ec-9621-0242ac130002");
    public final boolean[] on = new boolean[3];
    private BluetoothGattCharacteristic tx;

    public Relay(BluetoothAdapter adapter, String address, String name) {
        super(adapter, address, name, -63);
    }

    @Override protected BluetoothGattService service() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        return service;
    }

    @Override protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        try {
            JSONObject command = new JSONObject(new String(value, StandardCharsets.UTF_8));
            int relay = command.optInt("relay");
            String cmd = command.optString("cmd");
            if ((relay == 1 || relay == 2) && (cmd.equals("on") || cmd.equals("off"))) on[relay] = cmd.equals("on");
            push(new JSONObject().put("state", new JSONObject().put("1", on[1] ? "on" : "off").put("2", on[2] ? "on" : "off")).toString());
        } catch (JSONException ignored) {
            // Not a command: no answer.
        }
    }

    /** Sends text on TX as the board does, 20 bytes a notification. */
    public void push(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i += 20) sendNotification(tx, Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
    }
}
