package com.velrizo.jiliang.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for a BLE device in range of the phone, built on Robolectric's Bluetooth shadows: it
 * answers scans under its name and, when the app connects, offers its service, reports an RSSI and
 * answers what the app writes. LevelMeter and Relay say what each device does.
 */
public abstract class BleDevice {
    protected static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public final BluetoothDevice device;
    private final int rssi;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    protected BleDevice(BluetoothAdapter adapter, String address, String name, int rssi) {
        this.rssi = rssi;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    /** The service the device offers, made anew for each connection. */
    protected abstract BluetoothGattService service();

    /** What the device does with bytes the app wrote to one of its characteristics. */
    protected abstract void onWrite(BluetoothGattCharacteristic characteristic, byte[] value);

    /** Sends one advertisement to each scan the app has running. */
    public void advertise(BluetoothLeScanner scanner) {
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos()));
        }
    }

    /** Notifies the app on the characteristic, after the write that caused it has returned. */
    protected void sendNotification(BluetoothGattCharacteristic characteristic, byte[] value) {
        BluetoothGatt g = gatt;
        BluetoothGattCallback callback = app;
        main.post(() -> callback.onCharacteristicChanged(g, characteristic, value));
    }

    private void onConnect(BluetoothGatt g) {
        ShadowBluetoothGatt shadow = shadowOf(g);
        gatt = g;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link(app));
        BluetoothGattService service = service();
        shadow.addDiscoverableService(service);
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) shadow.allowCharacteristicNotification(c);
        shadow.setRssi(rssi);
        // The link comes up after connectGatt has returned, as it does on a phone.
        main.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** Hands each GATT callback on to the app's, and each write the app makes to the device. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
            app.onReadRemoteRssi(g, value, status);
        }

        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(g, characteristic, status);
            onWrite(characteristic, characteristic.getValue());
        }
    }
}
