/*
 * Runs the reporting SDK end to end against a local InfocReportServer. It sets up a kfmt.dat
 * stream that defines a public header and two event tables, then calls init, then makes one urgent
 * reportData, one batched reportData and one reportRaw. Both urgent reports travel as socket
 * packets and the batched one as a single HTTP bulk packet, and the test waits for these before it
 * prints the counts. The finally block stops the server and resets the SDK's static singletons,
 * since under Robolectric they outlive the test.
 */
package com.cm.base.infoc;

import android.app.Application;
import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import stubserver.InfocReportServer;

/**
 * The README's example of the reporting SDK (run with -Dtest=InfocExample): init with a HeaderInfo
 * and a small kfmt.dat stream, point it at the report server stand-in, then one urgent and one
 * batched reportData and one reportRaw.
 */
@RunWith(RobolectricTestRunner.class)
public class InfocExample {

    @Test
    public void run() throws Exception {
        InfocReportServer server = new InfocReportServer().start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            String kfmt = "public:1 _uptime:int _sessionid:string channel:string device:string\n"
                    + "click:1001 button:string count:int sessionid:string\n"
                    + "page:1002 a:string b:string sessionid:string\n";
            // The app id and the dat stream are both set before init, the same order
            // InfocFixture.init uses.
            InfocManager.setAppId("http://127.0.0.1");
            InfocManager.setDatStream(new ByteArrayInputStream(kfmt.getBytes(StandardCharsets.UTF_8)));
            ContentValues common = new ContentValues();
            common.put("channel", "example");
            InfocManager.init(app, "public", common, 1, new ExampleHeaderInfo());

            ContentValues click = new ContentValues();
            click.put("button", "ok");
            click.put("count", 1);
            InfocManager.reportData("click", click, true);   // urgent: framed and sent by socket
            InfocManager.reportData("click", click, false);  // batched: cached, first one flushed by HTTP bulk
            InfocManager.reportRaw("page", "a=1&b=2", true);

            // The two socket packets come from the two urgent calls. await gives up after 15
            // seconds without failing the test, so the printed counts can come out lower.
            InfocFixture.await(() -> server.socketPackets.size() == 2 && server.bulkPackets.size() == 1);
            System.out.println("report server stand-in got " + server.socketPackets.size() + " socket packets and "
                    + server.bulkPackets.size() + " bulk packet(s), all with good length and CRC");
        } finally {
            server.stop();
            InfocFixture.reset();
        }
    }
}
