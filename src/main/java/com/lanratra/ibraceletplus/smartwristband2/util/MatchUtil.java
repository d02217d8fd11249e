/*
 * Answers capability questions about wristband models by checking a model code against hard-coded
 * lists, and reads the stored firmware version of the bound device. Almost every check calls
 * contains, which compares case-insensitively and returns true on the first match. supportCustom
 * instead compares exactly and also needs a numeric status, and IsOneMinute first cuts the code
 * out of a longer item number. Methods named notSupport… return true when the feature is absent,
 * and supportMinHeart negates its lookup. No state is kept between calls.
 */
package com.lanratra.ibraceletplus.smartwristband2.util;

import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;

public class MatchUtil {

	/**
	 * Removes the colons from the BLE address of the stored device record and uses the result as a
	 * key suffix, so "AA:BB:CC:DD:EE:FF" is looked up as "device_fw_AABBCCDDEEFF". The record
	 * returned by getBleDeviceInfo is used without a null check, so a device record must exist.
	 */
	public static String getdeviceVersion() {
		BleDeviceItem item = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		String address = item.getBleDeviceAddress();
		String mac = address != null ? address.replaceAll(":", "") : "";
		return IBraceletplusSQLiteHelper.getRunningData(null,
				"device_fw_" + mac, "");
	}

	/**
	 * Scans the list from the start and stops at the first entry that equals itemNo, ignoring
	 * case, so "s4c_" matches "S4C_". itemNo is the receiver of the comparison and must be
	 * non-null. An empty list returns false.
	 */
	private static boolean contains(String[] modelList, String itemNo) {
		boolean isSameItem = false;
		for (int i = 0; i < modelList.length; i++) {
			if (itemNo.equalsIgnoreCase(modelList[i])) {
				isSameItem = true;
				break;
			}
		}
		return isSameItem;
	}
	
	/**
	 * Only S4C_ and S4D_ pass, compared without regard to case through contains.
	 */
	public static boolean supportGps(String itemNo) {
		String[] modelList2 = { "S4C_", "S4D_" };
		return contains(modelList2,itemNo);

	}

	/**
	 * The model test uses exact, case-sensitive equals rather than contains. For any other model
	 * the array stays empty, the loop never runs and the result is false. For S4C_ or S4D_ the
	 * result is true only when status equals one of the twelve listed values: 0x41 gives true,
	 * 0x44 gives false.
	 */
	public static boolean supportCustom(String itemNo, int status) {

		boolean isEnable = false;
		int[] modelList2 = {};
		if (itemNo.equals("S4C_") || itemNo.equals("S4D_")) {
			modelList2 = new int[] { 0x40, 0x41, 0x42, 0x43, 0x84, 0x85, 0x86,
					0x88, 0x89, 0x8A, 0x8B, 0x8C };
		}
		for (int i = 0; i < modelList2.length; i++) {
			if (status == modelList2[i]) {
				isEnable = true;
				break;
			}
		}
		return isEnable;

	}

	/**
	 * 需要支持多运动数据的手表，10分钟上报久坐.返回true则需要上报1分钟的久坐
	 * */
	public static boolean IsOneMinute(String itemNo) {
		// Takes characters 4 to 7 of the full item number, so "XXXXS3+Gyy" yields "S3+G". itemNo
		// needs at least 8 characters, or substring throws StringIndexOutOfBoundsException.
		String type = itemNo.substring(4, 8);
		String[] modelList2 = new String[] { "E09_", "S1+_", "S1+A","S1+B", "S1+C", "S1+D",
				"S1+E", "S2B_", "S3+_", "S3+A", "S3+B", "S3+C", "S3+D", "S3+E", "S3+G", "S3+H",
				"S3+I", "S3+J", "S3+K", "S3+L", "S4__", "S4C_", "S4D_", "S4A_", "S5__", "S5+A" ,
				"S6__", "S6A_","S6B_", "S7__", "S7A_", "S8__", "S8A_" };

		return contains(modelList2,type);
	}

	// 是否支持震动
	public static boolean supportVibrate(String itemNo) {
		String[] modelList2 = new String[] { "S2B_","S2A_", "S2B+", "S1+_", "S1+A","S1+B", "S1+C",
				"S1+E", "S1+D", "S3+_", "S3+A", "S3+B", "S3+C", "S3+D",
				"S3+E", "S3+G", "S3+H", "S3+I", "S3+J", "S3+K", "S3+L" ,"S4__", "S4C_", 
				"S4A_","S5+_", "S5+A","S6__", "S6A_", "S6B_", "S7__", "S7A_", "S8__", "S8A_"};
		return contains(modelList2,itemNo);
	}

	// 是否不支持游泳提醒
	public static boolean notSupportSwim(String itemNo) {

		// A true result here means the swim reminder is not supported, which is the opposite sense
		// to the support… methods.
		String[] modelList = { "S1+_","S1+A", "S1+B","S1+C", 
				"S1+E", "S1+D", "S3+_", "S3+A", "S3+B",
				"S3+C", "S3+D", "S3+E", "S3+G", "S3+H", 
				"S3+I", "S3+J", "S3+K", "S3+L", "S4__", "S4C_", "S4C_", "S4A_",
				"S7__", "S7A_", "S8__", "S8A_", "S2B+", "S5+_", "S6__", "S6A_", "S6B_",
				"S5+A"};
		return contains(modelList,itemNo);
	}

