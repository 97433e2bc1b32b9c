/*
 * Starts the game by making the one MainCanvas on first start and showing it each time the MIDlet
 * starts or resumes. It also keeps the five purchase flags of MainCanvas across runs in record 1
 * of the store "owned". onPurchaseDone writes them as five booleans and onCanvasCreated reads them
 * back in the same order, so both lists must change together.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.Logger;
import unnamed.MainCanvas;

public final class Main
		extends MIDlet {
	public static MainCanvas canvas;

	protected void startApp() {
		// The canvas outlives pause and resume, so a second startApp shows the same game instead
		// of a new one.
		if (canvas == null) {
			canvas = new MainCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public final void quit() {
		// notifyDestroyed does not call destroyApp itself, so quit does it first.
		destroyApp(true);
		notifyDestroyed();
	}

	/**
	 * Reads back the owned purchases that onPurchaseDone stored.
	 */
	public static void onCanvasCreated() {
		try {
			RecordStore store = RecordStore.openRecordStore("owned", true);
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				MainCanvas.ownedB = in.readBoolean();
				MainCanvas.ownedC = in.readBoolean();
				MainCanvas.ownedD = in.readBoolean();
				MainCanvas.ownedE = in.readBoolean();
				MainCanvas.ownedBundle = in.readBoolean();
				in.close();
			}
			store.closeRecordStore();
		} catch (Exception e) {
			Logger.log(e, "owned");
		}
	}

	public static void onPurchaseDone() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(MainCanvas.ownedB);
			out.writeBoolean(MainCanvas.ownedC);
			out.writeBoolean(MainCanvas.ownedD);
			out.writeBoolean(MainCanvas.ownedE);
			out.writeBoolean(MainCanvas.ownedBundle);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("owned", true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			Logger.log(e, "owned");
		}
	}
}
