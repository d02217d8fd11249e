package com.lanratra.ibraceletplus.smartwristband2.bean;

/**
 * A band: its name, MAC address, nickname, signal strength (dBm) and type. A new item has no
 * address. The bind date given to the constructor is not kept; nothing reads it.
 */
public class BleDeviceItem {

	private String bleDeviceName;
	private String bleDeviceAddress;
	private String nickname;
	private int rssi;
	private String type;

	/**
	 * Leaves the address null, which KeepAliveService reads as no band bound, and rssi 0.
	 */
	public BleDeviceItem() {
	}

	public BleDeviceItem(String bleDeviceName, String bleDeviceAddress, String nickname, String bindedDate, int rssi, String type) {
		this.bleDeviceName = bleDeviceName;
		this.bleDeviceAddress = bleDeviceAddress;
		this.nickname = nickname;
		this.rssi = rssi;
		this.type = type;
	}

	public String getBleDeviceName() {
		return bleDeviceName;
	}

	public void setBleDeviceName(String bleDeviceName) {
		this.bleDeviceName = bleDeviceName;
	}

	public String getBleDeviceAddress() {
		return bleDeviceAddress;
	}

	public void setBleDeviceAddress(String bleDeviceAddress) {
		this.bleDeviceAddress = bleDeviceAddress;
	}

	/**
	 * The nickname has no setter, so only the full constructor sets it.
	 */
	public String getNickname() {
		return nickname;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	/**
	 * type can be set but not read back here.
	 */
	public void setType(String type) {
		this.type = type;
	}
}
