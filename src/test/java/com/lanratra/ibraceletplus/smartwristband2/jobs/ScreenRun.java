package com.lanratra.ibraceletplus.smartwristband2.jobs;

import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import band.Band;
import host.Screens;

/** What the screen tests share: a returning user's phone with the band bound, and records stored as the band service stores them. */
final class ScreenRun {

    static final String MAC = "C01D2E3F4A5B";

    private ScreenRun() {
    }

    /** An empty app database, the band bound with the given data; the splash leads to the main screen. */
    static Band fresh(String data) {
        return Screens.freshPhone(data, false, true);
    }

    /** A time daysAgo days before today at hh:mm, as the band service stamps a record. */
    static long at(int daysAgo, int hour, int minute) {
        // Zeroing seconds and milliseconds puts every record on a whole minute, so records made
        // this way line up minute by minute.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Seconds, not milliseconds: record turns the value back into milliseconds with t * 1000
        // only to format it.
        return c.getTimeInMillis() / 1000;
    }

    /** A record stored as the band service stores a synced one: type 0 steps, 12 a sleep minute (movement), else a sport count. */
    static void record(int type, int daysAgo, int hour, int minute, int value) {
        long t = at(daysAgo, hour, minute);
        // Only a sleep record (type 12) gets 60 in this field; every other type gets 0.
        IBraceletplusSQLiteHelper.addSportHistoryData(null, "", MAC, value, 0, 0, 0, "+0000", t, type, type == 12 ? 60 : 0,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(t * 1000));
    }

    static void steps(int daysAgo, int hour, int steps) {
        record(0, daysAgo, hour, 0, steps);
    }

    /** Minutes of sleep from hh:00 on, each with the given movement. */
    static void sleep(int daysAgo, int hour, int minutes, int movement) {
        for (int i = 0; i < minutes; i++) {
            // A run past the hour carries on: 90 minutes from 1:00 ends at 2:29. Calendar is
            // lenient by default, so an hour past 23 rolls into the next day.
            record(12, daysAgo, hour + i / 60, i % 60, movement);
        }
    }

    /** A heart rate (type 1) or a blood pressure (type 4: value/low) reading as the band service stores it. */
    static void health(int type, int daysAgo, int hour, int value, int low) {
        IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByDeviceUpload(null, value, low, at(daysAgo, hour, 0), type, "", MAC);
    }
}
