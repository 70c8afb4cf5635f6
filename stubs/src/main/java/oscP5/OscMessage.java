/*
 * Stand-in for the oscP5 library's OscMessage, written from the sketches' calls: an OSC 1.0
 * message with int32 and float32 arguments.
 */
package oscP5;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class OscMessage {

	String address;
	String typeTags = ",";
	ByteArrayOutputStream arguments = new ByteArrayOutputStream();

	public OscMessage(String address) {
		this.address = address;
	}

	public void add(int value) {
		typeTags += "i";
		arguments.write(ByteBuffer.allocate(4).putInt(value).array(), 0, 4);
	}

	public void add(float value) {
		typeTags += "f";
		arguments.write(ByteBuffer.allocate(4).putFloat(value).array(), 0, 4);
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
