package melvidor;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

public class TextMessageImpl implements TextMessage {

	protected String url;
	protected String data;
	protected long timeStamp;

	public TextMessageImpl(String url,String data){
		this.data = data;
		this.url = url;
		// Timestamp is the creation time, not a send or receive time.
		timeStamp = System.currentTimeMillis();
	}

	public String getPayloadText(){
		return data;
	}

	public void setPayloadText(String data){
		this.data = data;
	}
	
	public String getAddress(){
		return url;
	}
	
	public void setAddress(String url){
		this.url = url;
	}
	
	public Date getTimestamp(){
		// Returns a new Date each call, leaving the stored time unchanged.
		return new Date(timeStamp);
	}
	
}
