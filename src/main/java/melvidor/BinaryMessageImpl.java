/*
 * Holds a binary message's address and payload exactly as given, stamping the creation time in
 * milliseconds; the payload array is stored and returned by reference, so changes through either
 * side are shared.
 */
package melvidor;

import java.util.Date;

import javax.wireless.messaging.BinaryMessage;

final class BinaryMessageImpl implements BinaryMessage
{
	protected String address;
	protected byte[] payloadData;
	protected long timestamp;

	protected BinaryMessageImpl( String address , byte[] payload )
	{
		payloadData = payload;
		this.address = address;
		// The time is taken once here and no setter touches it, so it marks creation rather than
		// sending.
		timestamp = System.currentTimeMillis();
	}


	public final byte[] getPayloadData()
    {
    	return payloadData;
    }

	public final void setPayloadData( byte[] payloadData )
    {
    	this.payloadData = payloadData;
    }

	public final String getAddress()
    {
	    return address;
    }

	public final void setAddress( String address )
    {
		this.address = address;
    }

	public final Date getTimestamp()
    {
	    return new Date( timestamp );
    }
}
