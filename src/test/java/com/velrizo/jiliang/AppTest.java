/*
 * Exercises MainActivity end to end under Robolectric, calling its Bridge as the page would and
 * reading back the events send delivers. phone.start launches the activity and phone.bridge is its
 * Bridge. phone.run is called before each check so that work posted with runOnUiThread has
 * finished. Page records each onNative call: Page.last(event) gives the newest data for an event,
 * and Page.events holds every {event, data} pair in order. phone.meter and phone.relay are the
 * devices the app links to.
 */
package com.velrizo.jiliang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothStatusCodes;

import com.velrizo.jiliang.data.StorageManager;
import com.velrizo.jiliang.stubs.Page;
import com.velrizo.jiliang.stubs.Phone;
import com.velrizo.jiliang.util.AppLogger;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The page's calls, each through MainActivity and its Bridge as the page makes it, on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class AppTest {
    /**
     * storage works on the same application as the activity, so it sees what the activity saves
     * and can seed values before phone.start.
     */
    private final Phone phone = new Phone();
    private final StorageManager storage = new StorageManager(phone.app);

    /**
     * Only for events whose data is a JSON object, such as connected or reading.
     */
    private static JSONObject last(String event) throws Exception {
        return new JSONObject(Page.last(event));
    }

    /**
     * Links the meter through the bridge; the run lets the posted connect and the link's callbacks
     * finish before the test goes on.
     */
    private void connectMeter() {
        phone.start();
        phone.bridge.connect(Phone.METER, "DRKJ-01");
        phone.run();
    }

    private void connectRelay() {
        phone.start();
        phone.bridge.relayConnect(Phone.RELAY, "ESP32-RELAY");
        phone.run();
    }

    /**
     * Settings are written before start so that onCreate reads them. The connected name is the
     * stored one, not the DRKJ-01 the meter advertises, which shows the reconnect uses storage.
     * BLUETOOTH_CONNECT in the request shows the runner's SDK takes the Android 12 branch.
     */
    @Test
    public void startRestoresLoggingAsksPermissionsAndReconnectsRememberedDevices() throws Exception {
        storage.setLogEnabled(true);
        storage.saveConnectedDevice(Phone.METER, "一号表", 0);
        storage.saveRelayDevice(Phone.RELAY, "ESP32-RELAY", 0);
        MainActivity activity = phone.start();
        assertEquals("液位计量", activity.getString(R.string.app_name));
        assertTrue(AppLogger.isEnabled());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.BLUETOOTH_CONNECT));
        assertEquals("一号表", last("connected").getString("name"));
        assertEquals("ESP32-RELAY", last("relayConnected").getString("name"));
    }

    /**
     * Expects exactly one entry, the meter, with its address as deviceId.
     */
    @Test
    public void meterScanListsOnlyMeters() throws Exception {
        phone.start();
        phone.bridge.startScan();
        phone.run();
        JSONArray devices = new JSONArray(Page.last("devices"));
        assertEquals(1, devices.length());
        assertEquals("DRKJ-01", devices.getJSONObject(0).getString("name"));
        assertEquals(Phone.METER, devices.getJSONObject(0).getString("deviceId"));
    }

    /**
     * -58 is the RSSI the meter reports, and onConnected has stored the meter by the time run
     * returns. Disconnect sends the literal null.
     */
    @Test
    public void meterLinkIsRememberedAndLetGo() throws Exception {
        connectMeter();
        assertEquals(-58, last("connected").getInt("rssi"));
        assertEquals(Phone.METER, storage.getConnectedDevice().deviceId);
        phone.bridge.disconnect();
        phone.run();
        assertEquals("null", Page.last("disconnected"));
    }

    /**
     * The added config becomes active with rows 60→600 and 70→700. A raw level of 66036 reads as
     * 66.036, so it is divided by 1000, and a raw temperature of -15 reads as -1.5, so it is
     * divided by 10. Interpolating gives 600 + 6.036 × 10 = 660.36.
     */
    @Test
    public void readingCarriesLevelTemperatureAndVolumeOfActiveConfig() throws Exception {
        connectMeter();
        phone.bridge.addConfig("一号罐", "[{\"liquidLevel\":60,\"volume\":600},{\"liquidLevel\":70,\"volume\":700}]", 0, 0);
        // High word 1, low word 500.
        phone.meter.setLevel(66036);
        phone.meter.setTemperature(-15);
        phone.bridge.readBoth();
        phone.run();
        JSONObject reading = last("reading");
        assertEquals(66.036, reading.getDouble("liquidLevel"), 1e-9);
        assertEquals(-1.5, reading.getDouble("temperature"), 1e-9);
        assertEquals(660.36, reading.getDouble("volume"), 1e-6);
        assertEquals(-58, reading.getInt("rssi"));
        // A raw 2000 reads as 2.0, and the temperature set earlier still reads -1.5.
        phone.meter.setLevel(2000);
        phone.bridge.readLiquid();
        phone.bridge.readTemperature();
        phone.run();
        assertEquals("2.0", Page.last("liquid"));
        assertEquals("-1.5", Page.last("temperature"));
        // refreshRssi returns the value already known from the link, -58.
        assertEquals(-58, phone.bridge.refreshRssi());
    }

    /**
     * The first record is saved with no fix, so its latitude stays 0, and the second carries the
     * fix set by phone.gps. History comes back newest first. The first record's empty error string
     * is stored as null, and the timestamp has the UTC form with milliseconds and Z.
     */
    @Test
    public void recordsKeepTheFixNewestFirstAndClear() throws Exception {
        phone.start();
        phone.bridge.saveRecord(1.5, 2, 30, 23.5, "");
        phone.run();
        assertEquals(0, last("recordSaved").getDouble("latitude"), 0);
        phone.gps(31.23, 121.47);
        phone.bridge.saveRecord(1.25, 0, 25, -3, "0.5");
        phone.run();
        JSONArray history = new JSONArray(phone.bridge.getHistory());
        assertEquals(2, history.length());
        JSONObject newest = history.getJSONObject(0);
        assertEquals(1.25, newest.getDouble("liquidLevel"), 0);
        assertEquals(-3, newest.getDouble("temperature"), 0);
        assertEquals(25, newest.getDouble("volume"), 0);
        assertEquals(0.5, newest.getDouble("error"), 0);
        assertEquals(31.23, newest.getDouble("latitude"), 0);
        assertEquals(121.47, newest.getDouble("longitude"), 0);
        assertTrue(newest.getString("timestamp").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        JSONObject older = history.getJSONObject(1);
        assertEquals(2, older.getDouble("dispenser"), 0);
        assertTrue(older.isNull("error"));
        phone.bridge.clearHistory();
        assertEquals("[]", phone.bridge.getHistory());
    }

    /**
     * createdAt has the space-separated Beijing-time form. The second config has an empty table,
     * liquidMax 200 and volumeMax 1000, so level 50 gives 50 / 200 × 1000 = 250. After switching
     * back, the first config's rows 10→100 and 20→300 give 200 at level 15.
     */
    @Test
    public void calibrationConfigsAreAddedRenamedMergedAndDeleted() throws Exception {
        phone.start();
        JSONObject tank = new JSONObject(phone.bridge.addConfig("一号罐", "[{\"liquidLevel\":10,\"volume\":100},{\"liquidLevel\":20,\"volume\":300}]", 0, 0));
        assertTrue(tank.getString("createdAt").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        String drum = new JSONObject(phone.bridge.addConfig("油桶", "[]", 200, 1000)).getString("id");
        assertEquals(drum, new JSONObject(phone.bridge.getConfigs()).getString("activeId"));
        assertEquals(250, phone.bridge.volumeByLevel(50), 1e-9);
        phone.bridge.setActiveConfig(tank.getString("id"));
        assertEquals(200, phone.bridge.volumeByLevel(15), 1e-9);
        phone.bridge.renameConfig(tank.getString("id"), "主罐");
        // The first entry's id is already stored, so its name is skipped and the rename stays. c3
        // is new and is added at the end, giving three configs.
        phone.bridge.mergeConfigs("[{\"id\":\"" + tank.getString("id") + "\",\"name\":\"远程\"},{\"id\":\"c3\",\"name\":\"三号\",\"liquidMax\":100,\"volumeMax\":500}]");
        JSONArray list = new JSONObject(phone.bridge.getConfigs()).getJSONArray("list");
        assertEquals(3, list.length());
        assertEquals("主罐", list.getJSONObject(0).getString("name"));
        assertEquals("三号", list.getJSONObject(2).getString("name"));
        // The tank is active when it is deleted, and the drum is active afterwards.
        phone.bridge.deleteConfig(tank.getString("id"));
        assertEquals(drum, new JSONObject(phone.bridge.getConfigs()).getString("activeId"));
    }

    /**
     * After the link, the relay's RSSI of -63 arrives as a bare number through relayRssi.
     */
    @Test
    public void relayScanLinkAndRssi() throws Exception {
        phone.start();
        phone.bridge.relayStartScan();
        phone.run();
        JSONArray devices = new JSONArray(Page.last("relayDevices"));
        assertEquals(1, devices.length());
        assertEquals("ESP32-RELAY", devices.getJSONObject(0).getString("name"));
        phone.bridge.relayConnect(Phone.RELAY, "ESP32-RELAY");
        phone.run();
        assertEquals("ESP32-RELAY", last("relayConnected").getString("name"));
        assertEquals(Phone.RELAY, storage.getRelayDevice().deviceId);
        assertEquals("-63", Page.last("relayRssi"));
        phone.bridge.relayDisconnect();
        phone.run();
        assertEquals("null", Page.last("relayDisconnected"));
    }

    /**
     * The first command switches relay 1 on, and its whole reply arrives as one relayResult. The
     * second command is cancelled at once: relayResult keeps the first reply, while the relay's
     * answer showing relay 2 on still reaches the page as relayNotify.
     */
    @Test
    public void relayCommandsSwitchAndReportStateWhole() throws Exception {
        connectRelay();
        phone.bridge.relaySend("{\"relay\":1,\"cmd\":\"on\"}");
        phone.run();
        assertTrue(phone.relay.on[1]);
        // 31 bytes: two notifications, and a nested object.
        assertEquals("{\"state\":{\"1\":\"on\",\"2\":\"off\"}}", Page.last("relayResult"));
        phone.bridge.relaySend("{\"relay\":2,\"cmd\":\"on\"}");
        phone.bridge.relayCancel();
        phone.run();
        assertEquals("{\"state\":{\"1\":\"on\",\"2\":\"off\"}}", Page.last("relayResult"));
        // The cancelled command's late answer reaches the page as a notification.
        assertEquals("{\"state\":{\"1\":\"on\",\"2\":\"on\"}}", Page.last("relayNotify"));
        assertEquals("阀   门", phone.bridge.getRelayName(1));
        phone.bridge.setRelayName(2, "水泵");
        assertEquals("水泵", phone.bridge.getRelayName(2));
    }

    /**
     * Page.events is cleared so only events from these sends count. Three status polls are queued
     * before the on command, yet only two events arrive: one poll's answer with both relays off,
     * then the on command's reply. The other polls are dropped.
     */
    @Test
    public void controlCommandJumpsTheQueueAndDropsQueuedStatusPolls() throws Exception {
        connectRelay();
        Page.events.clear();
        phone.bridge.relaySend("{\"relay\":0,\"cmd\":\"status\"}");
        phone.bridge.relaySend("{\"relay\":0,\"cmd\":\"status\"}");
        phone.bridge.relaySend("{\"relay\":0,\"cmd\":\"status\"}");
        phone.bridge.relaySend("{\"relay\":1,\"cmd\":\"on\"}");
        phone.run();
        assertEquals(2, Page.events.size());
        assertEquals("{\"state\":{\"1\":\"off\",\"2\":\"off\"}}", Page.events.get(0)[1]);
        assertEquals("{\"state\":{\"1\":\"on\",\"2\":\"off\"}}", Page.events.get(1)[1]);
    }

    /**
     * One push holds a stray byte, two objects back to back, and a quoted "}" inside the second.
     * The page gets exactly the two objects: the stray byte is dropped, and the brace inside the
     * string does not end the object.
     */
    @Test
    public void relayNotificationsAreFramedAcrossAndWithinParts() throws Exception {
        connectRelay();
        Page.events.clear();
        phone.relay.push("x{\"a\":1}{\"b\":{\"c\":\"}\"}}");
        phone.run();
        assertEquals(2, Page.events.size());
        assertEquals("{\"a\":1}", Page.events.get(0)[1]);
        assertEquals("{\"b\":{\"c\":\"}\"}}", Page.events.get(1)[1]);
    }

    /**
     * Each refusal is checked on its own event. A silent meter gives a read timeout on error, and
     * a busy GATT write gives a send failure on error. relaySend with no relay linked gives
     * relayFail, and a switched-off adapter fails both scans, on error and relayError.
     */
    @Test
    public void refusedCallsGiveTheirOwnErrors() throws Exception {
        connectMeter();
        phone.meter.silent = true;
        phone.bridge.readBoth();
        phone.run();
        assertEquals("\"读取超时\"", Page.last("error"));
        shadowOf(shadowOf(phone.meter.device).getBluetoothGatts().get(0)).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        phone.bridge.readBoth();
        phone.run();
        assertEquals("\"命令发送失败\"", Page.last("error"));
        phone.bridge.relaySend("{\"relay\":1,\"cmd\":\"on\"}");
        phone.run();
        assertEquals("\"继电器未连接\"", Page.last("relayFail"));
        shadowOf(phone.adapter).setEnabled(false);
        phone.bridge.startScan();
        phone.bridge.relayStartScan();
        phone.run();
        assertEquals("\"请开启蓝牙\"", Page.last("error"));
        assertEquals("\"请开启蓝牙\"", Page.last("relayError"));
    }

    /**
     * The relay status poll leaves a RELAY_NOTIFY line while logging is on; clearing through the
     * last line's seq empties the log.
     */
    @Test
    public void logSwitchIsStoredAndLogsClearThroughASeq() throws Exception {
        connectRelay();
        phone.bridge.setLogEnabled(true);
        assertTrue(storage.isLogEnabled());
        phone.bridge.relaySend("{\"relay\":0,\"cmd\":\"status\"}");
        phone.run();
        JSONArray logs = new JSONArray(phone.bridge.getLogs());
        assertTrue(logs.toString().contains("RELAY_NOTIFY"));
        phone.bridge.clearLogsThrough(logs.getJSONObject(logs.length() - 1).getLong("seq"));
        assertEquals("[]", phone.bridge.getLogs());
        phone.bridge.setLogEnabled(false);
        assertFalse(storage.isLogEnabled());
        assertFalse(AppLogger.isEnabled());
    }

    /**
     * relayConnect and saveRecord are only posted, so the single run lets both finish before
     * clearCache.
     */
    @Test
    public void clearCacheDropsRecordsAndTheMeterButKeepsConfigsAndRelay() throws Exception {
        connectMeter();
        phone.bridge.relayConnect(Phone.RELAY, "ESP32-RELAY");
        phone.bridge.addConfig("一号罐", "[]", 100, 1000);
        phone.bridge.saveRecord(1, 0, 10, 20, "");
        phone.run();
        phone.bridge.clearCache();
        assertEquals("[]", phone.bridge.getHistory());
        assertNull(storage.getConnectedDevice());
        assertEquals(Phone.RELAY, storage.getRelayDevice().deviceId);
        assertEquals(1, new JSONObject(phone.bridge.getConfigs()).getJSONArray("list").length());
    }
}
