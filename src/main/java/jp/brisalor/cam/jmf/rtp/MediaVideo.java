/*
 * Specializes the connector for camera video on port 22226. The device is either a CIVIL protocol
 * locator or a libjitsi capture device. Class loading picks the camera URL and registers the
 * protocol prefix and the JPEG/RTP packetizer. requestSize, set before initialize, drives
 * getDimension and getFormatString; setDataSourceFormat passes those to the capture device and
 * stores the applied format in sendFixFormat, which then takes precedence. Once realized,
 * initialize sets frame rate and, for multi-user calls, JPEG quality.
 */
package jp.brisalor.cam.jmf.rtp;

import java.awt.Dimension;
import java.io.File;
import java.util.Vector;

import javax.media.Control;
import javax.media.Format;
import javax.media.MediaLocator;
import javax.media.PackageManager;
import javax.media.control.FrameRateControl;
import javax.media.format.VideoFormat;
import javax.media.rtp.RTPManager;

import jp.brisalor.cam.config.CAMIniFile;
import jp.brisalor.cam.jmf.rtp.custom.PlayerUtil;
import jp.brisalor.cam.ui.swing.Main;

import org.jitsi.service.neomedia.MediaUseCase;
import org.jitsi.utils.MediaType;

public class MediaVideo extends MediaConnector {
	
	/**
	 * Pipe-separated encodings handed to PlayerUtil through getEnc.
	 */
	public static String encStr = "yuv|rgb|jpeg/rtp|mjpg|jpeg";
	public static Dimension defaultSize320 = new Dimension(320,240);
	public static Dimension defaultSize640 = new Dimension(640,480);
	public static Dimension defaultSize800 = new Dimension(800,600);
	public static Dimension defaultSize960 = new Dimension(960,720);
	public static Dimension defaultSize1120 = new Dimension(1120,840);
	
	public static String formatStr320 = "320x240|width=320,height=240";
	public static String formatStr640 = "640x480|width=640,height=480";
	public static String formatStr960 = "960x720|width=960,height=720";
	
	public static String CIVIL_PREFIX = "civil:";
	
	/**
	 * getFormat takes its size from this static format, not from requestSize.
	 */
	public static VideoFormat videoFormat = new VideoFormat(VideoFormat.JPEG_RTP,defaultSize320, Format.NOT_SPECIFIED,
			Format.byteArray, -1f);
	
	public static String videoURL = "vfw://0";

	/** 送信する映像のエンコーディング（相手から VIDEO_ENC で指定される） */
	public static String codecEncoding = VideoFormat.JPEG_RTP;

	/** 実際にキャプチャデバイスへ設定したフォーマット */
	protected Format sendFixFormat;
	
	static {
		setCameraLib();
		// JPEG/RTP のパケタイザを FMJ に登録
		JPEGPacketizer.register();
	}
	
	public static void setCameraLib(){
		if(enableCIVIL() ){
			videoURL = CIVIL_PREFIX + "/0";
			
			// 独自プロトコルのパッケージを登録
			
			Vector v = PackageManager.getProtocolPrefixList();
			// Checked first so repeated calls do not add the prefix twice.
			if (!v.contains("jp.brisalor.cam.jmf")) {
				v.add("jp.brisalor.cam.jmf");
				PackageManager.setProtocolPrefixList(v);
			}
		}else{
			videoURL = "vfw://0";
		}
	}

	public static boolean enableCIVIL() {
		// All three must hold, and the CIVIL class must also be loadable, or false is returned.
		boolean ret = CAMIniFile.getBoolean("cam.camera.civil", true)
				&& new File(Main.getInstance().getSysLibPath(),"civil.dll").exists()
				&& new File(Main.getInstance().getSysLibPath(),"lti-civil-no_s_w_t.jar").exists();

		try {
			Class.forName("com.lti.civil.VideoFormat");
		} catch (ClassNotFoundException e) {
			return false;
		}
		return ret;
	}
	
