// Stands in for the Baidu location SDK's LocationClientOption. The stand-in client uses the interval
// (scan span) and reports the coordinate type back; the other settings have nothing to change here.
package com.baidu.location;

public class LocationClientOption {
    int scanSpan;
    String coorType = "gcj02";

    public void setOpenGps(boolean openGps) {
    }

    public void setLocationMode(LocationMode mode) {
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean needAddress) {
    }

    public void setIgnoreKillProcess(boolean ignoreKillProcess) {
    }

    public enum LocationMode {
        Hight_Accuracy, Device_Sensors
    }
}