	// 多种运动数据
	public static boolean supportMoreSport(String itemNo) {

		String[] modelList1 = { "E09_", "S1+_","S1+A", "S1+B", "S1+C", 
				"S1+E", "S1+D", "S3+_", "S3+A", "S3+B",
				"S3+C", "S3+D", "S3+E", "S3+G", "S3+H", 
				"S3+I", "S3+J", "S3+K", "S3+L", "S4__", "S4A_",
				"S7__", "S7A_", "S8__", "S8A_", "S2B+", "S5+_", "S6__", "S6A_", "S6B_",
				"S5+A" };
		return contains(modelList1,itemNo);

	}
	
	/**
	 * 支持女性模块
	 */
	public static boolean supportFemale(String itemNo){
		String[] modelList2 = new String[] { "S3+G", "S3+H", "S3+I", "S3+J",
				 "S3+K", "S1+A","S1+B", "S1+C",
				"S1+E", "S1+D", "S4__", "S4C_", "S4D_", "S4A_",
				"S7__", "S7A_", "S8__", "S8A_", "S2B+", "S5+_", "S6__", "S6A_",
				"S5+A"};
		return contains(modelList2,itemNo);
	}
	
	/**
	 * 是否支持发送三种状态的来电信息
	 */
	public static boolean supportNotify3(String itemNo){
		String[] modelList = { "S1+_", "S1+A", "S1+B","S1+C", 
				"S1+E", "S1+D", "S3+_", "S3+A", "S3+B",
				"S3+C", "S3+D", "S3+E", "S3+G", "S3+H", 
				"S3+I", "S3+J", "S3+K", "S3+L", "S4__", "S4C_", "S4D_","S4A_",
				"S7__", "S7A_", "S8__", "S8A_", "S2B+", "S5+_", "S6__", "S6A_", "S6B_",
				"S5+A"};
		return contains(modelList,itemNo);
	}
	
	/**
	 * 是否支持音乐控制
	 */
	public static boolean supportMusic(String itemNo){
		String[] modelList = { "S1+B","S1+C", "S1+E", "S1+D", 
				"S3+H", "S3+I", "S3+K", 
				"S4__", "S4C_", "S4D_", "S4A_",
				"S7__", "S7A_", "S8__", "S8A_", "S2B+", "S5+_", "S6__", "S6A_", "S6B_",
				"S5+A"};
		return contains(modelList,itemNo);
	}

	/**
	 * 支持自定义运动菜单
	 */
	public static boolean supportCustomUi(String itemNo) {
		String[] modelList = { "S1+B","S1+A", "S1+C", "S1+E", "S1+D", "S3+G", "S3+H", "S3+I",
				"S3+J", "S3+K", "S4__", "S4C_", "S4D_", "S4A_","S7__", "S7A_", "S8__", "S8A_",
				"S2B+", "S5+_", "S6__", "S6A_", "S6B_","S5+A"};
		return contains(modelList,itemNo);

	}

	// 是否显示日期
	public static boolean supportDate(String itemNo) {
		String[] modelList = { "S4__","S4C_", "S4D_", "S4A_","S7__", "S7A_", "S8__",
				"S8A_", "S6__", "S6A_", "S6B_", "S5+A" };
		return contains(modelList,itemNo);
	}

	public static boolean supportBright(String itemNo) {
		String[] modelList = { "S4C_","S4C_"};
		return contains(modelList,itemNo);
	}

	// 是否不支持找回功能
	public static boolean notSupportLost(String itemNo) {
		// A true result means the find-device feature is absent for this model.
		String[] modelList = { "S1+_", "S1+A", "S1+B","S1+C", 
				"S1+E", "S1+D", "S3+G", "S3+H",
				"S3+I", "S3+J", "S3+K", "S4__", "S4C_", "S4C_","S4A_",
				"S7__", "S7A_", "S8__", "S8A_", "S2B_", "S2B+", "S5+_", "S6__", "S6A_",
				"S6B_","S5+A"};
		return contains(modelList,itemNo);

	}
	
	public static boolean isShowHeartTest(String itemNo){
		String[] modelList = { "E08_","E08A", "S1__", "S3__","S3B_","S3C_","S3D_","S5__","S1A_",
				"S1+_", "S1+A","S1+B", "S1+C","S1+E", "S1+D", "S3+_", "S3+A", "S3+B",
				"S3+C", "S3+D", "S3+E", "S3+G", "S3+H",
				"S3+I", "S3+J", "S3+K", "S3+L","S3E_",  "S2A_", "S2B_", "S4__", "S4C_", "S4D_",
				"S4A_", "S7__", "S7A_", "S8__", "S8A_",  "S2B+", "S5+_",
				"S5+A", "S6__", "S6A_", "S6B_"};
		return contains(modelList,itemNo);
	}

	public static boolean isShowBloodpressTest(String itemNo) {
		String[] modelList = { "E09_", "E08A", "S1+_", "S1+D", "S3+_", "S3+J",
				"S3+K", "S4A_", "S7A_", "S8A_", "S6A_","S3+L"};
		return contains(modelList,itemNo);
	}

	/**
	 * Negates the lookup, so every code other than E08_ and E08A returns true, including unknown
	 * codes.
	 */
	public static boolean supportMinHeart(String itemNo) {
		String[] modelList = { "E08_", "E08A" };
		return !contains(modelList,itemNo);
	}
	
}
