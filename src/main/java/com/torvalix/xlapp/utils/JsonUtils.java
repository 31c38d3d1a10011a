package com.torvalix.xlapp.utils;

import com.google.gson.Gson;

import java.util.HashMap;

public class JsonUtils {

	/**
	 * <p>
	 * Title: jsonToHashMap
	 * </p>
	 * <p>
	 * Description: json 转换HashMap
	 * </p>
	 * 
	 * @param strJson
	 * @return
	 */
	public static HashMap<String, Object> jsonToHashMap(String strJson) {
		HashMap<String, Object> map = null;
		// 如果json 字符串为空，返回空map
		if (StringUtils.isEmpty(strJson)) {
			map = new HashMap<String, Object>();
		} else {
			Gson gson = new Gson();
			// Gson's untyped map parse turns every JSON number into a Double.
			map = gson.fromJson(strJson, HashMap.class);
		}
		return map;
	}

	/**
	 * <p>
	 * Title: hashMapToJson
	 * </p>
	 * <p>
	 * Description: hashMap 转json 字符串
	 * </p>
	 * 
	 * @param map
	 * @return
	 */
	public static String hashMapToJson(HashMap<String, Object> map) {
		String strJson = "";
		// 判断map是否为空
		if (map != null && map.size() != 0) {
			Gson gson = new Gson();
			strJson = gson.toJson(map);
		}
		return strJson;
	}

}
