package com.lanratra.ibraceletplus.smartwristband2.bean;

/**
 * One weight record as a bar of the trend graph: value in kg, start time "yyyy-MM-dd HH:mm:ss" and
 * colour.
 */
public class Bar {

	private int id;
	private String startTime;
	private int color;
	private float value;
	private String name;
	private String name2;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	/**
	 * name and name2 can be set but never read back here.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public void setName2(String name2) {
		this.name2 = name2;
	}

	@Override
	public String toString() {
		// Only id, start time and value are printed; the colour and both names are left out.
		return "Bar [id=" + id + ", startTime=" + startTime + ", value=" + value + "]";
	}
}
