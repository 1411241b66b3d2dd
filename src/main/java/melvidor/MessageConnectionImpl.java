package melvidor;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public class MessageConnectionImpl implements MessageConnection {
	private MessageListener listener;
	private final String type;
	
	private static final long TIMER_LENGTH = 500;
	
	public MessageConnectionImpl(String type){
		this.type = type;
		listener = null;
	}

	/**
	 * Type is matched by reference, so only the interface constants work; the address and the
	 * payload start null.
	 */
	public Message newMessage(String type) {
		if(type == MessageConnection.TEXT_MESSAGE)
		{
			return new TextMessageImpl(null,null);
		}
		if(type == MessageConnection.BINARY_MESSAGE)
		{
			return new BinaryMessageImpl(null,null);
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

	public Message newMessage(String type, String address) {
		Message message = newMessage(type);
		if (message != null) {
			message.setAddress(address);
		}
		return message;
	}

	/**
	 * A text message is sent in parts of 70 characters, a binary one in parts of 133 bytes.
	 */
	public int numberOfSegments(Message msg) {
		int length = 0;
		int size = 133;
		if (msg instanceof TextMessage) {
			String text = ((TextMessage) msg).getPayloadText();
			length = text == null ? 0 : text.length();
			size = 70;
		} else if (msg instanceof BinaryMessage) {
			byte[] data = ((BinaryMessage) msg).getPayloadData();
			length = data == null ? 0 : data.length;
		}
		return Math.max(1, (length + size - 1) / size);
	}

	/**
	 * Nothing arrives on this connection: receive waits until the connection is closed.
	 */
	public synchronized Message receive() throws IOException, InterruptedIOException {
		try {
			wait();
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
		throw new IOException("connection closed");
	}

	public void setMessageListener(MessageListener listener) {
		this.listener = listener;
	}

	public synchronized void close() throws IOException {
		notifyAll();
	}

}
