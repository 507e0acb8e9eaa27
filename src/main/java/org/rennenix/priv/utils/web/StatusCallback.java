/*
 * Declares a callback that receives one connection's name, addresses, timestamp, type and received
 * and sent counts.
 */
package org.rennenix.priv.utils.web;

public interface StatusCallback {

	void process(
			String name, 
			String remoteIp, 
			long timestamp, 
			String type, 
			String localIp, 
			long rcvd, 
			long sent);
	
}
