package org.rennenix.priv.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class IpUtil {

	private static final String TAG = IpUtil.class.getSimpleName();

	/**
	 * The first IPv4 address of an interface that is up and not loopback, e.g. "192.168.1.23", or
	 * null when there is none.
	 */
	public static String getLocalIpAddressV4() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface nif = interfaces.nextElement();
				if (!nif.isUp() || nif.isLoopback()) {
					continue;
				}
				Enumeration<InetAddress> addresses = nif.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "could not list network interfaces", e);
		}
		return null;
	}
}
