// Plain stand-in for the old Eclipse update manager (org.eclipse.update.core), which is not served.
// Only the HTTP proxy getters: they report the JVM's HTTP proxy (http.proxyHost/Port, which the
// program's Proxy page sets), enabled when a host is set.
package org.eclipse.update.core;

public class SiteManager {
	public static boolean isHttpProxyEnable() {
		return getHttpProxyServer() != null && getHttpProxyServer().length() > 0;
	}

	public static String getHttpProxyServer() {
		return System.getProperty("http.proxyHost");
	}

	public static String getHttpProxyPort() {
		return System.getProperty("http.proxyPort");
	}

	private SiteManager() {
	}
}
