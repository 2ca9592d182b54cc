/*
 * Starts libjitsi and the JMF/FMJ media stack once, when the class loads, and then offers static
 * helpers to the rest of the player code. The helpers pick capture and playback devices by the
 * names saved in CAMIniFile, build Swing combos and volume sliders that write those settings back,
 * and match requested encodings and sizes against the formats of capture devices and processors.
 * The static block and the device-change listener share the mediaService field. After a device
 * change the listener restarts libjitsi and replaces that field, so callers should fetch it
 * through getMediaService each time rather than keep it. The other methods log formats, show error
 * popups and dialogs, and derive frame rates and an SSRC.
 */
package jp.brisalor.cam.jmf.rtp;

import app.common.ErrorHandler;
import app.util.CollectionsUtil;
import app.util.ProcessUtil;
import app.util.RunLaterExec;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.logging.LoggerMan;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Codec;
import javax.media.ConfigureCompleteEvent;
import javax.media.Control;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.Format;
import javax.media.GainControl;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Owned;
import javax.media.PackageManager;
import javax.media.Player;
import javax.media.Processor;
import javax.media.RealizeCompleteEvent;
import javax.media.control.FormatControl;
import javax.media.control.FrameRateControl;
import javax.media.control.QualityControl;
import javax.media.control.TrackControl;
import javax.media.format.VideoFormat;
import javax.media.pim.PlugInManager;
import javax.media.protocol.CaptureDevice;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.CAMIniFile;
import jp.brisalor.cam.config.CAMString;
import jp.brisalor.cam.jmf.media.protocol.imgstreaming.DataSource;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;

import net.sf.fmj.registry.Registry;

import org.bushe.swing.action.ActionManager;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.neomedia.MediaServiceImpl;
import org.jitsi.impl.neomedia.device.AudioSystem;
import org.jitsi.impl.neomedia.device.CaptureDeviceInfo2;
import org.jitsi.impl.neomedia.device.CoreAudioDevice;
import org.jitsi.impl.neomedia.device.DeviceConfiguration;
import org.jitsi.impl.neomedia.device.DeviceSystem;
import org.jitsi.impl.neomedia.device.MediaDeviceImpl;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.libjitsi.LibJitsi;
import org.jitsi.utils.MediaType;
import org.jitsi.service.neomedia.MediaUseCase;
import org.jitsi.service.neomedia.device.MediaDevice;
import org.jitsi.utils.JNIUtils;

@SuppressWarnings("unused")
public class PlayerUtil {
	/**
	 * JDK logger for format tracing and quality messages; device and startup messages go to
	 * LoggerMan instead.
	 */
	private static final Logger		logger				= Logger.getLogger(PlayerUtil.class.getName());

	/**
	 * CAMIniFile keys for the saved device names. SelectCamera and SelectAudio equal the key
	 * getMediaDevice builds from "cam.select" plus the MediaType name, so both paths read the same
	 * setting.
	 */
	public static final String		SelectCamera		= "cam.select" + MediaType.VIDEO.name();
	public static final String		SelectAudio			= "cam.select" + MediaType.AUDIO.name();
	public static final String		SelectAudioOut		= "cam.selectOut" + MediaType.AUDIO.name();
	public static final String		SelectDesktop		= "cam.selectDesktop";

	private final static String		PROP_VIDEO_HEIGHT	= "net.java.sip.communicator.impl.neomedia.video.height";
	private final static String		PROP_VIDEO_WIDTH	= "net.java.sip.communicator.impl.neomedia.video.width";

	/**
	 * Set by the static block and replaced on every device-system restart; holds null until
	 * LibJitsi.start has succeeded.
	 */
	private static MediaServiceImpl	mediaService		= null;

