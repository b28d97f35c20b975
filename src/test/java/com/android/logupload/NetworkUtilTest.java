package com.android.logupload;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {

    /** Makes a connected network of the given type the phone's active one. */
    static void useNetwork(Context context, int type) {
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    @Test
    public void isWifiConnectedOnlyOnWifi() {
        Context context = RuntimeEnvironment.getApplication();

        useNetwork(context, ConnectivityManager.TYPE_WIFI);
        assertTrue(NetworkUtil.isWifiConnected(context));

        useNetwork(context, ConnectivityManager.TYPE_MOBILE);
        assertFalse(NetworkUtil.isWifiConnected(context));
    }
}
