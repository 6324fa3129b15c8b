/*
 * Sends report data to a server in one of two ways: raw bytes over a TCP socket, or
 * gzip-compressed bytes in an HTTP POST. Each reply is parsed with ReportResult, and result 1
 * counts as success. One lazily built instance holds the server URL, the socket host taken from it
 * and a worker pool that runs every socket send and bulk upload. uploadBulk walks a cache
 * directory. It sends encrypted files one by one through sendBySocket, or packs plain files into
 * one compressed POST through postHttp. Afterwards it deletes what was sent or records failures.
 */
package com.cm.base.infoc.report;

import android.text.TextUtils;

import com.cm.base.infoc.BulkUploadCallback;
import com.cm.base.infoc.SendCallback;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import static com.cm.base.infoc.InfocManager.getAppId;
import static com.cm.base.infoc.InfocManager.getSdkType;
import static com.cm.base.infoc.InfocManager.getSessionTimeout;
import static com.cm.base.infoc.util.CacheFileUtil.isExpired;
import static com.cm.base.infoc.util.CacheFileUtil.readBytes;
import static com.cm.base.infoc.util.CacheFileUtil.recordFailure;
import static com.cm.base.infoc.util.InfocLog.logDebug;
import static com.cm.base.infoc.util.InfocLog.logError;
import static com.cm.base.infoc.util.InfocLog.logException;
import static com.cm.base.infoc.util.InfocLog.logWithPid;

/**
 * 发送到服务器
 */
public class ReportSender {
    /**
     * Held for a whole directory upload, so a second uploadBulk task blocks its pool thread until
     * the first one finishes.
     */
    private final Object lock = new Object();
    /**
     * Null when no server URL was set. Otherwise it has 2 core threads and an unbounded queue, so
     * by ThreadPoolExecutor's rules it never grows past 2 threads and extra tasks wait in FIFO
     * order.
     */
    public ThreadPoolExecutor executor;
    /**
     * The value from getAppId serves as the base URL for HTTP posts and as the source of the
     * socket host.
     */
    String serverUrl = getAppId();
    private String host;
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * object.
     */
    private static volatile ReportSender instance;

    public static ReportSender getInstance() {
        if (instance == null) {
            synchronized (ReportSender.class) {
                if (instance == null) {
                    instance = new ReportSender();
                }
            }
        }
        return instance;
    }

