package app.util;

import app.util.logging.LoggerMan;

import com.btr.proxy.search.ProxySearch;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class HttpClient {

	/**
	 * URLからInputStreamを返す。
	 * 自動的にproxy設定を優先させる。
	 */
	public static InputStream getInputStream(String strUrl, int timeout) throws Exception {
		URLConnection conn = null;
		try {
			// Any Throwable from the system proxy lookup is swallowed, and the second attempt
			// below is made.
			conn = HttpClient.open(strUrl);
			conn.setConnectTimeout(timeout);
			return conn.getInputStream();
		} catch (Throwable e) {
			// javaのproxy検索に失敗する場合がある
		}

		// 失敗時は別の方法でもう一度試す
		conn = HttpClient.openWithVole(strUrl);
		conn.setConnectTimeout(timeout);
		return conn.getInputStream();
	}

	public static URLConnection open(String strUrl) throws Exception {
		URLConnection conn;
		// This JVM-wide property asks the default ProxySelector to use the OS proxy settings.
		System.setProperty("java.net.useSystemProxies", "true");
		URI uri = new URI(strUrl);
		List<Proxy> list = ProxySelector.getDefault().select(uri);
		conn = getURLConnection(uri, list);

		// conn is null when the selector offered no HTTP proxy with an address, e.g. DIRECT only.
		// In that case the connection is made without a proxy.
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
			// No selector was found, so the caller gets null.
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
			// Only HTTP proxies are used; DIRECT and SOCKS entries are skipped.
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
			// The first usable entry wins, in the selector's order.
			return conn;
		}
		return null;
	}

}
