/*
 * Stand-in for the sDrop library's DropEvent, written from the sketches' calls: the first
 * dropped file or the dropped URL, and the drop point in the sketch's pixels.
 */
package sojamo.drop;

public class DropEvent {

	String filePath;
	String url;
	int x;
	int y;

	public DropEvent(String filePath, String url, int x, int y) {
		this.filePath = filePath;
		this.url = url;
		this.x = x;
		this.y = y;
	}

	public boolean isFile() {
		return filePath != null;
	}

	public String filePath() {
		return filePath;
	}

	public boolean isURL() {
		return url != null;
	}

	public String url() {
		return url;
	}

	public int x() {
		return x;
	}

	public int y() {
		return y;
	}
}
