/*
 * Keeps usage counts for four time windows in SharedPreferences and stores one flag telling
 * whether any window's count is above its cap. Only recordUsage writes the flag. resetCounters
 * zeroes the counts but leaves the window starts and the flag as stored until the next recordUsage
 * call.
 */
package com.teltavel.facefilter.utils;

import android.content.SharedPreferences;

public class UsageLimiter {
    /**
     * Caps for the 15-minute, daily, weekly and monthly windows. A window is over its cap only
     * when its count is strictly greater than these values.
     */
    public static final int LIMIT_FIFTEEN_MIN = 3;
    public static final int LIMIT_DAILY = 6;
    public static final int LIMIT_WEEKLY = 12;
    public static final int LIMIT_MONTHLY = 28;
    public static final String KEY_FIFTEEN_MIN_COUNT = "byree";
    public static final String KEY_FIFTEEN_MIN_START = "bwwe";
    public static final String KEY_DAILY_COUNT = "bxyre";
    public static final String KEY_DAY_START = "wbyw";
    public static final String KEY_WEEKLY_COUNT = "byrxe";
    public static final String KEY_WEEK_START = "byswe";
    public static final String KEY_MONTHLY_COUNT = "yxre";
    public static final String KEY_MONTH_START = "bywe";
    public static final String KEY_LIMIT_REACHED = "bwyswe";

    /**
     * Zeroes all four counters but keeps each window's start time, so the windows run on from
     * where they began.
     */
    public static void resetCounters(SharedPreferences sharedPref) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(KEY_FIFTEEN_MIN_COUNT, 0).apply();
        editor.putInt(KEY_DAILY_COUNT, 0).apply();
        editor.putInt(KEY_MONTHLY_COUNT, 0).apply();
        editor.putInt(KEY_WEEKLY_COUNT, 0).apply();
    }

    /**
     * Handles the windows in order of length. For each one it either restarts the window or adds
     * to its count, then checks the count against the cap. When doIncrement is false, expired
     * windows are still restarted with count 0 and the current counts are still checked, so the
     * flag is refreshed without recording a use.
     */
    public static void recordUsage(SharedPreferences sharedPref, boolean doIncrement) {
        SharedPreferences.Editor editor = sharedPref.edit();
        boolean limitReached = false;
        long currentTime = System.currentTimeMillis();
        long fifteenMinStart = sharedPref.getLong(KEY_FIFTEEN_MIN_START, 0);
        // A window restarts when no start is stored or at least 15 minutes have passed. For
        // example, 20 minutes elapsed gives 1,200,000 / 900,000 = 1, so the count restarts at 1,
        // or at 0 when this call does not count.
        if (fifteenMinStart == 0 || (currentTime - fifteenMinStart) / (1000 * 60 * 15) > 0) {
            editor.putLong(KEY_FIFTEEN_MIN_START, currentTime).apply();
            editor.putInt(KEY_FIFTEEN_MIN_COUNT, doIncrement ? 1 : 0).apply();
        } else {
            int fifteenMinCount = sharedPref.getInt(KEY_FIFTEEN_MIN_COUNT, 0);
            if (doIncrement) {
                fifteenMinCount++;
                // When the stored count was zero, the window start moves to now, so the window
                // runs from its first counted use.
                if (fifteenMinCount == 1) {
                    editor.putLong(KEY_FIFTEEN_MIN_START, currentTime).apply();
                }
                editor.putInt(KEY_FIFTEEN_MIN_COUNT, fifteenMinCount).apply();
            }
            // With a cap of 3, the fourth counted use inside one window sets the flag. A restarted
            // window never sets it, since it holds at most 1.
            if (fifteenMinCount > LIMIT_FIFTEEN_MIN) {
                limitReached = true;
            }
        }
        long dayStart = sharedPref.getLong(KEY_DAY_START, 0);
        // One day is 86,400,000 ms, which still fits in int arithmetic.
        if (dayStart == 0 || (currentTime - dayStart) / (1000 * 60 * 60 * 24) > 0) {
            editor.putLong(KEY_DAY_START, currentTime).apply();
            editor.putInt(KEY_DAILY_COUNT, doIncrement ? 1 : 0).apply();
        } else {
            int dailyCount = sharedPref.getInt(KEY_DAILY_COUNT, 0);
            if (doIncrement) {
                dailyCount++;
                if (dailyCount == 1) {
                    editor.putLong(KEY_DAY_START, currentTime).apply();
                }
                editor.putInt(KEY_DAILY_COUNT, dailyCount).apply();
            }
            if (dailyCount > LIMIT_DAILY) {
                limitReached = true;
            }
        }

        long weekStart = sharedPref.getLong(KEY_WEEK_START, 0);
        // Seven days is 604,800,000 ms, still below the int maximum.
        if (weekStart == 0 || (currentTime - weekStart) / (1000 * 60 * 60 * 24 * 7) > 0) {
            editor.putLong(KEY_WEEK_START, currentTime).apply();
            editor.putInt(KEY_WEEKLY_COUNT, doIncrement ? 1 : 0).apply();
        } else {
            int weeklyCount = sharedPref.getInt(KEY_WEEKLY_COUNT, 0);
            if (doIncrement) {
                weeklyCount++;
                if (weeklyCount == 1) {
                    editor.putLong(KEY_WEEK_START, currentTime).apply();
                }
                editor.putInt(KEY_WEEKLY_COUNT, weeklyCount).apply();
            }

            if (weeklyCount > LIMIT_WEEKLY) {
                limitReached = true;
            }
        }

        long monthStart = sharedPref.getLong(KEY_MONTH_START, 0);
        // The long literal is needed here because 30 days is 2,592,000,000 ms, which exceeds the
        // int range.
        if (monthStart == 0 || (currentTime - monthStart) / (1000L * 60 * 60 * 24 * 30) > 0) {
            editor.putLong(KEY_MONTH_START, currentTime).apply();
            editor.putInt(KEY_MONTHLY_COUNT, doIncrement ? 1 : 0).apply();
        } else {
            int monthlyCount = sharedPref.getInt(KEY_MONTHLY_COUNT, 0);
            if (doIncrement) {
                monthlyCount++;
                if (monthlyCount == 1) {
                    editor.putLong(KEY_MONTH_START, currentTime).apply();
                }
                editor.putInt(KEY_MONTHLY_COUNT, monthlyCount).apply();
            }

            if (monthlyCount > LIMIT_MONTHLY) {
                limitReached = true;
            }
        }

        // The flag is rewritten on every call, so it drops back to false once all windows are
        // under their caps.
        editor.putBoolean(KEY_LIMIT_REACHED, limitReached).apply();
        // Each apply has already queued its write, and commit writes the editor synchronously once
        // more before returning.
        editor.commit();
    }

}
