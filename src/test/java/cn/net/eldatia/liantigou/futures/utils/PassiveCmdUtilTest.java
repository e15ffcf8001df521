/*
 * Tests PassiveCmdUtil against the static Pdu.dp store, with the utility's records kept under
 * l.gongkao.fajian.PassiveCmd and the host commands under o.gongkao.fajian. The singleton and the
 * static store carry state from one test to the next, so reset clears both trees and calls check
 * before every test. The helpers build a host tree with three fixed private commands and read back
 * sorted private ids or public record ids in array order.
 */
package cn.net.eldatia.liantigou.futures.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.net.liantigou.pdu.Pdu;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

public class PassiveCmdUtilTest {
	private static final String PATH = "l.gongkao.fajian.PassiveCmd";
	private static final String PRIVATE = "{\"a\":{\"id\":\"a\",\"cat\":\"c1\",\"subcat\":\"s1\",\"destroy\":\"reboot\"},"
			+ "\"b\":{\"id\":\"b\",\"cat\":\"c2\",\"subcat\":\"s1\",\"destroy\":\"never\"},"
			+ "\"c\":{\"id\":\"c\",\"cat\":\"c2\",\"subcat\":\"s2\",\"destroy\":\"never\"}}";

	/**
	 * Every test instance gets the same singleton, so only reset keeps tests apart.
	 */
	private PassiveCmdUtil util = PassiveCmdUtil.getInstance();

	@Before
	public void reset() {
		Pdu.dp.set("l", new JSONObject());
		Pdu.dp.set("o", new JSONObject());
		// check runs after l is emptied; checkSeedsEmptyStore shows that it seeds an empty public
		// array.
		util.check();
	}

	private void setO(String publicJson) {
		Pdu.dp.set("o", JSON.parseObject("{\"gongkao\":{\"fajian\":{\"public\":" + publicJson + ",\"private\":" + PRIVATE + "}}}"));
	}

	private String privateIds() {
		// TreeSet sorts the keys, so the assertion does not depend on JSONObject key order.
		return new TreeSet<String>(Pdu.dp.getJsonObject("o.gongkao.fajian.private").keySet()).toString();
	}

	private String ids() {
		StringBuilder ids = new StringBuilder();
		for (Object record : Pdu.dp.getJsonArray(PATH + ".public")) {
			ids.append(((JSONObject) record).getString("id"));
		}
		return ids.toString();
	}

	@Test
	public void checkSeedsEmptyStore() {
		assertEquals("{\"public\":[]}", Pdu.dp.get(PATH));
	}

	@Test
	public void addRecordsTimeInSeconds() {
		// Times are whole seconds, so the stored value must fall between the before and after
		// readings.
		long before = System.currentTimeMillis() / 1000;
		util.add("x");
		long time = util.getTime("x");
		assertTrue(time >= before && time <= System.currentTimeMillis() / 1000);
		// An id that was never added reads as 0.
		assertEquals(0L, (long) util.getTime("never-added"));
	}

	@Test
	public void updataTimeSetsNowAndIgnoresUnknownId() {
		Pdu.dp.set(PATH, JSON.parseObject("{\"public\":[{\"id\":\"x\",\"time\":5}]}"));
		util.updataTime("unknown");
		assertEquals(5L, (long) util.getTime("x"));
		util.updataTime("x");
		// The one-second allowance covers a clock tick between updataTime and the later
		// currentTimeMillis call.
		assertTrue(util.getTime("x") >= System.currentTimeMillis() / 1000 - 1);
	}

	@Test
	public void removeDropsFirstRecordOfId() {
		util.add("a");
		util.add("b");
		util.add("a");
		// With "a" added twice, only the first record goes; "ba" shows that b and the second a
		// remain in order.
		util.remove("a");
		assertEquals("ba", ids());
	}

	@Test
	public void removePrivateInPduMatchesByCatSubcatOrId() {
		// Each row holds key, cat, subcat, id and the expected remaining private ids. For example,
		// cat c2 removes b and c.
		String[][] cases = { { "cat", "c2", null, null, "[a]" }, { "subcat", null, "s1", null, "[c]" },
				{ "id", null, null, "b", "[a, c]" } };
		for (String[] c : cases) {
			// o is rebuilt in each round because the previous case removed privates.
			setO("{\"p\":{\"id\":\"x\"}}");
			JSONArray privateArray = new JSONArray(new ArrayList<Object>(JSON.parseObject(PRIVATE).values()));
			util.removePrivateInPdu(c[0], c[1], c[2], privateArray, c[3]);
			assertEquals(c[0], c[4], privateIds());
			assertEquals("{\"p\":{\"id\":\"x\"}}", Pdu.dp.get("o.gongkao.fajian.public"));
		}
	}

	@Test
	public void checkPassivecmdDropsStaleRecordsAndRebootPrivates() {
		// The host lists only k, so s1, s2 and s3 are stale and dropped.
		util.add("s1");
		util.add("s2");
		util.add("k");
		util.add("s3");
		setO("{\"p\":{\"id\":\"k\"}}");
		util.checkPassivecmd();
		assertEquals("k", ids());
		assertEquals("[b, c]", privateIds());

		// With an empty host tree, every record counts as stale.
		Pdu.dp.set("o", new JSONObject());
		util.checkPassivecmd();
		assertEquals("", ids());
	}
}
