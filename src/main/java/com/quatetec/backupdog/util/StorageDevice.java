/*
 * Describes one storage volume for display. The id and label are fixed at construction; the object
 * also holds a title and a numeric type whose localized name comes from the app's string
 * resources. The root path is kept with a trailing slash, and capacity, used and available space
 * are stored as preformatted text. getSummary joins used and capacity as "used / capacity".
 */
package com.quatetec.backupdog.util;

import com.quatetec.backupdog.CustomApplication;
import com.quatetec.backupdog.R;

import java.io.Serializable;

public class StorageDevice implements Serializable {

    /**
     * These names are read once, when the class is first loaded, so CustomApplication.getContext()
     * must already return a context at that point. Later locale changes are not reflected.
     */
    public static final String hddName = CustomApplication.getContext().getResources().getString(R.string.value_device_name_hdd);
    public static final String sdName = CustomApplication.getContext().getResources().getString(R.string.value_device_name_sd);
    public static final String localName = CustomApplication.getContext().getResources().getString(R.string.value_device_name_local);
    public static final String otgName = CustomApplication.getContext().getResources().getString(R.string.value_device_name_otg);

    private String id = "";
    private String label = "";
    private String title = "";
    private int type = 0;
    private String path = "/";
    private String capacity = "";
    private String available = "";
    private String used = "";
    private String fileSystemType = "";

    public StorageDevice(String id, String label) {
        this.id = id;
        this.label = label;
    }

    @Override
    public String toString() {
        return label != null ? label : "";
    }

    public String getTitle() {
        return title != null ? title : "";
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAvailable(String available) {
        this.available = available;
    }

    public int getType() {
        return type;
    }

    // 0: 本地 1: 硬盘 2: SD卡 3: OTG
    public String getTypeName() {
        // Any type code outside 0 to 3 gives an empty name.
        return type == 0 ? localName : type == 2 ? sdName : type == 1 ? hddName : type == 3 ? otgName : "";
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPath() {
        return path != null ? path : "";
    }

    /**
     * For example, /storage/sd becomes /storage/sd/. A null argument throws NullPointerException
     * at endsWith.
     */
    public void setPath(String path) {
        this.path = path;
        if (!this.path.endsWith("/")) {
            this.path += "/";
        }
    }

    public void setCapacity(String capacity) {
        this.capacity = capacity;
    }

    public void setUsed(String used) {
        this.used = used;
    }

    public void setFileSystemType(String fileSystemType) {
        this.fileSystemType = fileSystemType;
    }

    public String getSummary() {
        // Empty unless both parts were set. For example, "3 GB" and "32 GB" give "3 GB / 32 GB".
        return (used.isEmpty() || capacity.isEmpty()) ? "" : used + " / " + capacity;
    }

}
