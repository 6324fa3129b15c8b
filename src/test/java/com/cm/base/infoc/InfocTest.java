/*
 * Drives the SDK through InfocManager against a local InfocReportServer started fresh for every
 * test. Each test checks what reaches the server and what is left in the urgent and batch cache
 * directories. Every test begins with InfocFixture.init and ends with the server stopped and the
 * static state reset. Sending happens off the test thread, so results are polled with
 * InfocFixture.await, and network loss is simulated by clearing the shadow ConnectivityManager's
 * active network. Expected record bytes are rebuilt with RecordSerializer, adding the client's
 * session id that the sent records carry.
 */
package com.cm.base.infoc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.cm.base.infoc.base.InfocClient;
import com.cm.base.infoc.base.PacketBuilder;
import com.cm.base.infoc.model.DatFileItem;
import com.cm.base.infoc.model.ReportState;
import com.cm.base.infoc.util.ByteWriter;
import com.cm.base.infoc.util.CacheFileUtil;
import com.cm.base.infoc.util.InfocLog;
import com.cm.base.infoc.util.RecordSerializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.InfocReportServer;

@RunWith(RobolectricTestRunner.class)
public class InfocTest {

    private Application app;
    private InfocReportServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new InfocReportServer().start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        InfocFixture.reset();
    }

    /**
     * listFiles returns null when the directory is missing or cannot be read, and that counts as
     * no files.
     */
    private File[] cached(String kind) {
        File[] files = CacheFileUtil.getCacheDir(app, kind).listFiles();
        return files == null ? new File[0] : files;
    }

    private static ContentValues click() {
        ContentValues values = new ContentValues();
        values.put("button", "ok");
        values.put("count", 3);
        values.put("on", true);
        return values;
    }

    /** The record's own bytes, as the packet must end with them. */
    private static byte[] serialized(String line, ContentValues values) {
        DatFileItem item = new DatFileItem();
        item.line = line;
        ContentValues withSession = new ContentValues(values);
        withSession.put("sessionid", InfocClient.getInstance().sessionId);
        return RecordSerializer.serialize(item, withSession);
    }

    private static boolean endsWith(byte[] packet, byte[] tail) {
        // Only the packet's last tail.length bytes are compared, because the record follows the
        // packet's framing and public header.
        return packet.length >= tail.length
                && Arrays.equals(Arrays.copyOfRange(packet, packet.length - tail.length, packet.length), tail);
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info reads as no connection.
        shadowOf(cm).setActiveNetworkInfo(connected ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void initSetsUpOnceAndRegistersTheAutomaticUpload() throws Exception {
        InfocFixture.init(app);
        assertTrue(InfocManager.isInitDone());
        assertTrue(PacketBuilder.getInstance().initialized);
        assertEquals("public", PacketBuilder.getInstance().publicName);
        assertNotNull(InfocClient.getInstance().context);
        // init must register exactly one receiver for each of connectivity changes, locale changes
        // and the activity timer action. It must also schedule one repeating alarm every 3,600,000
        // ms (one hour) and the job with id 345.
        for (String action : new String[]{ConnectivityManager.CONNECTIVITY_ACTION, Intent.ACTION_LOCALE_CHANGED,
                "com.cm.base.infoc.kinfoc.ActivityTimer"}) {
            assertEquals(action, 1, shadowOf(app).getReceiversForIntent(new Intent(action)).size());
        }
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(3_600_000L, shadowOf(alarms).getScheduledAlarms().get(0).getIntervalMs());
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(345, jobs.getAllPendingJobs().get(0).getId());

        // A second init, even with different arguments, must add no alarm, job or receiver.
        InfocManager.init(app, "public", new ContentValues(), 9, new ExampleHeaderInfo());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(1, jobs.getAllPendingJobs().size());
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size());
    }

    @Test
    public void urgentRecordIsFramedAndSentBySocketOrCachedWithoutNetwork() throws Exception {
        InfocFixture.init(app);
        InfocManager.reportData("click", click(), true);
        assertTrue(InfocFixture.await(() -> server.socketPackets.size() == 1));
        byte[] packet = server.socketPackets.get(0);
        // Packet layout checked here: a two-byte little-endian total length at offset 0, the
        // product id 9 passed to init at 3 to 6, a short 2 at 7 to 8, and the record bytes at the
        // end.
        assertEquals(packet.length, (packet[0] & 0xFF) | (packet[1] & 0xFF) << 8);
        assertArrayEquals(ByteWriter.writeInt(9), Arrays.copyOfRange(packet, 3, 7));
        assertArrayEquals(ByteWriter.writeShort((short) 2), Arrays.copyOfRange(packet, 7, 9));
        assertArrayEquals(ByteWriter.writeShort((short) 7), Arrays.copyOfRange(packet, 13, 15)); // kfmt.dat's public line
        assertTrue(endsWith(packet, serialized("click:1001 button:string count:int on:bit sessionid:string", click())));

        // Without a network the urgent record goes to the urgent cache instead, and no socket
        // packet is sent.
        setNetwork(false);
        InfocManager.reportData("click", click(), true);
        assertTrue(InfocFixture.await(() -> cached("urgent").length == 1));
        assertEquals(1, server.socketPackets.size());
    }

    @Test
    public void reportRawSendsTheParsedValues() throws Exception {
        InfocFixture.init(app);
        // The sent bytes must match serializing the parsed a and b against the a_table line.
        InfocManager.reportRaw("a_table", "a=1&b=2", true);
        assertTrue(InfocFixture.await(() -> server.socketPackets.size() == 1));
        ContentValues values = new ContentValues();
        values.put("a", "1");
        values.put("b", "2");
        assertTrue(endsWith(server.socketPackets.get(0), serialized("a_table:1002 a:string b:string sessionid:string", values)));
    }

    @Test
    public void batchRecordIsCachedAndTheFirstFlushesByHttp() throws Exception {
        InfocFixture.init(app);
        // A batched record is first written to the batch cache, and its file is deleted once the
        // bulk upload over HTTP succeeds.
        InfocManager.reportData("click", click(), false);
        assertTrue(InfocFixture.await(() -> server.bulkPackets.size() == 1));
        assertTrue(InfocFixture.await(() -> cached("batch").length == 0));
        assertTrue(endsWith(server.bulkPackets.get(0), serialized("click:1001 button:string count:int on:bit sessionid:string", click())));
    }

    @Test
    public void failedBulkKeepsTheFilesWithAFailureRecorded() throws Exception {
        // Stopping the server first makes the bulk upload fail. The record stays cached, and its
        // file name gains a .1 suffix that records one failure.
        server.stop();
        InfocFixture.init(app);
        InfocManager.reportData("click", click(), false);
        assertTrue(InfocFixture.await(() -> cached("batch").length == 1 && cached("batch")[0].getName().endsWith(".1")));
        // A new server is started so tearDown has a running one to stop.
        server = new InfocReportServer().start();
    }

    @Test(timeout = 120_000)
    public void stalledBulkTimesOutAndKeepsTheFile() throws Exception {
        // A socket on an ephemeral port with backlog 1 accepts the connection but never answers.
        // Only the SDK's own read timeout can end the upload, and the 120 s test timeout bounds
        // the wait.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            InfocFixture.init(app);
            // Calling setAppId after init still redirects the next upload, here to the silent
            // socket.
            InfocManager.setAppId("http://127.0.0.1:" + stalled.getLocalPort());
            InfocManager.reportData("click", click(), false);
            // Holding the accepted socket open until the file shows the .1 suffix keeps the upload
            // stalled rather than refused.
            try (Socket accepted = stalled.accept()) { // and never answered
                while (!(cached("batch").length == 1 && cached("batch")[0].getName().endsWith(".1"))) {
                    Thread.sleep(100);
                }
            }
        }
    }

    @Test
    public void cacheUploadRunsUrgentEncryptAndBatchThenCallsBackOnce() throws Exception {
        InfocFixture.init(app);
        // While offline, one urgent and one batch record land in their caches before the network
        // comes back.
        setNetwork(false);
        InfocManager.reportData("click", click(), true);
        InfocManager.reportData("click", click(), false);
        assertTrue(InfocFixture.await(() -> cached("urgent").length == 1 && cached("batch").length == 1));
        setNetwork(true);

        AtomicInteger completions = new AtomicInteger();
        // Both caches are uploaded as bulk packets, the urgent one included, and both directories
        // end up empty.
        InfocClient.getInstance().reportCacheData(completions::incrementAndGet);
        assertTrue(InfocFixture.await(() -> completions.get() == 1));
        assertEquals(2, server.bulkPackets.size());
        assertEquals(0, cached("urgent").length);
        assertEquals(0, cached("batch").length);
        // The pause gives a second, unwanted callback time to appear before the count is checked
        // again.
        Thread.sleep(200);
        assertEquals(1, completions.get());
    }

    @Test
    public void closedReportingUploadsNothing() throws Exception {
        InfocFixture.init(app);
        setNetwork(false);
        InfocManager.reportData("click", click(), true);
        assertTrue(InfocFixture.await(() -> cached("urgent").length == 1));
        setNetwork(true);
        // With state CLOSED, reportCacheData calls back at once on this thread and uploads
        // nothing. A new urgent record is then neither sent nor cached.
        InfocClient.getInstance().state = ReportState.CLOSED;
        AtomicInteger completions = new AtomicInteger();
        InfocClient.getInstance().reportCacheData(completions::incrementAndGet);
        assertEquals(1, completions.get());
        InfocManager.reportData("click", click(), true);
        Thread.sleep(300);
        assertEquals(1, cached("urgent").length);
        assertTrue(server.bulkPackets.isEmpty() && server.socketPackets.isEmpty());
    }

    /**
     * Encodes a string the way the serializer does: a length, then the XORed bytes.
     */
    private static byte[] xorString(String value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RecordSerializer.writeString(out, value);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    @Test
    public void activityPauseAndErrorsBecomeEvents86And85() throws Exception {
        InfocFixture.init(app);
        // Pausing any activity produces event 86 naming the activity class, and it is sent by bulk
        // upload.
        Robolectric.buildActivity(Activity.class).setup().pause();
        assertTrue(InfocFixture.await(() -> server.bulkPackets.size() == 1 && cached("batch").length == 0));
        byte[] pause = server.bulkPackets.get(0);
        byte[] head86 = concat(ByteWriter.writeShort((short) 86), xorString(Activity.class.getName()));
        // Event 86's id and name end 16 bytes before the end of the packet, and only those bytes
        // are compared.
        int at = pause.length - 16 - head86.length;
        assertArrayEquals(head86, Arrays.copyOfRange(pause, at, at + head86.length));

        // With logging enabled, reportError caches a batch record for event 85 made of the id, an
        // int 0 and then the message.
        InfocLog.enabled = true;
        InfocLog.reportError("boom");
        assertTrue(InfocFixture.await(() -> cached("batch").length == 1));
        byte[] error = CacheFileUtil.readBytes(cached("batch")[0]);
        assertTrue(endsWith(error, concat(ByteWriter.writeShort((short) 85), ByteWriter.writeInt(0), xorString("boom"))));
    }
}
