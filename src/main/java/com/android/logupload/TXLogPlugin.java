/*
 * Links the log writer to a remote upload service. init picks a config endpoint, fetches a log
 * config by posting the device ID and data key, and uploads any cached log large enough. The
 * fetched mLogConfig is shared state: getLogLevel reads it, the upload checks read it, and it is
 * refreshed when missing or expired. checkConfig runs the Wi-Fi and config checks on a new thread,
 * and uploadLogFile then sends the file through the log client to a presigned URL.
 */
package com.android.logupload;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.linkboost.multi.LogPlugin;
import com.android.logupload.model.UploadConfigRequest;
import com.android.logupload.model.UploadConfigResponse;
import com.google.gson.Gson;

public class TXLogPlugin implements LogPlugin {
  private final Context mContext;
  private final boolean mIsWifiOnly;
  private String mUrl;
  private final String mLogPath;
  private final LogClient mLogClient;
  private final Gson mGson;
  private final HttpClientWrapper mHttpClient;
  private LogPlugin.UploadStatusListener mUploadStatsListener;
  private UploadConfigResponse.Data.LogConfig mLogConfig;
  /**
   * 3 * 24 * 60 * 60 = 259200 seconds, passed to the log client as how long log files are kept.
   */
  public static final int EXPIRED_SECONDS = 3 * 24 * 60 * 60;
  public static final String PUB_KEY =
      "8652094b75e0adcdd6d1a6d6858be65ee0523ec30401fd8e3f673cad3abc9327b14ac9b033767e0cab2390cdc52feae2750f4d2b886d038d9f15133bbb34d095";
  private String mDataKey;
  private String mDeviceId;
  private static final String TAG = "TXLogPlugin";
  private static final long MINIMUM_FILE_LENGTH = 1024L;

  public TXLogPlugin(Context context, String deviceId, String dataKey, boolean isWifiOnly) {
    Log.i(TAG, "deviceId:" + deviceId + " isWifiOnly:" + isWifiOnly);
    mContext = context;
    mIsWifiOnly = isWifiOnly;
    mDataKey = dataKey;
    mDeviceId = deviceId;
    mGson = new Gson();
    // Connect timeout is 10 seconds; read and write are 0, which OkHttp treats as no limit.
    mHttpClient = new HttpClientWrapper(10, 0, 0);
    mLogPath = mContext.getExternalFilesDir(null).getPath() + "/log/";
    mLogClient = LogClient.getInstance(mLogPath, EXPIRED_SECONDS, PUB_KEY);
  }

  /**
   * Check and upload cached logs
   */
  private void upLoadLogCacheIfNeed() {
    // check if need upload
    String uploadFileName = FileUtil.getUploadFileName(mLogPath + "xlog/");
    // With no file found the name is "", so the path is the xlog directory itself, getFileLength
    // returns 0 and the upload is skipped.
    long length = FileUtil.getFileLength(mLogPath + "xlog/" + uploadFileName);
    if (length >= MINIMUM_FILE_LENGTH) {
      Log.i(TAG, "upLoadLogCacheIfNeed:Start uploading cache logs");
      checkConfig(0);
    } else {
      Log.i(TAG, "There is no cached log file that needs to be uploaded or the length of the log file is less than 1 KB");
    }
  }

  /**
   * Initialize upload configuration
   */
  private void initUploadConfig() {
    try {
      UploadConfigRequest request = new UploadConfigRequest();
      request.setDeviceId(mDeviceId);
      request.setDataKey(mDataKey);
      if (!TextUtils.isEmpty(mContext.getPackageName())
          && mContext.getPackageName().equals("com.tencent.linkboost")) {
        request.setDemoApp(true);
      }
      // Example: data key "abcdef99" at 1000 epoch seconds gives "acc_log_abcdef1000.xlog"; a key
      // shorter than six characters adds no prefix.
      String prefix = mDataKey != null && mDataKey.length() >= 6 ? mDataKey.substring(0, 6) : "";
      request.setFileName("acc_log_" + prefix + System.currentTimeMillis() / 1000 + ".xlog");
      String body = mGson.toJson(request);
      // A blocking call on the calling thread; mUrl is set in init.
      String resp = mHttpClient.postJson(mUrl, body);
      Log.i(TAG, "initUploadConfig "+" request: " + request + " response:" + resp + " url:"+ mUrl);
      writeLog(TAG, "initUploadConfig: " + resp);
      UploadConfigResponse response = mGson.fromJson(resp, UploadConfigResponse.class);
      // A null response or missing data keeps any earlier config.
      if (response != null && response.getData() != null) {
        mLogConfig = response.getData().getLogConfig();
      }
    } catch (Exception e) {
      e.printStackTrace();
      if (mUploadStatsListener != null) {
        mUploadStatsListener.onUploadFailed("initUploadConfig:" + e.getMessage());
      }
    }
  }

