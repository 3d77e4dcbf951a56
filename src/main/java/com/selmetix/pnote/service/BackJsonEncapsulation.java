/*
 * Builds by string concatenation the JSON messages reported for device events, each with a numeric
 * cmd naming the message kind and a state always set to 0, and logs each result before returning
 * it. Every value, numbers and booleans included, is written as a quoted JSON string. Text values
 * pass through escape first, so quotes, backslashes and control characters cannot break the
 * document.
 */
package com.selmetix.pnote.service;

import android.content.Context;

import com.selmetix.pnote.bean.PenFileInfo;
import com.selmetix.pnote.util.PNoteLogger;

import java.util.List;

public class BackJsonEncapsulation {

	// Escapes quotes, backslashes and control characters for use inside a JSON string value
	private static String escape(String value) {
		// Null passes straight through, and the concatenation then writes the word null inside the
		// quotes, as in "name":"null".
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Reply for a device found during a scan, with productType printed as a quoted decimal string.
	 */
	public static String backSeachJson(String name, String address, int productType) {

		// Every builder follows this shape: the cmd and state header, then the data fields, with
		// the closing braces appended last. A missing comma or brace in any of them leaves the
		// string unparseable.
		String result = "{\"cmd\":\"1\",\"state\":\"" + 0 + "\",\"data\":{\"productType\":\"" + productType + "\",";
		result = result + "\"name\":\"" + escape(name) + "\",";
		result = result + "\"address\":\"" + escape(address) + "\"";
		result = result + "}}";
		PNoteLogger.e("返回搜索到的设备结果：" + result);
		return result;
	}

	public static String backConnectJson(String name, String address, boolean state) {

		// The boolean becomes "true" or "false" inside quotes, not a JSON boolean.
		String result = "{\"cmd\":\"2\",\"state\":\"" + 0 + "\",\"data\":{\"connect_state\":\"" + state + "\",";
		result = result + "\"name\":\"" + escape(name) + "\",";
		result = result + "\"address\":\"" + escape(address) + "\"";
		result = result + "}}";
		PNoteLogger.e("设备状态：" + result);
		return result;
	}

	/**
	 * The context and text parameters are not used; only type and fileName reach the output.
	 */
	public static String backRecordJson(Context context, String text, int type, String fileName) {

		String result = "{\"cmd\":\"3\",\"state\":\"" + 0 + "\",\"data\":{\"record_state\":\"" + type + "\",";
		result = result + "\"fileName\":\"" + escape(fileName) + "\"";
		result = result + "}}";
		PNoteLogger.e("录音状态：" + result);
		return result;
	}

	/**
	 * Builds a JSON array with one object per file, putting a comma after every object except the
	 * last, so an empty list yields "data":[]; for example, one entry gives
	 * {"size":"1024","time":"5","name":"a.opus"}.
	 */
	public static String backRecordFileJson(List<PenFileInfo> fileInfos, int finish) {

		// finish sits at the top level beside data, not inside it.
		String result = "{\"cmd\":\"4\",\"state\":\"" + 0 + "\",\"finish\":\"" + finish + "\",\"data\":[";
		for (int i = 0; i < fileInfos.size(); i++) {
			result += "{";
			PenFileInfo info = fileInfos.get(i);
			result = result + "\"size\":\"" + info.storage + "\",";
			result = result + "\"time\":\"" + info.time + "\",";
			result = result + "\"name\":\"" + escape(info.name) + "\"";
			if (i == fileInfos.size() - 1) {
				result += "}";
			} else {
				result += "},";
			}
		}
		result += "]}";
		PNoteLogger.e("录音文件列表：" + result);
		return result;
	}

	/**
	 * context and progress are not used. The name field is left out entirely when fileName is
	 * null, rather than written as null.
	 */
	public static String backRecordTransferJson(Context context, int type, String fileName, int progress) {

		String result = "";
		if (fileName != null) {
			result = "{\"cmd\":\"5\",\"state\":\"" + 0 + "\",\"data\":{\"name\":\"" + escape(fileName) + "\",";
		} else {
			result = "{\"cmd\":\"5\",\"state\":\"" + 0 + "\",\"data\":{";
		}
		result = result + "\"record_file_state\":\"" + type + "\"";
		result = result + "}}";
		PNoteLogger.e("录音文件传输状态：" + result);
		return result;
	}

	public static String backCbcJson(int cbc) {

		String result = "{\"cmd\":\"6\",\"state\":\"" + 0 + "\",\"data\":{\"cbc\":\"" + cbc + "\"";
		result = result + "}}";
		PNoteLogger.e("CBC电池电量：" + result);
		return result;
	}

	public static String backSnJson(String sn) {

		String result = "{\"cmd\":\"7\",\"state\":\"" + 0 + "\",\"data\":{\"sn\":\"" + escape(sn) + "\"";
		result = result + "}}";
		PNoteLogger.e("SN：" + result);
		return result;
	}

	public static String deviceRecordBtnEventJson(int type) {

		// Reports a record-button event from the device under cmd 8, with type written unchanged.
		String result = "{\"cmd\":\"8\",\"state\":\"" + 0 + "\",\"data\":{\"event\":\"" + type + "\"";
		result = result + "}}";
		PNoteLogger.e("录音笔按键录音状态：" + result);
		return result;

	}

	public static String backRecordStateStateJson(String state) {

		String result = "{\"cmd\":\"9\",\"state\":\"" + 0 + "\",\"data\":{\"recordState\":\"" + escape(state) + "\"";
		result = result + "}}";
		PNoteLogger.e("当前录音笔录音状态：" + result);
		return result;

	}

	/**
	 * recordTime and fileLength are passed through unchanged, in whatever units the caller uses.
	 */
	public static String backRecordTimeJson(int time, int length) {

		String result = "{\"cmd\":\"10\",\"state\":\"" + 0 + "\",\"data\":{\"recordTime\":\"" + time + "\",";
		result += "\"fileLength\":\"" + length + "\"";
		result += "}}";
		PNoteLogger.e("当前录音时长状态：" + result);
		return result;
	}

	public static String backRecordNameJson(String name) {

		String result = "{\"cmd\":\"11\",\"state\":\"" + 0 + "\",\"data\":{\"recordName\":\"" + escape(name) + "\"";
		result = result + "}}";
		PNoteLogger.e("当前录音文件名称：" + result);
		return result;
	}

	public static String backWiFiStateJson(int state, String wifiName) {

		String result = "";
		// The wifiName field appears only for a non-empty name; both null and "" produce just
		// wifi_state, as in {"cmd":"12","state":"0","data":{"wifi_state":"1"}}.
		if (wifiName != null && wifiName.length() > 0) {
			result = "{\"cmd\":\"12\",\"state\":\"" + 0 + "\",\"data\":{\"wifiName\":\"" + escape(wifiName) + "\",";

		} else {
			result = "{\"cmd\":\"12\",\"state\":\"" + 0 + "\",\"data\":{";
		}
		result += "\"wifi_state\":\"" + state + "\"}}";
		PNoteLogger.e("录音笔WiFi状态：" + result);
		return result;
	}

	/**
	 * Reports remaining and total space as given, with no unit conversion.
	 */
	public static String backSpaceJson(int residue, int total) {

		String result = "{\"cmd\":\"13\",\"state\":\"" + 0 + "\",\"data\":{\"residueSpace\":\"" + residue + "\",";
		result = result + "\"totalSpace\":\"" + total + "\"";
		result = result + "}}";
		PNoteLogger.e("容量：" + result);
		return result;
	}

	public static String backDeleteJson(int state) {

		String result = "{\"cmd\":\"14\",\"state\":\"" + 0 + "\",\"data\":{\"delete_state\":\"" + state + "\"";
		result = result + "}}";
		PNoteLogger.e("删除结果：" + result);
		return result;
	}

	public static String backGainJson(int gain) {

		String result = "{\"cmd\":\"15\",\"state\":\"" + 0 + "\",\"data\":{\"gain\":\"" + gain + "\"";
		result = result + "}}";
		PNoteLogger.e("当前增益：" + result);
		return result;
	}

	/**
	 * Has the same shape as backGainJson but uses cmd 16 and the key gain_state, so the read reply
	 * and the set reply differ only in those two.
	 */
	public static String backSetGainJson(int gain) {

		String result = "{\"cmd\":\"16\",\"state\":\"" + 0 + "\",\"data\":{\"gain_state\":\"" + gain + "\"";
		result = result + "}}";
		PNoteLogger.e("设置增益结果：" + result);
		return result;
	}

	// 获取固件版本号
	public static String backGetVersionJson(String versionName) {

		String result = "{\"cmd\":\"17\",\"state\":\"" + 0 + "\",\"data\":{\"version\":\"" + escape(versionName) + "\"";
		result = result + "}}";
		PNoteLogger.e("获取固件版本号：" + result);
		return result;
	}

	// 获取固件版本号Code
	public static String backGetVersionCodeJson(String versionCode) {

		String result = "{\"cmd\":\"18\",\"state\":\"" + 0 + "\",\"data\":{\"versionCode\":\"" + escape(versionCode) + "\"";
		result = result + "}}";
		PNoteLogger.e("获取固件版本号Code ：" + result);
		return result;
	}

	// 进入升级模式返回
	public static String backGoToJson(int state) {

		String result = "{\"cmd\":\"19\",\"state\":\"" + 0 + "\",\"data\":{\"prepareState\":\"" + state + "\"";
		result = result + "}}";
		PNoteLogger.e("进入升级模式 ：" + result);
		return result;
	}

	// 发送的数据进度
	public static String backDataReceiveProgressJson(int progress, int total) {

		// progress and total are sent as separate fields; no percentage is computed here.
		String result = "{\"cmd\":\"20\",\"state\":\"" + 0 + "\",\"data\":{\"progress\":\"" + progress + "\",";
		result = result + "\"total\":\"" + total + "\"";
		result = result + "}}";
		PNoteLogger.e("发送的数据进度 ：" + result);
		return result;
	}

	// 接收数据情况
	public static String backDataReceiveJson(int state) {

		String result = "{\"cmd\":\"21\",\"state\":\"" + 0 + "\",\"data\":{\"receiveState\":\"" + state + "\"";
		result = result + "}}";
		PNoteLogger.e("接收数据情况 ：" + result);
		return result;
	}

	// 获取当前低功耗录音模式
	public static String backLowPowerRecordModeJson(int state) {

		// cmd 22 and cmd 23 share the key low_power_state, so only the cmd value separates a read
		// reply from a set reply.
		String result = "{\"cmd\":\"22\",\"state\":\"" + 0 + "\",\"data\":{\"low_power_state\":\"" + state + "\"";
		result = result + "}}";
		PNoteLogger.e("获取当前低功耗录音模式返回 ：" + result);
		return result;
	}

	// 设置当前低功耗录音模式
	public static String backSetLowPowerRecordModeJson(int state) {

		String result = "{\"cmd\":\"23\",\"state\":\"" + 0 + "\",\"data\":{\"low_power_state\":\"" + state + "\"";
		result = result + "}}";
		PNoteLogger.e("设置当前低功耗录音模式返回 ：" + result);
		return result;
	}

	private void showText(final int msgWhat, final String res) {
	}
}
