package com.melsaza.songs.devpersia;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells, with no Context, whether the device has a network: any interface that is up and is not
 * the loopback.
 */
final class ConnectivityChecker {
	private ConnectivityChecker() {
	}

	static boolean isConnected() {
		return isNetworkAvailable();
	}

	static boolean isNetworkAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				if (ni.isUp() && !ni.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// No interface can be listed: no network.
		}
		return false;
	}
}
