package com.android.logupload;

import com.android.linkboost.multi.LogPlugin;

import java.util.HashMap;

/**
 * Abstract facade over the logging backend; callers get an instance only through getInstance.
 */
public abstract class LogClient {

    /**
     * 创建全局单例 LogClient 实例
     * @param logPath log文件路径
     * @param aliveSeconds log文件保存时长
     * @param publicKey log文件加密公钥
     * @return LogClient
     */
    public static LogClient getInstance(String logPath, long aliveSeconds, String publicKey) {
        // Delegates to LogUploader.getInstance and passes the arguments through unchanged.
        return LogUploader.getInstance(logPath, aliveSeconds, publicKey);
    }

    /**
     * 输出log
     * @param tag   日志标签
     * @param log   待输出的日志
     */
    public abstract void wirteLog(String tag, String log);

    /**
     * 上传日志
     */
    public abstract void uploadLogFile(String uploadUrl);

    /**
     * 上传日志
     */
    public abstract void uploadLogFile(String uploadUrl, HashMap<String, String> headers);

    /**
     * 设置上传日志状态监听器
     */
    public abstract void setUploadStatsListener(LogPlugin.UploadStatusListener uploadStatsListener);

}
