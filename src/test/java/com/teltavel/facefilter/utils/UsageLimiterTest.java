/*
 * Exercises UsageLimiter's static recordUsage and resetCounters against a private
 * SharedPreferences file. The tests check the use counts in the fifteen-minute, daily, weekly and
 * monthly windows and the limit-reached flag. A fourth use within fifteen minutes raises the flag,
 * and each longer window raises it only once its limit is passed. An expired window restarts at
 * one, and recordUsage(false) counts nothing but recomputes the flag. resetCounters zeroes the
 * counts but leaves the start times and the stored flag.
 */
package com.teltavel.facefilter.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsageLimiterTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("usage", Context.MODE_PRIVATE);
    }

    @Test
    public void fourthUseWithinFifteenMinutesRaisesTheFlag() {
        for (int i = 0; i < 3; i++) {
            UsageLimiter.recordUsage(prefs, true);
            // The default of true makes this fail if the key is missing, so the flag must really
            // have been written as false.
            assertFalse(prefs.getBoolean(UsageLimiter.KEY_LIMIT_REACHED, true));
        }
        UsageLimiter.recordUsage(prefs, true);
        assertTrue(prefs.getBoolean(UsageLimiter.KEY_LIMIT_REACHED, false));
        assertEquals(4, prefs.getInt(UsageLimiter.KEY_DAILY_COUNT, 0));
    }

    @Test
    public void dailyWeeklyAndMonthlyWindowsRaiseTheFlagOnlyPastTheirLimits() {
        String[][] windows = {{UsageLimiter.KEY_DAY_START, UsageLimiter.KEY_DAILY_COUNT},
                {UsageLimiter.KEY_WEEK_START, UsageLimiter.KEY_WEEKLY_COUNT},
                {UsageLimiter.KEY_MONTH_START, UsageLimiter.KEY_MONTHLY_COUNT}};
        int[] limits = {UsageLimiter.LIMIT_DAILY, UsageLimiter.LIMIT_WEEKLY, UsageLimiter.LIMIT_MONTHLY};
        for (int w = 0; w < windows.length; w++) {
            // Clears everything, then seeds one window that started a second ago with limit − 1
            // uses. The first use reaches the limit exactly without the flag, and the second
            // passes it: L − 1 → L (no flag) → L + 1 (flag).
            prefs.edit().clear().putLong(windows[w][0], System.currentTimeMillis() - 1000)
                    .putInt(windows[w][1], limits[w] - 1).commit();
            UsageLimiter.recordUsage(prefs, true);
            assertFalse(prefs.getBoolean(UsageLimiter.KEY_LIMIT_REACHED, true));
            UsageLimiter.recordUsage(prefs, true);
            assertEquals(limits[w] + 1, prefs.getInt(windows[w][1], 0));
            // A fifteen-minute count of 2 shows that clear reset that window, so only the seeded
            // window can have raised the flag.
            assertEquals(2, prefs.getInt(UsageLimiter.KEY_FIFTEEN_MIN_COUNT, 0));
            assertTrue(prefs.getBoolean(UsageLimiter.KEY_LIMIT_REACHED, false));
        }
    }

    @Test
    public void expiredWindowRestartsAndClearsTheFlag() {
        // Sixteen minutes ago lies outside the fifteen-minute window, so the stored count of 10
        // and the raised flag are dropped, the count restarts at 1 and the start time moves
        // forward.
        long old = System.currentTimeMillis() - 16 * 60 * 1000L;
        prefs.edit().putLong(UsageLimiter.KEY_FIFTEEN_MIN_START, old)
                .putInt(UsageLimiter.KEY_FIFTEEN_MIN_COUNT, 10)
                .putBoolean(UsageLimiter.KEY_LIMIT_REACHED, true).commit();
        UsageLimiter.recordUsage(prefs, true);
        assertEquals(1, prefs.getInt(UsageLimiter.KEY_FIFTEEN_MIN_COUNT, 0));
        assertTrue(prefs.getLong(UsageLimiter.KEY_FIFTEEN_MIN_START, 0) > old);
        assertFalse(prefs.getBoolean(UsageLimiter.KEY_LIMIT_REACHED, true));
    }

    @Test
    public void recordingWithoutUseRecomputesTheFlagAndResetClearsOnlyCounts() {
        for (int i = 0; i < 4; i++) {
            UsageLimiter.recordUsage(prefs, true);
        }
        // With false, the count stays at 4, but the flag is still recomputed and stays raised.
        UsageLimiter.recordUsage(prefs, false);
        assertEquals(4, prefs.getInt(UsageLimiter.KEY_FIFTEEN_MIN_COUNT, 0));
        assertTrue(prefs.getBoolean(UsageLimiter.KEY_LIMIT_REACHED, false));

        long start = prefs.getLong(UsageLimiter.KEY_DAY_START, 0);
        UsageLimiter.resetCounters(prefs);
        // The default of −1 proves that the counts were written as 0 rather than removed.
        assertEquals(0, prefs.getInt(UsageLimiter.KEY_FIFTEEN_MIN_COUNT, -1));
        assertEquals(0, prefs.getInt(UsageLimiter.KEY_MONTHLY_COUNT, -1));
        assertEquals(start, prefs.getLong(UsageLimiter.KEY_DAY_START, 0));
        // The flag survives the reset until the next recordUsage recomputes it from the zeroed
        // counts.
        assertTrue(prefs.getBoolean(UsageLimiter.KEY_LIMIT_REACHED, false));
        UsageLimiter.recordUsage(prefs, false);
        assertFalse(prefs.getBoolean(UsageLimiter.KEY_LIMIT_REACHED, true));
    }
}
