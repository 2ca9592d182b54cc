/*
 * Plays a ringtone WAV from the install directory in a loop through one shared Clip. openClip
 * closes any earlier clip and gets a line matching the file's format. startSound then fills it
 * with the file's data, loops it and schedules a stop. stopSound stops the current clip and closes
 * it on another thread.
 */
package jp.brisalor.cam.jmf.rtp;

import app.common.ErrorHandler;
import app.util.RunLaterExec;
import app.util.RuntimeUtils;

import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;

import jp.brisalor.cam.ui.swing.Main;

/**
 * 着信音を再生
 *
 */
public class PhoneSound {
    /**
     * Replaced on every openClip call, so it always refers to the most recently started ring.
     */
    private static Clip clip;

    public static synchronized Clip openClip() throws Exception {
        try {
            if (clip != null)
                clip.close();
            final AudioInputStream audioInputStream = AudioSystem
                    .getAudioInputStream(getPhoneFile());
            AudioFormat audioFormat = audioInputStream.getFormat();
            // This stream supplies only the format; startSound reopens the file to load the audio
            // data.
            audioInputStream.close();
            DataLine.Info info = new DataLine.Info(Clip.class, audioFormat);
            clip = (Clip) AudioSystem.getLine(info);
        } catch (Exception ex) {
            ErrorHandler.dispose(ex);
        }
        // If opening fails, the previous clip (already closed) or null is returned.
        return clip;
    }

    public static void startSound() {
        try {
            final Clip clip = openClip();
            final AudioInputStream audioInputStream = AudioSystem
                    .getAudioInputStream(getPhoneFile());
            try {
                clip.open(audioInputStream);
            } finally {
                audioInputStream.close();
            }
            clip.loop(9999);
            RuntimeUtils.runScheduled(new RunLaterExec() {
				@Override
				public void execue() throws Throwable {
                    // Stops only if no later startSound has replaced the shared clip, so an older
                    // timer cannot cut off a newer ring.
                    if (clip == PhoneSound.clip)
                        stopSound();
				}
            }, 30000);
        } catch (Exception ex) {
            ErrorHandler.dispose(ex);
        }
    }

    public static void stopSound() {

        if (clip == null)
            return;

        clip.stop();
        final Clip stopped = clip;
        // close() is deferred to another thread and acts on the clip stopped here.
        RuntimeUtils.runLater(new RunLaterExec() {
			@Override
			public void execue() throws Throwable {
		        stopped.close();
			}
        });
    }

    private static File getPhoneFile() {
        final File phoneFile = new File(Main.getInstance().installPath
                + File.separator + "sys/sound/phone.wav");
        return phoneFile;
    }
}
