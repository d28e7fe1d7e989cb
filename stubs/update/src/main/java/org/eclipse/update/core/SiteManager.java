// Plain stand-in for the old Eclipse update manager (org.eclipse.update.core), which is not served.
// Only the HTTP proxy getters read at start-up: the values are kept in memory, and nothing in
// this build sets them, so the proxy reads as disabled with no host or port.
package org.eclipse.update.core;

public class SiteManager {
	private static boolean httpProxyEnable = false;
	private static String httpProxyServer = null;
	private static String httpProxyPort = null;

	public static boolean isHttpProxyEnable() {
		return httpProxyEnable;
	}

	public static String getHttpProxyServer() {
		return httpProxyServer;
	}

	public static String getHttpProxyPort() {
		return httpProxyPort;
	}

	private SiteManager() {
	}
}
