/*
 * Plain mutable records passed between storage and screens, with hand-written JSON conversion for
 * calibration rows, configurations and history entries. Config.toJson nests each VolumeRow's own
 * toJson in a "table" array, and Config.fromJson rebuilds that list, skipping array entries that
 * are not objects. Every fromJson reads through org.json opt getters, so a missing numeric key
 * comes back as NaN and a missing string as "" rather than throwing.
 */
package com.velrizo.jiliang.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Local models and small JSON-backed records used across the app. */
public final class AppModels {
    private AppModels() {}

    public static class DeviceInfo {
        public String deviceId;
        public String name;
        public int rssi;
        public DeviceInfo(String id, String name, int rssi) { this.deviceId=id; this.name=name; this.rssi=rssi; }
    }

    /**
     * One calibration point pairing a liquid level with the volume held at that level; a row
     * missing either key parses to NaN for that field.
     */
    public static class VolumeRow {
        public double liquidLevel;
        public double volume;
        public VolumeRow(double l, double v) { liquidLevel=l; volume=v; }
        public JSONObject toJson() throws JSONException { return new JSONObject().put("liquidLevel", liquidLevel).put("volume", volume); }
        public static VolumeRow fromJson(JSONObject o) { return new VolumeRow(o.optDouble("liquidLevel"), o.optDouble("volume")); }
    }

    /**
     * A named calibration, either a level-to-volume table or, when the table is empty, a straight
     * line from zero up to liquidMax/volumeMax. table starts as an empty list, so fromJson never
     * leaves it null even when "table" is absent.
     */
    public static class Config {
        public String id;
        public String name;
        public List<VolumeRow> table = new ArrayList<>();
        public double liquidMax;
        public double volumeMax;
        public String createdAt;
        public JSONObject toJson() throws JSONException {
            JSONArray arr = new JSONArray(); for (VolumeRow r: table) arr.put(r.toJson());
            return new JSONObject().put("id", id).put("name", name).put("liquidMax", liquidMax).put("volumeMax", volumeMax).put("createdAt", createdAt).put("table", arr);
        }
        public static Config fromJson(JSONObject o) {
            Config c = new Config(); c.id=o.optString("id"); c.name=o.optString("name"); c.liquidMax=o.optDouble("liquidMax"); c.volumeMax=o.optDouble("volumeMax"); c.createdAt=o.optString("createdAt");
            JSONArray arr=o.optJSONArray("table"); if(arr!=null) for(int i=0;i<arr.length();i++){JSONObject x=arr.optJSONObject(i); if(x!=null)c.table.add(VolumeRow.fromJson(x));}
            return c;
        }
    }

    public static class HistoryRecord {
        public String id;
        public String timestamp;
        public double liquidLevel;
        /**
         * Boxed so a missing reading survives a round trip: toJson writes JSONObject.NULL for
         * null, and fromJson leaves the field null when the key is absent or JSON null.
         */
        public Double temperature;
        public double dispenser;
        public double volume;
        public Double error;
        public double latitude;
        public double longitude;
        /**
         * Defaults to "" and is written as "" when null, so the stored "address" key is always a
         * string.
         */
        public String address = "";
        public JSONObject toJson() throws JSONException {
            return new JSONObject().put("_id", id).put("timestamp", timestamp).put("liquidLevel", liquidLevel).put("temperature", temperature==null?JSONObject.NULL:temperature).put("dispenser", dispenser).put("volume", volume).put("error", error==null?JSONObject.NULL:error).put("latitude", latitude).put("longitude", longitude).put("address", address==null?"":address);
        }
        public static HistoryRecord fromJson(JSONObject o) {
            // The id is taken from "_id" and falls back to "id", so records stored in either shape
            // load; other missing numbers become NaN.
            HistoryRecord r=new HistoryRecord(); r.id=o.optString("_id", o.optString("id")); r.timestamp=o.optString("timestamp"); r.liquidLevel=o.optDouble("liquidLevel"); if(!o.isNull("temperature")) r.temperature=o.optDouble("temperature"); r.dispenser=o.optDouble("dispenser"); r.volume=o.optDouble("volume"); if(!o.isNull("error")) r.error=o.optDouble("error"); r.latitude=o.optDouble("latitude"); r.longitude=o.optDouble("longitude"); r.address=o.optString("address"); return r;
        }
    }

    public static class Reading {
        public double liquidLevel;
        public double temperature;
        public double volume;
        public int rssi;
    }
}
