/*
 * Demo driver that runs each argument id through add, updataTime and getTime on the PassiveCmdUtil
 * singleton and prints the l tree of Pdu.dp. It then removes the first id, seeds the o tree, and
 * runs checkPassivecmd and removePrivateInPdu against it.
 */
import cn.net.eldatia.liantigou.futures.utils.PassiveCmdUtil;
import cn.net.liantigou.pdu.Pdu;

import com.alibaba.fastjson.JSON;

/**
 * Runs each public job of PassiveCmdUtil once on the ids given as arguments.
 */
public class PassiveCmdExample {
	public static void main(String[] args) {
		PassiveCmdUtil util = PassiveCmdUtil.getInstance();
		for (String id : args) {
			util.add(id);
			util.updataTime(id);
			System.out.println(id + " time " + util.getTime(id));
		}
		System.out.println("added: " + Pdu.dp.get("l"));
		// Needs at least one argument; with none, args[0] throws ArrayIndexOutOfBoundsException.
		util.remove(args[0]);
		System.out.println("removed " + args[0] + ": " + Pdu.dp.get("l"));

		// The host keeps its commands under o.gongkao.fajian: one public, two private.
		String last = args[args.length - 1];
		// The public command carries the last id, so the tests expect checkPassivecmd to keep only
		// that record and to drop private a, whose destroy is reboot.
		Pdu.dp.set("o", JSON.parseObject("{\"gongkao\":{\"fajian\":{\"public\":{\"p\":{\"id\":\"" + last
				+ "\"}},\"private\":{\"a\":{\"id\":\"a\",\"cat\":\"news\",\"subcat\":\"x\",\"destroy\":\"reboot\"},"
				+ "\"b\":{\"id\":\"b\",\"cat\":\"exam\",\"subcat\":\"y\",\"destroy\":\"never\"}}}}}"));
		System.out.println("host data: " + Pdu.dp.get("o"));
		util.checkPassivecmd();
		System.out.println("checked: " + Pdu.dp.get("l") + " " + Pdu.dp.get("o"));
		util.removePrivateInPdu("cat", "exam", null, JSON.parseArray("[" + Pdu.dp.get("o.gongkao.fajian.private.b") + "]"), null);
		System.out.println("removed private cat exam: " + Pdu.dp.get("o"));
	}
}
