/*
 * Scans for BLE devices whose names start with ESP32, connects to one, and exchanges JSON text
 * with it: commands are written to one characteristic, and replies come back as notifications on
 * another. Opening the link goes from connectGatt through service discovery and enabling
 * notifications on the TX descriptor before isConnected turns true. Writes and RSSI reads share
 * one main-looper queue: only one write awaiting its reply or one RSSI read is in flight, and GATT
 * operations are at least 120 ms apart. Notification fragments collect in a buffer until a
 * complete JSON object can be cut out; it goes to the pending command's callback, or to the
 * listener when no command is pending.
 */
package com.velrizo.jiliang.ble;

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
import com.velrizo.jiliang.util.AppLogger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class RelayBleManager {
    /**
     * Most of these calls are posted to the main looper, but onRelayDevices is called straight
     * from the scan callback, and disconnect(true) calls onRelayDisconnected on the caller's
     * thread.
     */
    public interface Listener {
        void onRelayDevices(ArrayList<AppModels.DeviceInfo> devices);
        void onRelayConnected(String name, int rssi);
        void onRelayRssi(int rssi);
        void onRelayNotify(String json);
        void onRelayDisconnected();
        void onRelayError(String message);
    }

    /**
     * Both methods run on the main looper. onResult gets the first complete JSON object received
     * while the command is pending. onFail gets a reason when the link is down, when the write
     * fails after its retries, or when no reply comes before the timeout.
     */
    public interface JsonCallback {
        void onResult(String json);
        void onFail(String reason);
    }

    /**
     * Reply timeout for ordinary commands; queued relay-0 status queries use the shorter value
     * below.
     */
    private static final long COMMAND_TIMEOUT_MS = 3000L;
    private static final long BACKGROUND_STATUS_TIMEOUT_MS = 1200L;
    private static final long RSSI_TIMEOUT_MS = 900L;
    /**
     * Minimum spacing between GATT operations, measured from lastGattOpAt by nextGattDelay.
     */
    private static final long GATT_GAP_MS = 120L;
    /**
     * The phone writes commands to RX_UUID and receives notifications from TX_UUID, both under
     * SERVICE_UUID.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("4fafc201-1fb5-459e-8fcc-c5c9c331914b");
    private static final UUID RX_UUID = UUID.fromString("12a59e0a-17cc-11ec-9621-0242ac130002");
    private static final UUID TX_UUID = UUID.fromString("12a5a148-17cc-11ec-9621-0242ac130002");
    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor, written to switch TX
     * notifications on.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Keyed by device address, so repeated advertisements from one device replace its entry with
     * the newest RSSI.
     */
    private final Map<String, AppModels.DeviceInfo> found = new HashMap<>();
    /**
     * Commands waiting for the link to be free; relay on/off commands are put at the head,
     * everything else at the tail.
     */
    private final ArrayDeque<Pending> queue = new ArrayDeque<>();
    /**
     * Holds notification text until takeCompleteJson can cut a whole object out of it.
     */
    private final StringBuilder notifyBuffer = new StringBuilder();
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic rxChar;
    private BluetoothGattCharacteristic txChar;
    private Listener listener;
    private boolean connected;
    private boolean notifyReady;
    /**
     * The command that has been written and is waiting for its reply; while it is set, no other
     * write or RSSI read starts.
     */
    private Pending pending;
    private Runnable timeoutRunnable;
    private Runnable rssiTimeoutRunnable;
    private int lastRssi;
    private boolean rssiReading;
    /**
     * rssiRequested only asks for a read once the queue is idle, while rssiReading marks a read
     * that is in flight.
     */
    private boolean rssiRequested;
    /**
     * Time of the last GATT operation in SystemClock.uptimeMillis.
     */
    private long lastGattOpAt;
    private String connectedDeviceId = "";
    /**
     * Name passed to connect; when it is non-empty, it is reported instead of the device's own
     * name.
     */
    private String pendingName = "";

    /**
     * attempts counts write retries after writeCharacteristic reports failure. At most two retries
     * are made, so there are at most three writes in total.
     */
    private static class Pending {
        String json;
        JsonCallback callback;
        boolean backgroundStatus;
        int attempts;

        Pending(String json, JsonCallback callback, boolean backgroundStatus) {
            this.json = json;
            this.callback = callback;
            this.backgroundStatus = backgroundStatus;
        }
    }

    public RelayBleManager(Context context) {
        this.context = context.getApplicationContext();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            adapter = manager.getAdapter();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Only true after service discovery has found both characteristics and notifications are set
     * up; send and writePending refuse commands until then.
     */
    public boolean isConnected() {
        return connected && notifyReady && gatt != null && rxChar != null && txChar != null;
    }

    public int getLastRssi() {
        return lastRssi;
    }

    public String getConnectedDeviceId() {
        return connectedDeviceId;
    }

    public void startScan() {
        if (adapter == null || !adapter.isEnabled()) {
            error("请开启蓝牙");
            return;
        }
        // Cleared so that the list reported during this scan only holds devices seen in it.
        found.clear();
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            error("无法启动 BLE 扫描");
            return;
        }
        try {
            scanner.startScan(scanCallback);
        } catch (SecurityException error) {
            error("请先允许蓝牙/定位权限后再扫描");
            return;
        } catch (Exception error) {
            error("无法启动 BLE 扫描");
            return;
        }
        // Each startScan cancels the stop an earlier one scheduled and schedules its own after
        // 10 s.
        main.removeCallbacksAndMessages(scanCallback);
        // scanCallback is used as the token, so the removeCallbacksAndMessages call above can
        // cancel the automatic stop left by an earlier scan.
        main.postAtTime(this::stopScan, scanCallback, SystemClock.uptimeMillis() + 10000L);
    }

    public void stopScan() {
        try {
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
        } catch (Exception ignored) {
        }
    }

    public void connect(String deviceId, String fallbackName) {
        if (adapter == null) {
            error("蓝牙不可用");
            return;
        }
        stopScan();
        BluetoothDevice device = adapter.getRemoteDevice(deviceId);
        if (device == null) {
            error("未找到继电器设备");
            return;
        }
        // The old link is closed without onRelayDisconnected. The device id is set only after
        // this, because disconnect clears it.
        if (gatt != null) {
            disconnect(false);
        }
        connectedDeviceId = deviceId == null ? "" : deviceId;
        pendingName = fallbackName == null ? "" : fallbackName.trim();
        // autoConnect is false, so this is a direct attempt; its outcome arrives in
        // gattCallback.onConnectionStateChange.
        gatt = device.connectGatt(context, false, gattCallback);
    }

    public void disconnect() {
        disconnect(true);
    }

    /**
     * Drops queued and pending commands without calling their callbacks, and cancels both timeouts
     * before closing the link.
     */
    private void disconnect(boolean notify) {
        connected = false;
        notifyReady = false;
        connectedDeviceId = "";
        rxChar = null;
        txChar = null;
        queue.clear();
        pending = null;
        rssiReading = false;
        rssiRequested = false;
        notifyBuffer.setLength(0);
        if (timeoutRunnable != null) main.removeCallbacks(timeoutRunnable);
        if (rssiTimeoutRunnable != null) main.removeCallbacks(rssiTimeoutRunnable);
        try {
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        } catch (Exception ignored) {
        }
        // With gatt null, late callbacks from the closed link fail the identity checks in
        // gattCallback and are ignored.
        gatt = null;
        if (notify && listener != null) listener.onRelayDisconnected();
    }

    /**
     * Only marks the read as wanted; processQueue starts it once no write is pending and the queue
     * is empty, so commands take precedence.
     */
    public void refreshRssi() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(this::refreshRssi);
            return;
        }
        if (gatt == null || !connected) return;
        rssiRequested = true;
        processQueue();
    }

    /**
     * Reposting to the main looper keeps all queue state on one thread.
     */
    public void send(String json, JsonCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> send(json, callback));
            return;
        }
        if (!isConnected()) {
            if (callback != null) callback.onFail("继电器未连接");
            return;
        }
        boolean controlCommand = isRelayControlCommand(json);
        Pending item = new Pending(json, callback, isRelayStatusCommand(json));
        // A relay on/off cancels any waiting RSSI read and drops queued background status queries,
        // so the switch goes out sooner.
        if (controlCommand) {
            rssiRequested = false;
            removeQueuedBackgroundStatus();
        }
        // Fast path when idle; writePending may still queue the item if the 120 ms gap has not
        // passed yet.
        if (pending == null && !rssiReading && queue.isEmpty()) {
            writePending(item);
        } else {
            // Manual relay switching jumps ahead of queued commands
            if (controlCommand) {
                // Because each control command goes to the head, the later one runs first: A then
                // B queued while busy gives [B, A, ...].
                queue.offerFirst(item);
            } else {
                queue.offer(item);
            }
            processQueue();
        }
    }

    private void removeQueuedBackgroundStatus() {
        int removed = 0;
        Iterator<Pending> iterator = queue.iterator();
        while (iterator.hasNext()) {
            Pending item = iterator.next();
            if (item != null && item.backgroundStatus) {
                iterator.remove();
                removed++;
            }
        }
        if (removed > 0) {
            AppLogger.i("RELAY", "手动控制优先，跳过待执行状态查询 count=" + removed);
        }
    }

    /**
     * True for an object such as {"relay":0,"cmd":"STATUS"}; a missing relay reads as -1, and
     * unparseable text gives false.
     */
    private boolean isRelayStatusCommand(String json) {
        try {
            JSONObject obj = new JSONObject(json == null ? "{}" : json);
            return obj.optInt("relay", -1) == 0 && "status".equalsIgnoreCase(obj.optString("cmd", ""));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * True only for relay 1 or 2 with cmd on or off, case-insensitive; {"relay":3,"cmd":"on"}
     * gives false.
     */
    private boolean isRelayControlCommand(String json) {
        try {
            JSONObject obj = new JSONObject(json == null ? "{}" : json);
            int relay = obj.optInt("relay", -1);
            String cmd = obj.optString("cmd", "");
            return (relay == 1 || relay == 2) && ("on".equalsIgnoreCase(cmd) || "off".equalsIgnoreCase(cmd));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Drops everything without calling callbacks, but lastGattOpAt is kept, so the gap still
     * applies. A reply to a write already sent arrives with no pending command and goes to
     * listener.onRelayNotify.
     */
    public void cancelPending() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(this::cancelPending);
            return;
        }
        pending = null;
        queue.clear();
        rssiReading = false;
        rssiRequested = false;
        notifyBuffer.setLength(0);
        if (timeoutRunnable != null) main.removeCallbacks(timeoutRunnable);
        timeoutRunnable = null;
        if (rssiTimeoutRunnable != null) main.removeCallbacks(rssiTimeoutRunnable);
        rssiTimeoutRunnable = null;
    }

    private void writePending(Pending item) {
        if (item == null) return;
        if (!isConnected()) {
            if (item.callback != null) item.callback.onFail("继电器未连接");
            return;
        }
        if (pending != null || rssiReading) {
            queue.offer(item);
            return;
        }
        // Example: if the last operation was 50 ms ago, waitMs is 70, and the item is queued with
        // processQueue posted 70 ms later.
        long waitMs = nextGattDelay();
        if (waitMs > 0L) {
            queue.offer(item);
            scheduleProcessQueue(waitMs);
            return;
        }
        pending = item;
        boolean ok;
        // The whole JSON string goes out in one characteristic write.
        byte[] data = item.json.getBytes(StandardCharsets.UTF_8);
        // From API 33 the write takes the value and returns a status code; older versions set the
        // value on the characteristic and return a boolean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ok = gatt.writeCharacteristic(rxChar, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS;
        } else {
            rxChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            rxChar.setValue(data);
            ok = gatt.writeCharacteristic(rxChar);
        }
        // Marked even on failure, so a retry still waits out the gap.
        markGattOp();
        if (!ok) {
            pending = null;
            // Failures with attempts 0 and 1 are retried 180 ms later from the tail of the queue,
            // so other queued items may run first; the third failure is reported.
            if (item.attempts < 2) {
                item.attempts++;
                AppLogger.w("RELAY", "BLE 写入忙，准备重试 attempts=" + item.attempts + " json=" + item.json);
                queue.offer(item);
                scheduleProcessQueue(180L);
                return;
            }
            if (item.callback != null) item.callback.onFail("命令发送失败");
            scheduleProcessQueue();
            return;
        }
        // Fires if no complete object arrives in time. It fails whatever is pending and discards
        // partial notification text so that a late fragment cannot merge with the next reply.
        timeoutRunnable = () -> {
            Pending expired = pending;
            pending = null;
            notifyBuffer.setLength(0);
            if (expired != null && expired.callback != null) {
                expired.callback.onFail(expired.backgroundStatus ? "状态刷新超时" : "控制超时，请刷新状态");
            }
            scheduleProcessQueue();
        };
        // Example: a relay-0 status query waits 1200 ms; any other command waits 3000 ms.
        main.postDelayed(timeoutRunnable, item.backgroundStatus ? BACKGROUND_STATUS_TIMEOUT_MS : COMMAND_TIMEOUT_MS);
    }

    // Runs one GATT operation at a time: queued writes first, then a requested RSSI read
    private void processQueue() {
        // Returns while an operation is in flight; its completion or timeout calls
        // scheduleProcessQueue again.
        if (pending != null || rssiReading) return;
        long waitMs = nextGattDelay();
        if (waitMs > 0L) {
            scheduleProcessQueue(waitMs);
            return;
        }
        if (!queue.isEmpty()) {
            Pending next = queue.poll();
            if (next != null) writePending(next);
            return;
        }
        // Reached only with an empty queue, so the RSSI read never delays a command.
        if (rssiRequested) {
            readQueuedRssi();
        }
    }

    private void readQueuedRssi() {
        if (gatt == null || !connected || rssiReading || pending != null) return;
        // Cleared before the read, so one request leads to exactly one read attempt.
        rssiRequested = false;
        try {
            rssiReading = true;
            markGattOp();
            // If the read cannot start, the flag is cleared and the queue moves on instead of
            // waiting for a callback that will not come.
            if (!gatt.readRemoteRssi()) {
                rssiReading = false;
                AppLogger.w("RELAY_RSSI", "读取原生 RSSI 启动失败");
                scheduleProcessQueue();
                return;
            }
            scheduleRssiTimeout();
        } catch (Exception error) {
            rssiReading = false;
            AppLogger.w("RELAY_RSSI", "读取原生 RSSI 失败：" + error.getMessage());
            scheduleProcessQueue();
        }
    }

    /**
     * If onReadRemoteRssi never arrives, this frees the queue after 900 ms.
     */
    private void scheduleRssiTimeout() {
        if (rssiTimeoutRunnable != null) main.removeCallbacks(rssiTimeoutRunnable);
        rssiTimeoutRunnable = () -> {
            // A read that already finished leaves nothing to do.
            if (!rssiReading) return;
            rssiReading = false;
            AppLogger.w("RELAY_RSSI", "读取原生 RSSI 超时，继续处理队列");
            scheduleProcessQueue();
        };
        main.postDelayed(rssiTimeoutRunnable, RSSI_TIMEOUT_MS);
    }

    private void scheduleProcessQueue() {
        scheduleProcessQueue(GATT_GAP_MS);
    }

    private void scheduleProcessQueue(long delayMs) {
        // Clamps a negative delay to zero.
        main.postDelayed(this::processQueue, Math.max(0L, delayMs));
    }

    /**
     * Example: 30 ms after the last operation it returns 90; at 200 ms it returns 0.
     */
    private long nextGattDelay() {
        long elapsed = SystemClock.uptimeMillis() - lastGattOpAt;
        return elapsed >= GATT_GAP_MS ? 0L : GATT_GAP_MS - elapsed;
    }

    private void markGattOp() {
        lastGattOpAt = SystemClock.uptimeMillis();
    }

    /**
     * Called from the GATT callback thread, so the listener call is posted to the main looper. The
     * name is pendingName when it is set, else the device name, else its address.
     */
    private void notifyConnected(BluetoothGatt bluetoothGatt) {
        String name = "";
        try {
            name = bluetoothGatt.getDevice().getName();
        } catch (Exception ignored) {
        }
        String finalName = pendingName.isEmpty()
                ? ((name == null || name.isEmpty()) ? bluetoothGatt.getDevice().getAddress() : name)
                : pendingName;
        main.post(() -> {
            if (listener != null) listener.onRelayConnected(finalName, lastRssi);
        });
        // The first RSSI read is requested 220 ms after the link is ready.
        main.postDelayed(this::refreshRssi, 220L);
    }

    private void handleNotify(byte[] value) {
        if (value == null) return;
        String part = new String(value, StandardCharsets.UTF_8);
        AppLogger.i("RELAY_NOTIFY", "part=" + part);
        notifyBuffer.append(part);
        String json = takeCompleteJson();
        if (json == null) return;
        AppLogger.i("RELAY_NOTIFY", "complete=" + json);
        // The first complete object is treated as the reply to whatever command is pending,
        // whatever its content; with nothing pending, it goes to the listener.
        Pending completed = pending;
        pending = null;
        if (timeoutRunnable != null) main.removeCallbacks(timeoutRunnable);
        if (completed != null && completed.callback != null) {
            completed.callback.onResult(json);
        } else {
            main.post(() -> {
                if (listener != null) listener.onRelayNotify(json);
            });
        }
        // Counts the reply as a GATT operation, so the next write waits a further 120 ms.
        markGattOp();
        scheduleProcessQueue();
        // A further object that came in the same notification is taken next.
        if (notifyBuffer.indexOf("}") >= 0) main.post(() -> handleNotify(new byte[0]));
    }

    // Pulls the first complete JSON object, nested objects included, out of the notification
    // buffer.
    private String takeCompleteJson() {
        int start = -1;
        int depth = 0;
        boolean inString = false;
        boolean escape = false;
        for (int i = 0; i < notifyBuffer.length(); i++) {
            char c = notifyBuffer.charAt(i);
            // Text before the first '{' is skipped.
            if (start < 0) {
                if (c == '{') {
                    start = i;
                    depth = 1;
                }
                continue;
            }
            if (escape) {
                escape = false;
                continue;
            }
            if (c == '\\') {
                escape = true;
                continue;
            }
            // Quotes toggle string mode, so braces inside strings such as {"m":"}"} do not close
            // the object early.
            if (c == '"') {
                inString = !inString;
                continue;
            }
            if (inString) continue;
            // Each '{' opens one level and each '}' closes one, so `{"a":{"b":1}}` comes out whole.
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
                if (depth == 0) {
                    String json = notifyBuffer.substring(start, i + 1);
                    notifyBuffer.delete(0, i + 1);
                    return json;
                }
            }
        }
        // Without a complete object, junk before the opening brace is dropped and the partial
        // object is kept: with start 5, the first five characters go.
        if (start > 0) {
            notifyBuffer.delete(0, start);
        }
        // Caps the buffer at 2048 characters, so a stream that never completes an object cannot
        // grow it without end.
        if (notifyBuffer.length() > 2048) notifyBuffer.setLength(0);
        return null;
    }

    private void error(String msg) {
        main.post(() -> {
            if (listener != null) listener.onRelayError(msg);
        });
    }

    /**
     * Keeps only devices whose name starts with ESP32 in any case. If getName throws, as it can
     * without Bluetooth permission, or returns nothing, the name from the scan record is used.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String id = device.getAddress();
            String name = "";
            try {
                name = device.getName();
            } catch (Exception ignored) {
            }
            if ((name == null || name.isEmpty()) && result.getScanRecord() != null) {
                name = result.getScanRecord().getDeviceName();
            }
            if (name == null || !name.toUpperCase().startsWith("ESP32")) return;
            found.put(id, new AppModels.DeviceInfo(id, name, result.getRssi()));
            // The listener gets a fresh copy of every device found so far.
            if (listener != null) listener.onRelayDevices(new ArrayList<>(found.values()));
        }
    };

    /**
     * Each callback first checks the GATT object against the current one, so events from a
     * replaced or closed link are ignored.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            if (bluetoothGatt != gatt) return;
            // These run on the GATT callback thread; service discovery follows, and the link is
            // not usable until notifications are set up.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                bluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Only link state is reset here, on the main looper with the rest of the queue
                // state. A pending write is left to its own timeout, and the queue is kept.
                main.post(() -> {
                    // Checked again on the main looper, because connect or disconnect may have
                    // replaced gatt since the event was posted.
                    if (bluetoothGatt != gatt) return;
                    connected = false;
                    notifyReady = false;
                    rssiReading = false;
                    rssiRequested = false;
                    if (rssiTimeoutRunnable != null) main.removeCallbacks(rssiTimeoutRunnable);
                    rssiTimeoutRunnable = null;
                    connectedDeviceId = "";
                    rxChar = null;
                    txChar = null;
                    if (listener != null) listener.onRelayDisconnected();
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
            if (bluetoothGatt != gatt) return;
            // On failure the link stays open, but notifyReady stays false, so isConnected stays
            // false.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                error("继电器服务发现失败");
                return;
            }
            BluetoothGattService service = bluetoothGatt.getService(SERVICE_UUID);
            if (service == null) {
                error("设备不是 ESP32 继电器");
                return;
            }
            rxChar = service.getCharacteristic(RX_UUID);
            txChar = service.getCharacteristic(TX_UUID);
            if (rxChar == null || txChar == null) {
                error("继电器特征不完整");
                return;
            }
            // Notifications are enabled locally first, then the descriptor is written so the
            // peripheral starts sending; completion arrives in onDescriptorWrite.
            bluetoothGatt.setCharacteristicNotification(txChar, true);
            BluetoothGattDescriptor desc = txChar.getDescriptor(CCCD);
            // Without the descriptor, the link is treated as ready at once.
            if (desc == null) {
                notifyReady = true;
                notifyConnected(bluetoothGatt);
                return;
            }
            boolean ok;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ok = bluetoothGatt.writeDescriptor(desc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothGatt.GATT_SUCCESS;
            } else {
                desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                ok = bluetoothGatt.writeDescriptor(desc);
            }
            if (!ok) error("继电器通知订阅失败");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status) {
            if (bluetoothGatt != gatt) return;
            // Only the descriptor on the TX characteristic affects readiness.
            if (TX_UUID.equals(descriptor.getCharacteristic().getUuid())) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    notifyReady = true;
                    notifyConnected(bluetoothGatt);
                } else {
                    error("继电器通知订阅失败");
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
            if (bluetoothGatt != gatt) return;
            // This older form reads the value from the characteristic, while the three-argument
            // form below gets it directly from API 33; both hand off to the main looper.
            byte[] value = characteristic.getValue();
            main.post(() -> handleNotify(value));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt bluetoothGatt,
                                            BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            if (bluetoothGatt != gatt) return;
            main.post(() -> handleNotify(value));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt bluetoothGatt, int rssi, int status) {
            if (bluetoothGatt != gatt) return;
            // Whatever the status, the read counts as a GATT operation, its timeout is cancelled,
            // and the queue continues.
            main.post(() -> {
                rssiReading = false;
                if (rssiTimeoutRunnable != null) main.removeCallbacks(rssiTimeoutRunnable);
                rssiTimeoutRunnable = null;
                markGattOp();
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    lastRssi = rssi;
                    AppLogger.i("RELAY_RSSI", "native=" + rssi);
                    if (listener != null) listener.onRelayRssi(rssi);
                } else {
                    AppLogger.w("RELAY_RSSI", "读取原生 RSSI 状态码=" + status);
                }
                scheduleProcessQueue();
            });
        }
    };
}
