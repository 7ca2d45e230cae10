/*
 * Process-wide store of one millisecond timestamp: recordTimestamp sets it to the current time,
 * and resetTimestamp sets it back to 0.
 */
package com.elsavia.moduel.phone;

public class TimestampHolder {

    public static long lastTimestamp = 0;

    public static long getLastTimestamp() {
        return lastTimestamp;
    }

    public static void resetTimestamp() {
        TimestampHolder.lastTimestamp = 0;
    }

    public static void recordTimestamp() {
        TimestampHolder.lastTimestamp = System.currentTimeMillis();
    }
}