    private ReportSender() {
        if (TextUtils.isEmpty(serverUrl)) {
            logError("请设置服务器地址");
        } else {
            // Takes the text after the first "://" as the socket host; the value must contain that
            // separator, or indexing [1] throws.
            host = getAppId().split("://")[1];
            executor = new ThreadPoolExecutor(2, 6, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        }
    }


    // 响应数据包结构:  [长度(1B)]+[结果文本]
    public final void sendBySocket(final byte[] data, final SendCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                Socket socket = null;
                OutputStream out = null;
                InputStream ins = null;
                boolean ret = false;
                try {
                    // Connects to the host on fixed port 6508; the 60 s timeout bounds each
                    // blocking read, not the connect itself.
                    socket = new Socket(host, 6508);
                    socket.setSoTimeout(60 * 1000);
                    out = socket.getOutputStream();
                    out.write(data);
                    out.flush();

                    ins = socket.getInputStream();
                    byte[] lengthByte = new byte[1];
                    // If the stream ends before this byte arrives, it stays 0, the reply is empty
                    // and parseResponse returns null, so the send counts as failed.
                    ins.read(lengthByte);

                    // Masking with 0xFF reads the length as unsigned, 0 to 255, so a prefix byte
                    // of 0xC8 gives 200 rather than -56.
                    byte[] reply = new byte[lengthByte[0] & 0xFF];
                    // The reply may come in several segments, so it is read until it is whole.
                    new DataInputStream(ins).readFully(reply);
                    Charset charset = Charset.forName("UTF-8");
                    String result = new String(reply, charset);
                    logDebug("result： " + result);

                    ReportResult reportResult = ReportResult.parseResponse(result);
                    // A null parse or any result other than 1, including the default 0, leaves ret
                    // false.
                    if (reportResult != null && reportResult.result == 1) {
                        ret = true;
                    }
                } catch (Exception ex) {
                    logException(ex);
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                        if (ins != null) {
                            ins.close();
                        }
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (Exception ex) {
                        logException(ex);
                    }
                }
                // The callback runs on the pool thread after the streams and socket are closed,
                // and onFailure receives the same bytes that were sent.
                if (callback != null) {
                    if (ret) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure(data);
                    }
                }
            }
        });
    }


    /**
     * Runs synchronously on the caller's thread and reports the outcome both to the optional
     * callback and as the return value; null data returns false without calling the callback.
     */
    static boolean postHttp(String strUrl, byte[] data, SendCallback callback) {
        boolean success = false;
        if (data == null) {
            return false;
        } else {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(strUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(60 * 1000);
                connection.setReadTimeout(60 * 1000);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.connect();

                OutputStream out = connection.getOutputStream();
                out.write(data);
                out.flush();
                out.close();

                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                String result = "";
                int lines = 0;
                // The check runs after each append, so at most five lines are read; a normal
                // three-line reply is read whole.
                while ((line = reader.readLine()) != null) {
                    // Lines are rejoined with CRLF whatever the server sent, because parseResponse
                    // splits on exactly that sequence.
                    result += (line + "\r\n");
                    lines++;
                    if (lines > 4) {
                        break;
                    }
                }
                reader.close();
                connection.disconnect();

                ReportResult res = ReportResult.parseResponse(result);
                if (res != null && res.result == 1) {
                    success = true;
                    logDebug("result： " + result);
                } else {
                    success = false;
                    logWithPid("result： " + result);
                }
            } catch (Exception e) {
                logException(e);
            } finally {
                if (connection != null) {
                    // Also covers exceptions thrown before the disconnect inside the try block.
                    connection.disconnect();
                }
            }

            // Any exception leaves success false, so the callback then gets onFailure.
            if (callback != null) {
                if (success) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(data);
                }
            }
        }

        return success;
    }

    /**
     * Uploads are queued on the executor, and the lock keeps one directory upload running at a
     * time. Every return path ends in onComplete except an unchecked exception.
     */
    public final void uploadBulk(final File dir, final BulkUploadCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                logDebug("等待批量上报：" + dir.getAbsolutePath());
                // The wait happens on a pool thread, and the socket sends queued below share that
                // same pool.
                synchronized (lock) {
                    logDebug("正在进行批量上报：" + dir.getAbsolutePath());

                    // listFiles gives no fixed order, so which files fit into one batch can differ
                    // between runs.
                    File[] files = dir.listFiles();
                    if (files == null || files.length == 0) {
                        logDebug("数据为空，无需上报");
                        if (callback != null) {
                            callback.onComplete();
                        }
                        return;
                    }

                    // Byte budget for one bulk post, counted down as plain files are added; the
                    // buffer has exactly this capacity, so put cannot overflow it.
                    int total = 65536;
                    // A directory whose path contains "encrypt" switches to per-file socket sends,
                    // which never reduce the budget.
                    boolean isEncrypt = dir.getAbsolutePath().contains("encrypt");
                    int sdkType = getSdkType();
                    int sessionTimeout = getSessionTimeout();
                    int dataLen = 0;
                    List<File> deleteFiles = new ArrayList<>();
                    ByteBuffer buffer = ByteBuffer.allocate(total);
                    for (File file : files) {
                        if (total <= 0) {
                            logDebug("数据已经达到32K，不再追加");
                            break;
                        }

                        if (!file.isFile()) {
                            logDebug("!file.isFile()");
                            continue;
                        }

                        // Expired files are deleted without being sent and without a failure
                        // record.
                        if (isExpired(file, sdkType, sessionTimeout)) {
                            boolean deleted = file.delete();
                            logDebug(" 文件已过期: " + file.getName() + "   ,delete :" + deleted);
                            continue;
                        }

                        byte[] raw = null;
                        try {
                            raw = readBytes(file);
                        } catch (IOException e) {
                            logException(e);
                        }

                        // A read error leaves raw null, so the file is skipped and left on disk.
                        if (raw == null || raw.length == 0) {
                            logDebug(file.getName() + "文件数据为空");
                            continue;
                        }

                        if (isEncrypt) {
                            // The send is only queued, not awaited; its callback later deletes the
                            // file on success or calls recordFailure.
                            sendBySocket(raw, new SendCallback() {
                                @Override
                                public void onSuccess() {
                                    boolean result = file.delete();
                                    logDebug("上报缓存加密数据：" + file.getName() + "成功，删除：" + result);
                                }

                                @Override
                                public void onFailure(byte[] dataSendFailed) {
                                    recordFailure(file);
                                    logDebug("上报缓存加密数据：" + file.getName() + "失败");
                                }
                            });
                            try {
                                // Spaces the queued sends one second apart; an interrupt is only
                                // logged and the loop goes on.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                logException(e);
                            }
                            continue;
                        }

                        // An oversized file ends the batch instead of being skipped. With files of
                        // 40000 and 30000 bytes, the first leaves 25536, the second fails this
                        // check, and it and any later files are left for another upload.
                        if (raw.length > total) {
                            logDebug("数据已经达到32K，不再追加");
                            break;
                        }

                        total -= raw.length;
                        buffer.put(raw);
                        dataLen += raw.length;
                        // Only files whose bytes went into the buffer are listed, so the later
                        // deletion or failure marking touches just those.
                        deleteFiles.add(file);
                    }

                    // Moves the position back to 0 so get reads from the start; the limit stays at
                    // capacity, and get takes exactly dataLen bytes.
                    buffer.rewind();
                    if (isEncrypt) {
                        try {
                            // onComplete follows a fixed 2 s pause, not the completion of the
                            // socket sends, whose callbacks may still be pending.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            logException(e);
                        }
                        if (callback != null) {
                            callback.onComplete();
                        }
                        return;
                    }

                    // Reached when every plain file was skipped, expired, empty or too large, so
                    // nothing is posted.
                    if (dataLen == 0) {
                        logDebug("批量上报数据为空，无需上报");
                        if (callback != null) {
                            callback.onComplete();
                        }
                        return;
                    }

                    byte[] data = new byte[dataLen];
                    buffer.get(data);

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try {
                        GZIPOutputStream gzip = new GZIPOutputStream(out);
                        gzip.write(data);
                        // Closing the gzip stream writes its trailer, which has to happen before
                        // toByteArray or the compressed bytes would be incomplete.
                        gzip.close();
                        byte[] r = out.toByteArray();
                        boolean success;
                        if (r == null) {
                            success = false;
                            logDebug("获取数据为null");
                        } else {
                            logDebug("批量上报数据条数："
                                    + deleteFiles.size()
                                    + "  原始数据大小："
                                    + dataLen
                                    + "  压缩后数据大小："
                                    + r.length);
                            // Posted with no callback, so the boolean return alone decides whether
                            // the batch files are deleted or marked failed.
                            success = postHttp(serverUrl + "/bulk/v2/", r, null);
                        }
                        if (success) {
                            logDebug("批量上报成功");
                            for (File file : deleteFiles) {
                                boolean result = file.delete();
                                if (!result) {
                                    logDebug("删除数据失败" + file.getName());
                                }
                            }
                        } else {
                            logDebug("批量上报失败");
                            // Files are not deleted here; recordFailure is called for each one in
                            // the batch.
                            for (File file : deleteFiles) {
                                recordFailure(file);
                            }
                        }
                        out.close();
                    } catch (IOException e) {
                        // An error during compression skips both deletion and failure marking,
                        // leaving the batch files as they were.
                        logException(e);
                    }

                    try {
                        // onComplete comes after a 1 s pause.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        logException(e);
                    }
                    if (callback != null) {
                        callback.onComplete();
                    }
                }
            }
        });
    }

}
