/*
 * Keeps all app state in one private SharedPreferences file: flat keys for settings, account
 * fields, remembered devices, relay names and pair codes, plus JSON-array strings for the
 * configuration list and the measurement history. Each list change reads the whole array with
 * getConfigList or getHistory, edits that copy, and writes the full array back with apply(). The
 * active-config id ties the config methods together: adding, deleting, merging and getActiveConfig
 * all steer it toward a stored config. volumeByLevel converts a liquid level to a volume through
 * that active config.
 */
package com.velrizo.jiliang.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrizo.jiliang.data.AppModels.Config;
import com.velrizo.jiliang.data.AppModels.DeviceInfo;
import com.velrizo.jiliang.data.AppModels.HistoryRecord;
import com.velrizo.jiliang.data.AppModels.VolumeRow;
import com.velrizo.jiliang.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** SharedPreferences-backed storage for app settings, devices, configs and history. */
public class StorageManager {
    private static final String PREF = "jiliang_storage";
    private final SharedPreferences sp;

    /**
     * Calling ensureOpenid here means getOpenid returns a non-empty id once the manager exists.
     */
    public StorageManager(Context context) { sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE); ensureOpenid(); }

    public String getOpenid() { return sp.getString("openid", ""); }
    public void setOpenid(String openid) { sp.edit().putString("openid", openid == null ? "" : openid).apply(); }
    /**
     * A new id is "android_" plus the first 20 of the 32 hex digits in a dash-stripped random
     * UUID, 28 characters in all, and it is persisted so later calls return the same value.
     */
    public String ensureOpenid() {
        String id = getOpenid();
        if (id == null || id.isEmpty()) { id = "android_" + UUID.randomUUID().toString().replace("-", "").substring(0, 20); setOpenid(id); }
        return id;
    }
    public String getRemoteAppVersion() { return sp.getString("remoteAppVersion", ""); }
    public void setRemoteAppVersion(String v) { sp.edit().putString("remoteAppVersion", v == null ? "" : v).apply(); }

    public String getReadAnnouncementId() { return sp.getString("readAnnouncementId", ""); }
    public void setReadAnnouncementId(String id) { sp.edit().putString("readAnnouncementId", id == null ? "" : id).apply(); }

    public String getAccountToken() { return sp.getString("accountToken", ""); }
    public void setAccountToken(String token) { sp.edit().putString("accountToken", token == null ? "" : token).apply(); }
    public String getAccountUsername() { return sp.getString("accountUsername", ""); }
    public void setAccountUsername(String v) { sp.edit().putString("accountUsername", v == null ? "" : v).apply(); }
    public String getAccountName() { return sp.getString("accountName", ""); }
    public void setAccountName(String v) { sp.edit().putString("accountName", v == null ? "" : v).apply(); }
    public String getExpireAt() { return sp.getString("expireAt", ""); }
    public void setExpireAt(String v) { sp.edit().putString("expireAt", v == null ? "" : v).apply(); }
    /**
     * All four account keys are removed and authorized is set false in a single edit, so they are
     * committed together.
     */
    public void clearAccount() { sp.edit().remove("accountToken").remove("accountUsername").remove("accountName").remove("expireAt").putBoolean("authorized", false).apply(); }

    public boolean isAuthorizedCached() { return sp.getBoolean("authorized", false); }
    public void setAuthorizedCached(boolean authorized) { sp.edit().putBoolean("authorized", authorized).apply(); }

    public boolean isDarkMode() { return sp.getBoolean("darkMode", false); }
    public void setDarkMode(boolean value) { sp.edit().putBoolean("darkMode", value).apply(); }

    /** Screen timeout is stored only as an on/off value: any positive minutes become 1. */
    public int getScreenTimeoutMinutes() { return sp.getInt("screenTimeoutMinutes", 0); }
    /**
     * Zero or negative minutes store 0.
     */
    public void setScreenTimeoutMinutes(int minutes) { sp.edit().putInt("screenTimeoutMinutes", minutes > 0 ? 1 : 0).apply(); }

    /** Disabled by default. */
    public boolean isLogEnabled() { return sp.getBoolean("logEnabled", false); }
    public void setLogEnabled(boolean enabled) { sp.edit().putBoolean("logEnabled", enabled).apply(); }

    public String getDeviceMode() { return sp.getString("deviceMode", ""); }
    public void setDeviceMode(String mode) { sp.edit().putString("deviceMode", mode == null ? "" : mode).apply(); }

    /** Push is opt-in. */
    public boolean isPushEnabled() { return sp.getBoolean("pushEnabled", false); }
    public void setPushEnabled(boolean enabled) { sp.edit().putBoolean("pushEnabled", enabled).apply(); }

    /**
     * The three device keys are written in one edit; a null id is stored as "", which
     * getConnectedDevice then reports as no device.
     */
    public void saveConnectedDevice(String deviceId, String name, int rssi) {
        sp.edit().putString("connectedDeviceId", deviceId == null ? "" : deviceId)
                .putString("connectedDeviceName", name == null ? "" : name)
                .putInt("connectedDeviceRssi", rssi)
                .apply();
    }
    /**
     * Returns null when no id is stored; otherwise name and rssi fall back to "" and 0 if they are
     * missing.
     */
    public DeviceInfo getConnectedDevice() {
        String id = sp.getString("connectedDeviceId", "");
        if (id == null || id.isEmpty()) return null;
        return new DeviceInfo(id, sp.getString("connectedDeviceName", ""), sp.getInt("connectedDeviceRssi", 0));
    }
    public void clearConnectedDevice() {
        sp.edit().remove("connectedDeviceId").remove("connectedDeviceName").remove("connectedDeviceRssi").apply();
    }

    /**
     * Same three-key scheme as the connected device, kept under separate relay keys.
     */
    public void saveRelayDevice(String deviceId, String name, int rssi) {
        sp.edit().putString("relayDeviceId", deviceId == null ? "" : deviceId)
                .putString("relayDeviceName", name == null ? "" : name)
                .putInt("relayDeviceRssi", rssi)
                .apply();
    }
    public DeviceInfo getRelayDevice() {
        String id = sp.getString("relayDeviceId", "");
        if (id == null || id.isEmpty()) return null;
        return new DeviceInfo(id, sp.getString("relayDeviceName", ""), sp.getInt("relayDeviceRssi", 0));
    }
    public void clearRelayDevice() {
        sp.edit().remove("relayDeviceId").remove("relayDeviceName").remove("relayDeviceRssi").apply();
    }

    /**
     * Relay 2 uses key relayName2 and any other number uses relayName1. A blank stored value, or
     * one equal to oldDefault, is shown as the current default label.
     */
    public String getRelayName(int relay) {
        String defaultName = relay == 2 ? "油   泵" : "阀   门";
        String oldDefault = relay == 2 ? "继电器 2" : "继电器 1";
        String value = sp.getString(relay == 2 ? "relayName2" : "relayName1", "");
        return value == null || value.trim().isEmpty() || oldDefault.equals(value) ? defaultName : value;
    }

    /**
     * The name is trimmed, and a blank name stores the default label, so getRelayName never
     * receives whitespace.
     */
    public void setRelayName(int relay, String name) {
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.isEmpty()) trimmed = relay == 2 ? "油   泵" : "阀   门";
        sp.edit().putString(relay == 2 ? "relayName2" : "relayName1", trimmed).apply();
    }

    public String getMasterPairCode() { return sp.getString("masterPairCode", ""); }
    public void setMasterPairCode(String code) { sp.edit().putString("masterPairCode", code == null ? "" : code).apply(); }
    public String getPairCode() { return sp.getString("pairCode", ""); }
    public void setPairCode(String code) { sp.edit().putString("pairCode", code == null ? "" : code).apply(); }

    /**
     * A stored string that cannot be parsed yields an empty list, and entries that are not JSON
     * objects are skipped.
     */
    public List<Config> getConfigList() {
        List<Config> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(sp.getString("configs", "[]"));
            for (int i = 0; i < arr.length(); i++) { JSONObject o = arr.optJSONObject(i); if (o != null) out.add(Config.fromJson(o)); }
        } catch (Exception ignored) {}
        return out;
    }
    /**
     * If serialisation throws, nothing is written and the previous stored list stays.
     */
    private void saveConfigList(List<Config> list) {
        try { JSONArray arr = new JSONArray(); for (Config c: list) arr.put(c.toJson()); sp.edit().putString("configs", arr.toString()).apply(); } catch (Exception ignored) {}
    }
    /**
     * The id is the current epoch millis in base 36 plus the first 4 hex digits of a random UUID.
     * A null table becomes an empty list. The new config is appended and made active.
     */
    public Config addConfig(String name, List<VolumeRow> table, double liquidMax, double volumeMax) {
        Config c = new Config();
        c.id = Long.toString(System.currentTimeMillis(), 36) + UUID.randomUUID().toString().substring(0, 4);
        c.name = name; c.table = table == null ? new ArrayList<VolumeRow>() : table;
        c.liquidMax = liquidMax; c.volumeMax = volumeMax; c.createdAt = TimeUtil.beijingNow();
        List<Config> list = getConfigList(); list.add(c); saveConfigList(list); setActiveConfig(c.id); return c;
    }
    /**
     * Renames every stored config with this id; an unknown id rewrites the list unchanged.
     */
    public void updateConfigName(String id, String name) {
        List<Config> list = getConfigList(); for (Config c: list) if (c.id.equals(id)) c.name = name; saveConfigList(list);
    }
    /**
     * The id must be non-null. When the deleted config was active, the first remaining one becomes
     * active, or the key is removed if none remain.
     */
    public void deleteConfig(String id) {
        List<Config> list = getConfigList(); List<Config> next = new ArrayList<>();
        for (Config c: list) if (!c.id.equals(id)) next.add(c);
        saveConfigList(next);
        if (id.equals(getActiveConfigId())) { if (next.isEmpty()) sp.edit().remove("activeConfigId").apply(); else setActiveConfig(next.get(0).id); }
    }
    public String getActiveConfigId() { return sp.getString("activeConfigId", ""); }
    public void setActiveConfig(String id) { sp.edit().putString("activeConfigId", id == null ? "" : id).apply(); }
    /**
     * With no active id and exactly one config, that config is adopted and persisted. Otherwise it
     * returns the config whose id matches, or null, which includes the case of several configs
     * with no active id.
     */
    public Config getActiveConfig() {
        String id = getActiveConfigId();
        List<Config> list = getConfigList();
        if ((id == null || id.isEmpty()) && list.size() == 1) { setActiveConfig(list.get(0).id); return list.get(0); }
        for (Config c: list) if (c.id.equals(id)) return c;
        return null;
    }

    /**
     * The table is copied and sorted on every call, so stored row order does not matter. Example
     * with rows 0→0, 10→100 and 20→300: liquid 15 picks the row at 10 and interpolates halfway to
     * 200; liquid 10.3 snaps to 100; liquid 25 holds at 300.
     */
    public double volumeByLevel(double liquid) {
        Config c = getActiveConfig(); if (c == null) return 0;
        if (c.table != null && !c.table.isEmpty()) {
            List<VolumeRow> rows = new ArrayList<>(c.table); Collections.sort(rows, Comparator.comparingDouble(r -> r.liquidLevel));
            int lo = 0, hi = rows.size() - 1;
            // Finds the last row whose level is strictly below liquid, or index 0 if none is. mid
            // rounds up so lo always moves and the loop ends. For liquid 15: mid=1 gives lo=1,
            // then mid=2 gives hi=1.
            while (lo < hi) { int mid = (lo + hi + 1) / 2; if (rows.get(mid).liquidLevel < liquid) lo = mid; else hi = mid - 1; }
            VolumeRow lower = rows.get(lo);
            // Only the lower row is snapped to, so 19.7 interpolates toward the row at 20 rather
            // than snapping.
            if (Math.abs(lower.liquidLevel - liquid) < 0.5) return lower.volume;
            // Below the first row the volume is held at the first row's value.
            if (liquid < lower.liquidLevel) return lower.volume;
            if (lo < rows.size() - 1) {
                VolumeRow upper = rows.get(lo + 1);
                // Two rows sharing a level give a zero range, so the lower row's volume is
                // returned instead of dividing by zero.
                double range = upper.liquidLevel - lower.liquidLevel; if (range == 0) return lower.volume;
                double ratio = (liquid - lower.liquidLevel) / range; return lower.volume + (upper.volume - lower.volume) * ratio;
            }
            // Above the last row the volume is held at the last row's value.
            return lower.volume;
        }
        // Without a table the level is scaled linearly and capped at volumeMax. For example, with
        // liquidMax 200 and volumeMax 1000, liquid 50 gives 250. A liquidMax of zero or less gives
        // 0.
        if (c.liquidMax <= 0) return 0; if (liquid >= c.liquidMax) return c.volumeMax; return liquid / c.liquidMax * c.volumeMax;
    }

    /**
     * Returned newest first, because addHistory inserts at index 0; unparseable storage yields an
     * empty list.
     */
    public List<HistoryRecord> getHistory() {
        List<HistoryRecord> out = new ArrayList<>();
        try { JSONArray arr = new JSONArray(sp.getString("history", "[]")); for (int i = 0; i < arr.length(); i++) { JSONObject o = arr.optJSONObject(i); if (o != null) out.add(HistoryRecord.fromJson(o)); } } catch (Exception ignored) {}
        return out;
    }
    private void saveHistoryList(List<HistoryRecord> list) {
        try { JSONArray arr = new JSONArray(); for (HistoryRecord r: list) arr.put(r.toJson()); sp.edit().putString("history", arr.toString()).apply(); } catch (Exception ignored) {}
    }
    /**
     * Uses the same id scheme as configs. The new record goes to the front and the list is cut to
     * 100 by dropping the oldest entries from the end.
     */
    public HistoryRecord addHistory(double liquid, Double temp, double dispenser, double volume, Double error, double lat, double lng, String address) {
        HistoryRecord r = new HistoryRecord();
        r.id = Long.toString(System.currentTimeMillis(), 36) + UUID.randomUUID().toString().substring(0, 4);
        r.timestamp = TimeUtil.isoNow(); r.liquidLevel = liquid; r.temperature = temp; r.dispenser = dispenser; r.volume = volume; r.error = error; r.latitude = lat; r.longitude = lng; r.address = address == null ? "" : address;
        List<HistoryRecord> list = getHistory(); list.add(0, r); while (list.size() > 100) list.remove(list.size() - 1); saveHistoryList(list); return r;
    }
    public void clearHistory() { sp.edit().remove("history").apply(); }
    /**
     * Only history, the pair code and the connected device are cleared. Configs, account data, the
     * relay device and the master pair code stay.
     */
    public void clearCache() { clearHistory(); setPairCode(""); clearConnectedDevice(); }

    /**
     * Only downloaded configs whose id is not already stored are appended, so a local copy wins on
     * an id clash. Ids repeated within the download are added once, because local grows as items
     * are added. If no active id is set, the first config in the merged list becomes active.
     */
    public void mergeDownloadedConfigs(List<Config> configs) {
        List<Config> local = getConfigList();
        for (Config c: configs) {
            boolean exists = false; for (Config item: local) if (item.id.equals(c.id)) { exists = true; break; }
            if (!exists) local.add(c);
        }
        saveConfigList(local);
        if (!local.isEmpty() && getActiveConfigId().isEmpty()) setActiveConfig(local.get(0).id);
    }
}
