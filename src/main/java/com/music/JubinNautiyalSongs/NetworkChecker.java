/*
 * Answers whether any network interface is up and not loopback; it checks interface state only,
 * not whether a connection reaches anywhere.
 */
package com.music.JubinNautiyalSongs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether a network is available.
 */
public class NetworkChecker {

	/**
	 * @return true when a network interface other than loopback is up
	 */
	public static boolean isAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// Look for one interface that is up and reaches beyond this device
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// No interfaces to be read
		}
		// Also false when the interface list is null or cannot be read.
		return false;
	}
}
