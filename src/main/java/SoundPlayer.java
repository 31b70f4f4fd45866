import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

class SoundPlayer {
	
	public Player player = null;
	
	// MIME types
	static final String[][] mimeTypes = {{ ".mid", "audio/midi" }, { ".wav", "audio/x-wav" } };
	
	
	public void releasePlayer() {
		/*Release the MediaPlayer if it is not null and it is not already closed.*/
		if (player != null && player.getState() != Player.CLOSED) {
			/*Close the MediaPlayer*/
			player.close();
			/*Ensure that the MediaPlayer is released*/
			player = null;
			/*Suggest to the JVM that it schedule a GC operation in order to free up resources*/
			System.gc();
		}
	}
	
	// Singleton instance
	
	static SoundPlayer instance = null;

        public static SoundPlayer getInstance() {
		// Created on first use.
		if (instance == null) instance = new SoundPlayer();
		return instance;
	}
	
	public void loadSound(String filename) {
		// Initialize first
		releasePlayer();
		
		InputStream is = null;

		try {
			// Load sound file from jar file
			is = this.getClass().getResourceAsStream(filename);

			// Find the MIME type
			for (int i = 0; i < mimeTypes.length; i++) {
				// The first extension match picks the MIME type; an unknown extension leaves
				// player null.
				if (!filename.endsWith(mimeTypes[i][0])) continue;
				player = Manager.createPlayer(is, mimeTypes[i][1]);

				// Pre-cache sound and set it to loop
				if (player != null) {
					player.realize();
					player.prefetch();
					// A count of -1 loops until stopped.
					player.setLoopCount(-1);
				}
				break;
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		} 
		catch (MediaException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) is.close();
			}
			catch (IOException e) {
				is = null;
				// Call the GC in hope that it performs a cleanup and closes the stream
				System.gc();
			}
		}
		
	}

	public void play() throws MediaException {
		// Throws if loadSound made no player; calling while already playing does nothing.
		if (player == null) throw new NullPointerException();
		if (player.getState() != Player.STARTED) { 
			player.start();
		}
	}

	public void stop() throws MediaException {
		// Without a player, or once it is closed, this does nothing.
		if ((player != null) && (player.getState() != Player.CLOSED)) {
			player.stop();
		}
	}

}