	public MediaVideo(RTPController controller) {
		super(TYPE_VIDEO,controller);
	}

	protected MediaVideo(int type, RTPController controller) {
		super(type, controller);
	}

	public boolean initialize() throws Throwable {
		boolean ret = super.initialize();

		if (ret) {
			// Example: a single-user call at 640 gives 10 fps, a multi-user call 8 fps with
			// quality 0.5 at any size, and anything else 14 fps.
			float fps = 14f;
			if (requestSize == 640) {
				fps = 10f;
			}
        	if (controller.isMultiUser()) {
        		PlayerUtil.setJPEGQuality(processor, 0.50f);
        		fps = 8f;
        	}
    		Control control =  processor.getControl("javax.media.control.FrameRateControl");
            if (control!=null && control instanceof FrameRateControl) {
            	((FrameRateControl)control).setFrameRate(fps);
            }
		}
		// Shown even when initialization returned false.
		DesktopPlayerMgr.myBtn.setVisible(true);
		return ret;
	}
	
	
	
	protected MediaLocator getMediaLocator() {
		// 新しいカメラライブラリ(CIVIL)以外は libjitsi のデバイス
		if (enableCIVIL()) {
			return new MediaLocator(videoURL);
		}
		return jp.brisalor.cam.jmf.rtp.PlayerUtil.getMediaDevice(MediaType.VIDEO, getMediaUseCase()).getCaptureDeviceInfo().getLocator();
	}

	protected MediaUseCase getMediaUseCase() {
		return MediaUseCase.CALL;
	}

	protected String getDataSinkURL(){
		// Uses the first user; an empty callIDs makes next() throw.
		UserFrame user = controller.callIDs.values().iterator().next();
		return "rtp://" + user.user.getIpAddress() + ":" + getPort() + "/video";
	}
	
	protected int getPort() {
		return 22226;
	}
	
	protected Format[] getFormat() {
		return new Format[] {new VideoFormat(codecEncoding, videoFormat.getSize(), Format.NOT_SPECIFIED, Format.byteArray, -1f)};
	}
	
	protected String getEnc() {
		return encStr;
	}

	/**
	 * フォーマット名称
	 * @return
	 */
	public String getFormatString() {
		// Sizes outside PhoneConst.CameraAspectRates fall back to 320. This must stay consistent
		// with getDimension. 99999 requests the highest resolution.
		if (requestSize == 99999) {
			return PhoneConst.formatStrHighestResolution;
		}
		// Example: with no sendFixFormat and an entry mapping 640 to 480, this gives
		// "640x480|width=640,height=480".
		Dimension d = getDimension();
		return d.width + "x" + d.height + "|width=" + d.width + ",height=" + d.height;
	}

	public Dimension getDimension() {
		// 実際に設定したキャプチャサイズを優先
		if (sendFixFormat instanceof VideoFormat && ((VideoFormat) sendFixFormat).getSize() != null) {
			return ((VideoFormat) sendFixFormat).getSize();
		}
		// The dimension falls back to 640x480, while getFormatString returns the
		// highest-resolution string.
		if (requestSize == 99999) {
			return defaultSize640;
		}
		Integer height = PhoneConst.CameraAspectRates.get(requestSize);
		if (height == null) {
			return defaultSize320;
		}
		return new Dimension(requestSize, height);
	}

	/** 要求サイズに合うキャプチャフォーマットを設定 */
	protected void setDataSourceFormat() {
		sendFixFormat = jp.brisalor.cam.jmf.rtp.PlayerUtil.setDataSourceFormat(mySource, getEnc(), getFormatString());
	}

	/**
	 * Must be set before initialize, since setDataSourceFormat reads it during that call.
	 */
	int requestSize = 320;
	public void setRequestSize(int size) {
		requestSize = size;
	}
	
	protected void addReceiveStreamListener(RTPManager mgrs){
	}
}
