/*
 * Loads MIDI music into a media Player, from an indexed chunk of a bundled file or from a
 * classpath resource, and registers itself as that player's listener. Loading does not start
 * sound: setVolume starts the current player and then applies the level, and playerUpdate restarts
 * it at each end of media while loops remain. With remainingLoops at its constructor value of -1,
 * replay never ends until stop halts the player or release closes and drops it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements PlayerListener
{

	private Player player;

	public int volume = 50;
	public int loops;
	/** The map track last asked for (op13), -1 for none. */
	public int currentTrack = -1;

	private int remainingLoops;
	private VolumeControl volumeControl;

	public MidiPlayer()
	{
		volume = 50;
		loops = -1;

		remainingLoops = -1;
	}

	public final void playBgm( int index , int loopCount )
	{
		String fileType = "audio/midi";

		// The bytes of track index come from the bgm chunk file. If creating the player fails, the
		// exception is swallowed and the field keeps its earlier player.
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream( MediaLoader.readChunk( "/media/m_d_bgm" , index ) );
		DataInputStream dataInputStream = new DataInputStream( byteArrayInputStream );
		try
		{
			this.player = Manager.createPlayer( dataInputStream , fileType );

			this.player.addPlayerListener( this );

			dataInputStream.close();
		}
		catch ( MediaException localMediaException )
		{

		}
		catch ( IOException localIOException )
		{

		}
	}


	public final void playResource( String path , int loopCount )
	{
	    try
	    {
	      this.player = Manager.createPlayer( this.getClass().getResourceAsStream( path ) , "audio/midi" );
	      this.player.addPlayerListener( this );
	    }
	    catch ( MediaException localMediaException )
	    {

	    }
	    catch ( IOException localIOException )
	    {

	    }
	}

	public final void setVolume( int level )
	{
		try
		{
			if ( this.player != null )
			{
				// Playback starts here and not when the track is loaded. The level goes through
				// the player's VolumeControl only if the player offers one.
				this.player.start();

	        	this.volumeControl = ( ( VolumeControl ) this.player.getControl( "VolumeControl" ) );

	        	if ( this.volumeControl != null )
	        	{
	        		this.volumeControl.setLevel( level );
	        	}
			}
		} catch ( MediaException localMediaException )
	    {

	    }

	}

	public final void playerUpdate( Player source , String event , Object eventData )
	{
		if ( event == PlayerListener.END_OF_MEDIA )
		{
			// Zero ends replay and a positive count is used up one restart at a time. For example,
			// 2 gives two more plays, then stops. Any negative value restarts forever.
			if ( remainingLoops == 0 )
			{
				return;
			}

			if ( remainingLoops > 0 )
			{
				--remainingLoops;
			}

			try
			{
				source.start();
			}
			catch ( MediaException e )
			{

			}
		}
	}

	public final void stop()
	{
		try
		{
			if ( this.player != null )
			{
				this.player.stop();
			}

		}
		catch ( MediaException e )
		{
			e.printStackTrace();
		}
	}

	public final void release()
	{
		if ( this.player != null )
		{
			this.player.close();
			// Once the field is null, stop and setVolume do nothing until a track is loaded again.
			this.player = null;
		}
	}
}
