package jp.brisalor.cam;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the test JVM off the network the way an offline machine would: every connection that asks
 * the JVM for its proxy is sent to a closed port on this machine, so it fails at once and never
 * resolves or reaches the host it names. The addresses asked for are recorded.
 */
public final class Offline {

	public static final List<URI> calls = new CopyOnWriteArrayList<URI>();

	public static void install() throws IOException {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// the JavaFX web engine's own HTTP client would not ask the selector
		System.setProperty("com.sun.webkit.useHTTP2Loader", "false");
		List<Proxy> dead = List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if (uri.getScheme().startsWith("http")) calls.add(uri);
				return uri.getScheme().startsWith("http") ? dead : List.of(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
	}

	/** The recorded http(s) addresses whose host is not one of the vendor's anonymised *.example hosts. */
	public static List<URI> outside() {
		return calls.stream().filter(u -> !u.getHost().endsWith(".example")).toList();
	}

	public static boolean asked(String url) {
		return calls.stream().anyMatch(u -> u.toString().equals(url));
	}
}
