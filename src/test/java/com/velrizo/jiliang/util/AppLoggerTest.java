/*
 * Tests AppLogger's static buffer: nothing is kept while it is off, only the newest 1000 lines are
 * kept, and clearUploadedThrough removes lines up to a seq.
 */
package com.velrizo.jiliang.util;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

public class AppLoggerTest {
    /**
     * AppLogger's state is static and shared by every test, and the tests below count lines from
     * an empty log after this.
     */
    @Before
    public void reset() {
        AppLogger.setEnabled(false);
    }

    @Test
    public void offDropsLines() {
        AppLogger.i("T", "a");
        assertEquals(0, AppLogger.size());
    }

    @Test
    public void keepsTheNewestThousand() throws Exception {
        AppLogger.setEnabled(true);
        for (int i = 0; i <= 1000; i++) AppLogger.w("T", "line " + i);
        JSONArray lines = AppLogger.snapshot();
        assertEquals(1000, lines.length());
        assertEquals("line 1", lines.getJSONObject(0).getString("message"));
        assertEquals("WARN", lines.getJSONObject(0).getString("level"));
    }

    @Test
    public void clearUploadedThroughKeepsLaterLines() throws Exception {
        AppLogger.setEnabled(true);
        AppLogger.i("T", "a");
        AppLogger.e("T", "b");
        AppLogger.i("T", "c");
        long second = AppLogger.snapshot().getJSONObject(1).getLong("seq");
        // Seq 0 removes nothing here; the second line's seq then removes the first two lines and
        // keeps the third.
        AppLogger.clearUploadedThrough(0);
        assertEquals(3, AppLogger.size());
        AppLogger.clearUploadedThrough(second);
        assertEquals("c", AppLogger.snapshot().getJSONObject(0).getString("message"));
        assertEquals(1, AppLogger.size());
    }
}
