package jp.brisalor.cam.jmf.rtp;

import java.awt.Dimension;
import java.io.File;
import java.util.Vector;

import javax.media.Control;
import javax.media.Format;
import javax.media.PackageManager;
import javax.media.control.FrameRateControl;
import javax.media.format.VideoFormat;
import javax.media.rtp.RTPManager;

import jp.brisalor.cam.config.CAMIniFile;
import jp.brisalor.cam.jmf.rtp.custom.PlayerUtil;
import jp.brisalor.cam.ui.swing.Main;

public class MediaVideo extends MediaConnector {
	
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
	 * This output format is used for every requestSize.
	 */
	public static VideoFormat videoFormat = new VideoFormat(VideoFormat.JPEG_RTP,defaultSize320, Format.NOT_SPECIFIED,
			Format.byteArray, -1f);
	
	public static String videoURL = "vfw://0";
	
	static {
		// Runs once when the class loads, so videoURL is chosen before any connector opens the
		// camera.
		setCameraLib();
	}
	
	public static void setCameraLib(){
		if(enableCIVIL() ){
			videoURL = CIVIL_PREFIX + "/0";
			
			// 独自プロトコルのパッケージを登録
			
			Vector v = PackageManager.getProtocolPrefixList();
			// The prefix is added only once, so JMF can resolve the civil: locator under this
			// package.
			if (!v.contains("jp.brisalor.cam.jmf")) {
				v.add("jp.brisalor.cam.jmf");
				PackageManager.setProtocolPrefixList(v);
			}
		}else{
			videoURL = "vfw://0";
		}
	}

	public static boolean enableCIVIL() {
		// Needs the ini flag (default true), both files in the system lib path, and the class
		// loadable. A missing class always yields false.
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

	public boolean initialize() throws Throwable {
		boolean ret = super.initialize();

		if (ret) {
			// 14 fps by default, 10 fps at 640. Multi-user overrides both with 8 fps and JPEG
			// quality 0.5, so 640 with several users gives 8 fps.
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
		// The button is shown even when initialize returned false.
		DesktopPlayerMgr.myBtn.setVisible(true);
		return ret;
	}
	
	
	
	protected String getMediaLocatorURL() {
		return videoURL;
	}

	protected String getDataSinkURL(){
		RTPUser user = (RTPUser) controller.callIDs.getFirstValue();
		return "rtp://" + user.addr + ":" + getPort() + "/video";
	}
	
	protected int getPort() {
		// One fixed port is used both as the send target and as the receive bind.
		return 22226;
	}
	
	protected Format[] getFormat() {
		return new Format[] {videoFormat};
	}
	
	protected String getEnc() {
		return encStr;
	}

	/**
	 * フォーマット名称
	 * @return
	 */
	public String getFormatString() {
		// Any size other than 640 falls back to 320. This must stay consistent with getDimension.
		switch (requestSize) {
			case 320:return formatStr320;
			case 640:return formatStr640;
			default:return formatStr320;
		}
	}

	public Dimension getDimension() {
		switch (requestSize) {
			case 320:return defaultSize320;
			case 640:return defaultSize640;
			default:return defaultSize320;
		}
	}

	/**
	 * Must be set before initialize to affect the frame rate and the format.
	 */
	private int requestSize = 320;
	public void setRequestSize(int size) {
		requestSize = size;
	}
	
	protected void addReceiveStreamListener(RTPManager mgrs){
	}
}
