/*
 * Counts the whole days that have passed from local midnight on 2018-01-01 to the current moment.
 */
package com.selmetec.kuplay.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

// 오늘 날짜와 2018-01-01 사이의 차이를 일 단위로 계산하는 클래스입니다.
public class GetDiffDate {

    public static long getDate(){
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date endDate = new Date(System.currentTimeMillis());

        Date curDate = null;

        try {
            String date = "2018-01-01";
            curDate = df.parse(date);
        }catch (ParseException e){
            e.printStackTrace();
        }

        // The millisecond gap is divided by 86,400,000 ms per day, and long division drops the
        // remainder, so a 36-hour gap gives 1.
        long diffDate = (endDate.getTime() - curDate.getTime())/(24*60*60*1000);

        return diffDate;
    }
}
