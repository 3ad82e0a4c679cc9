/*
 * Room converters that store a Date as epoch milliseconds and rebuild it from that count; null
 * stays null in both directions.
 */
package com.dormerex.flexassist.common.helpers;

import androidx.room.TypeConverter;

import java.util.Date;

public class DateConverter {
    @TypeConverter
    public static Date toDate(Long timestamp) {
        return timestamp == null ? null : new Date(timestamp);
    }

    @TypeConverter
    public static Long fromDate(Date date) {
        return date == null ? null : date.getTime();
    }
}
