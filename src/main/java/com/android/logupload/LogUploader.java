/*
 * Writes log lines through XlogHelper and uploads a cached log file to a presigned URL, retrying
 * when an upload fails. getInstance keeps one lazily built instance; its constructor opens the log
 * store under logDir and registers the inner RetryListener with the FileUploader. uploadLogFile
 * works on a new thread: it flushes logs, picks a file name in the xlog folder, copies that file
 * into the upload folder and sends the copy. RetryListener receives the result and repeats the
 * stored URL and headers after a pause; on success it tells the caller's listener and deletes both
 * copies.
 */
package com.android.logupload;

import android.text.TextUtils;
import android.util.Log;

import com.android.linkboost.multi.LogPlugin;

import java.util.HashMap;

public class LogUploader extends LogClient {
    /**
     * Set on the first getInstance call; later calls return it and ignore their arguments.
     */
    public static LogUploader instance;
    /**
     * Paths are built by appending "xlog/" or "upload/" directly, so this must end with a path
     * separator.
     */
    public final String rootDir;
    public final FileUploader uploader;
    public LogPlugin.UploadStatusListener uploadListener;
    public String fileName;
    public int retryCount = 0;
    public HashMap<String, String> uploadHeaders;
    public String uploadUrl;

    public LogUploader(String logDir, long aliveSeconds, String publicKey) {
        uploader = new FileUploader();
        this.rootDir = logDir;
        XlogHelper.setConsoleLogOpen(false);
        XlogHelper.open(logDir, aliveSeconds, publicKey);
        // The uploader reports to RetryListener, not to the caller, so a failure can be retried
        // before the caller hears of it.
        uploader.setUploadStatusListener(new RetryListener());
    }

    public static LogClient getInstance(String logDir, long aliveSeconds, String publicKey) {
        if (instance == null) {
            instance = new LogUploader(logDir, aliveSeconds, publicKey);
        }
        return instance;
    }

    @Override
    public void wirteLog(String tag, String content) {
        XlogHelper.d(tag, content);
    }

    @Override
    public void uploadLogFile(String presignedUrl) {
        uploadLogFile(presignedUrl, null);
    }

    @Override
    public void uploadLogFile(String presignedUrl,
                              HashMap<String, String> headers) {
        // Runs off the calling thread. The URL and headers are stored so a retry can repeat
        // the same request.
        new Thread(() -> {
            uploadUrl = presignedUrl;
            uploadHeaders = headers;
            XlogHelper.flush(true);
            fileName = FileUtil.getUploadFileName(rootDir + "xlog/");
            // A null or empty name means there is no file to send; the caller's listener is told
            // directly, so no retry follows.
            if (TextUtils.isEmpty(fileName)) {
                String errMsg = "No valid cache logs";
                Log.e("UploadService", errMsg);
                if (uploadListener != null) {
                    uploadListener.onUploadFailed(errMsg);
                }
                return;
            }
            try {
                // Only the copy in upload/ is sent, which leaves the xlog/ file in place until a
                // success deletes both.
                if (FileUtil.copyFile(rootDir + "xlog/", fileName,
                        rootDir + "upload/", fileName)) {
                    uploader.upload(presignedUrl, rootDir + "upload/" + fileName, headers);
                } else {
                    String errMsg = "File copy failed";
                    Log.e("UploadService", errMsg);
                    if (uploadListener != null) {
                        uploadListener.onUploadFailed(errMsg);
                    }
                }
            } catch (Exception e) {
                if (uploadListener != null) {
                    uploadListener.onUploadFailed(e.getMessage());
                }
            }
        }).start();
    }

    @Override
    public void setUploadStatsListener(LogPlugin.UploadStatusListener listener) {
        uploadListener = listener;
    }

    // Forwards upload results to the caller's listener and retries failed uploads up to 3 times
    public class RetryListener implements LogPlugin.UploadStatusListener {
        @Override
        public void onUploadSuccess() {
            Log.i("UploadService", "onUploadSuccess");
            // The next request gets its own retries.
            retryCount = 0;
            if (uploadListener != null) {
                uploadListener.onUploadSuccess();
            }
            FileUtil.deleteCacheFile(rootDir + "xlog/",
                    fileName);
            FileUtil.deleteCacheFile(rootDir + "upload/",
                    fileName);
        }

        @Override
        public void onUploadFailed(String errMsg) {
            Log.e("UploadService", "onUploadFailed: " + errMsg);
            // Example: starting from 0, three failures raise the count to 1, 2 and 3, each
            // scheduling another try; the fourth failure sees 3, resets the count and reports to
            // the caller, so one request makes up to four attempts.
            if (retryCount < 3) {
                Log.w("UploadService", "Upload failed, start re-upload");
                retryCount++;
                // The retry waits on a thread of its own, so the failed upload releases the
                // uploader's in-progress flag before the retry claims it.
                new Thread(() -> {
                    try {
                        // After a one-second pause uploadLogFile runs again, flushing the logs and
                        // picking the file name afresh.
                        Thread.sleep(1000);
                        uploadLogFile(uploadUrl, uploadHeaders);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }).start();
            } else {
                Log.e("UploadService", "Retry failed: " + errMsg);
                retryCount = 0;
                if (uploadListener != null) {
                    uploadListener.onUploadFailed(errMsg);
                }
            }
        }

        @Override
        public void onUploadProgress(long progress, long max) {
            if (uploadListener != null) {
                uploadListener.onUploadProgress(progress, max);
            }
        }
    }
}