	static {
		// Any Throwable in this block is passed to ErrorHandler and class loading still completes.
		// If the failure comes before the assignment below, mediaService stays null and the
		// methods that use it throw.
		try {
			// FMJ Registry の保存先を変更
			System.setProperty("net.java.sip.communicator.SC_HOME_DIR_LOCATION", Main.getInstance().getConfigPath());
			// These properties must be set before LibJitsi.start, so that the FMJ registry file
			// and the home directory are read from the application's config path.
			System.setProperty("net.sf.fmj.utility.JmfRegistry.filename",
					Main.getInstance().getConfigPath() + File.separator + ".fmj.registry.xml");

			// Windows では jnwincoreaudio を読み込む
			if (RuntimeUtils.isWindows()) {
				try {
					// A load failure here is only reported, and startup goes on without this
					// native library.
					JNIUtils.loadLibrary("jnwincoreaudio", CoreAudioDevice.class.getClassLoader());
				} catch (Throwable e) {
					ErrorHandler.dispose(e);
				}
			} else if (!RuntimeUtils.isMac()) {
				// Linux: jnportaudio は libpulse をリンクせずにその関数を呼ぶため、先に大域で読み込む（無いと JVM が落ちる）
				// PulseAudio のサーバがあると jnportaudio の初期化で JVM が落ちるため、音声は libjitsi の PulseAudio で扱う
				System.setProperty("org.jitsi.impl.neomedia.device.PortAudioSystem.disabled", "true");
				try {
					// Loading through JNA with the plain name "pulse" lets the native loader
					// resolve the platform file name. A failure is reported and startup continues.
					com.sun.jna.NativeLibrary.getInstance("pulse");
				} catch (Throwable e) {
					ErrorHandler.dispose(e);
				}
			}

			// ConfigurationServiceImpl クラスを先にロードする
			ConfigurationServiceImpl.class.getName();

			// Runs after the properties and native libraries above are in place, and before any
			// use of the media service or the FMJ plug-in and package lists below.
			LibJitsi.start();

			// libjitsi が自分のプロトコルパッケージを先頭に登録するので、その後に
			// メディアサービス取得
			mediaService = (MediaServiceImpl) LibJitsi.getMediaService();

			// 独自プロトコルパッケージを先頭に登録
			Vector v = PackageManager.getProtocolPrefixList();
			// Removing and then inserting keeps exactly one copy of the package at index 0.
			// Protocol lookups then try the application's own DataSource classes before
			// libjitsi's, and repeated runs add no duplicates.
			if (v.contains("jp.brisalor.cam.jmf")) {
				v.removeElement("jp.brisalor.cam.jmf");
			}
			// Inserts at the head of the prefix list so this package is searched first.
			v.insertElementAt("jp.brisalor.cam.jmf", 0);
			PackageManager.setProtocolPrefixList(v);

			// Takes the JAWT video renderer out of the renderer list, so players built after this
			// pick another registered renderer.
			PlugInManager.removePlugIn("org.jitsi.impl.neomedia.jmfext.media.renderer.video.JAWTRenderer", PlugInManager.RENDERER);

			Vector<String> renderers = PlugInManager.getPlugInList(null, null, PlugInManager.RENDERER);
			for (String string : renderers) {
			}

			{
				AudioSystem audioSystem = AudioSystem.getAudioSystem("wasapi");
				if (audioSystem != null) {
					// wasapi の AGC を無効化
					audioSystem.setAutomaticGainControl(false);
				}
			}

			// Applies the saved playback device before the change listeners are added, so the
			// first restart starts from the same choice.
			setSelectedAudioOutDevice();
			addDeviceSystemPropertyChangeListener();

			{ // 音声システムのログを出す
				// Reads the same configuration property that setSelectedAudioOutDevice uses to
				// choose the audio system.
				ConfigurationService cfg = LibJitsi.getConfigurationService();
				String audioSys = (String) cfg.getProperty("net.java.sip.communicator.impl.neomedia.audioSystem");
				LoggerMan.getLogger().info("Audio System " + audioSys);
			}
			{
				DeviceConfiguration deviceConfig = mediaService.getDeviceConfiguration();
				int bitRate = deviceConfig.getVideoBitrate();
				LoggerMan.getLogger().info("bitRate " + bitRate);
			}

		} catch (Throwable e) {
			ErrorHandler.dispose(e);
		}
	}

	/**
	 * Returns the current instance, which can change after a device-system restart, so callers
	 * should not cache it.
	 */
	public static MediaServiceImpl getMediaService() {
		return mediaService;
	}

	/**
	 * 設定で選択されたデバイスを返す 見つからなければ先頭
	 *
	 * @param type
	 * @param useCase
	 * @return
	 */
	public static MediaDeviceImpl getMediaDevice(MediaType type, MediaUseCase useCase) {
		// The key is "cam.select" plus the type name, which for VIDEO and AUDIO is SelectCamera or
		// SelectAudio.
		String select = CAMIniFile.getStringDecode("cam.select" + type.name(), "");
		LoggerMan.getLogger().config("SelectDevice:" + select);
		// Desktop capture uses its own saved name and ignores the per-type key read above.
		if (MediaUseCase.DESKTOP == useCase) {
			select = CAMIniFile.getStringDecode(SelectDesktop, "");
		}
		// Devices without CaptureDeviceInfo are skipped when matching, but they can still be
		// returned by the fallback below.
		List<MediaDevice> devices = mediaService.getDevices(type, useCase);
		for (MediaDevice device : devices) {
			MediaDeviceImpl impl = (MediaDeviceImpl) device;
			if (impl.getCaptureDeviceInfo() == null) {
			} else {
				if (select.equals(impl.getCaptureDeviceInfo().getName())) {
					return impl;
				}
			}
		}
		// When no name matches, the first device in libjitsi's list is returned; an empty list
		// makes get(0) throw.
		return (MediaDeviceImpl) devices.get(0);
	}

	/**
	 * Same match-by-saved-name and first-device fallback as getMediaDevice, but it returns the JMF
	 * locator of a CALL video device.
	 */
	public static MediaLocator getVideoLocator() {
		DeviceConfiguration deviceConfiguration = mediaService.getDeviceConfiguration();
		@SuppressWarnings("deprecation")
		List<CaptureDeviceInfo> videoInfo = deviceConfiguration.getAvailableVideoCaptureDevices(MediaUseCase.CALL);
		String select = CAMIniFile.getStringDecode(SelectCamera, "");
		for (CaptureDeviceInfo captureDeviceInfo : videoInfo) {
			if (select.equals(captureDeviceInfo.getName())) {
				return captureDeviceInfo.getLocator();
			}
		}
		return videoInfo.get(0).getLocator();
	}

