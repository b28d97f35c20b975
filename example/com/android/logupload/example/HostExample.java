package com.android.logupload.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.linkboost.multi.LogPlugin;
import com.android.logupload.TXLogPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The host SDK's part, as one short example: it loads the log plug-in as the host does, with
 * Robolectric's application as the Context. Its inputs are the system properties example.env,
 * example.deviceId, example.dataKey, example.wifiOnly, example.network (wifi or cellular) and
 * example.lines (log lines split by "|").
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int network = "cellular".equals(System.getProperty("example.network"))
                ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, network, 0, true,
                        NetworkInfo.State.CONNECTED));

        BlockingQueue<String> outcomes = new LinkedBlockingQueue<>();
        TXLogPlugin plugin = new TXLogPlugin(context, System.getProperty("example.deviceId"),
                System.getProperty("example.dataKey"), Boolean.getBoolean("example.wifiOnly"));
        plugin.setUploadStatsListener(new LogPlugin.UploadStatusListener() {
            @Override
            public void onUploadSuccess() {
                System.out.println("onUploadSuccess");
                outcomes.add("success");
            }

            @Override
            public void onUploadFailed(String errMsg) {
                System.out.println("onUploadFailed: " + errMsg);
                outcomes.add(errMsg);
            }

            @Override
            public void onUploadProgress(long progress, long max) {
                System.out.println("onUploadProgress: " + progress + "/" + max);
            }
        });

        plugin.init(Integer.getInteger("example.env", -1));
        System.out.println("getLogLevel: " + plugin.getLogLevel());

        for (String line : System.getProperty("example.lines", "").split("\\|")) {
            plugin.writeLog("HostExample", line);
        }
        plugin.uploadLogFile();
        outcomes.poll(30, TimeUnit.SECONDS);
    }
}
