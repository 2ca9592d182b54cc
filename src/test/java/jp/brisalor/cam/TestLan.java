package jp.brisalor.cam;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small LAN of network namespaces, one client ("peer") per host, for tests between running
 * clients (two clients, or a server and its clients). Needs root, iproute2 and util-linux.
 * <p>
 * Host i is namespace {@code <prefix>h<i>} with address 10.99.0.(i+1)/24 on a veth pair to a bridge
 * in namespace {@code <prefix>br}, host name {@code pc<i+1>} (own UTS namespace, mapped in
 * /etc/netns/&lt;ns&gt;/hosts, which {@code ip netns exec} mounts as /etc/hosts). There is no default
 * route, only one for 255.255.255.255 on the LAN, so nothing leaves the namespaces. The prefix holds
 * the test JVM's pid; namespaces of JVMs that are gone are removed first.
 * <p>
 * Each peer is a child JVM ({@link TestPeer}) on the test's display that starts the client with
 * {@link TestClient} on its own home and cwd, with {@code cam.loginUserName=<login>}, so its user
 * id is {@code LOGIN@PC<i+1>}. The test drives it with {@link Peer#call}: a step is a static method
 * of {@link TestPeer} (by name) or of test code ({@code Class#method}, see {@link Peer#call(Class,
 * String, String...)}), taking Strings and returning a String, run inside the peer.
 *
 * <pre>
 * static TestLan lan;  static TestLan.Peer a, b;
 * &#64;BeforeAll static void up() throws Exception {
 *   lan = new TestLan(2); a = lan.start(0, "alice"); b = lan.start(1, "bob"); a.ready(); b.ready(); }  // start in parallel
 * &#64;AfterAll static void down() { if (lan != null) lan.close(); }   // kills the peers, removes the namespaces
 * ... a.call("select", b.id); a.call("action", "DetailUser");
 *     TestLan.until(a, s -&gt; s.contains("..."), 20000, "dialogs");   // polls a step until its result fits
 * </pre>
 * A peer that quits ({@code quit} step, {@link Peer#waitExit}) can be started again with the same
 * login and keeps its home; {@link #run} runs one method as a second launch on a host. Peer logs
 * (stderr and the program's stdout) are in target/test-work/lan-&lt;pid&gt;/&lt;login&gt;.log, the
 * client's own log under &lt;login&gt;/home/ChatAndMessenger/sys/logs.
 */
public final class TestLan implements AutoCloseable {

	private static final String NS_PREFIX = "camt";

	public final String prefix;
	private final int hosts;
	private final File dir;
	private final List<Peer> peers = new ArrayList<Peer>();
	private final Thread hook = new Thread(this::close);
	private final File xauth;

	public TestLan(int hosts) throws Exception {
		this.hosts = hosts;
		this.prefix = NS_PREFIX + ProcessHandle.current().pid();
		this.dir = new File("lan-" + ProcessHandle.current().pid()).getAbsoluteFile();
		dir.mkdirs();
		xauth = wildXauth();
		removeStale();
		Runtime.getRuntime().addShutdownHook(hook);
		String br = prefix + "br";
		ip("netns", "add", br);
		ip("-n", br, "link", "add", "br0", "type", "bridge");
		ip("-n", br, "link", "set", "br0", "up");
		for (int i = 0; i < hosts; i++) {
			String ns = ns(i);
			ip("netns", "add", ns);
			ip("-n", br, "link", "add", "p" + i, "type", "veth", "peer", "name", "eth0", "netns", ns);
			ip("-n", br, "link", "set", "p" + i, "master", "br0");
			ip("-n", br, "link", "set", "p" + i, "up");
			ip("-n", ns, "link", "set", "lo", "up");
			ip("-n", ns, "addr", "add", address(i) + "/24", "brd", "+", "dev", "eth0");
			ip("-n", ns, "link", "set", "eth0", "up");
			ip("-n", ns, "route", "add", "255.255.255.255/32", "dev", "eth0");
			File etc = new File("/etc/netns/" + ns);
			etc.mkdirs();
			Files.writeString(new File(etc, "hosts").toPath(), "127.0.0.1 localhost\n" + address(i) + " " + hostName(i) + "\n");
		}
	}

	/** The folder of a peer, with its home and work (its cwd, a server's workspace) folders. */
	public File dir(String login) {
		return new File(dir, login);
	}

	public String ns(int host) {
		return prefix + "h" + host;
	}

	public static String address(int host) {
		return "10.99.0." + (host + 1);
	}

	public static String hostName(int host) {
		return "pc" + (host + 1);
	}

	/**
	 * Starts a client on the host; the first call waits until it is up (start-up thread ended), so
	 * several peers start in parallel. Starting the same login again keeps its home.
	 */
	public Peer start(int host, String login, String... args) throws Exception {
		if (host >= hosts) throw new IllegalArgumentException("no host " + host);
		File base = new File(dir, login);
		File home = new File(base, "home"), work = new File(base, "work");
		home.mkdirs();
		work.mkdirs();
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		List<String> cmd = new ArrayList<String>(Arrays.asList("ip", "netns", "exec", ns(host), "unshare", "--uts",
				"sh", "-c", "hostname \"$0\" && exec \"$@\"", hostName(host),
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp,
				"-Duser.home=" + home, "-Duser.name=" + login, "-Duser.language=ja",
				TestPeer.class.getName(), "cam.loginUserName=" + login));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(work);
		if (xauth != null) pb.environment().put("XAUTHORITY", xauth.getPath());
		pb.redirectError(ProcessBuilder.Redirect.appendTo(new File(dir, login + ".log")));
		Peer p = new Peer(pb.start(), (login + "@" + hostName(host)).toUpperCase(), home, new File(dir, login + ".log"));
		synchronized (peers) {
			peers.add(p);
		}
		return p;
	}

	/**
	 * Runs a static method ({@code Class#method}, String arguments) in a one-off JVM on the host with
	 * the login's home and cwd, as a second launch of the program there does; returns its result.
	 */
	public String run(int host, String login, String step, String... args) throws Exception {
		List<String> a = new ArrayList<String>(Arrays.asList("-run", step));
		a.addAll(Arrays.asList(args));
		Peer p = start(host, login, a.toArray(new String[0]));
		String r = p.reply(120000);
		p.waitExit(10000);
		return r;
	}

	/** Kills every peer and removes the namespaces (also run at JVM exit). */
	@Override
	public synchronized void close() {
		synchronized (peers) {
			for (Peer p : peers) p.kill();
			peers.clear();
		}
		for (int i = 0; i < hosts; i++) removeNs(ns(i));
		removeNs(prefix + "br");
		try {
			Runtime.getRuntime().removeShutdownHook(hook);
		} catch (IllegalStateException e) {
			// JVM exit in progress
		}
	}

	/** Waits until the condition holds. */
	public static void until(Check cond, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!cond.ok()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + ms + " ms");
			Thread.sleep(300);
		}
	}

	/** Calls the step until its result satisfies the condition; returns that result. */
	public static String until(Peer p, Predicate<String> cond, long ms, String step, String... args) throws Exception {
		long end = System.currentTimeMillis() + ms;
		String r;
		while (!cond.test(r = p.call(step, args))) {
			if (System.currentTimeMillis() > end) throw new AssertionError(p.id + " " + step + " timed out; last: " + r);
			Thread.sleep(500);
		}
		return r;
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	/** A client in a child JVM. */
	public static final class Peer {
		public final String id;
		public final Process process;
		/** user.home of the client (its workspace is home/ChatAndMessenger). */
		public final File home;
		private final File log;
		private final Writer in;
		private final BlockingQueue<String> out = new LinkedBlockingQueue<String>();
		private boolean up;

		Peer(Process process, String id, File home, File log) {
			this.process = process;
			this.id = id;
			this.home = home;
			this.log = log;
			this.in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
			Thread t = new Thread(() -> {
				try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
					for (String l; (l = r.readLine()) != null;) out.add(l);
				} catch (IOException e) {
					// peer gone
				}
			}, "peer-" + id);
			t.setDaemon(true);
			t.start();
		}

		/** Runs a step of {@link TestPeer} in the peer and returns its result. */
		public String call(String step, String... args) throws Exception {
			StringBuilder line = new StringBuilder(step);
			for (String a : args) line.append('\t').append(TestPeer.escape(a));
			synchronized (this) {
				ready();
				if (!process.isAlive()) throw new AssertionError(id + " has exited; log:\n" + tail());
				in.write(line + "\n");
				in.flush();
				return reply(120000);
			}
		}

		/** Runs the static method {@code type.step(String...)} of test code in the peer. */
		public String call(Class<?> type, String step, String... args) throws Exception {
			return call(type.getName() + "#" + step, args);
		}

		/** Waits until the client has started. */
		public synchronized Peer ready() throws Exception {
			if (!up) reply(240000);
			up = true;
			return this;
		}

		String reply(long ms) throws Exception {
			long end = System.currentTimeMillis() + ms;
			while (System.currentTimeMillis() < end) {
				String l = out.poll(500, TimeUnit.MILLISECONDS);
				if (l != null && l.startsWith(TestPeer.OK)) return TestPeer.unescape(l.substring(TestPeer.OK.length()));
				if (l != null && l.startsWith(TestPeer.FAIL)) throw new AssertionError(id + ": " + TestPeer.unescape(l.substring(TestPeer.FAIL.length())));
				if (l == null && !process.isAlive() && out.isEmpty()) throw new AssertionError(id + " has exited; log:\n" + tail());
			}
			throw new AssertionError(id + " gave no answer in " + ms + " ms; log:\n" + tail());
		}

		/** Waits until the peer's JVM has ended (after a quit step). */
		public boolean waitExit(long ms) throws InterruptedException {
			return process.waitFor(ms, TimeUnit.MILLISECONDS);
		}

		void kill() {
			process.descendants().forEach(ProcessHandle::destroyForcibly);
			process.destroyForcibly();
			try {
				process.waitFor(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		String tail() {
			try {
				List<String> l = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
				return String.join("\n", l.subList(Math.max(0, l.size() - 40), l.size()));
			} catch (IOException e) {
				return e.toString();
			}
		}
	}

	private static void ip(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add("ip");
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String o = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (!p.waitFor(30, TimeUnit.SECONDS) || p.exitValue() != 0)
			throw new IllegalStateException(String.join(" ", cmd) + ": " + o.trim() + " (needs root and iproute2)");
	}

	private static void removeNs(String ns) {
		try {
			Process p = new ProcessBuilder("ip", "netns", "pids", ns).redirectErrorStream(true).start();
			for (String pid : new String(p.getInputStream().readAllBytes()).trim().split("\\s+"))
				if (pid.matches("\\d+")) ProcessHandle.of(Long.parseLong(pid)).ifPresent(ProcessHandle::destroyForcibly);
			p.waitFor(10, TimeUnit.SECONDS);
			new ProcessBuilder("ip", "netns", "del", ns).redirectErrorStream(true).start().waitFor(10, TimeUnit.SECONDS);
			File etc = new File("/etc/netns/" + ns);
			File[] fs = etc.listFiles();
			if (fs != null) for (File f : fs) f.delete();
			etc.delete();
		} catch (Exception e) {
			// best effort
		}
	}

	/**
	 * The X cookies of the test's XAUTHORITY made valid for any host name (family 0xffff), since
	 * Xlib looks them up by the host name, which differs in each namespace.
	 */
	private File wildXauth() throws IOException {
		String x = System.getenv("XAUTHORITY");
		if (x == null || !new File(x).isFile()) return null;
		java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(Files.readAllBytes(new File(x).toPath()));
		while (b.remaining() >= 2) {
			b.putShort((short) 0xffff);
			for (int i = 0; i < 4 && b.remaining() >= 2; i++) {
				int n = b.getShort() & 0xffff;
				b.position(b.position() + n);
			}
		}
		File f = new File(dir, "Xauthority");
		Files.write(f.toPath(), b.array());
		return f;
	}

	/** Removes the namespaces left by test JVMs that no longer run. */
	private static void removeStale() throws Exception {
		Process p = new ProcessBuilder("ip", "netns", "list").redirectErrorStream(true).start();
		Pattern n = Pattern.compile("^(" + NS_PREFIX + "(\\d+)(?:br|h\\d+))\\b");
		for (String l : new String(p.getInputStream().readAllBytes()).split("\n")) {
			Matcher m = n.matcher(l.trim());
			if (m.find() && !ProcessHandle.of(Long.parseLong(m.group(2))).isPresent()) removeNs(m.group(1));
		}
		p.waitFor(10, TimeUnit.SECONDS);
	}
}
