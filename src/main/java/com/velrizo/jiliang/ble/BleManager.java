/*
 * Manages a Bluetooth Low Energy link to a measuring device and runs Modbus reads over it.
 * startScan reports devices whose names match fixed prefixes, connect opens a GATT link, and
 * onServicesDiscovered picks one characteristic for writing commands and receiving notifications;
 * only then does isConnected turn true. Reads go through send, which keeps one request in flight
 * (pending) and holds the rest in requestQueue. Each notification, handled on the main thread,
 * completes the pending request, and a 3-second timer fails it otherwise. Listener events that
 * come from the Bluetooth callbacks are posted to the main thread.
 */
package com.velrizo.jiliang.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.velrizo.jiliang.data.AppModels;
import com.velrizo.jiliang.util.Modbus;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

public class BleManager {
    private static final boolean RAW_MODBUS_LOG_ENABLED = false;
    /**
     * onLiquidReading fires as soon as the liquid value arrives in readBoth; onReading follows
     * only if the temperature read also succeeds.
     */
    public interface Listener {
        void onDevices(List<AppModels.DeviceInfo> devices);
        void onConnected(String name, int rssi);
        void onDisconnected();
        void onError(String message);
        void onLiquidReading(double value, int rssi);
        void onReading(double liquid, double temperature, int rssi);
    }
    private interface Callback {
        void onResult(byte[] data);
        void onFail(String message);
    }
    public interface ValueCallback {
        void onValue(double value);
    }

    /**
     * One request: the command bytes, the callback to complete and a label, with a null label
     * stored as an empty string.
     */
    private static class Pending {
        byte[] command;
        Callback callback;
        String type;
        Pending(byte[] command, Callback callback, String type) {
            this.command = command;
            this.callback = callback;
            this.type = type == null ? "" : type;
        }
    }

    /**
     * Standard Client Characteristic Configuration descriptor, written to switch on notifications
     * at the device.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Keyed by device address, so repeated scan results for one device replace its entry and keep
     * the latest RSSI.
     */
    private final Map<String, AppModels.DeviceInfo> found = new HashMap<>();
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic ioChar;
    /**
     * Set as soon as the link comes up, before services are found, so isConnected also checks
     * ioChar.
     */
    private boolean connected;
    private int lastRssi;
    private String connectedDeviceId = "";
    /**
     * Name passed to connect; onServicesDiscovered prefers it over the name the device reports.
     */
    private String pendingDeviceName = "";
    private final Queue<Pending> requestQueue = new ArrayDeque<>();
    /**
     * The single request whose notification is awaited; it is null when nothing is in flight.
     */
    private Pending pending;
    /**
     * Timer of the latest send; since only one request is in flight, at most one timer is live.
     */
    private Runnable timeoutRunnable;
    private Listener listener;

