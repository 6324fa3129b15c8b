/*
 * Runs the reporting pipeline behind InfocManager as a lazily created singleton. report puts
 * records on a WorkQueue whose single worker thread first waits for a context, loads the field
 * dictionary and fills the builder's common fields. It then encodes each record by its type and
 * passes it to sendUrgent, sendBatch or the inline encrypted path. Urgent data goes straight to
 * the socket sender and falls back to the urgent cache, while batch data is always cached first
 * and flushed after 50 records or 10 minutes. The receiver's scheduled check drains the urgent,
 * encrypt and batch directories in that order through reportCacheData, and state gates it all:
 * CLOSED drops data and SAVE_ONLY only caches.
 */
package com.cm.base.infoc.base;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.cm.base.infoc.InfocManager;
import com.cm.base.infoc.BulkUploadCallback;
import com.cm.base.infoc.SendCallback;
import com.cm.base.infoc.crypto.CryptoState;
import com.cm.base.infoc.crypto.KeyMaterial;
import com.cm.base.infoc.crypto.SessionKeyManager;
import com.cm.base.infoc.model.DatFileItem;
import com.cm.base.infoc.model.InfocRecord;
import com.cm.base.infoc.model.ReportState;
import com.cm.base.infoc.report.ReportSender;
import com.cm.base.infoc.util.ArrayMap;
import com.cm.base.infoc.util.CacheFileUtil;
import com.cm.base.infoc.util.InfocLog;
import com.cm.base.infoc.util.NetworkUtils;
import com.cm.base.infoc.util.PrefUtils;
import com.cm.base.infoc.util.SessionUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * 主执行类
 */
public class InfocClient {
    private static volatile InfocClient instance = null;
    /**
     * 发送队列
     */
    private final WorkQueue<InfocRecord> reportQueue;
    /**
     * Null until the worker loads it; types 2 and 3 skip their named-table send while it is null.
     */
    private ArrayMap<String, DatFileItem> datIndexes;
    public InputStream datStream;
    /**
     * volatile because the worker thread polls it while init sets it from the caller's thread.
     */
    public volatile Context context;

    /**
     * Created by the first InfocManager.init on the main looper; the receiver posts checks only
     * once it exists.
     */
    public Handler handler;

    /**
     * Counts batch records since the last flush; sendBatch resets it together with lastBatchTime.
     */
    private int eventCount;
    private long lastBatchTime;
    /**
     * Time of the last urgent drain; urgent drains start at least 10 minutes apart.
     */
    private long lastUrgentCheck;

    /**
     * 最后一次的缓存检查
     */
    private long lastCacheCheck;

    public String analysisTable;// 分析表名
    public String activeTable;// 运营表名
    /**
     * When false, init registers no receivers, sendBatch never triggers a flush, and
     * reportCacheData returns at once.
     */
    public boolean cacheEnabled;
    /**
     * When true, every record gets uptime2; types 2 and 3 add it either way.
     */
    public boolean includeUptime;
    public String sessionId;

    private boolean datLoaded;

    /**
     * True while a cacheCheckTask drain is in flight; only that drain's completion callback clears
     * it.
     */
    private boolean checking;

    public ReportState state;

    /** Told of every urgent send's outcome, when a caller sets it. */
    public SendCallback delegate;

    /**
     * A connectivity change posts a check in 20 s and the hourly timer posts one in 60 s. Neither
     * posts while a drain runs, and any extra checks posted before one starts do nothing while the
     * first is still running, because cacheCheckTask checks the same flag.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            InfocLog.logDebug("广播监听：" + action);
            if (!TextUtils.isEmpty(action)) {
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    // 网络状态变化自动检测
                    if (handler != null) {
                        InfocLog.logDebug("网络状态发生变化");
                        if (!checking) {
                            InfocLog.logDebug("20秒后触发网络事件");
                            handler.postDelayed(cacheCheckTask, 20 * 1000);
                        }
                    }

                } else if (action.equals("com.cm.base.infoc.kinfoc.ActivityTimer")) {
                    // 定时触发
                    if (handler != null && !checking) {
                        InfocLog.logDebug(" 60秒后执行定时触发：" + System.currentTimeMillis());
                        handler.postDelayed(cacheCheckTask, 60 * 1000);
                    }

                } else if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
                    // 语言变化
                    InfocLog.logDebug("本地环境发生变化");
                    PacketBuilder.getInstance().fillCommonFields();
                }
            }
        }
    };
    /**
     * Runs on the main looper. checking is set before the drain and cleared only in its completion
     * callback, so every path of reportCacheData must call onComplete or later checks stop.
     */
    private Runnable cacheCheckTask = new Runnable() {
        public final void run() {
            if (!checking) {
                long start = System.currentTimeMillis();
                InfocLog.logDebug("自动线程缓存上报检查:" + start);
                checking = true;
                reportCacheData(new BulkUploadCallback() {
                    @Override
                    public void onComplete() {
                        InfocLog.logDebug("完成自动上报");
                        checking = false;
                    }
                });
                long end = System.currentTimeMillis();
                InfocLog.logDebug("自动线程缓存上报检查所用时间:" + (end - start));
            }
        }
    };
    long createdAt;
    long startedAt;

