/*
 * Runs one SMS purchase: offer shows the screen and marks it busy, the confirm key starts a thread
 * that sends the record index as a text message, and finish records the result and hands it to the
 * canvas. busy and sending are static, so they hold across instances. They make keyPressed ignore
 * keys when no offer is open or a send is running, so one offer starts at most one send.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The purchase screen. offer(recordIndex) shows it; the left soft key sends the purchase SMS to
 * the sms:// address in the MIDlet property named by key, the right soft key cancels. state is
 * then 3 (sent, bought) or 4 (failed or cancelled), and the canvas hears of it in onSmsDone.
 */
public final class SmsCanvas
		extends Canvas
		implements Runnable {
	private static boolean busy;
	private static boolean sending;
	public int state;
	public int recordIndex;
	private final MIDlet midlet;
	private final MainCanvas canvas;
	private final String key;
	private final int width;
	private final int height;

	public SmsCanvas(MIDlet midlet, MainCanvas canvas, String key, int width, int height) {
		this.midlet = midlet;
		this.canvas = canvas;
		this.key = key;
		this.width = width;
		this.height = height;
	}

	public static boolean isBusy() {
		return busy;
	}

	public static boolean isSending() {
		return sending;
	}

	public static long now() {
		return System.currentTimeMillis();
	}

	public final void offer(int index) {
		recordIndex = index;
		state = 0;
		busy = true;
		showScreen(this);
	}

	public final void showScreen(Displayable displayable) {
		Display.getDisplay(midlet).setCurrent(displayable);
	}

	protected final void paint(Graphics graphics) {
		graphics.setFont(MainCanvas.font);
		graphics.setClip(0, 0, width, height);
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, height);
		graphics.setColor(16777215);
		String offered;
		// Records 4 and 5 have labels of their own, 6 shows shopItems[3], and any other index n
		// shows shopItems[n - 1].
		switch (recordIndex) {
			case 4:
				offered = "\u539f\u5730\u590d\u6d3b";
				break;
			case 5:
				offered = "\u89e3\u9501\u6e38\u620f";
				break;
			case 6:
				offered = MainCanvas.shopItems[3];
				break;
			default:
				offered = MainCanvas.shopItems[recordIndex - 1];
		}
		graphics.drawString(offered, width / 2, height / 2, Graphics.HCENTER | Graphics.BOTTOM);
		// While sending, only the status line shows, without soft-key labels.
		if (sending) {
			graphics.drawString("\u53d1\u9001\u4e2d", width / 2, height / 2, Graphics.HCENTER | Graphics.TOP);
			return;
		}
		graphics.drawString("\u786e\u8ba4", 0, height, Graphics.LEFT | Graphics.BOTTOM);
		graphics.drawString("\u53d6\u6d88", width, height, Graphics.RIGHT | Graphics.BOTTOM);
	}

	protected final void keyPressed(int code) {
		if ((!busy) || (sending)) {
			return;
		}
		// Left soft key -6 confirms, right soft key -7 cancels; other keys do nothing.
		if (code == -6) {
			sending = true;
			repaint();
			new Thread(this).start();
		} else if (code == -7) {
			finish(4);
		}
	}

	public final void run() {
		MessageConnection connection = null;
		// Starts as failed, so any exception before send returns leaves 4.
		int result = 4;
		try {
			connection = (MessageConnection) Connector.open(midlet.getAppProperty(key));
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			// The message body is the record index in decimal, for example "5".
			message.setPayloadText(String.valueOf(recordIndex));
			connection.send(message);
			result = 3;
		} catch (Exception e) {
			Logger.log(e, "sms");
		}
		// Closing has its own try, so a failure there cannot undo a sent result.
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {
			Logger.log(e, "sms");
		}
		finish(result);
	}

	private void finish(int result) {
		// Runs on the sending thread after a send and on the event thread after a cancel.
		state = result;
		sending = false;
		// The game stays held until the canvas has taken the result.
		canvas.onSmsDone(this);
		busy = false;
	}
}
