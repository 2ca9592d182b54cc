package jp.brisalor.cam.jmf.rtp;

import javax.media.Format;
import javax.media.MediaLocator;
import javax.media.control.FormatControl;
import javax.media.format.RGBFormat;
import javax.media.protocol.CaptureDevice;

import org.jitsi.service.neomedia.MediaUseCase;

/**
 * Keeps the video codec and payload type, and changes only the use case, port and fixed format.
 */
public class MediaDesktop extends MediaVideo {

	/** コンストラクタ */
	public MediaDesktop(RTPController controller) {
		super(TYPE_DESKTOP, controller);
	}

	/** 画面キャプチャ用のロケーター取得 */
	protected MediaLocator getMediaLocator() {
		return PlayerUtil.getDesktopLocator();
	}

	@Override
	protected MediaUseCase getMediaUseCase() {
		return MediaUseCase.DESKTOP;
	}

	protected int getPort() {
		return 22228;
	}

	/** Override */
	protected void setDataSourceFormat() {
		// The fixed format is the current format of the first format control, once it is set to
		// the send size: the screen is captured scaled down to it.
		FormatControl[] formatControls = ((CaptureDevice)mySource).getFormatControls();
		formatControls[0].setFormat(new RGBFormat(videoFormat.getSize(), Format.NOT_SPECIFIED, Format.intArray, Format.NOT_SPECIFIED, 32, 0xFF0000, 0xFF00, 0xFF));
		sendFixFormat = formatControls[0].getFormat();
	}
}