	/**
	 * Matches the saved SelectAudio name against the audio capture devices and otherwise takes the
	 * first one's locator.
	 */
	public static MediaLocator getAudioLocator() {
		DeviceConfiguration deviceConfig = mediaService.getDeviceConfiguration();
		List<CaptureDeviceInfo2> audioInfo = deviceConfig.getAvailableAudioCaptureDevices();

		String select = CAMIniFile.getStringDecode(SelectAudio, "");

		for (CaptureDeviceInfo2 captureDeviceInfo : audioInfo) {
			if (select.equals(captureDeviceInfo.getName())) {
				return captureDeviceInfo.getLocator();
			}
		}
		return audioInfo.get(0).getLocator();
	}

	/**
	 * 音声出力をセットし直す
	 */
	public static void setSelectedAudioOutDevice() {
		// 出力デバイスを設定値からセットする
		String select = CAMIniFile.getStringDecode(SelectAudioOut, "");

		// The audio system is looked up by the name in the libjitsi configuration. An unknown or
		// absent name falls back to the first registered audio system.
		ConfigurationService cfg = LibJitsi.getConfigurationService();
		String audioSys = (String) cfg.getString("net.java.sip.communicator.impl.neomedia.audioSystem");
		AudioSystem  audioSystem = AudioSystem.getAudioSystem(audioSys);
		if (audioSystem == null) {
			audioSystem = AudioSystem.getAudioSystems()[0];
		}
		List<CaptureDeviceInfo2> devices = audioSystem.getDevices(AudioSystem.DataFlow.PLAYBACK);

		// With no playback devices nothing is changed, and the current device stays in effect.
		if ( ! CollectionsUtil.isExist(devices)) {
			return;
		}
		// Starts from the first device, so a saved name that is absent or empty selects the first
		// playback device.
		CaptureDeviceInfo2 selectInfo = devices.get(0);
		for (CaptureDeviceInfo2 info : devices) {
			if (select.equals(info.getName())) {
				selectInfo = info;
				break;
			}
		}
		audioSystem.setDevice(AudioSystem.DataFlow.PLAYBACK, selectInfo, true);
	}

	/**
	 * Passes the capture area to the shared image stream of the desktop DataSource, so all desktop
	 * streams read from that one rectangle.
	 */
	public static void setDesktopStreamRect(Rectangle rectangle) {
		DataSource.imgStream.setRectangle(rectangle);
	}

	/**
	 * Always the first DESKTOP video device; no saved name is consulted.
	 */
	public static MediaDeviceImpl getMediaDesktop() {
		List<MediaDevice> devices = mediaService.getDevices(MediaType.VIDEO, MediaUseCase.DESKTOP);
		return (MediaDeviceImpl) devices.get(0);
	}

	/**
	 * Resolves the desktop locator by the SelectDesktop name, falling back to the first DESKTOP
	 * capture device.
	 */
	public static MediaLocator getDesktopLocator() {
		DeviceConfiguration deviceConfiguration = mediaService.getDeviceConfiguration();
		@SuppressWarnings("deprecation")
		List<CaptureDeviceInfo> videoInfo = deviceConfiguration.getAvailableVideoCaptureDevices(MediaUseCase.DESKTOP);
		String select = CAMIniFile.getStringDecode(SelectDesktop, "");
		for (CaptureDeviceInfo captureDeviceInfo : videoInfo) {
			if (select.equals(captureDeviceInfo.getName())) {
				return captureDeviceInfo.getLocator();
			}
		}
		return videoInfo.get(0).getLocator();
	}

