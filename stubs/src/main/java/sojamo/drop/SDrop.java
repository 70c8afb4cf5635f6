/*
 * Stand-in for the sDrop library's SDrop, written from the sketches' calls: makes the sketch a
 * drop target and hands each dropped file list, or URL given as text, to the sketch's
 * dropEvent(DropEvent), in the sketch's own thread before its next draw().
 */
package sojamo.drop;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

import processing.core.PApplet;

public class SDrop extends DropTargetAdapter {

	PApplet parent;
	DropEvent pending;
	boolean registered;

	public SDrop(PApplet parent) {
		this.parent = parent;
		new DropTarget(parent, DnDConstants.ACTION_COPY, this);
	}

	public void drop(DropTargetDropEvent event) {
		event.acceptDrop(DnDConstants.ACTION_COPY);
		Transferable data = event.getTransferable();
		String filePath = null;
		String url = null;
		try {
			if (data.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				List<?> files = (List<?>) data.getTransferData(DataFlavor.javaFileListFlavor);
				filePath = ((File) files.get(0)).getAbsolutePath();
			} else if (data.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				url = ((String) data.getTransferData(DataFlavor.stringFlavor)).trim();
			}
		} catch (Exception e) {
			System.err.println("SDrop: " + e);
		}
		event.dropComplete(filePath != null || url != null);
		if (filePath != null || url != null) {
			synchronized (this) {
				pending = new DropEvent(filePath, url, event.getLocation().x, event.getLocation().y);
			}
			// registered on the first drop, once Processing runs the sketch
			if (!registered) parent.registerPre(this);
			registered = true;
		}
	}

	// called by Processing before each draw()
	public void pre() {
		DropEvent event;
		synchronized (this) {
			event = pending;
			pending = null;
		}
		if (event == null) return;
		try {
			parent.getClass().getMethod("dropEvent", DropEvent.class).invoke(parent, event);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
