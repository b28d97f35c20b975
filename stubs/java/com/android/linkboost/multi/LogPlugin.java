/*
 * Stand-in for the plug-in interface of the networking SDK that loads this library (the host),
 * which cannot be had here: only the members that the plug-in overrides and calls.
 */
package com.android.linkboost.multi;

public interface LogPlugin {
    void setDataKey(String deviceId, String dataKey);

    void init(int env);

    int getLogLevel();

    void writeLog(String tag, String msg);

    void uploadLogFile();

    void checkConfig(long delayTime);

    void setUploadStatsListener(UploadStatusListener uploadStatsListener);

    interface UploadStatusListener {
        void onUploadSuccess();

        void onUploadFailed(String errMsg);

        void onUploadProgress(long progress, long max);
    }
}
