package com.android.logupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.ConnectivityManager;

import com.android.linkboost.multi.LogPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The config and upload jobs against the stand-in server that the build starts (stubs/).
 */
@RunWith(RobolectricTestRunner.class)
public class TXLogPluginTest {
    private static final String KNOWN_KEY = "abcdef123456";
    private static final String QUIET_KEY = "quiet0123456";
    private static final File SERVER_DIR = new File(System.getProperty("stub.dir"));

    private final BlockingQueue<String> outcomes = new LinkedBlockingQueue<>();
    private volatile long uploadedBytes;
    private final LogPlugin.UploadStatusListener listener = new LogPlugin.UploadStatusListener() {
        @Override
        public void onUploadSuccess() {
            outcomes.add("success");
        }

        @Override
        public void onUploadFailed(String errMsg) {
            outcomes.add(errMsg);
        }

        @Override
        public void onUploadProgress(long progress, long max) {
            uploadedBytes = progress;
        }
    };
    private Context context;
    private File logDir;
    private String deviceId;

    @Before
    public void setUp() {
        // One LogClient serves the process; each test opens it under its own files dir.
        LogUploader.instance = null;
        context = RuntimeEnvironment.getApplication();
        logDir = new File(context.getExternalFilesDir(null), "log");
        deviceId = "device-" + System.nanoTime();
    }

    private TXLogPlugin plugin(String dataKey, boolean isWifiOnly) {
        TXLogPlugin plugin = new TXLogPlugin(context, deviceId, dataKey, isWifiOnly);
        plugin.setUploadStatsListener(listener);
        return plugin;
    }

    /** Leaves a cached log of 1 KB or more, as an earlier session would, for init to upload. */
    private static void cacheLog(TXLogPlugin plugin) {
        plugin.writeLog("Cache", "x".repeat(1024));
        XlogHelper.flush(true);
    }

    private String nextOutcome() throws InterruptedException {
        String outcome = outcomes.poll(30, TimeUnit.SECONDS);
        assertNotNull("no outcome reached the listener", outcome);
        return outcome;
    }

    /** Waits for the upload thread to remove a copy after it has reported success. */
    private static void awaitGone(File file) throws InterruptedException {
        for (int i = 0; i < 50 && file.exists(); i++) {
            Thread.sleep(100);
        }
    }

    private static String serverLog() throws Exception {
        return new String(Files.readAllBytes(new File(SERVER_DIR, "server.log").toPath()));
    }

    @Test
    public void initFetchesTheConfigOfTheDataKeyAndSetDataKeyChangesTheNextRequest() throws Exception {
        TXLogPlugin plugin = plugin(KNOWN_KEY, false);
        cacheLog(plugin);
        plugin.init(-1);
        assertEquals(2, plugin.getLogLevel());
        assertEquals("success", nextOutcome());
        String request = "\"data_key\":\"" + KNOWN_KEY + "\",\"file_name\":\"acc_log_abcdef\\d+\\.xlog\",\"uuid\":\"" + deviceId + "\"";
        assertTrue(serverLog().matches("(?s).*POST /mp/getLogConfig 200 \\{" + request + ".*"));

        plugin.setDataKey(deviceId + "-2", QUIET_KEY);
        plugin.init(-1);
        assertEquals(-1, plugin.getLogLevel());
        plugin.checkConfig(0);
        assertEquals("The service configuration does not meet the upload conditions", nextOutcome());
        assertTrue(serverLog().contains("\"data_key\":\"" + QUIET_KEY + "\""));
        assertTrue(serverLog().contains("\"uuid\":\"" + deviceId + "-2\""));
    }

    @Test
    public void uploadLogFileStoresTodaysLogAndRemovesBothCopies() throws Exception {
        TXLogPlugin plugin = plugin(KNOWN_KEY, false);
        plugin.init(-1);
        String fileName = "acc_log_" + FileUtil.getCurrentDate() + ".xlog";
        File cached = new File(logDir, "xlog/" + fileName);

        plugin.writeLog("Upload", "first line of " + deviceId);
        plugin.writeLog("Upload", "second line of " + deviceId);
        plugin.uploadLogFile();
        assertEquals("success", nextOutcome());
        assertTrue(uploadedBytes > 0);
        String stored = "";
        for (File file : new File(SERVER_DIR, "storage").listFiles()) {
            String text = new String(Files.readAllBytes(file.toPath()));
            stored = text.contains(deviceId) ? text : stored;
        }
        assertTrue(stored, stored.contains("first line of " + deviceId));
        assertTrue(stored, stored.contains("second line of " + deviceId));

        awaitGone(cached);
        assertFalse(cached.exists());
        assertFalse(new File(logDir, "upload/" + fileName).exists());

        plugin.uploadLogFile();
        assertEquals("No valid cache logs", nextOutcome());
    }

    @Test
    public void refusedUploadFailsAfterThreeRetriesWithTheGivenHeaders() throws Exception {
        TXLogPlugin plugin = plugin(KNOWN_KEY, false);
        plugin.writeLog("Upload", "a line");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Trace", deviceId);

        LogClient.getInstance(null, 0, null).uploadLogFile(
                "https://reg-rest-test.multipath.example/upload/forged.xlog?expires=9999999999&signature=0", headers);
        assertEquals("uploadFile HTTP error code: 403", nextOutcome());
        int attempts = 0;
        for (String line : serverLog().split("\n")) {
            attempts += line.startsWith("PUT /upload/forged.xlog 403") && line.contains(deviceId) ? 1 : 0;
        }
        assertEquals(4, attempts);
    }

    @Test
    public void unknownDataKeyLeavesNoConfigToUpload() throws Exception {
        TXLogPlugin plugin = plugin("unknown00000", false);
        cacheLog(plugin);
        plugin.init(-1);
        assertEquals(-1, plugin.getLogLevel());
        assertEquals("The service configuration does not meet the upload conditions", nextOutcome());

        plugin.uploadLogFile();
        assertEquals("Invalid service configuration", nextOutcome());
    }

    @Test
    public void initWithAnEnvThatNamesNoUrlReportsTheFailure() throws Exception {
        plugin(KNOWN_KEY, false).init(7);
        assertTrue(nextOutcome().startsWith("initUploadConfig:"));
    }

    @Test
    public void postJsonGivesUpAfterTheReadTimeoutThatItIsGiven() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket silent = new ServerSocket(0, 1, loopback)) {
            long start = System.nanoTime();
            try {
                new HttpClientWrapper(1, 1, 1).postJson(
                        "http://" + loopback.getHostAddress() + ":" + silent.getLocalPort() + "/", "{}");
                fail("the silent server answered");
            } catch (ApiException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("java.net.SocketTimeoutException"));
            }
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
        }
    }

    @Test
    public void wifiOnlyCheckConfigRefusesACellularNetwork() throws Exception {
        NetworkUtilTest.useNetwork(context, ConnectivityManager.TYPE_MOBILE);
        plugin(KNOWN_KEY, true).checkConfig(0);
        assertEquals("No network available or currently on a cellular network", nextOutcome());
    }
}
