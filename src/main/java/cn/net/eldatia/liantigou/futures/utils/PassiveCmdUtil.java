/*
 * Keeps a list of {id, time} records, with time in seconds, in the data store as an array under
 * the "public" child of a fixed path, and prunes the data under "o.gongkao.fajian" against it. A
 * single shared instance comes from getInstance. Most methods call check first so that the
 * container exists, read the array, change it, then write a new object holding only that array
 * back to the path. checkPassivecmd drops records whose id no longer appears in the public data
 * and deletes private entries marked "reboot".
 */
package cn.net.eldatia.liantigou.futures.utils;

import cn.net.liantigou.pdu.Pdu;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PassiveCmdUtil {
	public static String TAG = "skb";

	/**
	 * Volatile is what makes the double-checked locking in getInstance work: other threads cannot
	 * see a partly built instance.
	 */
	private static volatile PassiveCmdUtil cmdUtil = null;
	private String Key = "public";

	private String passiveCmdPath = "l.gongkao.fajian.PassiveCmd";

	private PassiveCmdUtil() {
		// Seeds the storage container at creation, so the first read finds an array.
		check();
	}

	public static PassiveCmdUtil getInstance() {
		if (cmdUtil == null) {
			synchronized (PassiveCmdUtil.class) {
				if (cmdUtil == null) {
					cmdUtil = new PassiveCmdUtil();
				}
			}
		}
		return cmdUtil;
	}

	/**
	 * 将passive id 和它的时间戳记录
	 * 
	 * @param id
	 */
	public void add(String id) {
		check();
		// No duplicate check: adding the same id twice appends a second record, and getTime,
		// updataTime and remove only act on the first match.
		JSONArray cmdArr = Pdu.dp.getJsonArray(passiveCmdPath + "." + Key);

		JSONObject cmdObj = new JSONObject();
		cmdObj.put("id", id);
		// Milliseconds are divided down to whole seconds, e.g. 1700000000123 becomes 1700000000.
		cmdObj.put("time", System.currentTimeMillis() / 1000);
		cmdArr.add(cmdObj);

		Map<String, Object> map = new HashMap<String, Object>();
		map.put(Key, cmdArr);
		// The whole object at the path is replaced, so only the Key child is kept.
		Pdu.dp.set(passiveCmdPath, new JSONObject(map));
	}

	/**
	 * 得到passive id的时间戳
	 * 
	 * @param id
	 * @return
	 */
	public Long getTime(String id) {
		check();
		// Stays 0 when no record has the id.
		long time = 0;
		JSONArray cmdArr = Pdu.dp.getJsonArray(passiveCmdPath + "." + Key);
		for (int i = 0; i < cmdArr.size(); i++) {
			JSONObject json = cmdArr.getJSONObject(i);
			if (json.getString("id").equals(id)) {
				time = json.getLongValue("time");
				break;
			}
		}
		return time;
	}

	/**
	 * 得到记录passive cmd的jsonarray
	 * 
	 * @return
	 */
	private JSONArray getPublicArray() {
		return Pdu.dp.getJsonArray(passiveCmdPath + "." + Key);
	}

	/**
	 * 更新一个已存在的passive id的时间戳
	 * 
	 * @param id
	 */
	public void updataTime(String id) {
		check();
		JSONArray cmdArr = Pdu.dp.getJsonArray(passiveCmdPath + "." + Key);
		for (int i = 0; i < cmdArr.size(); i++) {
			JSONObject json = cmdArr.getJSONObject(i);
			if (json.getString("id").equals(id)) {
				json.put("time", System.currentTimeMillis() / 1000);

				Map<String, Object> map = new HashMap<String, Object>();
				map.put(Key, cmdArr);
				// Writes back only when a match was found; an unknown id leaves the store
				// untouched.
				Pdu.dp.set(passiveCmdPath, new JSONObject(map));
				break;
			}
		}
	}

	/**
	 * 删除一个passive id
	 * 
	 * @param id
	 */
	public void remove(String id) {
		check();
		JSONArray cmdArr = Pdu.dp.getJsonArray(passiveCmdPath + "." + Key);
		for (int i = 0; i < cmdArr.size(); i++) {
			JSONObject json = cmdArr.getJSONObject(i);
			if (json.getString("id").equals(id)) {
				// The break right after removal means only the first matching record goes.
				cmdArr.remove(i);

				Map<String, Object> map = new HashMap<String, Object>();
				map.put(Key, cmdArr);
				Pdu.dp.set(passiveCmdPath, new JSONObject(map));
				break;
			}
		}
	}

	/**
	 * 删除私有区域的遗留命令
	 * 
	 * @param destroy
	 * @param cat
	 * @param subcat
	 * @param privateArray
	 * @param id
	 */
	public void removePrivateInPdu(String destroy, String cat, String subcat, JSONArray privateArray, String id) {
		// Matching ids are collected first, then each node "gongkao.fajian.private.<id>" is
		// removed from the root object "o" and the result is stored back.
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < privateArray.size(); i++) {
			JSONObject json = privateArray.getJSONObject(i);
			// destroy picks the field to match: "cat" matches cat, "subcat" matches subcat,
			// anything else matches id.
			if (destroy.equals("cat")) {
				if (json.getString("cat").equals(cat)) {
					ids.add(json.getString("id"));
				}
			} else if (destroy.equals("subcat")) {
				if (json.getString("subcat").equals(subcat)) {
					ids.add(json.getString("id"));
				}
			} else {
				if (json.getString("id").equals(id)) {
					ids.add(json.getString("id"));
				}
			}
		}
		JSONObject rootObject = Pdu.dp.getJsonObject("o");
		for (int i = 0; i < ids.size(); i++) {
			JSONObject json = Pdu.dp.removeNode(rootObject, "gongkao.fajian.private." + ids.get(i));
			Pdu.dp.set("o", json);
		}
	}

	/**
	 * 对缓存的passive cmd进行检测
	 */
	public void checkPassivecmd() {
		JSONArray publicArray = getPublicArray();
		List<String> ids = new ArrayList<String>();
		String publicData = Pdu.dp.get("o.gongkao.fajian.public");
		String privateData = Pdu.dp.get("o.gongkao.fajian.private");

		// When the data does not parse to an object (null), this phase is skipped and every stored
		// record is then treated as absent.
		JSONObject publicObj = JsonUtil.toJSONObject(publicData);
		if (publicObj != null) {
			for (Iterator<String> sit = publicObj.keySet().iterator(); sit.hasNext();) {
				String key = sit.next();
				String id = publicObj.getJSONObject(key).getString("id");
				ids.add(id);
			}
		}

		for (int i = 0; i < publicArray.size(); i++) {
			JSONObject json = publicArray.getJSONObject(i);
			// Records whose id is missing from the public data are dropped via remove.
			if (!ids.contains(json.getString("id"))) {
				remove(json.getString("id"));
			}
		}
		ids.clear();

		JSONObject privateObj = JsonUtil.toJSONObject(privateData);
		if (privateObj != null) {
			for (Iterator<String> sit = privateObj.keySet().iterator(); sit.hasNext();) {
				String key = sit.next();
				JSONObject addObj = privateObj.getJSONObject(key);
				// Only private entries with destroy set to "reboot" are collected for deletion.
				if (addObj.getString("destroy").equals("reboot")) {
					String id = addObj.getString("id");
					ids.add(id);
				}
			}
		}

		JSONObject rootObject = Pdu.dp.getJsonObject("o");
		for (int i = 0; i < ids.size(); i++) {
			JSONObject json = Pdu.dp.removeNode(rootObject, "gongkao.fajian.private." + ids.get(i));
			Pdu.dp.set("o", json);
		}
	}

	public void check() {
		// When the path reads as an empty string, a fresh container with an empty array is stored.
		if (Pdu.dp.get(passiveCmdPath).equals("")) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(Key, new JSONArray());
			Pdu.dp.set(passiveCmdPath, new JSONObject(map));
		}
	}
}
