/*
 * Stand-in for the oscP5 library's OscMessage, written from the sketches' calls: an OSC 1.0
 * message with int32 and float32 arguments.
 */
package oscP5;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class OscMessage {

	String address;
	String typeTags = ",";
	ByteArrayOutputStream arguments = new ByteArrayOutputStream();
	DataOutputStream out = new DataOutputStream(arguments);

	public OscMessage(String address) {
		this.address = address;
	}

	public void add(int value) {
		typeTags += "i";
		try {
			out.writeInt(value);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void add(float value) {
		typeTags += "f";
		try {
			out.writeFloat(value);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	// address and type tags as NUL-terminated strings padded to 4 bytes, then the arguments
	byte[] getBytes() {
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		String[] strings = { address, typeTags };
		for (int i = 0; i < strings.length; i++) {
			byte[] text = strings[i].getBytes();
			packet.write(text, 0, text.length);
			for (int pad = 4 - text.length % 4; pad > 0; pad--) packet.write(0);
		}
		byte[] values = arguments.toByteArray();
		packet.write(values, 0, values.length);
		return packet.toByteArray();
	}
}
