/*
 * Bridges a web page to a level meter and a relay over BLE, and to local storage. onCreate builds
 * StorageManager and both BLE managers and wires each manager's listener. It then loads the page
 * with a Bridge exposed as "Android" and reconnects any devices stored from an earlier link. Page
 * calls that touch BLE are posted to the main thread, while storage, config and log calls run on
 * the calling thread and return their answer directly. Listener events, saved records and relay
 * replies all go back through send, which runs onNative(event, data) in the page.
 */
package com.velrizo.jiliang;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.velrizo.jiliang.ble.BleManager;
import com.velrizo.jiliang.ble.RelayBleManager;
import com.velrizo.jiliang.data.AppModels;
import com.velrizo.jiliang.data.StorageManager;
import com.velrizo.jiliang.util.AppLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts assets/index.html in a WebView and joins it to storage and both BLE links. The page calls
 * Java through {@link Bridge} (as "Android"); results that come later reach it as
 * onNative(event, data), with data a JSON value.
 */
public class MainActivity extends Activity {
    /**
     * Set once in onCreate; the listeners and the Bridge use these and assume onCreate has already
     * set them.
     */
    private StorageManager storage;
    private BleManager ble;
    private RelayBleManager relay;
    private WebView webView;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        storage = new StorageManager(this);
        ble = new BleManager(this);
        relay = new RelayBleManager(this);
        // Listeners are attached before any connect call below, so events from the reconnects at
        // the end of this method already reach the page's handlers.
        ble.setListener(bleListener);
        relay.setListener(relayListener);
        // Restores the logging switch the page last set through setLogEnabled.
        AppLogger.setEnabled(storage.isLogEnabled());
        // From Android 12, scanning and connecting need the Bluetooth runtime permissions as well
        // as location; earlier versions ask only for fine location. Both requests use request code
        // 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Registered before loadUrl so the page's scripts find window.Android as soon as they run.
        webView.addJavascriptInterface(new Bridge(), "Android");
        setContentView(webView);
        webView.loadUrl("file:///android_asset/index.html");
        // Reconnects the meter and relay that onConnected and onRelayConnected stored on an
        // earlier run; null means none was stored or it was cleared since.
        AppModels.DeviceInfo meter = storage.getConnectedDevice();
        if (meter != null) ble.connect(meter.deviceId, meter.name);
        AppModels.DeviceInfo relayDevice = storage.getRelayDevice();
        if (relayDevice != null) relay.connect(relayDevice.deviceId, relayDevice.name);
    }

    @Override
    protected void onDestroy() {
        // Closes both BLE links before the activity goes.
        ble.disconnect();
        relay.disconnect();
        super.onDestroy();
    }

    /** Calls the page's onNative on the main thread; data is already JSON text. */
    private void send(String event, String data) {
        // The event name is quoted into a JavaScript string literal, but data is pasted in as it
        // stands, so every caller passes finished JSON text: "null", a number, a quoted string, an
        // object or an array. For example, send("error", quote("x")) runs onNative("error","x").
        // runOnUiThread is needed because WebView must be called on the main thread, and bridge
        // methods call send from the WebView's bridge thread.
        runOnUiThread(() -> webView.evaluateJavascript("onNative(" + JSONObject.quote(event) + "," + data + ")", null));
    }

    /**
     * Turns scan results into a JSON array of {deviceId, name, rssi}; an empty list gives "[]". A
     * JSONException ends the loop and returns the devices added so far.
     */
    private static String devicesJson(List<AppModels.DeviceInfo> devices) {
        JSONArray arr = new JSONArray();
        try {
            for (AppModels.DeviceInfo d : devices) arr.put(new JSONObject().put("deviceId", d.deviceId).put("name", d.name).put("rssi", d.rssi));
        } catch (JSONException ignored) {
        }
        return arr.toString();
    }

    /**
     * Falls back to the JSON literal null, so send is still given valid JSON.
     */
    private static String linkJson(String name, int rssi) {
        try {
            return new JSONObject().put("name", name).put("rssi", rssi).toString();
        } catch (JSONException e) {
            return "null";
        }
    }

    /**
     * Turns meter events into page events; onConnected also stores the device for the reconnect in
     * onCreate.
     */
    private final BleManager.Listener bleListener = new BleManager.Listener() {
        @Override public void onDevices(List<AppModels.DeviceInfo> devices) { send("devices", devicesJson(devices)); }

        @Override public void onConnected(String name, int rssi) {
            storage.saveConnectedDevice(ble.getConnectedDeviceId(), name, rssi);
            send("connected", linkJson(name, rssi));
        }

        @Override public void onDisconnected() { send("disconnected", "null"); }

        @Override public void onError(String message) { send("error", JSONObject.quote(message)); }

        // The quick-read result goes out as a bare number; its rssi is not passed on.
        @Override public void onLiquidReading(double value, int rssi) { send("liquid", String.valueOf(value)); }

        // Volume is looked up from the level with whichever config is active at the moment of the
        // reading, so switching configs changes only later readings. JSONObject.put rejects NaN
        // and infinite doubles, so a NaN or infinite level, temperature or volume reaches the page
        // as an error event instead of a reading.
        @Override public void onReading(double liquid, double temperature, int rssi) {
            AppModels.Reading r = new AppModels.Reading();
            r.liquidLevel = liquid;
            r.temperature = temperature;
            r.volume = storage.volumeByLevel(liquid);
            r.rssi = rssi;
            try {
                send("reading", new JSONObject().put("liquidLevel", r.liquidLevel).put("temperature", r.temperature).put("volume", r.volume).put("rssi", r.rssi).toString());
            } catch (JSONException e) {
                send("error", JSONObject.quote(e.getMessage()));
            }
        }
    };

    /**
     * Relay events map one to one onto page events whose names start with relay; onRelayConnected
     * also stores the relay for the reconnect in onCreate.
     */
    private final RelayBleManager.Listener relayListener = new RelayBleManager.Listener() {
        @Override public void onRelayDevices(ArrayList<AppModels.DeviceInfo> devices) { send("relayDevices", devicesJson(devices)); }

        @Override public void onRelayConnected(String name, int rssi) {
            storage.saveRelayDevice(relay.getConnectedDeviceId(), name, rssi);
            send("relayConnected", linkJson(name, rssi));
        }

        @Override public void onRelayRssi(int rssi) { send("relayRssi", String.valueOf(rssi)); }

        // json is passed through as it stands, so it must be one complete JSON value; the relay
        // tests show each framed object arriving here separately.
        @Override public void onRelayNotify(String json) { send("relayNotify", json); }

        @Override public void onRelayDisconnected() { send("relayDisconnected", "null"); }

        @Override public void onRelayError(String message) { send("relayError", JSONObject.quote(message)); }
    };

    /** The page's calls. BLE calls run on the main thread; the rest answer at once. */
    public class Bridge {
        @JavascriptInterface public void startScan() { runOnUiThread(ble::startScan); }

        @JavascriptInterface public void stopScan() { runOnUiThread(ble::stopScan); }

        @JavascriptInterface public void connect(String id, String name) { runOnUiThread(() -> ble.connect(id, name)); }

        @JavascriptInterface public void disconnect() { runOnUiThread(ble::disconnect); }

        @JavascriptInterface public void readBoth() { runOnUiThread(() -> ble.readBoth()); }

        /**
         * The callback's value goes out as a "liquid" event, the same event name onLiquidReading
         * uses.
         */
        @JavascriptInterface public void readLiquid() { runOnUiThread(() -> ble.readLiquid(v -> send("liquid", String.valueOf(v)))); }

        @JavascriptInterface public void readTemperature() { runOnUiThread(() -> ble.readTemperature(v -> send("temperature", String.valueOf(v)))); }

        /** Asks the meter for its RSSI and returns the last one known. */
        @JavascriptInterface public int refreshRssi() {
            // The RSSI read is only posted, so the value returned is the one known before this
            // call, not its result; the page sees a fresh value on a later call.
            runOnUiThread(ble::refreshRssi);
            return ble.getLastRssi();
        }

        /** error is empty when the record has none. */
        @JavascriptInterface public void saveRecord(double liquid, double dispenser, double volume, double temperature, String error) {
            // A null or empty error becomes null; otherwise Double.valueOf parses it, so "0.5"
            // gives 0.5. Text that is not a number throws here, on the bridge thread, before
            // anything is posted. The rest of the work is posted to the main thread as a
            // SaveRecordRunnable.
            runOnUiThread(new SaveRecordRunnable(this, liquid, dispenser, volume, temperature, TextUtils.isEmpty(error) ? null : Double.valueOf(error)));
        }

        /** Adds the record with the last known location and its address, then tells the page. */
        public void saveRecordNow(double liquid, double dispenser, double volume, double temperature, Double error) {
            // Without @JavascriptInterface the page cannot call this directly. With no known
            // location, the record keeps latitude and longitude 0 and an empty address.
            // storage.addHistory takes temperature before dispenser, unlike this method's
            // parameters.
            double lat = 0;
            double lng = 0;
            String address = "";
            Location location = lastLocation();
            if (location != null) {
                lat = location.getLatitude();
                lng = location.getLongitude();
                address = addressOf(lat, lng);
            }
            AppModels.HistoryRecord r = storage.addHistory(liquid, temperature, dispenser, volume, error, lat, lng, address);
            try {
                send("recordSaved", r.toJson().toString());
            } catch (JSONException e) {
                send("error", JSONObject.quote(e.getMessage()));
            }
        }

        /**
         * Records go out in the order storage returns them, which the tests show is newest first.
         */
        @JavascriptInterface public String getHistory() throws JSONException {
            JSONArray arr = new JSONArray();
            for (AppModels.HistoryRecord r : storage.getHistory()) arr.put(r.toJson());
            return arr.toString();
        }

        @JavascriptInterface public void clearHistory() { storage.clearHistory(); }

        /** {"list": [configs], "activeId": id of the active config, or empty}. */
        @JavascriptInterface public String getConfigs() throws JSONException {
            JSONArray arr = new JSONArray();
            for (AppModels.Config c : storage.getConfigList()) arr.put(c.toJson());
            AppModels.Config active = storage.getActiveConfig();
            // activeId is "" rather than null when no config is active, so the page can always
            // compare it as a string.
            return new JSONObject().put("list", arr).put("activeId", active == null ? "" : active.id).toString();
        }

        /** tableJson is an array of {liquidLevel, volume}; returns the new config, now active. */
        @JavascriptInterface public String addConfig(String name, String tableJson, double liquidMax, double volumeMax) throws JSONException {
            List<AppModels.VolumeRow> table = new ArrayList<>();
            // A null or empty tableJson reads as an empty table; the storage tests show that a
            // config with no rows computes volume proportionally from liquidMax and volumeMax.
            JSONArray arr = new JSONArray(TextUtils.isEmpty(tableJson) ? "[]" : tableJson);
            for (int i = 0; i < arr.length(); i++) table.add(AppModels.VolumeRow.fromJson(arr.getJSONObject(i)));
            return storage.addConfig(name, table, liquidMax, volumeMax).toJson().toString();
        }

        @JavascriptInterface public void renameConfig(String id, String name) { storage.updateConfigName(id, name); }

        @JavascriptInterface public void deleteConfig(String id) { storage.deleteConfig(id); }

        @JavascriptInterface public void setActiveConfig(String id) { storage.setActiveConfig(id); }

        /** json is an array of configs; those whose id is already stored are skipped. */
        @JavascriptInterface public void mergeConfigs(String json) throws JSONException {
            List<AppModels.Config> configs = new ArrayList<>();
            // Malformed json throws JSONException before storage is touched, so a bad payload
            // merges nothing.
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) configs.add(AppModels.Config.fromJson(arr.getJSONObject(i)));
            storage.mergeDownloadedConfigs(configs);
        }

        /**
         * Uses the active config, the same lookup onReading uses for its volume.
         */
        @JavascriptInterface public double volumeByLevel(double liquid) { return storage.volumeByLevel(liquid); }

        /**
         * Like the meter calls, relay scan, connect and disconnect are posted to the main thread.
         */
        @JavascriptInterface public void relayStartScan() { runOnUiThread(relay::startScan); }

        @JavascriptInterface public void relayStopScan() { runOnUiThread(relay::stopScan); }

        @JavascriptInterface public void relayConnect(String id, String name) { runOnUiThread(() -> relay.connect(id, name)); }

        @JavascriptInterface public void relayDisconnect() { runOnUiThread(relay::disconnect); }

        /** The reply comes back as relayResult, a failure as relayFail. */
        @JavascriptInterface public void relaySend(String json) {
            // Unlike scan and connect, the send is handed to the relay manager directly on the
            // bridge thread. The callback answers through send, so the reply is pasted into
            // onNative as it stands, while the reason is quoted.
            relay.send(json, new RelayBleManager.JsonCallback() {
                @Override public void onResult(String reply) { send("relayResult", reply); }

                @Override public void onFail(String reason) { send("relayFail", JSONObject.quote(reason)); }
            });
        }

        /**
         * After a cancel, the tests show the relay's late answer reaching the page as relayNotify
         * instead of relayResult.
         */
        @JavascriptInterface public void relayCancel() { relay.cancelPending(); }

        @JavascriptInterface public void relayRefreshRssi() { relay.refreshRssi(); }

        @JavascriptInterface public String getRelayName(int relayNo) { return storage.getRelayName(relayNo); }

        @JavascriptInterface public void setRelayName(int relayNo, String name) { storage.setRelayName(relayNo, name); }

        /**
         * Stores the switch so the next onCreate restores it, and applies it to AppLogger at once.
         */
        @JavascriptInterface public void setLogEnabled(boolean on) {
            storage.setLogEnabled(on);
            AppLogger.setEnabled(on);
        }

        /**
         * A JSON array of log lines, each with a seq the page can pass back to clearLogsThrough.
         */
        @JavascriptInterface public String getLogs() { return AppLogger.snapshot().toString(); }

        /**
         * JavaScript numbers arrive as double; the cast to long is exact for every whole seq up to
         * 2^53.
         */
        @JavascriptInterface public void clearLogsThrough(double seq) { AppLogger.clearUploadedThrough((long) seq); }

        /**
         * The tests show this drops history and the stored meter but keeps configs and the stored
         * relay.
         */
        @JavascriptInterface public void clearCache() { storage.clearCache(); }
    }

    /** GPS first, then network; null without a fix or without the permission. */
    @SuppressLint("MissingPermission")
    private Location lastLocation() {
        // getLastKnownLocation throws SecurityException when location permission was not granted;
        // that is caught and read as no fix.
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            Location gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return gps != null ? gps : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private String addressOf(double lat, double lng) {
        try {
            // Asks for at most one result in the Chinese locale and uses its first address line; a
            // null list, no result or any failure of the geocoder gives "".
            List<Address> list = new Geocoder(this, Locale.CHINA).getFromLocation(lat, lng, 1);
            return list == null || list.isEmpty() ? "" : list.get(0).getAddressLine(0);
        } catch (Exception e) {
            return "";
        }
    }
}