	/**
	 * 要求ビデオサイズを LibJitsi の設定に反映する
	 */
	public static void setRequestVideoSizeForLibJit() {
		// Only sizes listed in CameraAspectRates are applied; any other value leaves the libjitsi
		// properties as they were.
		if ( ! PhoneConst.CameraAspectRates.containsKey(DesktopPlayerMgr.controller.videoSize)) {
			return;
		}
		ConfigurationService cfg = LibJitsi.getConfigurationService();
		if (cfg != null) {
			// videoSize is used as the width, and the map supplies the matching height for that
			// width.
			int w = DesktopPlayerMgr.controller.videoSize;
			int h = PhoneConst.CameraAspectRates.get(DesktopPlayerMgr.controller.videoSize);
			try {
				// Failures while writing the properties are printed and skipped, leaving the
				// earlier size in effect.
				cfg.setProperty(PROP_VIDEO_HEIGHT, h);
				cfg.setProperty(PROP_VIDEO_WIDTH, w);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * デバイス選択ConfigDialogのComboを作成
	 *
	 * @return
	 */
	public static JComboBox getSelectCameraCombo() {
		// Lists CALL video capture devices and stores the choice under SelectCamera, with no extra
		// action on selection.
		return getSelectCombo(SelectCamera, mediaService.getDeviceConfiguration()
				.getAvailableVideoCaptureDevices(MediaUseCase.CALL), null);
	}

	/**
	 * デバイス選択ConfigDialogのComboを作成
	 * @return
	 */

	public static JComboBox getSelectAudioCombo() {
		return getSelectCombo(SelectAudio, mediaService.getDeviceConfiguration().getAvailableAudioCaptureDevices(), null);
	}

	/**
	 * Uses the same audio-system lookup and fallback as setSelectedAudioOutDevice.
	 */
	public static JComboBox getSelectAudioOutCombo() {
		ConfigurationService cfg = LibJitsi.getConfigurationService();
		String audioSys = (String) cfg.getString("net.java.sip.communicator.impl.neomedia.audioSystem");

		AudioSystem _audioSystem = AudioSystem.getAudioSystem(audioSys);
		if (_audioSystem == null) {
			 _audioSystem = AudioSystem.getAudioSystems()[0];
		}
		final AudioSystem audioSystem = _audioSystem;

		// The combo lists NOTIFY devices, while the callback looks up the saved name among
		// PLAYBACK devices. A name missing from that list makes the callback fall back to the
		// first playback device.
		JComboBox comb = getSelectCombo(SelectAudioOut, audioSystem.getDevices(AudioSystem.DataFlow.NOTIFY), new Runnable() {
			@Override
			public void run() {
				setSelectedAudioOutDevice();
			}
		});

		return comb;
	}

	/**
	 * デバイス変更通知を受けたら LibJitsi を再起動する
	 */
	private static void addDeviceSystemPropertyChangeListener() {
		// The loop stops at the first media type whose device-system array is null, so later types
		// get no listener.
		for (MediaType mediaType : MediaType.values()) {
			DeviceSystem[] deviceSystems = DeviceSystem.getDeviceSystems(mediaType);
			if (deviceSystems == null) {
				return;
			}
			for (DeviceSystem deviceSystem : deviceSystems) {
				// フィーチャーフラグ 1 を持つデバイスシステムのみ
				if ((deviceSystem.getFeatures() & 1) != 0) {
					deviceSystem.addPropertyChangeListener(new PropertyChangeListener() {
						public void propertyChange(PropertyChangeEvent evt) {
							// Each property change schedules the restart through
							// RuntimeUtils.runMerge under one fixed key with 2f, so every event
							// from every device system passes the same key.
							RuntimeUtils.runMerge("addDeviceSystemPropertyChangeListener", new RunLaterExec(){
								@Override
								public void execue() throws Throwable {
									// Stops libjitsi before its static caches are cleared, so that
									// start below rebuilds them.
									LibJitsi.stop();

									// キャッシュされたデバイスシステムとレジストリをリフレクションで破棄
									Field f = DeviceSystem.class.getDeclaredField("deviceSystems");
									f.setAccessible(true);
									List list = (List) f.get(null);
									list.clear();

									f = Registry.class.getDeclaredField("registry");
									f.setAccessible(true);
									f.set(null, null);

									LibJitsi.start();

									// Replaces the shared field with the restarted service, then
									// repeats the startup steps for AGC, the output device and the
									// listeners.
									mediaService = (MediaServiceImpl) LibJitsi.getMediaService();
									AudioSystem wasapi = AudioSystem.getAudioSystem("wasapi");
									if (wasapi != null) {
										wasapi.setAutomaticGainControl(false);
									}
									setSelectedAudioOutDevice();
									// Adds listeners to the newly created device systems, so later
									// device changes trigger another restart.
									addDeviceSystemPropertyChangeListener();
									LoggerMan.getLogger().info("restart deviceSystems");
								}
							}, 2f);

						}
					});
				}
			}
		}
	}

	/**
	 * 選択デバイスコンボボックスを作成
	 *
	 * @param videoInfo 映像・音声どちらのデバイス一覧も入るので CaptureDeviceInfo にキャストしている
	 * @return
	 */
	private static JComboBox getSelectCombo(final String selecKey, List videoInfo, final Runnable onSelet) {
		// Each element of the list must be a CaptureDeviceInfo; any other element throws
		// ClassCastException here.
		Vector<String> names = new Vector<String>();
		for (Object info : videoInfo) {
			names.add(((CaptureDeviceInfo) info).getName());
		}
		JComboBox cameraComboBox = new JComboBox(names);
		cameraComboBox.setPreferredSize(new Dimension(210, 20));
		// The listener is added before the saved item is restored below. If the saved name is not
		// the first entry, restoring it fires a SELECTED event, which saves the name again and
		// runs onSelet.
		cameraComboBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// A change raises both DESELECTED and SELECTED; acting only on SELECTED saves once
				// for each change.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					// 選択された時だけ
					LoggerMan.getLogger().info("Save SelectCombo " + e.getItem().toString());
					CAMIniFile.saveEncode(selecKey, e.getItem().toString());
					if (onSelet != null) {
						onSelet.run();
					}
				}
			}
		});
		String select = CAMIniFile.getStringDecode(selecKey, "");
		// An empty or unknown saved name leaves the combo on its first entry, which is not written
		// to the settings.
		if (! StringUtil.isExist(select)) {
			return cameraComboBox;
		}
		if ( ! names.contains(select) ) {
			return cameraComboBox;
		}
		cameraComboBox.setSelectedItem(select);
		return cameraComboBox;
	}

	/**
	 * 受信用Processor 生成
	 *
	 * @param source
	 * @param enc
	 * @param size
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	public static Processor createProcessor(final javax.media.protocol.DataSource source, final String enc, final String size) throws Exception {
		// Runs asynchronously: configure starts now, the listener then sets track formats and
		// calls realize, and the RealizeCompleteEvent starts the processor. The method returns
		// before any of this completes.
		final Processor processor = Manager.createProcessor(source);
		processor.addControllerListener(new ControllerListener() {
			@Override
			public void controllerUpdate(ControllerEvent event) {
				if (event instanceof ConfigureCompleteEvent) {
					TrackControl[] tracks = processor.getTrackControls();
					for (int i = 0; i < tracks.length; i++) {
						// 利用できるフォーマットセット
						Format fmt = null;
						Format defaultFormat = tracks[i].getFormat();
						Format[] supportedFormats = tracks[i].getSupportedFormats();
						// Matches with preferDefault true, so each track's current format is kept
						// if it fits enc and size. A track with no match keeps its format
						// unchanged.
						fmt = configureFormat("rcv", enc, size, defaultFormat, supportedFormats, true);
						if (fmt != null) {
							tracks[i].setFormat(fmt);
						}
					}

					// 出力のコンテンツ記述子なし
					processor.setContentDescriptor(null);
					processor.realize();
				} else if (event instanceof RealizeCompleteEvent) {
					processor.start();
				}
			}
		});
		processor.configure();
		return processor;
	}

	/**
	 * 通話数と要求サイズからフレームレートを設定
	 *
	 * @param video
	 */
	public static void setVideoFrameRateAndQuality(MediaVideo video) {
		// Frame rate starts from the call count and is then lowered for desktop sources and large
		// request sizes. For example, 2 calls with a 1280 camera gives 7 - 2 = 5 fps and quality
		// 0.5 - 0.1 = 0.4.
		final float maxFps = 9f;
		float fps = maxFps;
		float quality = 0.8F;
		int callSize = DesktopPlayerMgr.controller.callIDs.size();
		// Zero calls and more than five calls both take the default case of 3 fps.
		switch (callSize) {
		case 1: break;
		case 2:
			fps = 7f;
			quality = 0.5f; break;
		case 3:
			fps = 6f;
			quality = 0.4f; break;
		case 4:
			fps = 5f;
			quality = 0.3f; break;
		case 5:
			fps = 4f;
			quality = 0.3f; break;
		default:
			fps = 3f;
			quality = 0.3f;
			break;
		}

		int requestSize = video.requestSize;
		// Desktop sources always lose 2 fps, so with six or more calls 3 - 2 = 1 fps.
		if (video instanceof MediaDesktop) {
			fps -= 2f;
			quality = 1f;
		} else { // video
			if (requestSize >= 1500 ) {
				fps -= 3f;
				quality -= 0.2f;
			} else if (requestSize >= 1280) {
				fps -= 2f;
				quality -= 0.1f;
			} else if (requestSize == 640) {
				fps -= 1f;
				quality -= 0.1f;
			}

		}

		LoggerMan.getLogger().config("■ Fps Quality calls=" + callSize + " rSize=" + requestSize
				+ " fps=" + fps + " quality=" + quality);
		// Floors the rate at 1 fps; for example, a 1500 camera with six calls gives 3 - 3 = 0,
		// raised to 1.
		if (fps < 1f) { fps = 1f; }
		// The rate is applied only when the source exposes a FrameRateControl; otherwise the call
		// changes nothing.
		Object control = video.mySource.getControl(FrameRateControl.class.getName());
		if (control != null && control instanceof FrameRateControl) {
			FrameRateControl frameControl = (FrameRateControl) control;
			frameControl.setFrameRate(fps);
		}
	}

	/**
	 * JPEG エンコーダの品質を設定
	 *
	 * 0.1 - 1 (10%-100%)
	 */
	public static void setJPEGQuality(Player p, float val) {
		// Looks for the first control that is both a QualityControl and Owned by a Codec able to
		// output JPEG, sets it, and stops. A player without one is left unchanged.
		Control [] cs = p.getControls ();
		QualityControl qc = null;
		VideoFormat jpegFmt = new VideoFormat(VideoFormat.JPEG);

		// Loop through the controls to find the Quality control for
		// the JPEG encoder.
		for (int i = 0; i < cs.length; i++) {
		    if (cs[i] instanceof QualityControl &&
			cs[i] instanceof Owned) {
			Object owner = ((Owned)cs[i]).getOwner();

			// Check to see if the owner is a Codec.
			// Then check for the output format.
			if (owner instanceof Codec) {
			    Format[] fmts =
				((Codec)owner).getSupportedOutputFormats(null);
			    for (int j = 0; j < fmts.length; j++) {
				if (fmts[j].matches(jpegFmt)) {
				    qc = (QualityControl)cs[i];
				    qc.setQuality(val);
				    logger.config("■ Setting quality to " +
					val + " on " + qc);
				    break;
				}
			    }
			}
			// qc is set only after a JPEG match, so this ends the outer loop at the first codec
			// that took the value.
			if (qc != null)
			    break;
		    }
		}
	}

	/**
	 * キャプチャデバイスのフォーマットを設定
	 *
	 * @param source
	 * @param enc
	 * @param formatStr
	 */
	public static Format setDataSourceFormat(final javax.media.protocol.DataSource source, final String enc, final String formatStr) {
		// preferDefault : カメラごとのDefaultを優先
		boolean preferDefault = ( ! PhoneConst.formatStrHighestResolution.equals(formatStr));
		return setFormat(source, enc, formatStr, preferDefault);
	}

	/**
	 * The source must implement CaptureDevice, or the cast throws. The first control that yields a
	 * match is set and its format returned; later controls are left untouched.
	 */
	public static Format setFormat(final javax.media.protocol.DataSource source, final String enc, final String size, boolean preferDefault) {
		FormatControl[] formatControls = ((CaptureDevice) source).getFormatControls();
		// Returns null when there is nothing to set; callers then keep the device's current
		// format.
		if (formatControls == null || formatControls.length == 0) {
			return null;
		} else {
			for (int i = 0; i < formatControls.length; i++) {
				if (formatControls[i] == null) {
					continue;
				}
				// 利用できるフォーマットセット
				Format defaultFormat = formatControls[i].getFormat();
				Format[] supportedFormats = formatControls[i].getSupportedFormats();
				Format fmt = configureFormat("send", enc, size, defaultFormat, supportedFormats, preferDefault);
				if (fmt != null) {
					formatControls[i].setFormat(fmt);
					return fmt;
				}
			}
			return null;
		}
	}

	public static Format configureFormat(String type, String enc, String size, Format defaultFormat,
			Format[] supportedFormats, boolean preferDefault) {
		// A null supported list returns null here, before matches could fall back to the default
		// format.
		if (supportedFormats == null) {
			logger.info("××× サポートフォーマットがありません");
			return null;
		}
		// The level checks skip the string building when CONFIG logging is off.
		if (logger.isLoggable(Level.CONFIG)) {
			logger.config(type + " - defaultFormat = " + defaultFormat.toString());
			logger.config(type + " - requestFormat = " + enc + " , " + size);
		}
		Format mmf = matches(enc, size, defaultFormat, supportedFormats, preferDefault);
		if (logger.isLoggable(Level.CONFIG)) {
			logger.config(type + " - matcheFormat = " + mmf);
		}
		return mmf;
	}

	/**
	 * enc と size に一致するフォーマットを探す
	 *
	 * @param enc '|' 区切りのエンコーディング
	 * @param size '|' 区切りのサイズ文字列
	 */
	public static Format matches(String enc, String size, Format defaultFormat, Format[] supporteds, boolean preferDefault) {
		// Without a supported list, the default format is returned unchecked.
		if (supporteds == null)
			return defaultFormat;
		Format format = null;
		// The current format wins when it fits, which keeps a camera's own default resolution when
		// possible.
		if (preferDefault) {
			format = matches(enc, size, defaultFormat);
			if (format != null)
				return format;
		}

		// Otherwise the first supported format that fits is returned, so the device's list order
		// decides between several matches.
		for (int i = 0; i < supporteds.length; i++) {
			format = matches(enc, size, supporteds[i]);
			if (format != null)
				return format;
		}
		return null;
	}

	/**
	 *
	 * @param enc '|' 区切りのエンコーディング (どれか一つにマッチすればOK)
	 * @param size '|' 区切りのサイズ文字列 (どれか一つにマッチすればOK)
	 * @return
	 */
	public static Format matches(String enc, String size, Format supported) {
		if (supported == null)
			return null;
		// Both arguments are split on '|' and tried in order. An encoding entry that
		// StringUtil.isExist rejects accepts any encoding.
		String[] encs = enc.split("\\|");
		String[] sizes = size.split("\\|");
		for (int i = 0; i < encs.length; ++i) {
			if (!StringUtil.isExist(encs[i]) || supported.isSameEncoding(encs[i])) {
				for (int j = 0; j < sizes.length; j++) {
					// Sizes are matched as substrings of the format's toString text. For example,
					// with enc "JPEG|RGB" and size "640x480|320x240", a JPEG format whose text
					// contains "320x240" is returned.
					if (supported.toString().indexOf(sizes[j]) != -1) {
						return supported;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Puts each format on its own tab-indented line and adds a newline only where the text lacks
	 * one; null gives an empty string.
	 */
	public static String traceFormat(Format[] formats) {
		StringBuffer buff = new StringBuffer();
		if (formats == null) {
			return buff.toString();
		}
		for (int j = 0; j < formats.length; j++) {
			Format format = formats[j];
			String name = format.toString();
			buff.append("\t" + format.toString());
			if (!name.endsWith("\n")) {
				buff.append("\n");
			}
		}
		return buff.toString();
	}

	public static void traceVideoSize(Component videoPanel) {
		logger.info("ビデオサイズ="
				+ videoPanel.getPreferredSize().getWidth() + "x" + videoPanel.getPreferredSize().getHeight());
	}

	/**
	 * カメラ設定のデバッグ表示
	 *
	 * @param source
	 */
	public static void debugPlayer(javax.media.protocol.DataSource source) {
		// Assumes the source implements CaptureDevice. Controls whose current format is null are
		// skipped without logging their supported list.
		FormatControl[] formatControls = ((CaptureDevice) source).getFormatControls();
		for (FormatControl formatControl : formatControls) {
			Format f = formatControl.getFormat();
			if (f != null) {
				logger.config("送信側優先フォーマット = " + f.toString());
				Format[] supportedf = formatControl.getSupportedFormats();
				logger.config("送信側サポートフォーマット\n" + traceFormat(supportedf) + "\n----------------------");
			}
		}
	}

	/**
	 * processorのデバッグ機能
	 */
	public static void debugProcessor(Processor processor) {
		TrackControl[] tracks = processor.getTrackControls();
		for (int i = 0; i < tracks.length; i++) {
			Format f = tracks[i].getFormat();
			logger.config("送信側優先フォーマット = " + f.toString());
			TrackControl control = tracks[i];
			Format[] supportedf = control.getSupportedFormats();
			logger.config("送信側サポートフォーマット\n" + traceFormat(supportedf) + "\n----------------------");
		}
	}

	public static void debugSearchCaptureDevice() {
		// Logs name, locator and only the first format of each registered device; a device with no
		// formats throws here.
		Vector list = CaptureDeviceManager.getDeviceList(null);
		for (int i = 0; i < list.size(); i++) {
			CaptureDeviceInfo infoCaptureDevice = (CaptureDeviceInfo) list.get(i);
			logger.info(StringUtil.format("CaptureDeviceInfo: %s %s %s ",
					infoCaptureDevice.getName(),infoCaptureDevice.getLocator(),
					infoCaptureDevice.getFormats()[0]));
		}
	}

	/**
	 * commit writes the updated device list so it persists beyond this run.
	 */
	public void registerDevice(CaptureDeviceInfo deviceInfo) throws IOException {
		CaptureDeviceManager.addDevice(deviceInfo);
		CaptureDeviceManager.commit();
	}

	public static JSlider getVolSlider(final String volumeName, final GainControl gainControl) {
		// The 0 to 100 range maps to gain 0.0 to 1.0; a slider value of 80 gives setLevel(0.8f).
		final JSlider jSlider = new JSlider(0, 100);
		jSlider.setPreferredSize(new Dimension(100, 20));
		jSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				float val = jSlider.getValue() / 100f;
				gainControl.setLevel(val);
				// Saving goes through runMerge keyed by the volume name, so rapid drags pass one
				// key rather than a separate task for each value.
				RuntimeUtils.runMerge(volumeName, new Runnable() {
					@Override
					public void run() {
						CAMIniFile.save(volumeName, gainControl.getLevel());
					}
				}, 1f);
			}
		});

		// Restores the saved level, 0.8 by default, before the slider is set. setValue then fires
		// the listener once, which applies the level again and schedules a save.
		float f_val = CAMIniFile.getFloat(volumeName, 0.8f);
		gainControl.setLevel(f_val);
		jSlider.setValue((int) (gainControl.getLevel() * 100f));
		jSlider.setBorder(BorderFactory.createEtchedBorder());
		return jSlider;
	}

	public static JDialog showVolSliderWindow(final String volumeName, final GainControl gainControl, Component locationRelative) {
		// The owner is the window that contains locationRelative.
		final JDialog sliderWindow = new JDialog(SwingUtilities.getWindowAncestor(locationRelative));
		sliderWindow.getContentPane().add(getVolSlider(volumeName, gainControl));
		sliderWindow.setUndecorated(true);
		sliderWindow.setLocationRelativeTo(locationRelative);
		// Deactivation disposes the dialog, so clicking anywhere outside the undecorated dialog
		// closes it.
		sliderWindow.addWindowListener(new WindowAdapter() {
			@Override
			public void windowDeactivated(WindowEvent e) {
				sliderWindow.dispose();
			}

			public void windowLostFocus(WindowEvent e) {
				sliderWindow.dispose();
			}
		});
		sliderWindow.pack();
		return sliderWindow;
	}

	/**
	 * 音量ミキサーを起動
	 */
	public static void showSndVol() {
		// The external mixer is started through RuntimeUtils.runLater, and a failure to start it
		// is only reported.
		RuntimeUtils.runLater(new Runnable() {
			@Override
			public void run() {
				try {
					ProcessUtil.execCommand("SndVol.exe");
				} catch (Exception e1) {
					ErrorHandler.dispose(e1);
				}
			}
		});
	}

	public static void showMikeVolume(Component refCom) {
		// The cast requires the service's input volume control to be a GainControl.
		GainControl gainControl = (GainControl) mediaService.getInputVolumeControl();
		JDialog dialog = PlayerUtil.showVolSliderWindow("cam.audioInLevel", gainControl, refCom);
		if (RuntimeUtils.isWindows()) {
			// Windows のみ 録音デバイス設定ボタン
			JButton mikeConfigBtn = new JButton();
			mikeConfigBtn.setPreferredSize(new Dimension(25, 25));
			mikeConfigBtn.setToolTipText(CAMString.get("マイク設定"));
			mikeConfigBtn.setIcon(ImageRegistry.getImageIcon("mike_config.png"));
			mikeConfigBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					RuntimeUtils.runLater(new Runnable() {
						@Override
						public void run() {
							try {
								ProcessUtil.readCmd("control.exe mmsys.cpl,,1");
							} catch (Exception e1) {
								ErrorHandler.dispose(e1);
							}
						}
					});
				}
			});
			dialog.getContentPane().add(mikeConfigBtn, BorderLayout.EAST);
		}
		// The explicit location replaces the one set by setLocationRelativeTo; the offsets place
		// the dialog above and to the left of the reference component.
		Point point = refCom.getLocationOnScreen();
		// ちょっとずらす
		point.x -= 40;
		point.y -= 30;
		dialog.setLocation(point);
		dialog.pack();
		dialog.setVisible(true);
	}

	/**
	 * 既定の場所に表示
	 *
	 * @param msg
	 * @return
	 */
	public static PopupView showAttentionAutoDispose(String msg) {
		// Uses a delay of 8 for the auto-dispose time.
		return showAttentionAutoDispose(msg, 8);
	}

	public static PopupView showAttentionAutoDispose(String msg, int delaytime) {
		PopupView view = PopupView.showAutoDispose(DesktopPlayerMgr.closeBtn, msg, -80, -150, 330, delaytime, 13, CAMConst.fusenColor);
		// Each popup is added to shownPopups so that DesktopPlayerMgr can reach it later.
		DesktopPlayerMgr.shownPopups.add(view);
		return view;
	}

	/**
	 * エラーが発生したら
	 */
	public static void showConnectError(boolean audio) {
		String msg = "";
		if (audio) {
			msg = CAMString.getWithTranslated("マイクが接続されていません。準備が出来たら [マイク接続] を実行してください。");
		} else {
			msg = CAMString.getWithTranslated("カメラが接続されていません。準備が出来たら [カメラ接続] を実行してください。");
		}
		msg += "\n\n* ";
		// Adds a hint that names the headset and camera settings dialog, on its own paragraph
		// after the main message.
		msg += CAMString.get("毎回失敗する場合は '%s' でテストを実施してください。", CAMString.get("ヘッドセット・カメラの設定"));
		showAttentionAutoDispose(msg);
	}

	public static void showAudioError() {
		// Closes the player before the stop-style error dialog; the settings action then runs
		// through RuntimeUtils.updateUI with 100.
		DesktopPlayerMgr.close();
		MsgDialog.showErrorMessageStop(CAMConst.commonFrame, "マイクの接続に失敗しました", "「ヘッドセット・カメラの設定」でテストを実施してください");
		RuntimeUtils.updateUI(new Runnable() {
			@Override
			public void run() {
				// Assumes an action named "PhoneConfigDialog" is registered with ActionManager.
				Action action = ActionManager.getInstance().getAction("PhoneConfigDialog");
				action.actionPerformed(null);
			}
		}, 100);
	}

	public static void showSpeekerError() {
		MsgDialog.showErrorMessageStop(CAMConst.commonFrame, "Speakerの接続に失敗しました", "ご利用のPCで音が再生出来るか確認してください。");
	}

	public static void showFatalErroMessage(Throwable e) {
		// Reports the error, closes the session and notifies users before the final message is
		// shown.
		ErrorHandler.dispose(e);
		DesktopPlayerMgr.closeAndNoticeUsers();
		MsgDialog.showErrorMessage(CAMConst.commonFrame, "予期せぬエラーが発生しました", "終了します。");
	}

	public static int generateSSRC(String addr) {
		// IPアドレスの先頭オクテットを除いた残りから生成
		addr = addr.substring(addr.indexOf(".") + 1);
		addr = addr.replace(".", "0");
		// Values past the int range keep only the low 32 bits after the cast, and any non-digit
		// text makes parseLong throw NumberFormatException.
		int ssrc = (int) Long.parseLong(addr);
		return ssrc;
	}

	/**
	 * Formats a 640 by 480 size as "[w=640,h=480]".
	 */
	public static String toString(Dimension dim) {
		return "[w=" + dim.width + ",h=" + dim.height + "]";
	}

}
