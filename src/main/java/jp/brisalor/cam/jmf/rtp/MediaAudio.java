/*
 * Audio side of the RTP link: gives the connector base class the selected microphone's locator,
 * port 22224 and a single DVI/RTP format of 22050 Hz, 4-bit samples and one channel; loading the
 * class registers the DVI codec.
 */
package jp.brisalor.cam.jmf.rtp;

import javax.media.Format;
import javax.media.MediaLocator;
import javax.media.format.AudioFormat;

public class MediaAudio extends MediaConnector {

	static public AudioFormat audioFormat = new AudioFormat(
			AudioFormat.DVI_RTP, 22050, 4, 1);

	static {
		// DVI/RTP のエンコーダ・デコーダを FMJ に登録
		DVICodec.register();
	}

	public MediaAudio(RTPController controller) {
		super(0, controller);
	}

	static String audioURL = "dsound://";

	protected MediaLocator getMediaLocator() {
		// libjitsi の選択中のマイク
		return PlayerUtil.getAudioLocator();
	}

	protected int getPort() {
		return 22224;
	}

	protected Format[] getFormat() {
		return new Format[] { audioFormat };
	}

	protected String getEnc() {
		return "LINEAR";
	}

	protected String getFormatString() {
		return "22050.0 Hz, 16-bit, Mono";
	}
}
