/*
 * Current local time as 14 digits, yyyyMMddHHmmss, with a new formatter made on each call.
 */
package com.selmetec.kuplay.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// 提现订单的下单时间，例如 20190305143000
public class GetDateTime {

    public static String getDate() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }
}
