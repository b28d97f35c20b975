/*
 * Gson model of a response with code, message and data. The data part holds a data_key string and
 * a log_config object carrying the log level, presigned URL, expiry time and a report_log flag;
 * Gson sets the fields, and they are read through getters or, for the public ones, directly.
 */
package com.android.logupload.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UploadConfigResponse {
    @SerializedName("data")
    @Expose
    public Data data;
    @SerializedName("message")
    @Expose
    public String message;
    @SerializedName("code")
    @Expose
    public int code;

    public UploadConfigResponse() {
    }

    public Data getData() {
        return data;
    }

    public static class Data {

        @SerializedName("data_key")
        @Expose
        public String dataKey;
        @SerializedName("log_config")
        @Expose
        public LogConfig logConfig;

        public Data() {
        }

        public LogConfig getLogConfig() {
            return this.logConfig;
        }

        public static class LogConfig {

            /**
             * Keys absent from the JSON leave these primitives at their defaults: logLevel 0,
             * expireTime 0 and reportLog false.
             */
            @SerializedName("log_level")
            @Expose
            private int logLevel;
            @SerializedName("presigned_url")
            @Expose
            private String presignedURL;
            @SerializedName("expire_time")
            @Expose
            private long expireTime;
            @SerializedName("report_log")
            @Expose
            private boolean reportLog;

            public LogConfig() {
            }

            public boolean getReportLog() {
                return this.reportLog;
            }

            public String getPresignedURL() {
                return this.presignedURL;
            }

            public int getLogLevel() {
                return logLevel;
            }

            public long getExpireTime() {
                return expireTime;
            }

        }
    }
}
