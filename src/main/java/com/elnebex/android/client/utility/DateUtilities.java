package com.elnebex.android.client.utility;

import android.content.Context;
import android.text.format.DateUtils;

public final class DateUtilities {

    private DateUtilities() {
    }

    /**
     * The time of day for today's dates, otherwise the date, with the year only when it is not
     * this year. millis is in milliseconds since 1970.
     */
    public static String getFriendlyDate(Context context, long millis) {
        int flags = DateUtils.isToday(millis) ? DateUtils.FORMAT_SHOW_TIME : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        return DateUtils.formatDateTime(context, millis, flags);
    }
}
