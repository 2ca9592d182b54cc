/*
 * Opens HTTP connections that go through a proxy when one is found, and posts form data in the
 * background. open turns on java.net.useSystemProxies, asks the default ProxySelector about the
 * URI and uses the first HTTP proxy with an address, else a plain connection. getInputStream
 * retries through proxy-vole's ProxySearch when that throws, and getURLConnection is the step both
 * paths share to pick the proxy. post runs on RuntimeUtils.runLater and reports the body or the
 * failure only through its CompleteListener.
 */
package app.util;

import app.util.logging.LoggerMan;

import com.github.markusbernhardt.proxy.ProxySearch;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Properties;

public class HttpClient {

	/** 送信時の User-Agent */
	public static String userAgent = "Mozilla/5.0 (" + System.getProperty("os.name") + " "
			+ System.getProperty("os.version") + ") Java/" + System.getProperty("java.version");

	/** post の結果通知 */
	public interface CompleteListener {
		/** @param result レスポンス本文 */
		void onComplete(Object result);

		void onError(Exception e);
	}

	/**
	 * proxy 設定を優先した HttpURLConnection を返す（timeout は接続・読込とも）。
	 */
	public static HttpURLConnection getHttpURLConnection(String strUrl, int timeout) throws Exception {
		HttpURLConnection con = (HttpURLConnection) open(strUrl);
		con.setConnectTimeout(timeout);
		con.setReadTimeout(timeout);
		con.setRequestProperty("User-Agent", userAgent);
		return con;
	}

	/**
	 * params を UTF-8 のフォーム形式で別スレッドから POST し、結果を listener へ通知する。
	 */
	public static void post(final String strUrl, final Properties params, final CompleteListener listener) {
		RuntimeUtils.runLater(new Runnable() {
			public void run() {
				try {
					StringBuilder body = new StringBuilder();
					for (String key : params.stringPropertyNames()) {
						// Pairs are joined with & and both key and value are UTF-8 URL-encoded, so
						// key a with value x y becomes a=x+y; pair order follows the Properties
						// key set.
						body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8"))
								.append('=').append(URLEncoder.encode(params.getProperty(key), "UTF-8"));
					}
					HttpURLConnection con = getHttpURLConnection(strUrl, 60000);
					con.setDoOutput(true);
					con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					try (OutputStream out = con.getOutputStream()) {
						out.write(body.toString().getBytes(StandardCharsets.UTF_8));
					}
					// Any status outside 200–299 becomes an IOException, e.g. 404 / 100 = 4, so
					// the listener gets onError rather than the error body.
					if (con.getResponseCode() / 100 != 2) {
						throw new java.io.IOException("HTTP " + con.getResponseCode() + " " + strUrl);
					}
					String ret = new String(IOUtil.readStreamByte(con.getInputStream()), StandardCharsets.UTF_8);
					con.disconnect();
					listener.onComplete(ret);
				} catch (Exception e) {
					listener.onError(e);
				}
			}
		});
	}

	/**
	 * URLからInputStreamを返す。
	 * 自動的にproxy設定を優先させる。
	 */
	public static InputStream getInputStream(String strUrl, int timeout) throws Exception {
		URLConnection conn = null;
		Throwable firstError = null;
		try {
			// Any Throwable from the system proxy lookup is kept, and the second attempt
			// below is made.
			conn = HttpClient.open(strUrl);
			// Only the connect timeout is set on this path, not the read timeout.
			conn.setConnectTimeout(timeout);
			return conn.getInputStream();
		} catch (Throwable e) {
			// javaのproxy検索に失敗する場合がある
			firstError = e;
		}

		// 失敗時は別の方法でもう一度試す
		conn = HttpClient.openWithVole(strUrl);
		// When proxy-vole also gives no connection, the first failure is rethrown, wrapped in an
		// Exception if it was some other Throwable such as an Error.
		if (conn == null) {
			if (firstError instanceof Exception) {
				throw (Exception) firstError;
			}
			throw new Exception(firstError);
		}
		conn.setConnectTimeout(timeout);
		return conn.getInputStream();
	}

	public static URLConnection open(String strUrl) throws Exception {
		URLConnection conn;
		// This sets a JVM-wide system property on every call.
		System.setProperty("java.net.useSystemProxies", "true");
		URI uri = new URI(strUrl);
		List<Proxy> list = ProxySelector.getDefault().select(uri);
		conn = getURLConnection(uri, list);

		// A list with no usable HTTP proxy, for instance only DIRECT entries, falls back to
		// URL.openConnection() with no explicit proxy.
		if (conn == null) {
			conn = new URL(uri.toASCIIString()).openConnection();
		}
		return conn;
	}

	/**
	 * vole を使う場合。
	 */
	public static URLConnection openWithVole(String strUrl) {
		try {
			LoggerMan.getLogger().info("usevole");
			URI uri = new URI(strUrl);
			ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();

			ProxySelector myProxySelector = proxySearch.getProxySelector();
			// null comes back both when no selector is found and when anything throws, and
			// getInputStream treats either as failure.
			if (myProxySelector == null) {
				LoggerMan.getLogger().config("myProxySelector null");
				return null;
			}

			List list = myProxySelector.select(uri);
			return getURLConnection(uri, list);
		} catch (Throwable e2) {
			LoggerMan.getLogger().info("error openWithVole");
		}
		return null;
	}

	static URLConnection getURLConnection(URI uri, List<Proxy> list) throws Exception {
		for(Proxy proxy : list){
			LoggerMan.getLogger().config("proxy hostname : '" + proxy.type() + "'");
			// Compares the Proxy.Type name, so DIRECT and SOCKS entries are skipped and only the
			// first HTTP entry with an address is used.
			if (!"HTTP".equals(proxy.type().toString())) {
				continue;
			}
			InetSocketAddress addr = (InetSocketAddress) proxy.address();
			LoggerMan.getLogger().config("" + proxy.toString());
			if(addr == null) {
				LoggerMan.getLogger().config("No Pro");
				continue;
			}
			LoggerMan.getLogger().config("proxy hostname : " + addr.getHostName() + " port : " + addr.getPort());
			URL url = new URL(uri.toASCIIString());
			URLConnection conn = url.openConnection(proxy);
			return conn;
		}
		return null;
	}

}
