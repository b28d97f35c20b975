package com.android.logupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class XlogHelperTest {
    private File logDir;
    private TXLogPlugin plugin;

    @Before
    public void openLog() {
        // One LogClient serves the process; each test opens it under its own files dir.
        LogUploader.instance = null;
        Context context = RuntimeEnvironment.getApplication();
        plugin = new TXLogPlugin(context, "device-01", "abcdef123456", false);
        logDir = new File(context.getExternalFilesDir(null), "log");
    }

    private String todaysLog() throws Exception {
        XlogHelper.flush(true);
        File file = new File(logDir, "xlog/acc_log_" + FileUtil.getCurrentDate() + ".xlog");
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void writeLogPutsEachLineInTodaysFileWithItsCaller() throws Exception {
        plugin.writeLog("Host", "first line");
        plugin.writeLog("Host", "second line");

        String log = todaysLog();
        assertTrue(new File(logDir, "mmap").isDirectory());
        assertTrue(log, log.matches("(?s).*\\[Host\\] \\[LogUploader\\.java:\\d+\\] first line\n.*"));
        assertTrue(log, log.matches("(?s).*\\[Host\\] \\[LogUploader\\.java:\\d+\\] second line\n.*"));
    }

    @Test
    public void printLogDropsLevelsBelowTheMinimumAndLogsFourAndFiveAsErrors() throws Exception {
        XlogHelper.printLog(0, "Level", "level zero");
        XlogHelper.printLog(4, "Level", "level four");
        XlogHelper.printLog(5, "Level", "level five");
        XlogHelper.printLog(6, "Level", "level six");

        String log = todaysLog();
        assertFalse(log, log.contains("level zero"));
        assertFalse(log, log.contains("level six"));
        assertTrue(log, log.matches("(?s).*\\[E\\]\\[[^]]*\\]\\[Level\\] level four\n.*"));
        assertTrue(log, log.matches("(?s).*\\[E\\]\\[[^]]*\\]\\[Level\\] level five\n.*"));
    }

    @Test
    public void formatMessageFormatsArgumentsButNotALoneTrailingThrowable() {
        Throwable error = new IllegalStateException("boom");

        assertEquals("count 3", XlogHelper.formatMessage("count %d", null, 3));
        assertEquals("100%", XlogHelper.formatMessage("100%", null));
        assertEquals("failed %s", XlogHelper.formatMessage("failed %s", error, error));
        assertEquals("step 2 of 5", XlogHelper.formatMessage("step %d of %d", error, 2, 5, error));
    }
}
