/*
 * Stand-in for the oscP5 library's OscP5, written from the sketches' calls: it holds the given
 * UDP port (nothing in the sketches reads from it) and sends each message as one datagram.
 */
package oscP5;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import netP5.NetAddress;

public class OscP5 {

	DatagramSocket socket;

	public OscP5(Object parent, int port) {
		try {
			socket = new DatagramSocket(port);
		} catch (SocketException taken) {
			// another sketch holds the port: send from any free one
			try {
				socket = new DatagramSocket();
			} catch (SocketException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public void send(OscMessage message, NetAddress address) {
		byte[] data = message.getBytes();
		try {
			socket.send(new DatagramPacket(data, data.length, address.socketAddress));
		} catch (IOException e) {
			System.err.println("OscP5: " + e);
		}
	}
}
