/*
 * Puts the SDK into a known state for each test. reset uses reflection to clear the singletons and
 * static flags that a Robolectric run keeps between tests, and init then configures the SDK the
 * way a caller does. KFMT's first line defines the public header with id 7, and the other lines
 * define the click and a_table events with ids 1001 and 1002. await polls a condition for tests
 * whose sending happens on other threads.
 */
package com.cm.base.infoc;

import android.app.Application;
import android.content.ContentValues;

import com.cm.base.infoc.base.InfocClient;
import com.cm.base.infoc.base.PacketBuilder;
import com.cm.base.infoc.report.ReportSender;
import com.cm.base.infoc.util.RecordSerializer;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** The SDK's setup as a caller does it, on fresh singletons (they outlive a test in Robolectric). */
public final class InfocFixture {

    public static final String KFMT = "public:7 _uptime:int _sessionid:string channel:string device:string\n"
            + "click:1001 button:string count:int on:bit sessionid:string\n"
            + "a_table:1002 a:string b:string sessionid:string\n";

    private InfocFixture() {
    }

    /**
     * Each field named here must exist under exactly that name, or getDeclaredField throws
     * NoSuchFieldException. enabled goes back to true and logging is switched off, so one test's
     * changes do not leak into the next.
     */
    static void reset() throws Exception {
        setStatic(InfocClient.class, "instance", null);
        setStatic(PacketBuilder.class, "instance", null);
        setStatic(ReportSender.class, "instance", null);
        setStatic(RecordSerializer.class, "headerCache", null);
        setStatic(InfocManager.class, "initDone", false);
        setStatic(InfocManager.class, "enabled", true);
        setStatic(InfocManager.class, "reporter", null);
        com.cm.base.infoc.util.InfocLog.enabled = false;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** setAppId to the stand-in, the kfmt.dat stream, then init with common fields and a HeaderInfo. */
    static ExampleHeaderInfo init(Application app) throws Exception {
        reset();
        InfocManager.setAppId("http://127.0.0.1");
        InfocManager.setDatStream(new ByteArrayInputStream(KFMT.getBytes(StandardCharsets.UTF_8)));
        ContentValues common = new ContentValues();
        common.put("channel", "example");
        ExampleHeaderInfo header = new ExampleHeaderInfo();
        InfocManager.init(app, "public", common, 9, header);
        return header;
    }

    /**
     * Polls every 20 ms for up to 15 seconds and returns the condition's last value, so callers
     * must assert on the result; a timeout throws nothing.
     */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 15_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }
}
