package com.evsator.guidance;

import com.evsator.ui.AppConfig;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * the player counts the duration of playback, then disconnects itself from
 * resources
 */
public final class VoicePlayer implements Runnable {

	private InputStream stream;
	private Player player;
	long duration = -1;

	// prepares a wav player for the stream at the configured volume
	VoicePlayer( VoicePrompt p, InputStream in) {
		try {
			this.stream = in;
			player = Manager.createPlayer( this.stream , "audio/x-wav");
			player.prefetch();
			player.realize();
			VolumeControl volume = (VolumeControl)player.getControl( "VolumeControl" );
			if (volume != null) {
				volume.setLevel( AppConfig.volume );
			}
			duration = player.getDuration();
		} catch( Exception f ) {
			System.out.println( "Exception opening voice file : " + f.getMessage() );
			f.printStackTrace();
		}

	}

	// plays the stream, waits out its duration, then releases the player
	public final void run() {
		try {
			player.start();
			duration = player.getDuration();
			while ((duration = player.getDuration()) == -1 ) {
				Thread.sleep(100);
			}
			Thread.sleep( duration / 1000 );
		} catch ( Exception e ) {
		} finally {
			try {
				player.stop();
			} catch ( Exception e ) {
			}
			try {
				stream.close();
			} catch ( Exception e ) {
			}
			try {
				player.close();
			} catch ( Exception e ) {
			}
			try {
				player.deallocate();
			} catch ( Exception e ) {
			}
		}
	}
}
