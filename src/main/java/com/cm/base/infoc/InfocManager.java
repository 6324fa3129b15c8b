/*
 * Holds the SDK's static settings and is the entry point callers use. init configures the packet
 * builder, the client's context and the preferences. The first init that has a context also
 * registers the broadcast receiver, the hourly alarm and the job, and the first call adds an
 * activity lifecycle listener. reportData wraps a table name and values into a record, type 4 when
 * urgent and type 1 otherwise, and hands it to InfocClient's queue, which encodes it and sends or
 * caches it on a worker thread. A null reporter at init turns isEnabled off, which the client
 * checks before sending type-3 activity data.
 */
package com.cm.base.infoc;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.cm.base.infoc.base.ActivityLifecycleListener;
import com.cm.base.infoc.base.InfocClient;
import com.cm.base.infoc.base.PacketBuilder;
import com.cm.base.infoc.model.DataScope;
import com.cm.base.infoc.model.HeaderInfo;
import com.cm.base.infoc.model.InfocRecord;
import com.cm.base.infoc.model.ReportState;
import com.cm.base.infoc.util.InfocLog;
import com.cm.base.infoc.util.PrefUtils;
import com.cm.base.infoc.util.SessionUtils;

import java.io.InputStream;

public class InfocManager {
    private static String onResumeAction = "sdk_onResume";

    private static String onPauseAction = "sdk_onPause";

    /**
     * SDK版本
     */
    private static String versionName = "3.0.1_s";
    private static int sdkType = 7;

    private static int sessionTimeout = 30;
    private static String appId;
    private static DataScope dataScope = DataScope.All;
    private static HeaderInfo reporter;
    /**
     * Set by the first init and never cleared, so later init calls add no second lifecycle
     * listener.
     */
    private static boolean initDone;
    /**
     * Only init changes this, and only to false when it gets a null reporter; nothing in this
     * class sets it back to true.
     */
    private static boolean enabled = true;

    public static String getVersionName() {
        return versionName;
    }

    public static void setDebug(boolean b) {
        InfocLog.enabled = b;
    }


    /**
     * Can be called more than once. The builder fields and the client context are overwritten on
     * each call. It should run before reports are consumed, because the client's worker waits only
     * about 4.2 s for a context.
     */
    public static void init(Application app, String publicAppName, ContentValues commonFields, int seqId, HeaderInfo reporter) {
        if (reporter == null) {
            enabled = false;
        } else {
            InfocManager.reporter = reporter;
        }
        PacketBuilder builder = PacketBuilder.getInstance();
        builder.publicName = publicAppName;
        builder.commonFields = commonFields;
        builder.seqId = seqId;
        builder.initialized = true;
        InfocClient client = InfocClient.getInstance();
        client.context = app.getBaseContext();
        PrefUtils.init(app.getBaseContext());
        // The handler doubles as the run-once marker: receivers, alarm and job are registered only
        // on the first init that has a context. A second init skips this block, and the lifecycle
        // listener is added only by the first init.
        if (client.context != null && client.handler == null && client.cacheEnabled) {
            client.handler = new Handler(client.context.getMainLooper());
            // 注册自动上报的广播监听与定时器
            try {
                InfocLog.logDebug("initAutoPoster");
                IntentFilter netFilter = new IntentFilter();
                netFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                client.context.registerReceiver(client.receiver, netFilter);
                IntentFilter localeFilter = new IntentFilter();
                localeFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
                client.context.registerReceiver(client.receiver, localeFilter);
                IntentFilter timerFilter = new IntentFilter();
                timerFilter.addAction("com.cm.base.infoc.kinfoc.ActivityTimer");
                client.context.registerReceiver(client.receiver, timerFilter);
                Intent timerIntent = new Intent();
                timerIntent.setAction("com.cm.base.infoc.kinfoc.ActivityTimer");
                PendingIntent broadcast = PendingIntent.getBroadcast(client.context, 0, timerIntent, 0);
                AlarmManager alarmManager = (AlarmManager) client.context.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    // RTC does not wake the device. The first broadcast fires 12 s after init
                    // and then repeats every 3,600,000 ms (one hour).
                    alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 12000L, 3600000L, broadcast);
                }
                // scheduleJob reads client.context, which the enclosing condition has already
                // checked for null.
                client.scheduleJob();
            } catch (Exception e) {
                InfocLog.logException(e);
            }
        }
        if (!initDone) {
            app.registerActivityLifecycleCallbacks(new ActivityLifecycleListener());
        }
        initDone = true;
    }

    /**
     * 上报数据
     */
    public static void reportData(String tableName, ContentValues values, boolean urgent) {
        InfocClient client = InfocClient.getInstance();
        // Checked here as well as in the client's send methods, so a closed client does not even
        // queue the record.
        if (client.state == ReportState.CLOSED) {
            InfocLog.logDebug("上报被关闭");
            return;
        }

        InfocLog.logDebug("上报数据：tableName:" + tableName);
        InfocRecord record = new InfocRecord();
        if (urgent) {
            // Type 4 ends in sendUrgent, which sends at once or falls back to the urgent cache,
            // while type 1 ends in sendBatch, which caches and flushes in bulk.
            record.type = 4;
        } else {
            record.type = 1;
        }
        record.values = values;
        record.tableName = tableName;
        client.report(record);
    }

    /**
     * Deprecated, 使用新的reportData
     */
    @Deprecated
    public static void reportRaw(String tableName, String sValues, boolean isUrgent) {
        // The legacy string form is parsed into ContentValues and then follows exactly the
        // reportData path.
        ContentValues values = SessionUtils.toContentValues(sValues);
        reportData(tableName, values, isUrgent);
    }

    public static String getAppId() {
        return appId;
    }

    public static void setAppId(String appId) {
        InfocManager.appId = appId;
    }

    public static DataScope getDataScope() {
        return dataScope;
    }


    /**
     * The worker reads this stream only while loading the dictionary before the first record, then
     * closes it and clears the field, so it must be set before the first report to have any
     * effect.
     */
    public static void setDatStream(InputStream datStream) {
        InfocClient.getInstance().datStream = datStream;
    }

    public static int getSdkType() {
        return sdkType;
    }

    public static int getSessionTimeout() {
        return sessionTimeout;
    }

    public static ReportState getReportState() {
        return InfocClient.getInstance().state;

    }

    public static HeaderInfo getReporter() {
        return reporter;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isInitDone() {
        return initDone;
    }
}