  /**
   * Check if the service configuration meets the upload conditions
   */
  private boolean isConfigMeetUploadCondition() {
    return (mLogConfig != null && mLogConfig.getReportLog());
  }

  @Override
  public void setDataKey(String deviceId, String dataKey) {
    mDataKey = dataKey;
    mDeviceId = deviceId;
  }

  @Override
  public void init(int env) {
    // Values other than 0, -1 and -2 leave mUrl unchanged.
    switch (env) {
      case 0:
        mUrl = "https://reg-rest.multipath.example/mp/getLogConfig";
        break;
      case -1:
        mUrl = "https://reg-rest-test.multipath.example/mp/getLogConfig";
        break;
      case -2:
        mUrl = "https://reg-rest-pre.multipath.example/mp/getLogConfig";
        break;
    }
    // The config is fetched first because the cached-log upload this starts needs mLogConfig.
    initUploadConfig();
    upLoadLogCacheIfNeed();
  }

  @Override
  public int getLogLevel() {
    if (mLogConfig != null && mLogConfig.getReportLog()) {
      return mLogConfig.getLogLevel();
    }
    // -1 is returned when there is no config or reportLog is false.
    return -1;
  }

  @Override
  public void writeLog(String tag, String msg) {
    if (mLogClient != null) {
      mLogClient.wirteLog(tag, msg);
    }
  }

  @Override
  public void uploadLogFile() {
    // expireTime is compared with the current time in epoch seconds.
    if (mLogConfig == null || mLogConfig.getExpireTime() < (System.currentTimeMillis() / 1000)) {
      // 过期，刷新配置
      initUploadConfig();
    }
    if (mLogClient == null || mLogConfig == null) {
      String msg = "Invalid service configuration";
      Log.e(TAG, msg);
      if (mUploadStatsListener != null) {
        mUploadStatsListener.onUploadFailed(msg);
      }
      return;
    }
    String presignedURL = mLogConfig.getPresignedURL();
    presignedURL = presignedURL.replace("\\u0026", "&");
    mLogClient.uploadLogFile(presignedURL);
  }

  @Override
  public void checkConfig(long delayTime) {
    new Thread(() -> {
      if (delayTime > 0) {
        try {
          // delayTime is in milliseconds.
          Thread.sleep(delayTime);
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
      }
      if (mIsWifiOnly && !NetworkUtil.isWifiConnected(mContext)) {
        String msg = "No network available or currently on a cellular network";
        Log.e(TAG, msg);
        if (mUploadStatsListener != null) {
          mUploadStatsListener.onUploadFailed(msg);
        }
        return;
      }
      if (!isConfigMeetUploadCondition()) {
        String msg = "The service configuration does not meet the upload conditions";
        Log.e(TAG, msg);
        if (mUploadStatsListener != null) {
          mUploadStatsListener.onUploadFailed(msg);
        }
        return;
      }
      uploadLogFile();
    }).start();
  }

  @Override
  public void setUploadStatsListener(LogPlugin.UploadStatusListener uploadStatsListener) {
    mUploadStatsListener = uploadStatsListener;
    // Passing the listener on means failures from the log client and from this class reach the
    // same listener.
    if (mLogClient != null) {
      mLogClient.setUploadStatsListener(uploadStatsListener);
    }
  }
}
