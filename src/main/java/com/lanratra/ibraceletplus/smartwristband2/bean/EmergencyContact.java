/*
 * Holds a contact's serial number, name and phone as public fields set by the constructor; nothing
 * validates the phone string.
 */
package com.lanratra.ibraceletplus.smartwristband2.bean;

public class EmergencyContact {
    public int serialnumber;
    public String name;
    public String phone;

    public EmergencyContact(int serialnumber, String name, String phone) {
        this.serialnumber = serialnumber;
        this.name = name;
        this.phone = phone;
    }
}
