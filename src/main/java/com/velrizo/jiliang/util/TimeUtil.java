package com.velrizo.jiliang.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Timestamps for stored configs and records. */
public final class TimeUtil {
    private TimeUtil() {}

    /** Local time in Beijing, for example "2026-08-01 08:00:00"; a config's createdAt. */
    public static String beijingNow() {
        return format("yyyy-MM-dd HH:mm:ss", "Asia/Shanghai");
    }

    /** UTC in ISO-8601 with milliseconds, for example "2026-08-01T00:00:00.000Z"; a record's timestamp. */
    public static String isoNow() {
        return format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC");
    }

    private static String format(String pattern, String zone) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone(zone));
        return f.format(new Date());
    }
}
