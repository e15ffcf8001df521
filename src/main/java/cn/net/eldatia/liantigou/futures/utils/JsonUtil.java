/*
 * Wraps fastjson so JSON text becomes a JSONObject in one static call.
 */
package cn.net.eldatia.liantigou.futures.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class JsonUtil {

	/**
	 * 将json文本解析为JSONObject, 文本为空时返回null
	 * 
	 * @param text
	 * @return
	 */
	public static JSONObject toJSONObject(String text) {
		return JSON.parseObject(text);
	}
}
