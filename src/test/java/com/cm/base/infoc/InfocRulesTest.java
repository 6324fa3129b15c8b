/*
 * Checks the SDK's building blocks one at a time, with no report server. It covers the record
 * serializer's byte layout, log output, the ArrayMap entry iterator, the wifi-only network rule,
 * kfmt.dat line parsing, server reply parsing, raw parameter parsing and session key rotation.
 * Tests that change static state, such as dataScope or the session key counters, set it through
 * reflection, and the wifi test restores its scope in a finally block.
 */
package com.cm.base.infoc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cm.base.infoc.base.KfmtDictionaryAccess;
import com.cm.base.infoc.crypto.CryptoState;
import com.cm.base.infoc.crypto.KeyMaterial;
import com.cm.base.infoc.crypto.SessionKeyManager;
import com.cm.base.infoc.model.DatFileItem;
import com.cm.base.infoc.model.DataScope;
import com.cm.base.infoc.report.ReportResult;
import com.cm.base.infoc.util.ArrayMap;
import com.cm.base.infoc.util.InfocLog;
import com.cm.base.infoc.util.NetworkUtils;
import com.cm.base.infoc.util.RecordSerializer;
import com.cm.base.infoc.util.SessionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InfocRulesTest {

    /**
     * Lets expected bytes be written as ints such as 0xc3; each one is cut to its low 8 bits.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    @Test
    public void serializerWritesEachFieldTypeBitFlagsAndXorStrings() {
        DatFileItem item = new DatFileItem();
        // Fields after the id follow the line's order, and all bit flags are packed into bytes
        // right after the two-byte little-endian id. Traced: byte 300 keeps its low byte 44; short
        // 70000 (0x11170) keeps 0x1170 and is written as 0x70 0x11; int 5000000000 (0x12A05F200)
        // keeps 0x2A05F200 and is written as 00 f2 05 2a. A string is a two-byte length followed
        // by its UTF-8 bytes, each XORed with 0x88. The doubled space, the untyped field and the
        // unlisted extra key add no bytes.
        item.line = "t:5  s:string b:byte sh:short i:int l:int64 f1:bit f2:bit bin:binary untyped";
        ContentValues values = new ContentValues();
        values.put("s", "é");
        values.put("b", 300);
        values.put("sh", 70000);
        values.put("i", 5_000_000_000L);
        values.put("l", 1L);
        values.put("f1", "TRUE");
        values.put("f2", 0);
        values.put("bin", new byte[]{9, 8});
        values.put("extra", "ignored");
        assertArrayEquals(bytes(5, 0, 0x01,
                2, 0, 0xc3 ^ 0x88, 0xa9 ^ 0x88,
                44,
                0x70, 0x11,
                0x00, 0xf2, 0x05, 0x2a,
                1, 0, 0, 0, 0, 0, 0, 0,
                2, 0, 9, 8), RecordSerializer.serialize(item, values));
        // serialize also fills in the item's id from the number after the colon.
        assertEquals(5, item.id);

        DatFileItem bits = new DatFileItem();
        // Ten bit fields need two flag bytes. f0 sets bit 0 of the first byte and f9 (8 + 1) sets
        // bit 1 of the second, giving 0x01 0x02.
        StringBuilder line = new StringBuilder("bits:7");
        ContentValues flags = new ContentValues();
        for (int i = 0; i < 10; i++) {
            line.append(" f").append(i).append(":bit");
            flags.put("f" + i, i == 0 || i == 9);
        }
        bits.line = line.toString();
        assertArrayEquals(bytes(7, 0, 0x01, 0x02), RecordSerializer.serialize(bits, flags));

        DatFileItem tooFew = new DatFileItem();
        tooFew.line = "few:1 a:string b:string";
        ContentValues one = new ContentValues();
        one.put("a", "x");
        // With one value for two fields the test expects null. The next case has as many entries
        // as fields, one of them an unrelated key, and it does serialize.
        assertNull(RecordSerializer.serialize(tooFew, one));

        DatFileItem missing = new DatFileItem();
        missing.line = "m:6 n:int on:bit s:string";
        ContentValues gaps = new ContentValues();
        gaps.putNull("on");
        gaps.put("s", "x");
        gaps.put("other", 1);
        assertArrayEquals("a missing int keeps its 4 bytes, a null bit its bit",
                bytes(6, 0, 0x00, 0, 0, 0, 0, 1, 0, 'x' ^ 0x88), RecordSerializer.serialize(missing, gaps));

        ByteArrayOutputStream empty = new ByteArrayOutputStream();
        // An empty string still writes its two-byte zero length.
        RecordSerializer.writeString(empty, "");
        assertArrayEquals(bytes(0, 0), empty.toByteArray());
    }

    private static void failHere() {
        throw new IllegalStateException("failed");
    }

    @Test
    public void loggedExceptionKeepsWhereItWasThrown() {
        try {
            failHere();
        } catch (IllegalStateException e) {
            InfocLog.logException(e);
        }
        // logException writes under the tag infoc_log. The logged text must contain the throwing
        // method's name, which the exception message alone does not have, so the stack trace has
        // to be part of it.
        String logged = ShadowLog.getLogsForTag("infoc_log").get(0).msg;
        assertTrue(logged, logged.contains("failHere"));
    }

    @Test
    public void entryIteratorRemovesTheCurrentEntry() {
        ArrayMap<String, Integer> map = new ArrayMap<>();
        map.put("a", 1);
        map.put("b", 2);
        map.put("c", 3);
        Iterator<Map.Entry<String, Integer>> entries = map.entrySet().iterator();
        // remove drops the entry that next last returned, and iteration carries on with the
        // following entry. Removing c, the last entry, leaves only b.
        assertEquals("a", entries.next().getKey());
        entries.remove();
        assertEquals("b", entries.next().getKey());
        entries.next();
        entries.remove();
        assertFalse(entries.hasNext());
        assertEquals("{b=2}", map.toString());
    }

    @Test
    public void wifiOnlyScopeNeedsAConnectedWifi() throws Exception {
        Field scope = InfocManager.class.getDeclaredField("dataScope");
        scope.setAccessible(true);
        // dataScope is static, so the finally block puts All back for later tests.
        scope.set(null, DataScope.ONLY_WIFI);
        try {
            Context app = RuntimeEnvironment.getApplication();
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A wifi network that exists but is disconnected must not count; only the connected
            // one does.
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
            assertFalse(NetworkUtils.isNetworkAllowed(app));
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            assertTrue(NetworkUtils.isNetworkAllowed(app));
        } finally {
            scope.set(null, DataScope.All);
        }
    }

    @Test
    public void kfmtLinesAreKeyedByTheTextBeforeTheColon() {
        // Blank lines and lines without a colon are dropped. A line with no fields still gets an
        // entry, but its id is -1 after parsing; the first test shows serialize filling the id in.
        Map<String, DatFileItem> entries = KfmtDictionaryAccess.parse("click:1 a:int\n\nno colon here\nview:2\n");
        assertEquals(Arrays.asList("click", "view"), Arrays.asList(entries.keySet().stream().sorted().toArray()));
        assertEquals("click:1 a:int", entries.get("click").line);
        assertEquals(-1, entries.get("view").id);
    }

    @Test
    public void reportResultParsing() {
        // A reply needs a [common] section with CRLF-separated lines, and result and time are read
        // as numbers.
        ReportResult ok = ReportResult.parseResponse("[common]\r\nresult=1\r\ntime=1460611837");
        assertEquals(1, ok.result);
        assertEquals(1460611837L, ok.time);
        // A non-numeric result reads as 0 while time still parses. A reply with result but no time
        // yields result 0. Another section, an unknown key or an empty body yield null.
        ReportResult badNumber = ReportResult.parseResponse("[common]\r\nresult=x\r\ntime=5");
        assertEquals(0, badNumber.result);
        assertEquals(5, badNumber.time);
        assertEquals(0, ReportResult.parseResponse("[common]\r\nresult=1").result);
        assertNull(ReportResult.parseResponse("[other]\r\nresult=1\r\ntime=5"));
        assertNull(ReportResult.parseResponse("[common]\r\nresult=1\r\nclock=5"));
        assertNull(ReportResult.parseResponse(""));
    }

    @Test
    public void rawParametersBecomeContentValues() {
        // Traced: a=1=2 keeps only 1, the text between the first and second '='. b with no '='
        // maps to an empty string, and the repeated c keeps its last value, 4. The lone token abc
        // and the empty string both give null.
        ContentValues values = SessionUtils.toContentValues("a=1=2&b&c=3&c=4");
        assertEquals("1", values.getAsString("a"));
        assertEquals("", values.getAsString("b"));
        assertEquals("4", values.getAsString("c"));
        assertNull(SessionUtils.toContentValues("abc"));
        assertNull(SessionUtils.toContentValues(""));
        // Session ids are 19 characters long.
        assertEquals(19, SessionUtils.generateSessionId().length());
    }

    @Test
    public void sessionKeyRotatesAfterTwentyMinutesOrAThousandUses() throws Exception {
        SessionKeyManager keys = CryptoState.SingletonHolder.getInstance().keyManager;
        Field useCount = SessionKeyManager.class.getDeclaredField("useCount");
        Field lastRotate = SessionKeyManager.class.getDeclaredField("lastRotateTime");
        useCount.setAccessible(true);
        lastRotate.setAccessible(true);

        // A last rotation time of 0 is long past, so the first call makes a fresh key.
        lastRotate.setLong(keys, 0);
        KeyMaterial first = keys.currentSession();
        assertEquals(128, first.keyId.length); // the AES key encrypted under the 1024-bit RSA key
        // Counting the first call, this makes 1000 uses of the same key. The next call rotates the
        // key, and the use count restarts at 1.
        for (int i = 1; i < 1000; i++) {
            assertSame(first, keys.currentSession());
        }
        KeyMaterial second = keys.currentSession();
        assertNotSame(first, second);
        assertEquals(1, useCount.getInt(keys));

        // Times are in seconds. Five seconds short of 20 minutes keeps the key, and exactly 20
        // minutes (1200 s) rotates it.
        lastRotate.setLong(keys, System.currentTimeMillis() / 1000 - 20 * 60 + 5);
        assertSame(second, keys.currentSession());
        lastRotate.setLong(keys, System.currentTimeMillis() / 1000 - 20 * 60);
        assertNotSame(second, keys.currentSession());
    }
}
