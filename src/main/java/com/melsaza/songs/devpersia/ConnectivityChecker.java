package com.melsaza.songs.devpersia;

/**
 * SKELETON (to be written).
 */
final class ConnectivityChecker {
	static boolean isConnected() { return true; }
	static boolean isNetworkAvailable() { return true; }
}
