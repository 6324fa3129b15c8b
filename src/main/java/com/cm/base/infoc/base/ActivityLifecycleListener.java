/*
 * Measures how long each activity stays in the foreground and reports it. The resume time is kept
 * in one field shared by all activities. The pause callback pairs it with the current time and
 * hands the record to InfocClient's shared instance. Only resume and pause do any work.
 */
package com.cm.base.infoc.base;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.os.Bundle;

import com.cm.base.infoc.model.InfocRecord;

/**
 * Reports each activity's stay: on pause a type 7 record with activity_name, resume_time and
 * pause_time (milliseconds), which PacketBuilder encodes as event 86.
 */
public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    /**
     * Last resume time of any activity, in milliseconds; it stays 0 until the first resume.
     */
    private long resumeTime;

    @Override
    public void onActivityResumed(Activity activity) {
        resumeTime = System.currentTimeMillis();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Built fresh on every pause, so each record owns its own values.
        ContentValues values = new ContentValues();
        values.put("activity_name", activity.getClass().getName());
        values.put("resume_time", resumeTime);
        values.put("pause_time", System.currentTimeMillis());
        InfocRecord record = new InfocRecord();
        record.type = 7;
        record.tableName = "86";
        record.values = values;
        InfocClient.getInstance().report(record);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
