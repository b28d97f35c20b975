/*
 * Sends a local file to a URL with one HTTP PUT on the calling thread and reports progress,
 * success or failure to an optional listener. The atomic uploading flag allows one upload at a
 * time per instance. A call made while another upload runs fails at once, and each later exit
 * clears the flag so a new call can start.
 */
package com.android.logupload;

import android.util.Log;

import com.android.linkboost.multi.LogPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileUploader {
    public LogPlugin.UploadStatusListener listener;
    public final AtomicBoolean uploading = new AtomicBoolean(false);

    public void upload(String url, String filePath, HashMap<String, String> headers) {
        // getAndSet tests and claims the flag in one step, so two threads calling together cannot
        // both start; the losing call leaves the flag true for the upload that is running.
        if (uploading.getAndSet(true)) {
            String msg = "uploadLog: Log upload is in progress";
            Log.w("FileUpload", msg);
            if (listener != null) {
                listener.onUploadFailed(msg);
            }
            return;
        }
        Log.d("FileUpload", "start upload log");
        // 文件位置
        File file = new File(filePath);
        // 服务器地址
        URL urlPath;
        try {
            urlPath = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onUploadFailed(e.getMessage());
            }
            // This return comes before the try whose finally clears the flag, so the flag is reset
            // here.
            uploading.set(false);
            return;
        }

        // HttpURLConnection实例
        HttpURLConnection connection = null;
        try {
            // 创建HttpURLConnection对象
            connection = (HttpURLConnection) urlPath.openConnection();
            // 设置请求方法为PUT
            connection.setRequestMethod("PUT");
            // 启用输出流
            connection.setDoOutput(true);
            // 设置请求头
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // Read before streaming; a missing file gives 0 here and then fails when its input
            // stream is opened.
            connection.setRequestProperty("Content-Length", String.valueOf(file.length()));
            // 补充headers
            if (headers != null) {
                for (String key : headers.keySet()) {
                    // Applied after the defaults, so a caller header with the same name replaces
                    // Content-Type or Content-Length.
                    connection.setRequestProperty(key, headers.get(key));
                }
            }
            // 获取输出流，准备发送数据; 读取文件. Both streams are closed on leaving this block, on
            // an IOException too.
            try (OutputStream os = connection.getOutputStream();
                 FileInputStream fileInputStream = new FileInputStream(file)) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                long totalBytesRead = 0;
                // Progress is reported after each chunk of up to 4096 bytes; a 10000-byte file
                // reports 4096, 8192 and 10000 against a total of 10000.
                while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                    os.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;
                    if (listener != null) {
                        listener.onUploadProgress(totalBytesRead, file.length());
                    }
                }
                // 刷新输出流
                os.flush();
            }
            // 获取服务器响应
            int responseCode = connection.getResponseCode();
            // Only 200 counts as success; 201, 204 and every other code are reported as failures.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                if (listener != null) {
                    listener.onUploadSuccess();
                }
            } else {
                Log.e("FileUpload", "uploadFile HTTP error code: " + responseCode);
                if (listener != null) {
                    listener.onUploadFailed("uploadFile HTTP error code: " + responseCode);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("FileUpload", "uploadFile Error sending PUT request: " + e.getMessage());
            if (listener != null) {
                listener.onUploadFailed("uploadFile Error sending PUT request: " + e.getMessage());
            }
        } finally {
            if (connection != null) {
                // 关闭连接
                connection.disconnect();
            }
            uploading.set(false);
        }
    }

    public void setUploadStatusListener(LogPlugin.UploadStatusListener listener) {
        this.listener = listener;
    }
}
