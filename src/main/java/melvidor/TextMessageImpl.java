/*
 * Holds a text message's address and text as given, with its creation time in milliseconds;
 * getTimestamp wraps that value in a fresh Date on each call, so callers cannot change the stored
 * time.
 */
package melvidor;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

public class TextMessageImpl implements TextMessage {

	protected String address;
	protected String payloadText;
	protected long timestamp;

	public TextMessageImpl(String address,String payloadText){
		this.payloadText = payloadText;
		this.address = address;
		timestamp = System.currentTimeMillis();
	}

	public String getPayloadText(){
		return payloadText;
	}

	public void setPayloadText(String payloadText){
		this.payloadText = payloadText;
	}
	
	public String getAddress(){
		return address;
	}
	
	public void setAddress(String address){
		this.address = address;
	}
	
	public Date getTimestamp(){
		return new Date(timestamp);
	}
	
}
