/*
 * Walks the java.net network interfaces and answers true at the first one that is up and not
 * loopback, with an optional check for an assigned address.
 */
package com.cyrivel.sounds.cat;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells without a Context whether the device has a network, from its network interfaces.
 */
public final class NetworkChecker {

	private NetworkChecker() {
	}

	/**
	 * True when a non-loopback interface is up.
	 */
	public static boolean isAvailable() {
		return check(false);
	}

	/**
	 * True when a non-loopback interface is up and has an address.
	 */
	public static boolean isConnected() {
		return check(true);
	}

	private static boolean check(boolean needAddress) {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces can return null when there are no interfaces, and that counts
			// as no network.
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				// isAvailable skips the address test, so an interface that is up but has no
				// address still counts for it and not for isConnected.
				if (ni.isUp() && !ni.isLoopback() && (!needAddress || ni.getInetAddresses().hasMoreElements())) {
					return true;
				}
			}
		} catch (SocketException e) {
			// No readable interface counts as no network.
		}
		return false;
	}
}
