/*
 * Plays an audio file in a loop on one thread while a second thread sleeps stopsec seconds and
 * then calls stopSound. Access to the stopped flag and the clip is synchronized on the instance,
 * so a stop that arrives before the clip has opened keeps it from ever playing. main starts a
 * sound and stops it at once.
 */
package app.swing.util;

import app.util.RuntimeUtils;

import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;

/**
 * 音声ファイルを指定秒数の間ループ再生する
 */
public class SoundRepetor {
	private Clip clip = null;
	private boolean stopped = false;

	/**
	 *
	 * @param soundFilePath
	 * @param stopsec
	 */
	public void startSound(final String soundFilePath, final int stopsec) {
		synchronized (this) {
			// Resetting the flag lets a stopped instance be started again.
			stopped = false;
		}
		Thread t = new Thread() {
			@Override
			public void run() {
				repet(soundFilePath);
			}
		};
		t.start();

		Thread t2 = new Thread() {
			@Override
			public void run() {
				RuntimeUtils.sleepSec(stopsec);
				stopSound();
			}
		};
		t2.start();
	}

	/**
	 *
	 * @param soundFilePath
	 */
	private void repet( String soundFilePath) {
		try {
			File soundFile = new File(soundFilePath);
			AudioInputStream audioInputStream = AudioSystem.getAudioInputStream( soundFile );
			try {
				AudioFormat audioFormat = audioInputStream.getFormat();

				DataLine.Info info = new DataLine.Info( Clip.class, audioFormat );
				Clip opened =  (Clip) AudioSystem.getLine( info );
				opened.open( audioInputStream );

				synchronized (this) {
					if (stopped) {
						opened.close();
						return;
					}
					clip = opened;
					// Loops up to 9999 more times, so in practice playback ends through stopSound.
					clip.loop(9999);
				}
			} finally {
				// The clip has already loaded its data in open(), so the stream can be closed
				// here.
				audioInputStream.close();
			}
		} catch( Exception e ){
			e.printStackTrace();
		}
	}

	public void stopSound() {
		final Clip c;
		synchronized (this) {
			stopped = true;
			c = clip;
		}
		// clip stays null until repet has opened it; repet then sees the stopped flag and does not play.
		if (c != null) {
			// Stop and close run on their own thread, so the caller does not wait on the audio
			// line.
			Thread t2 = new Thread() {
				@Override
				public void run() {
					c.stop();
					c.close();
				}
			};
			t2.start();
		}
	}


	public static void main(String[] args) {
		SoundRepetor sound = new SoundRepetor();

		sound.startSound("sys/sound/phone.wav",30);

		sound.stopSound();

	}

}
