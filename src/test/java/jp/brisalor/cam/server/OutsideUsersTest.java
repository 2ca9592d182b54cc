package jp.brisalor.cam.server;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import jp.brisalor.cam.TestLan;
import jp.brisalor.cam.TestLan.Peer;

/**
 * Outside users: the server has a leg in a second segment (its own bridge, 10.99.1.0/24, no broadcasts
 * between the segments, routed through the server's host); A and C learn of each other from it.
 */
class OutsideUsersTest {

	@Test
	void usersOfTheOtherSegmentComeFromTheServer() throws Exception {
		try (TestLan lan = new TestLan(3)) {
			String br = lan.prefix + "br", a = lan.ns(0), s = lan.ns(1), c = lan.ns(2);
			ip("-n", br, "link", "add", "br1", "type", "bridge");
			ip("-n", br, "link", "set", "br1", "up");
			// p2 leaves its current bridge before joining br1, since a port can have only one
			// master.
			ip("-n", br, "link", "set", "p2", "nomaster");
			ip("-n", br, "link", "set", "p2", "master", "br1");
			ip("-n", c, "addr", "flush", "dev", "eth0");
			ip("-n", c, "addr", "add", "10.99.1.3/24", "brd", "+", "dev", "eth0");
			ip("-n", c, "route", "replace", "255.255.255.255/32", "dev", "eth0");
			ip("-n", c, "route", "add", "10.99.0.0/24", "via", "10.99.1.254");
			// ip netns exec mounts this file over /etc/hosts, so C's host name resolves to its new
			// address.
			Files.writeString(new File("/etc/netns/" + c + "/hosts").toPath(), "127.0.0.1 localhost\n10.99.1.3 " + TestLan.hostName(2) + "\n");
			ip("-n", br, "link", "add", "q1", "type", "veth", "peer", "name", "eth1", "netns", s);
			ip("-n", br, "link", "set", "q1", "master", "br1");
			ip("-n", br, "link", "set", "q1", "up");
			ip("-n", s, "addr", "add", "10.99.1.254/24", "brd", "+", "dev", "eth1");
			ip("-n", s, "link", "set", "eth1", "up");
			run("ip", "netns", "exec", s, "sh", "-c", "echo 1 > /proc/sys/net/ipv4/ip_forward");
			ip("-n", a, "route", "add", "10.99.1.0/24", "via", TestLan.address(1));

			Peer server = lan.start(1, "server", "cam.isServer=true").ready();
			Peer userc = lan.start(2, "userc").ready();
			TestLan.until(server, u -> u.contains(userc.id + "|userc@Chat&Messenger|"), 30000, "users");
			Peer usera = lan.start(0, "usera").ready();
			// The trailing newline requires the line to end right after the name field.
			TestLan.until(usera, u -> u.contains(userc.id + "|userc@Chat&Messenger|\n"), 60000, "users");
			TestLan.until(userc, u -> u.contains(usera.id + "|usera@Chat&Messenger|\n"), 60000, "users");
		}
	}

	static void ip(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(args));
		cmd.add(0, "ip");
		run(cmd.toArray(new String[0]));
	}

	static void run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Output is read to its end before waiting, so a full pipe cannot stall the command; it
		// also goes into the exception message.
		String o = new String(p.getInputStream().readAllBytes());
		// On a timeout the check short-circuits before exitValue, which would throw on a process
		// still running.
		if (!p.waitFor(30, TimeUnit.SECONDS) || p.exitValue() != 0) throw new IllegalStateException(String.join(" ", cmd) + ": " + o);
	}
}
