/*
 * Gson request model. Each field is tagged @Expose and @SerializedName, so a Gson built to honour
 * @Expose writes it under the snake_case key data_key, file_name, uuid or demo_app; values come in
 * through setters only.
 */
package com.android.logupload.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UploadConfigRequest {
    @SerializedName("data_key")
    @Expose
    private String dataKey;
    @SerializedName("file_name")
    @Expose
    private String fileName;
    /**
     * The device id goes out under the key uuid.
     */
    @SerializedName("uuid")
    @Expose
    private String deviceId;
    @SerializedName("demo_app")
    @Expose
    private boolean demoApp;

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setDeviceId(String deviceID) {
        this.deviceId = deviceID;
    }

    public void setDemoApp(boolean demoApp) {
        this.demoApp = demoApp;
    }

    @Override
    public String toString() {
        return "UploadConfigRequest{" +
                "deviceId='" + deviceId + '\'' +
                ", dataKey='" + dataKey + '\'' +
                ", fileName='" + fileName + '\'' +
                ", demoApp=" + demoApp +
                '}';
    }
}
