/*
 * Stand-in for the netP5 library's NetAddress, written from the sketches' calls: where an OSC
 * message goes.
 */
package netP5;

import java.net.InetSocketAddress;

public class NetAddress {

	public final InetSocketAddress socketAddress;

	public NetAddress(String host, int port) {
		socketAddress = new InetSocketAddress(host, port);
	}
}
