/*
 * Keeps an in-memory log of at most 1000 JSON entries that is filled only while logging is
 * enabled. The i, w and e methods all go through add, which stamps each entry with a rising
 * sequence number and the current time. A caller reads the buffer with snapshot, then passes the
 * highest sequence number it handled to clearUploadedThrough to drop those entries from the head.
 * Every public method is synchronized on the class, and that lock guards the shared deque, counter
 * and formatter.
 */
package com.velrizo.jiliang.util;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 极简环形日志缓冲区：
 *  - 开关关闭时 add() 直接丢弃；
 *  - 打开后保留最近 MAX_LINES 条；
 *  - 每条目形如 {seq,time,level,tag,message}。
 */
public class AppLogger {

    private static final int MAX_LINES = 1000;
    private static final ArrayDeque<JSONObject> lines = new ArrayDeque<>();
    /**
     * SimpleDateFormat is not thread-safe; it is used only inside add, whose callers all hold the
     * class lock.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
    private static boolean enabled = false;
    /**
     * Not reset by setEnabled, so sequence numbers keep rising across toggles and stay in order in
     * the deque.
     */
    private static long nextSeq = 1;

    public static synchronized void setEnabled(boolean enable) {
        enabled = enable;
        if (!enabled) {
            lines.clear();
        }
    }

    public static synchronized boolean isEnabled() {
        return enabled;
    }

    public static synchronized int size() {
        return lines.size();
    }

    public static synchronized void i(String tag, String message) {
        add("INFO", tag, message);
    }

    public static synchronized void w(String tag, String message) {
        add("WARN", tag, message);
    }

    public static synchronized void e(String tag, String message) {
        add("ERROR", tag, message);
    }

    private static void add(String level, String tag, String message) {
        if (!enabled) return;
        try {
            JSONObject o = new JSONObject();
            o.put("seq", nextSeq++);
            o.put("time", FORMAT.format(new Date()));
            o.put("level", level == null ? "" : level);
            o.put("tag", tag == null ? "" : tag);
            o.put("message", message == null ? "" : message);
            lines.addLast(o);
            // With the 1000 cap, adding entry 1001 evicts the entry with seq 1.
            while (lines.size() > MAX_LINES) {
                lines.removeFirst();
            }
        } catch (Exception ignored) {
        }
    }

    /** 复制一份当前缓冲为 JSONArray，不修改缓冲。 */
    public static synchronized JSONArray snapshot() {
        JSONArray arr = new JSONArray();
        for (JSONObject line : lines) {
            arr.put(line);
        }
        return arr;
    }

    /** 从缓冲区头部删除 seq <= maxSeq 的项。 */
    public static synchronized void clearUploadedThrough(long maxSeq) {
        // Sequence numbers start at 1, so a maxSeq of zero or less matches nothing.
        if (maxSeq <= 0) return;
        while (!lines.isEmpty()) {
            JSONObject first = lines.peekFirst();
            if (first == null) break;
            // Entries are appended in seq order, so stopping at the first larger seq is enough:
            // with seqs 5 to 9 and maxSeq 7, entries 5, 6 and 7 are removed.
            if (first.optLong("seq", 0) > maxSeq) break;
            lines.removeFirst();
        }
    }
}
