package melvidor;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

public class MessageConnectionImpl implements MessageConnection {
	private MessageListener listener;
	private final String type;
	
	private static final long TIMER_LENGTH = 500;
	
	public MessageConnectionImpl(String type){
		this.type = type;
		listener = null;
	}

	/**
	 * Type is matched by reference, so only the interface constants work; the type string is
	 * stored as the address and the payload starts null.
	 */
	public Message newMessage(String type) {
		if(type == MessageConnection.TEXT_MESSAGE)
		{
			return new TextMessageImpl(type,null);
		}
		if(type == MessageConnection.BINARY_MESSAGE)
		{
			return new BinaryMessageImpl(type,null);
		}
		return null;
	}

	/**
	 * No message leaves the device: send waits half a second and prints progress, and an interrupt
	 * ends the wait early without error.
	 */
	public void send(Message msg) throws IOException,InterruptedIOException {
		if(msg == null) throw new IllegalArgumentException("parameter can not be null");
		System.out.println("开始发送短信,请等待500毫秒...");
		try {
		    Thread.sleep(TIMER_LENGTH);
		} catch (InterruptedException ignored) {
		}
		System.out.println("发送完毕，请查看模拟器所显示的结果");
	}

	public void close() throws IOException {
	}

}
