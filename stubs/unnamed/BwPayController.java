/*
 * Stand-in for the SMS billing service's controller, which is not rebuilt here. It shows the
 * purchase, sends its SMS through melvidor.MessageConnectionImpl on the confirm key, and answers
 * "not paid" ({"3"}) after either key. Only a test's own call to answerPaid makes it answer
 * "paid" ({"2"}).
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import melvidor.MessageConnectionImpl;

public final class BwPayController {
	private static boolean paid;

	private final int width;
	private final int height;
	private final int confirmCode;
	private final int cancelCode;
	private final WrappedText text = new WrappedText();
	private boolean open;
	private String[] result;
	private int number;
	private String content;

	public BwPayController(Object owner, int margin, int width, int height, MIDlet midlet, Displayable back,
			int confirmCode, int cancelCode, Font font, boolean fullScreen) {
		this.width = width;
		this.height = height;
		this.confirmCode = confirmCode;
		this.cancelCode = cancelCode;
		AppConfig.font = font;
		AppConfig.screenWidth = width;
		AppConfig.screenHeight = height;
	}

	/** For tests only: makes the stand-in answer paid (true) or not paid (false). */
	public static void answerPaid(boolean answer) {
		paid = answer;
	}

	public void startPay(int number, int id, String content, boolean unlock, boolean repeat) {
		this.number = number;
		this.content = content;
		this.text.setText(content, 20, 60, this.width - 40, this.height - 100, 1);
		this.result = null;
		this.open = true;
	}

	public void keyPressed(int code) {
		if (!this.open) {
			return;
		}
		if (code == this.confirmCode) {
			try {
				MessageConnection connection = new MessageConnectionImpl("sms://" + this.number);
				TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE, "sms://" + this.number);
				message.setPayloadText(this.content);
				connection.send(message);
				connection.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.result = new String[] { paid ? "2" : "3" };
			this.open = false;
		} else if (code == this.cancelCode) {
			this.result = new String[] { "3" };
			this.open = false;
		}
	}

	/** null while the panel is open, then the result once. */
	public String[] pollResult() {
		String[] answer = this.result;
		this.result = null;
		return answer;
	}

	public void paint(Graphics g) {
		if (!this.open) {
			return;
		}
		g.setClip(0, 0, this.width, this.height);
		g.setColor(0x202020);
		g.fillRect(10, 30, this.width - 20, this.height - 60);
		g.setColor(0xFFFFFF);
		g.drawRect(10, 30, this.width - 21, this.height - 61);
		this.text.paint(g);
		g.drawString("确定", 2, this.height - 2, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("取消", this.width - 2, this.height - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}
}
