/*
 * Plays a sound file once through one shared Clip. Both methods lock on the class, and starting a
 * sound first stops and closes the previous one.
 */
package app.swing.util;

import java.io.File;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

/**
 * サウンドファイル(wav 等)を一回再生する。再生中のものは次の再生か stopSound で止まる。
 */
public class SoundUtil {
	private static Clip clip;

	public static synchronized void startSound(String soundFilePath) {
		stopSound();
		try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(soundFilePath))) {
			clip = AudioSystem.getClip();
			clip.open(in);
			clip.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static synchronized void stopSound() {
		if (clip != null) {
			clip.stop();
			clip.close();
			clip = null;
		}
	}

	/** 再生できる形式のサウンドファイルなら true */
	public static boolean checkSoundFile(String soundFilePath) {
		try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(soundFilePath))) {
			// Any failure to open or read the file, such as a missing file or an unsupported
			// format, returns false.
			return in.getFormat() != null;
		} catch (Exception e) {
			return false;
		}
	}
}