    /**
     * If the system has no Bluetooth service, adapter stays null and startScan and connect report
     * an error instead.
     */
    public BleManager(Context context) {
        this.context = context.getApplicationContext();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) adapter = manager.getAdapter();
    }

    public void setListener(Listener listener) { this.listener = listener; }
    public boolean isConnected() { return connected && gatt != null && ioChar != null; }
    public int getLastRssi() { return lastRssi; }
    public String getConnectedDeviceId() { return connectedDeviceId; }

    @SuppressLint("MissingPermission")
    public void refreshRssi() {
        // The value arrives later in onReadRemoteRssi, which updates lastRssi only on success.
        if (gatt != null && connected) {
            try { gatt.readRemoteRssi(); } catch (Exception ignored) {}
        }
    }

    @SuppressLint("MissingPermission")
    public void startScan() {
        if (adapter == null || !adapter.isEnabled()) {
            error("请开启蓝牙");
            return;
        }
        // Each scan starts with an empty device list.
        found.clear();
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            error("无法启动 BLE 扫描");
            return;
        }
        scanner.startScan(scanCallback);
        // The scan stops by itself after 10 seconds. A new scan cancels the stop an earlier one
        // scheduled.
        main.removeCallbacksAndMessages(scanCallback);
        main.postAtTime(this::stopScan, scanCallback, SystemClock.uptimeMillis() + 10000);
    }

    @SuppressLint("MissingPermission")
    public void stopScan() {
        try {
            if (scanner != null) scanner.stopScan(scanCallback);
        } catch (Exception ignored) {
        }
    }

    @SuppressLint("MissingPermission")
    public void connect(String deviceId, String fallbackName) {
        if (adapter == null) {
            error("蓝牙不可用");
            return;
        }
        // Scanning is stopped before connecting.
        stopScan();
        BluetoothDevice device = adapter.getRemoteDevice(deviceId);
        if (device == null) {
            error("未找到设备");
            return;
        }
        // An existing link is closed first; this clears the queue and calls onDisconnected, and it
        // runs before connectedDeviceId is set because disconnect clears it.
        if (gatt != null) disconnect();
        connectedDeviceId = deviceId;
        pendingDeviceName = fallbackName == null ? "" : fallbackName.trim();
        gatt = device.connectGatt(context, false, gattCallback);
    }

    @SuppressLint("MissingPermission")
    public void disconnect() {
        // Queued and in-flight requests are dropped without their callbacks being called, so a
        // readBoth onDone waiting on them does not run.
        connected = false;
        connectedDeviceId = "";
        ioChar = null;
        requestQueue.clear();
        pending = null;
        if (timeoutRunnable != null) main.removeCallbacks(timeoutRunnable);
        try {
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        } catch (Exception ignored) {
        }
        gatt = null;
        // Called directly on the caller's thread, unlike the posted listener calls.
        if (listener != null) listener.onDisconnected();
    }

    public void readBoth() {
        readBoth(null);
    }

    /**
     * Reads liquid, then temperature. The temperature request is only sent after the liquid reply
     * arrives, so a liquid failure skips it; onDone is posted in each of the three outcomes.
     */
    public void readBoth(Runnable onDone) {
        byte[] liquidCmd = Modbus.command(1, 0x3, 0x0000, 2);
        send("liquid", liquidCmd, new Callback() {
            @Override public void onResult(byte[] liquidData) {
                // Callbacks run on the main thread, where notifications are handed over.
                double liquid = Modbus.parseLiquid(liquidData);
                logModbusRx("liquid", liquidData, liquid);
                if (listener != null) listener.onLiquidReading(liquid, lastRssi);
                byte[] tempCmd = Modbus.command(1, 0x3, 0x000C, 1);
                send("temp", tempCmd, new Callback() {
                    @Override public void onResult(byte[] tempData) {
                        double temp = Modbus.parseTemperature(tempData);
                        logModbusRx("temp", tempData, temp);
                        if (listener != null) listener.onReading(liquid, temp, lastRssi);
                        finishReadBoth(onDone);
                    }

                    @Override public void onFail(String message) {
                        error(message);
                        finishReadBoth(onDone);
                    }
                });
            }

            @Override public void onFail(String message) {
                error(message);
                finishReadBoth(onDone);
            }
        });
    }

    /**
     * Posted, so onDone runs after the current callback has returned.
     */
    private void finishReadBoth(Runnable onDone) {
        if (onDone != null) main.post(onDone);
    }

    /**
     * On failure cb is not called; the message goes to the listener's onError.
     */
    public void readLiquid(ValueCallback cb) {
        byte[] cmd = Modbus.command(1,0x3,0x0000,2);
        send("liquid", cmd, new Callback() {
            public void onResult(byte[] data){
                double value=Modbus.parseLiquid(data);
                logModbusRx("liquid", data, value);
                cb.onValue(value);
            }
            public void onFail(String m){ error(m); }
        });
    }

    public void readTemperature(ValueCallback cb) {
        byte[] cmd = Modbus.command(1,0x3,0x000C,1);
        send("temp", cmd, new Callback() {
            public void onResult(byte[] data){
                double value=Modbus.parseTemperature(data);
                logModbusRx("temp", data, value);
                cb.onValue(value);
            }
            public void onFail(String m){ error(m); }
        });
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("MissingPermission")
    private void send(String type, byte[] cmd, Callback callback) {
        if (!isConnected()) {
            callback.onFail("BLE 未连接");
            return;
        }
        if (pending != null) {
            requestQueue.offer(new Pending(cmd, callback, type));
            return;
        }
        pending = new Pending(cmd, callback, type);
        ioChar.setValue(cmd);
        boolean ok = gatt.writeCharacteristic(ioChar);
        if (!ok) {
            pending = null;
            callback.onFail("命令发送失败");
            processQueue();
            return;
        }
        timeoutRunnable = () -> {
            Pending p = pending;
            pending = null;
            if (p != null) p.callback.onFail("读取超时");
            processQueue();
        };
        main.postDelayed(timeoutRunnable, 3000);
    }

    /**
     * Starts at most one queued request, oldest first, and only when nothing is in flight.
     */
    private void processQueue() {
        if (pending != null || requestQueue.isEmpty()) return;
        Pending next = requestQueue.poll();
        if (next != null) send(next.type, next.command, next.callback);
    }

    private void logModbusRx(String type, byte[] data, double value) {
    }

    /**
     * The characteristic must accept writes (with or without response) and send notifications.
     */
    private boolean canWriteNotify(BluetoothGattCharacteristic c) {
        int p = c.getProperties();
        boolean write = (p & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 || (p & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
        boolean notify = (p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
        return write && notify;
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @SuppressLint("MissingPermission")
        @Override public void onScanResult(int callbackType, ScanResult result) {
            // The name comes from the device, else from the advertised scan record. Unnamed
            // devices and names without one of the accepted prefixes (compared upper-cased and
            // trimmed) are skipped. Each accepted result sends the listener a fresh copy of all
            // devices found so far.
            BluetoothDevice d = result.getDevice();
            String id = d.getAddress();
            String name = "";
            try { name = d.getName(); } catch (Exception ignored) {}
            if ((name == null || name.isEmpty()) && result.getScanRecord() != null) {
                name = result.getScanRecord().getDeviceName();
            }
            if (name == null || name.isEmpty()) return;
            String upper = name.toUpperCase().trim();
            if (!(upper.startsWith("DRKJ") || upper.startsWith("RS") || upper.startsWith("铎然科技"))) return;
            found.put(id, new AppModels.DeviceInfo(id, name, result.getRssi()));
            if (listener != null) listener.onDevices(new ArrayList<>(found.values()));
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Service discovery and an RSSI read start right after the link is up; ioChar is still
            // null here.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                g.discoverServices();
                g.readRemoteRssi();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Link state is reset on the main thread, where requests read it, unless connect()
                // or disconnect() already replaced or closed this connection.
                main.post(() -> {
                    if (g != gatt) return;
                    connected = false;
                    connectedDeviceId = "";
                    ioChar = null;
                    if (listener != null) listener.onDisconnected();
                });
            }
        }

        @Override public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) lastRssi = rssi;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("MissingPermission")
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                error("服务发现失败");
                return;
            }
            for (BluetoothGattService s : g.getServices()) {
                if (!s.getUuid().toString().toUpperCase().contains("FFE0")) continue;
                for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                    if (c.getUuid().toString().toUpperCase().contains("FFE1") || canWriteNotify(c)) {
                        ioChar = c;
                        g.setCharacteristicNotification(c, true);
                        BluetoothGattDescriptor desc = c.getDescriptor(CCCD);
                        if (desc != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                g.writeDescriptor(desc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            } else {
                                desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                g.writeDescriptor(desc);
                            }
                        }
                        String name="";
                        try{name=g.getDevice().getName();}catch(Exception ignored){}
                        String finalName = pendingDeviceName.isEmpty() ? (name==null||name.isEmpty()?g.getDevice().getAddress():name) : pendingDeviceName;
                        main.post(() -> { if (listener != null) listener.onConnected(finalName, lastRssi); });
                        return;
                    }
                }
            }
            // Reached only when no service and characteristic matched.
            error("设备不支持 FFE0/FFE1");
        }

        @SuppressWarnings("deprecation")
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // The value is read here, since the next notification can overwrite it. The request
            // state is only touched on the main thread.
            byte[] value = characteristic.getValue();
            main.post(() -> handleNotify(value));
        }

        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            main.post(() -> handleNotify(value));
        }
    };

    /**
     * Any notification completes whatever request is pending, without checking its content; with
     * nothing pending the value is dropped. The timer is cancelled and the next queued request
     * starts.
     */
    private void handleNotify(byte[] value) {
        Pending p = pending;
        pending = null;
        if (timeoutRunnable != null) main.removeCallbacks(timeoutRunnable);
        if (p != null) p.callback.onResult(value);
        processQueue();
    }

    /**
     * Posted so that onError always reaches the listener on the main thread, whichever thread
     * detects the error.
     */
    private void error(String msg) {
        main.post(() -> { if (listener != null) listener.onError(msg); });
    }
}