    /**
     * Private; getInstance creates the single instance. The consumer built here runs on
     * WorkQueue's worker thread, so all encoding and sending below happens off the caller's
     * thread.
     */
    private InfocClient() {
        createdAt = System.currentTimeMillis();
        startedAt = System.currentTimeMillis();

        cacheEnabled = true;
        includeUptime = false;
        sessionId = SessionUtils.generateSessionId();
        checking = false;
        datLoaded = false;
        state = ReportState.OPEN;
        WorkQueue.Config<InfocRecord> config = new WorkQueue.Config<>();
        config.handler = new WorkQueue.Consumer<InfocRecord>() {
            public final void consume(InfocRecord nextEvent) {
                if (nextEvent == null) return;

                // Done lazily on the first record so init may come after reporting starts; if
                // context is still null after the wait, datLoaded stays false and the next record
                // tries again.
                if (!datLoaded) {
                    // 等待context就绪，被中断时不再等待
                    int waiting = 20;
                    // waiting starts at 20 and is tested before the decrement, giving up to 21
                    // sleeps of 200 ms, about 4.2 s; an interrupt sets it to -1 to stop waiting.
                    while (null == context && waiting-- >= 0) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            InfocLog.logException(e);
                            waiting = -1;
                        }
                    }

                    if (null != context) {
                        KfmtDictionary loader = new KfmtDictionary(context, datStream);
                        datIndexes = loader.entries;
                        InfocLog.logDebug("加载.dat文件");

                        if (datStream != null) {
                            try {
                                datStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            datStream = null;
                        }

                        PacketBuilder builder = PacketBuilder.getInstance();
                        // Sharing the loaded dictionary with the builder lets encodeNamedEvent
                        // look up the table layouts.
                        builder.dictionary = datIndexes;
                        builder.fillCommonFields();
                        datLoaded = true;
                    } else {
                        InfocLog.reportError("KInfocClient loadDat error, context is null");
                    }
                }

                InfocLog.logDebug("消费了：" + nextEvent.tableName);

                String tableName = nextEvent.tableName;
                ContentValues values = nextEvent.values;
                // A record without values still gets an empty set so sessionid can be added.
                if (values == null) {
                    values = new ContentValues();
                }
                // reportData stores the caller's ContentValues object as is, so these puts also
                // change the map that the caller passed in.
                values.put("sessionid", InfocClient.this.sessionId);
                if (includeUptime) {
                    values.put("uptime2", System.currentTimeMillis() / 1000);
                }
                PacketBuilder builder = PacketBuilder.getInstance();
                // Types 1, 6 and 7 go to sendBatch, types 2, 3, 4 and 8 go to sendUrgent, and type
                // 5 is encrypted here; type 0 and unknown types send nothing.
                switch (nextEvent.type) {
                    case 0:
                        InfocLog.logError("数据类型错误");
                        break;
                    case 1:
                        byte[] native_data = builder.encodeNamedEvent(tableName, values);
                        sendBatch(tableName, native_data);
                        break;
                    case 2:
                        // Types 2 and 3 always carry uptime2, in seconds since the epoch; with
                        // includeUptime on it was already added above.
                        if (!includeUptime) {
                            values.put("uptime2", System.currentTimeMillis() / 1000);
                        }

                        // The named table is sent only when it is configured and the dictionary is
                        // loaded; the numbered event below is sent either way.
                        if (!TextUtils.isEmpty(activeTable) && null != datIndexes) {
                            byte[] native_active = builder.encodeNamedEvent(activeTable, values);
                            sendUrgent(activeTable, native_active);
                        }

                        // extra is set after the named send, so only the numbered event carries
                        // it.
                        values.put("extra", "0");
                        byte[] native_kfmt84 = builder.encodeEvent(84, values);
                        sendUrgent("84", native_kfmt84);
                        break;
                    case 3:
                        if (!includeUptime) {
                            values.put("uptime2", System.currentTimeMillis() / 1000);
                        }

                        // Checked after uptime2 is added but before any send, so with the SDK
                        // disabled nothing from type 3 goes out.
                        if (!InfocManager.isEnabled()) {
                            InfocLog.logDebug("分析功能被关闭，不自动上报服务活跃");
                            break;
                        }

                        if (!TextUtils.isEmpty(analysisTable) && null != datIndexes) {
                            byte[] native_analysis = builder.encodeNamedEvent(analysisTable, values);
                            sendUrgent(analysisTable, native_analysis);
                        }

                        values.put("extra", "0");
                        byte[] native_kfmt83 = builder.encodeEvent(83, values);
                        sendUrgent("83", native_kfmt83);
                        break;
                    case 4:
                        byte[] native_urgent = builder.encodeNamedEvent(tableName, values);
                        sendUrgent(tableName, native_urgent);
                        break;
                    case 6:
                        byte[] native_kfmt85 = builder.encodeEvent(85, values);
                        sendBatch(tableName, native_kfmt85);
                        break;
                    case 7:
                        byte[] native_kfmt86 = builder.encodeEvent(86, values);
                        sendBatch(tableName, native_kfmt86);
                        break;
                    case 8:
                        byte[] native_kfmt87 = builder.encodeEvent(87, values);
                        sendUrgent(tableName, native_kfmt87);
                        break;
                    case 5:
                        // Encoded before the CLOSED check; when closed, the return leaves consume
                        // entirely.
                        byte[] native_plain = builder.encodeNamedEvent(tableName, values);
                        byte[] bytes = null;
                        if (state == ReportState.CLOSED) {
                            InfocLog.logDebug("上报被关闭");
                            return;
                        }
                        try {
                            CryptoState crypto = CryptoState.SingletonHolder.getInstance();
                            if (crypto.initError != null) {
                                // A failure recorded when CryptoState was set up is rethrown, so
                                // the catch below logs it and drops this record.
                                throw crypto.initError;
                            }
                            KeyMaterial material = crypto.keyManager.currentSession();
                            SecretKey key = material.aesKey;
                            byte[] bytesKeyId = material.keyId;

                            byte[] bytesIV;
                            byte[] bytesC;
                            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                            // On API 21 and later, a fresh random 12-byte IV and a 128-bit tag are
                            // supplied. On older versions the provider picks the IV, which is read
                            // back after encryption.
                            if (Build.VERSION.SDK_INT > 20) {
                                bytesIV = new byte[12];
                                crypto.random.nextBytes(bytesIV);
                                GCMParameterSpec spec = new GCMParameterSpec(128, bytesIV);
                                cipher.init(Cipher.ENCRYPT_MODE, key, spec);
                                bytesC = cipher.doFinal(native_plain);
                            } else {
                                cipher.init(Cipher.ENCRYPT_MODE, key);
                                bytesC = cipher.doFinal(native_plain);
                                bytesIV = cipher.getIV();
                            }

                            // The packet is an 8-byte header followed by key id, IV and
                            // ciphertext. The header holds format byte 1, the key version, the
                            // key-id length as two little-endian bytes, the IV length, tag length
                            // 16, then the body length as two little-endian bytes. Only the low 16
                            // bits of each two-byte length are stored. Example: a 16-byte key id,
                            // 12-byte IV and 60-byte ciphertext give bytes 2-3 = 16, 0, bytes 6-7
                            // = 88, 0, and a 96-byte packet.
                            bytes = new byte[8 + bytesKeyId.length + bytesIV.length
                                    + bytesC.length];
                            bytes[0] = 1;
                            bytes[1] = (byte) SessionKeyManager.getVersion();
                            bytes[2] = (byte) (bytesKeyId.length & 0xFF);
                            bytes[3] = (byte) (bytesKeyId.length >> 8 & 0xFF);
                            bytes[4] = (byte) bytesIV.length;
                            bytes[5] = 16;
                            bytes[6] = (byte) ((bytesKeyId.length + bytesIV.length
                                    + bytesC.length) & 0xFF);
                            bytes[7] = (byte) ((bytesKeyId.length + bytesIV.length
                                    + bytesC.length) >> 8 & 0xFF);
                            System.arraycopy(bytesKeyId, 0, bytes, 8, bytesKeyId.length);
                            System.arraycopy(bytesIV, 0, bytes, 8 + bytesKeyId.length,
                                    bytesIV.length);
                            System.arraycopy(bytesC, 0, bytes, 8 + bytesKeyId.length
                                    + bytesIV.length, bytesC.length);
                        } catch (Exception e) {
                            InfocLog.reportError(
                                    "reportEncryptData:加密数据失败，tableName：" + tableName + "errorMsg:" + e.getMessage());
                            InfocLog.logException(e);
                            // Any failure leaves bytes null, so nothing is sent or cached for this
                            // record.
                            bytes = null;
                        }
                        if (bytes != null) {
                            byte[] data = bytes;
                            // Unlike sendUrgent, this path caches to the encrypt directory and
                            // never notifies delegate.
                            if (NetworkUtils.isActiveNetworkConnected(context) && state != ReportState.SAVE_ONLY) {
                                ReportSender.getInstance().sendBySocket(data, new SendCallback() {
                                    @Override
                                    public void onSuccess() {
                                    }

                                    @Override
                                    public void onFailure(byte[] failed) {
                                        CacheFileUtil.save(context, "encrypt", tableName, failed);
                                    }
                                });
                            } else {
                                CacheFileUtil.save(context, "encrypt", tableName, data);
                            }
                        }
                        break;
                    default:
                        break;
                }

            }
        };
        reportQueue = new WorkQueue<>(config);
    }

    /**
     * The volatile instance field lets this double-checked lock publish a fully built object to
     * other threads.
     */
    public static InfocClient getInstance() {
        if (instance == null) {
            synchronized (InfocClient.class) {
                if (instance == null) {
                    instance = new InfocClient();
                }
            }
        }
        return instance;
    }

    public final void report(InfocRecord record) {
        reportQueue.enqueue(record);
    }

    /**
     * A CLOSED state drops the data. When there is no active network or the state is SAVE_ONLY,
     * the data is cached for the next urgent drain. A failed send notifies delegate first and then
     * saves the failed bytes to the urgent directory.
     */
    private void sendUrgent(String tableName, byte[] data) {
        if (state == ReportState.CLOSED) {
            InfocLog.logDebug("上报被关闭");
            return;
        }

        // 当前网络不可用，或者暂存状态时，暂存到紧急目录
        if (!NetworkUtils.isActiveNetworkConnected(context) || state == ReportState.SAVE_ONLY) {
            CacheFileUtil.save(context, "urgent", tableName, data);
            return;
        }

        if (data == null) {
            InfocLog.logError(tableName + " 埋点序列化为空，请检查传入数据和kfmt.dat中埋点对应字段是否一致");
            return;
        }

        SendCallback callback = new SendCallback() {
            @Override
            public void onSuccess() {
                InfocLog.logDebug("上报数据成功：" + tableName);
                if (delegate != null) {
                    delegate.onSuccess();
                }
            }

            @Override
            public void onFailure(byte[] data) {
                InfocLog.logDebug("上报数失败：" + tableName);
                if (delegate != null) {
                    delegate.onFailure(data);
                }
                CacheFileUtil.save(context, "urgent", tableName, data);
            }
        };
        ReportSender.getInstance().sendBySocket(data, callback);
    }

    /**
     * Every batch record is saved first, and a flush uploads the whole directory. With
     * lastBatchTime starting at 0, the first record after start flushes at once and the count
     * becomes 1, because the increment follows the reset. After that the count reaches 50 on the
     * 49th later record, and the next record flushes, so flushes fall every 50 records or after
     * more than 600,000 ms (10 minutes).
     */
    private void sendBatch(String tableName, byte[] data) {
        if (state == ReportState.CLOSED) {
            InfocLog.logDebug("上报被关闭");
            return;
        }

        CacheFileUtil.save(context, "batch", tableName, data);

        if (state == ReportState.OPEN) {
            if (cacheEnabled) {
                long currentTimeMillis = System.currentTimeMillis();
                if (eventCount >= 50 || (currentTimeMillis - lastBatchTime) > 600000) {
                    flushBatch(null);
                    eventCount = 0;
                    lastBatchTime = currentTimeMillis;
                }
                eventCount++;
            }
        }
    }

    /**
     * When the network is not allowed the callback is still completed, so a waiting drain can
     * clear checking; a null callback is accepted here.
     */
    private void flushBatch(BulkUploadCallback callback) {
        if (NetworkUtils.isNetworkAllowed(context)) {
            ReportSender sender = ReportSender.getInstance();
            sender.uploadBulk(CacheFileUtil.getCacheDir(context, "batch"), callback);
        } else {
            if (callback != null) {
                callback.onComplete();
            }
        }
    }

    /**
     * The callback must be non-null, and every exit completes it, either directly or at the end of
     * the chained uploads.
     */
    public final void reportCacheData(BulkUploadCallback callback) {
        if (context == null) {
            InfocLog.logError("reportCacheData error , context is null ");
            callback.onComplete();
            return;
        }

        if (!cacheEnabled || state == ReportState.CLOSED) {
            InfocLog.logDebug("不符合缓存上报条件，不是服务进程，或者上报开关被关闭");
            callback.onComplete();
            return;
        }

        {
            long now = System.currentTimeMillis();
            // 每6小时检查一次服务活跃情况
            if ((now - lastCacheCheck) > 6 * 60 * 60 * 1000) {
                final long activeReportTime = PrefUtils.getLong("sactive_report_time");
                // A stored -1 ends the drain before any upload, and lastCacheCheck stays
                // unchanged, so the next call checks again.
                if (activeReportTime == -1) {
                    callback.onComplete();
                    return;
                }
                // The stored time outlives the process, so an activity record is produced at most
                // once per 21,600,000 ms (6 hours) even after lastCacheCheck resets.
                if ((now - activeReportTime) > 6 * 60 * 60 * 1000) {
                    PrefUtils.putLong("sactive_report_time", now);
                    // 生成活跃数据
                    InfocRecord record = new InfocRecord();
                    record.type = 3;
                    // Queued as type 3 and handled later on the worker thread, not inside this
                    // call.
                    report(record);
                    InfocLog.logDebug("产生服务活跃数据");
                }
                lastCacheCheck = now;
            }

            // The drains run in sequence, urgent then encrypt then batch, each started from the
            // previous one's completion, and the caller's callback passes on to flushBatch.
            // lastUrgentCheck is updated only when the network is up, so an offline attempt does
            // not delay the next one.
            if (state == ReportState.OPEN && (now - lastUrgentCheck) > (10 * 60 * 1000)) {
                if (NetworkUtils.isActiveNetworkConnected(context)) {
                    InfocLog.logDebug("符合缓存上报条件");
                    lastUrgentCheck = now;
                    final ReportSender sender = ReportSender.getInstance();
                    sender.uploadBulk(CacheFileUtil.getCacheDir(context, "urgent"),
                            new BulkUploadCallback() {
                                @Override
                                public void onComplete() {
                                    sender.uploadBulk(CacheFileUtil.getCacheDir(context, "encrypt"),
                                            new BulkUploadCallback() {
                                                @Override
                                                public void onComplete() {
                                                    flushBatch(callback);
                                                }
                                            }
                                    );
                                }
                            });
                    return;
                }
            }
            InfocLog.logDebug("不符合缓存上报条件，网络状态不用或者距离上次检查不到10分钟");
            callback.onComplete();
        }

    }

    /**
     * Needs context set, which init ensures. Job 345 is cancelled first so scheduling replaces it
     * rather than adding another. The job needs any network, charging and an idle device. From
     * Android N it is a one-shot run delayed by 3,000,000 ms (50 minutes) with that same deadline;
     * below N it is periodic at that interval.
     */
    public final void scheduleJob() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            jobScheduler.cancel(345);
        }

        long latency = 3000 * 1000;
        JobInfo.Builder builder = new JobInfo.Builder(345, new ComponentName(context, MyJobService.class));
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setRequiresCharging(true);
        builder.setRequiresDeviceIdle(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setMinimumLatency(latency);
            builder.setOverrideDeadline(latency);
        } else {
            builder.setPeriodic(latency);
        }

        if (null != jobScheduler) {
            jobScheduler.schedule(builder.build());
            InfocLog.logDebug("=============执行JobScheduler==========jobId:345");
        }
    }
}
