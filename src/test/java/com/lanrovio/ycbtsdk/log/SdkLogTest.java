/*
 * Checks the SDK logger from call to output. Entries reach an added handler with the caller's
 * place and the global who, the formatter joins their parts into one line, and SdkHandler filters
 * by level. Two command beans are checked for byte order.
 */
package com.lanrovio.ycbtsdk.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrovio.ycbtsdk.bean.IssuedBloodPressureBean;
import com.lanrovio.ycbtsdk.bean.IssuedPressureBean;
import com.lanrovio.ycbtsdk.log.handler.LogHandler;
import com.lanrovio.ycbtsdk.log.handler.SdkHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkLogTest {
    /**
     * Records every entry and ignores setLevel, so the tests see whatever the logger passes on.
     */
    private static LogHandler collectingInto(List<LogEntry> seen) {
        return new LogHandler() {
            @Override public void setLevel(LogLevel level) {
            }

            @Override public void handle(LogEntry entry) {
                seen.add(entry);
            }
        };
    }

    @Test
    public void entryReachesAnAddedHandlerWithTheCallersPlace() {
        List<LogEntry> seen = new ArrayList<>();
        SdkLogger logger = LoggerFactory.getLogger(SdkLogTest.class);
        logger.addHandler(collectingInto(seen));
        logger.warn("ring lost", How.CALLBACK, "timeout");
        assertEquals(1, seen.size());
        LogEntry entry = seen.get(0);
        assertEquals(LogLevel.WARN, entry.getLevel());
        // Where holds the caller's class and method, though neither was passed in.
        assertEquals("SdkLogTest.entryReachesAnAddedHandlerWithTheCallersPlace", entry.getWhere());
        String line = LogFormatter.format(entry);
        assertTrue(line, line.startsWith("[WARN]["));
        assertTrue(line, line.contains("What:ring lost|Where:SdkLogTest.entryReachesAnAddedHandlerWithTheCallersPlace|"));
        assertTrue(line, line.contains("|How:CALLBACK|Val:\"timeout\"|"));
    }

    @Test
    public void aNewLoggerTakesTheGlobalWhoAndMethodErrorNamesTheMethodAsWhere() {
        List<LogEntry> seen = new ArrayList<>();
        // Set before the logger is made and cleared before any assertion, so a failing check
        // doesn't leave it set for later tests.
        LoggerFactory.updateGlobalWho("13900000000");
        SdkLogger logger = LoggerFactory.getLogger("同步模块");
        logger.addHandler(collectingInto(seen));
        logger.methodError("readHistory", new IllegalStateException("ring gone"));
        LoggerFactory.updateGlobalWho("");
        LogEntry entry = seen.get(0);
        assertEquals("13900000000", entry.getWho());
        assertEquals("同步模块.readHistory", entry.getWhere());
        assertTrue(LogFormatter.format(entry).contains("ring gone"));
    }

    @Test
    public void sdkHandlerWritesAtTheEntryLevelAndDropsLowerOnes() {
        SdkHandler handler = new SdkHandler();
        handler.setLevel(LogLevel.WARN);
        ShadowLog.clear();
        handler.handle(new LogEntry.Builder().level(LogLevel.INFO).what("quiet").build());
        handler.handle(new LogEntry.Builder().level(LogLevel.ERROR).what("loud").build());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("YCBTSDK");
        // At WARN the INFO entry is dropped. The ERROR entry is written under tag YCBTSDK at
        // Android's ERROR priority.
        assertEquals(1, logs.size());
        assertEquals(android.util.Log.ERROR, logs.get(0).type);
        assertTrue(logs.get(0).msg.contains("What:loud"));
    }

    @Test
    public void beansPackTheirValuesLowByteFirst() {
        // Longs go out as four bytes, low byte first: 0x01020304 gives 4, 3, 2, 1, and
        // 0x1_0A0B0C0D keeps only its low four bytes. The flags follow as 1 or 0.
        byte[] task = new IssuedBloodPressureBean(0x01020304L, 0x1_0A0B0C0DL, true, false, true).toBytes();
        assertArrayEquals(new byte[]{4, 3, 2, 1, 0x0D, 0x0C, 0x0B, 0x0A, 1, 0, 1}, task);
        IssuedPressureBean pressure = new IssuedPressureBean(0x11223344L, 12.37f, 2);
        // 12.37 goes out as 12 then 3, that is, the whole part and then the tenths digit, with the
        // rest dropped.
        assertArrayEquals(new byte[]{0x44, 0x33, 0x22, 0x11, 12, 3, 2}, pressure.toBytes());
        pressure.setPressure(300.5f);
        // 300 keeps only its low byte, 300 & 0xFF = 44, and 300.5 gives 5 in the byte after it.
        assertEquals((byte) (300 & 0xFF), pressure.toBytes()[4]);
        assertEquals(5, pressure.toBytes()[5]);
    }
}
