// Stand-in for the host application's Pdu data store: one JSON tree held in memory,
// addressed by dotted paths such as "o.gongkao.fajian.private".
package cn.net.liantigou.pdu;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class Pdu {
	public static final Pdu dp = new Pdu();

	private final JSONObject root = new JSONObject();

	/**
	 * The value at path as text, objects and arrays as JSON; "" when nothing is there.
	 */
	public String get(String path) {
		Object value = root;
		for (String name : path.split("\\.")) {
			if (!(value instanceof JSONObject)) {
				return "";
			}
			value = ((JSONObject) value).get(name);
		}
		if (value == null) {
			return "";
		}
		return value instanceof String ? (String) value : JSON.toJSONString(value);
	}

	/**
	 * Stores value at path, creating the objects on the way.
	 */
	public void set(String path, JSONObject value) {
		String[] names = path.split("\\.");
		JSONObject parent = root;
		for (int i = 0; i < names.length - 1; i++) {
			Object child = parent.get(names[i]);
			if (!(child instanceof JSONObject)) {
				child = new JSONObject();
				parent.put(names[i], child);
			}
			parent = (JSONObject) child;
		}
		parent.put(names[names.length - 1], value);
	}

	/** A fresh copy of the array at path, or null. */
	public JSONArray getJsonArray(String path) {
		return JSON.parseArray(get(path));
	}

	/** A fresh copy of the object at path, or null. */
	public JSONObject getJsonObject(String path) {
		return JSON.parseObject(get(path));
	}

	/**
	 * Removes the node at path inside obj itself and returns obj.
	 */
	public JSONObject removeNode(JSONObject obj, String path) {
		String[] names = path.split("\\.");
		JSONObject parent = obj;
		for (int i = 0; i < names.length - 1 && parent != null; i++) {
			parent = parent.getJSONObject(names[i]);
		}
		if (parent != null) {
			parent.remove(names[names.length - 1]);
		}
		return obj;
	}
}
