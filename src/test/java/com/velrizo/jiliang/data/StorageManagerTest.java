/*
 * Checks StorageManager's rules directly on a Robolectric application: volume from a config's
 * table or from proportional limits, the active config after a delete, the history cap, account
 * settings and relay names.
 */
package com.velrizo.jiliang.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velrizo.jiliang.data.AppModels.VolumeRow;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {
    /**
     * Robolectric gives each test a fresh application, so each test starts with empty storage.
     */
    private final StorageManager storage = new StorageManager(RuntimeEnvironment.getApplication());

    @Test
    public void volumeFollowsTheTableInAnyOrder() {
        // With no config stored, every level gives volume 0.
        assertEquals(0, storage.volumeByLevel(15), 0);
        // Rows are given out of order (30, 10, 20). Level 25 lies between 20→300 and 30→400 and
        // reads 350, so the table is used sorted. 10.4 is within 0.5 of row 10 and gets exactly
        // 100, and 35, above the last row, stays at 400.
        storage.addConfig("罐", new ArrayList<>(Arrays.asList(new VolumeRow(30, 400), new VolumeRow(10, 100), new VolumeRow(20, 300))), 0, 0);
        assertEquals(350, storage.volumeByLevel(25), 1e-9);
        // Within 0.5 of a row, that row's volume as it is.
        assertEquals(100, storage.volumeByLevel(10.4), 0);
        assertEquals(400, storage.volumeByLevel(35), 0);
    }

    @Test
    public void volumeWithoutTableIsProportionalAndCapped() {
        // With a null table, 250 over liquidMax 200 is capped at volumeMax 1000, and liquidMax 0
        // gives 0 instead of dividing by zero.
        storage.addConfig("桶", null, 200, 1000);
        assertEquals(1000, storage.volumeByLevel(250), 0);
        storage.addConfig("空", null, 0, 1000);
        assertEquals(0, storage.volumeByLevel(50), 0);
    }

    @Test
    public void deletingTheLastConfigLeavesNoneActive() {
        String id = storage.addConfig("罐", null, 100, 100).id;
        storage.deleteConfig(id);
        assertEquals("", storage.getActiveConfigId());
    }

    @Test
    public void historyKeepsTheNewestHundred() {
        // 101 records with levels 0 to 100: the oldest, level 0, is dropped, and the list starts
        // with the newest.
        for (int i = 0; i <= 100; i++) storage.addHistory(i, null, 0, 0, null, 0, 0, null);
        assertEquals(100, storage.getHistory().size());
        assertEquals(100, storage.getHistory().get(0).liquidLevel, 0);
        assertEquals(1, storage.getHistory().get(99).liquidLevel, 0);
    }

    @Test
    public void settingsKeepTheirRules() {
        // The openid has a fixed form and is the same from a new StorageManager. A screen timeout
        // of 5 reads back as 1, and clearAccount resets both the token and the authorization flag.
        String openid = storage.getOpenid();
        assertTrue(openid.matches("android_[0-9a-f]{20}"));
        assertEquals(openid, new StorageManager(RuntimeEnvironment.getApplication()).getOpenid());
        storage.setScreenTimeoutMinutes(5);
        assertEquals(1, storage.getScreenTimeoutMinutes());
        storage.setAccountToken("t");
        storage.setAuthorizedCached(true);
        storage.clearAccount();
        assertEquals("", storage.getAccountToken());
        assertFalse(storage.isAuthorizedCached());
    }

    @Test
    public void relayNamesFallBackToTheirDefaults() {
        assertEquals("阀   门", storage.getRelayName(1));
        assertEquals("油   泵", storage.getRelayName(2));
        // A blank name falls back to the default, and so does "继电器 1" set on relay 1.
        storage.setRelayName(2, "  ");
        assertEquals("油   泵", storage.getRelayName(2));
        storage.setRelayName(1, "继电器 1");
        assertEquals("阀   门", storage.getRelayName(1));
    }
}
