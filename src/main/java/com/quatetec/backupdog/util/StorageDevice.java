package com.quatetec.backupdog.util;

import com.quatetec.backupdog.CustomApplication;
import com.quatetec.backupdog.R;

import java.io.Serializable;

public class StorageDevice implements Serializable {

    public static final String hddName = CustomApplication.getContext().getResources().getString(R.string.value_device_name_hdd);
    public static final String sdName = CustomApplication.getContext().getResources().getString(R.string.value_device_name_sd);
    public static final String localName = CustomApplication.getContext().getResources().getString(R.string.value_device_name_local);
    public static final String otgName = CustomApplication.getContext().getResources().getString(R.string.value_device_name_otg);

    private String name = "";
    private String label = "";
    private String deviceId = "";
    private int type = 0;
    private String path = "/";
    private String model = "";
    private String password = "";
    private String manufacturer = "";
    private String serial = "";

    public StorageDevice(String name, String label) {
        this.name = name;
        this.label = label;
    }

    @Override
    public String toString() {
        return label != null ? label : "";
    }

    public String getDeviceId() {
        return deviceId != null ? deviceId : "";
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getType() {
        return type;
    }

    // 0: 本地 1: 硬盘 2: SD卡 3: OTG
    public String getTypeName() {
        return type == 0 ? localName : type == 2 ? sdName : type == 1 ? hddName : type == 3 ? otgName : "";
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPath() {
        return path != null ? path : "";
    }

    public void setPath(String path) {
        this.path = path;
        if (!this.path.endsWith("/")) {
            this.path += "/";
        }
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getSummary() {
        return (manufacturer.isEmpty() || model.isEmpty()) ? "" : manufacturer + " / " + model;
    }

}
