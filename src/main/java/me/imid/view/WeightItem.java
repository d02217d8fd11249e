package me.imid.view;

/**
 * One weight record for WeightChartView2: its time ("yyyy-MM-dd HH:mm:ss") and value in kg.
 */
public class WeightItem {

	/**
	 * WeightChartView2 takes its label from characters 5 to 9, so keep this format.
	 */
	private String startTime;
	private float value;

	public WeightItem(String startTime, float value) {
		this.startTime = startTime;
		this.value = value;
	}

	public String getStartTime() {
		return startTime;
	}

	public float getValue() {
		return value;
	}
}
