/*
 * Runs one RTP media channel of a call (audio, camera or screen). It captures a local device
 * through a processor that outputs raw RTP and sends that to each participant. It also receives
 * the participants' streams on the same port and hands each one to that user's frame. createASync
 * runs receiving setup on one thread and device setup on another. The send path polls until
 * processor is published, or until close or stopTransmitting is set. stopPlayer sets close, which
 * the send and receive polling loops check, then tears down sending and, after waiting for
 * isInitRcvMgr, receiving; subclasses supply the locator, formats, port and encoding strings.
 */
package jp.brisalor.cam.jmf.rtp;

import app.common.ErrorHandler;
import app.util.RuntimeUtils;

import java.awt.Component;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Player;
import javax.media.Processor;
import javax.media.RealizeCompleteEvent;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;
import javax.media.rtp.InvalidSessionAddressException;
import javax.media.rtp.RTPManager;
import javax.media.rtp.ReceiveStream;
import javax.media.rtp.ReceiveStreamListener;
import javax.media.rtp.SendStream;
import javax.media.rtp.SessionAddress;
import javax.media.rtp.event.NewReceiveStreamEvent;
import javax.media.rtp.event.ReceiveStreamEvent;
import javax.swing.JFrame;

import jp.brisalor.cam.jmf.rtp.custom.PlayerUtil;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.util.RuntimeUtil;

import net.sf.fmj.media.rtp.SSRCInfo;

public abstract class MediaConnector {
	protected final static Logger logger = Logger.getLogger(MediaConnector.class.getName());
	protected DataSource mySource;
	
	/**
	 * Assigned only once fully realized, inside a block synchronized on this and only while close
	 * is false; startSendStream polls for it to become non-null.
	 */
	protected Processor processor=null;
	// ------------------------------------------------------------
	/** コンテント設定 */
	protected static ContentDescriptor CD = new ContentDescriptor(ContentDescriptor.RAW_RTP);
	
	/*送信専用*/
	protected boolean isTransmitting;
	protected RTPController controller;
	protected RTPManager transMgr;
	protected RTPManager rcvMgr;
	protected SendStream sendstream;
	/**
	 * Maps a user id to the SessionAddress added as a send target, so removeTarget can drop the
	 * same address later; a repeated id overwrites its entry.
	 */
	private HashMap remoteAddresses = new HashMap();
	
	protected Component controlPanel;
	protected Component videoPanel;
	/**
	 * Set once by stopPlayer; initialize, startSendStream and the receive listener check it to
	 * abandon their work.
	 */
	protected boolean close;
	
	/**
	 * Decides isAudio and isVideo; TYPE_DESKTOP counts as video.
	 */
	public int MEDIA_TYPE = 0; // 0:audio, 1:video, 2:desktop
	public final static int TYPE_AUDIO = 0;
	public final static int TYPE_VIDEO = 1;
	public final static int TYPE_DESKTOP = 2;

	/** 入力デバイス（マイク・カメラ・画面）が見つからない */
	public static class NoDataSourceException extends Exception {
		public NoDataSourceException(String message) {
			super(message);
		}
	}

	public MediaConnector(int type,RTPController controller) {
		this.MEDIA_TYPE = type;
		this.controller = controller;
	}
	
	/** 受信の準備と送信側の初期化を非同期に行う */
	public void initializeAndRcvPlayerASync() {
		createASync();
	}

	/**
	 * Returns at once; all setup, including any error dialogs, happens on a new thread.
	 */
	public void createASync() {
		new Thread() {
			public void run() {
				createSync();
			}
		}.start();
	}
	private void createSync() {
        
        // 受信側の生成を非同期実行
		new Thread(){
			public void run(){
				try {
					createRcvPlayer();
				} catch (Exception e) {
					ErrorHandler.dispose(e);
					DesktopPlayerMgr.showErrorMessage();
				}
			}
		}.start();
		
		
        try {
			initialize();
		} catch (Throwable e) {
			// 送信側はプロセッサを待たない
			stopTransmitting = true;
			ErrorHandler.dispose(e);
			DesktopPlayerMgr.showErrorMessage();
		}
	}
	
	/** 音声・ビデオ初期化処理 */
	public boolean initialize() throws Throwable {
    	// A second call returns true as soon as a source exists.
    	if (mySource!=null) {
    		return true;
    	}
		if (close) return false;
		// DataSource とプロセッサの設定

		MediaLocator deviceLocator;
		try {
			deviceLocator = getMediaLocator();
		} catch (RuntimeException e) {
			// libjitsi にデバイスが無い（一覧が空）
			throw new NoDataSourceException(getTypeName() + " : " + e);
		}
		
		// Breaks on the first successful connect; a failure shows a camera or microphone dialog
		// and rethrows.
		for (int i = 0; i < 3; i++) {
			try {
				logger.config(getTypeName() + " mySource.connect()... try " + i);
				mySource = createDataSource(deviceLocator);
				mySource.connect();
				
				// Checked after connect because stopPlayer may have run while connecting; the
				// source is then released here instead of being kept.
				if (close) {
					mySource.disconnect();
					logger.config("controller.close()");
					return false;
				}
				break;
			} catch (Throwable e) {
				ErrorHandler.dispose(e);
				if (close) {
					logger.config("controller.close()");
					return false;
				}
				if (isVideo()) {
					MsgDialog.showErrorMessageStop(
							DesktopPlayerMgr.mainFrame, 
							"カメラの接続に失敗しました", 
							"以下の内容を確認してください。\n\n"
							+ "・USBカメラの場合接続が正しいか確認してください。\n"
							+ "・デバイスマネージャ -> イメージングデバイスでカメラが有効か確認してください。\n"
							+ "・拡張機能の音声・ビデオ通話でテストを実施してみてください。");
				} else {
					MsgDialog
							.showErrorMessageStop(
									DesktopPlayerMgr.mainFrame, "マイクの接続に失敗しました",
									"以下の内容を確認してください。\n\n" + "・マイクが有効か確認してください。\n"
											+ "・マイクが内蔵しているカメラの場合は、USBへ正しく接続されているか確認してください。\n"
											+ "・マイクが内蔵していないカメラの場合は、マイク付きイヤホンを装着する必要があります。\n"
											+ "・拡張機能の音声・ビデオ通話でテストを実施してみてください。");
				}
				throw e;
			}
		}
		if (isVideo()) {
			// Video is wrapped as cloneable first; the subclass then sets the capture format on
			// the wrapped source.
			mySource = Manager.createCloneableDataSource(mySource);
			setDataSourceFormat();
		}
		
		// RAW_RTP output lets getDataOutput feed createSendStream directly.
		// FMJ の createRealizedProcessor は状態待ちのリスナーを外すときにイベントスレッドが例外で止まり戻らないため、
		// 状態を見て待ち、10 秒で実現しなければ失敗として扱う
		Processor p = Manager.createProcessor(mySource);
		p.configure();
		// Polls at most 100 × 100 ms, that is 10 seconds.
		for (int i = 0; i < 100 && p.getState() < Processor.Configured; i++) RuntimeUtils.sleep(100);
		// setFormat returns null when track 0 rejects the format; realize is then skipped and the
		// check below throws.
		if (p.getState() >= Processor.Configured && p.getTrackControls()[0].setFormat(getFormat()[0]) != null) {
			p.setContentDescriptor(CD);
			p.realize();
			for (int i = 0; i < 100 && p.getState() < Processor.Realized; i++) RuntimeUtils.sleep(100);
		}
		// Covers a configure timeout, a rejected format and a realize timeout alike.
		if (p.getState() < Processor.Realized) {
			p.close();
			throw new javax.media.CannotRealizeException(getTypeName() + " : " + getFormat()[0]);
		}
		// Synchronized with stopPlayer so the processor is never published after stopPlayer has
		// run; in that case it is closed here.
		synchronized (this) {
			if (!close) {
				this.processor = p;
				return true;
			}
		}
		p.close();
		mySource.disconnect();
		logger.config("controller.close()");
		return false;
	}
	
	
	
	boolean stopTransmitting = false;
    /**
     * 送信開始
     * */
    public void startTransmitting() throws Exception{
    	
		initTransMgr();
		for (UserFrame user : controller.callIDs.values()) {
			addTransTarget(user);
		}
		startSendStream();
    }

    /**
     * 発呼側：応答したユーザへの送信を開始する。送信中なら送信先を追加するだけ。
     */
    public synchronized void startTransmittingCaller(String userID) throws Exception {
		UserFrame user = controller.getUserFrame(userID);
		if (user == null) {
			return;
		}
		if (transMgr == null) {
			initTransMgr();
		}
		addTransTarget(user);
		if (sendstream == null) {
			startSendStream();
		}
    }

    private void initTransMgr() throws Exception {
		transMgr = RTPManager.newInstance();
		SessionAddress localAddr = new SessionAddress(controller.localAddr,-1);
		transMgr.initialize(localAddr);
    }

    private void addTransTarget(UserFrame user) throws Exception {
			InetAddress destaddr = InetAddress.getByName(user.user.getIpAddress());// 送信先を通話相手のアドレスで生成
			SessionAddress sessaddr = new SessionAddress(destaddr, getPort());
			logger.config(getTypeName() + "送信アドレス追加 ＝ " + sessaddr.getDataAddress());
			transMgr.addTarget(sessaddr);
			// Keyed by user id for removeTarget.
			remoteAddresses.put(user.user.getUserId(), sessaddr);
    }

    private void startSendStream() throws Exception {
		// プロセッサの生成を待つ
		while (processor == null) {
			if (close || stopTransmitting) {
				logger.info("close end");
				return;
			}
			synchronized (this) {
				wait(500);
			}
		}
		// Later calls return here, so at most one send stream exists per connector.
		if (sendstream != null) {
			return;
		}

		DataSource s = processor.getDataOutput();
		
		// Index 0 selects the processor's first output stream.
		this.sendstream = transMgr.createSendStream(s, 0);
		sendstream.start();
		
		processor.start();
		// Releases the audio playback loop in the receive listener.
		isTransmitting = true;
		logger.info(getTypeName() + "の送信を開始しました。 startTransmitting() ");
    }
    /**
     * Set only at the end of a successful createRcvPlayer; if that method returns early or throws,
     * stopPlayer waits its full ten seconds.
     */
    boolean isInitRcvMgr = false;
	public void createRcvPlayer() throws Exception {
		/**
		 * 受信開始
		 */
		rcvMgr = RTPManager.newInstance();
		// Receives on the same port that remote targets are addressed on.
		SessionAddress localAddr = new SessionAddress(controller.localAddr, getPort());
		// Registered before initialize so it is in place before any stream arrives.
		rcvMgr.addReceiveStreamListener(new StreamListener());
		try {
			rcvMgr.initialize(localAddr);
		} catch (UnknownHostException e) {
			// Shows the message and returns without rethrowing, so the receive thread ends
			// quietly.
			MsgDialog.showErrorMessage("PCのホスト名（コンピューター名）に日本語を\n" + "指定している場合はテレビ会議を利用できません。\n" + "管理者にご相談ください。");
			return;
		} catch (InvalidSessionAddressException e) {
			throw e;
		}

		// Only users present in callIDs at this moment become receive targets.
		for (UserFrame user : controller.callIDs.values()) {
			InetAddress destaddr = InetAddress.getByName(user.user.getIpAddress());// 受信先を通話相手のアドレスで生成
			SessionAddress sessaddr = new SessionAddress(destaddr, getPort());
			logger.config(getTypeName() + "受信アドレス追加 ＝ " + sessaddr.getDataAddress());
			rcvMgr.addTarget(sessaddr);
		}
		isInitRcvMgr = true;
	}
    
	/**
	 * Maps each new incoming stream to a UserFrame and builds a processor whose listener starts
	 * playback once it is realized.
	 */
	class StreamListener implements ReceiveStreamListener {
		// 受信時のコントローラアップデート
		public void update(ReceiveStreamEvent evt) {
			try {
				if (!(evt instanceof NewReceiveStreamEvent)) {
					return;
				}
				
				String userid="";
				
				ReceiveStream stream = evt.getReceiveStream();
				DataSource ds = stream.getDataSource();
				
				if (!controller.isMultiUser()) {
					// 2者接続では相手は1人なので先頭のユーザを使う
					userid = controller.callIDs.keySet().iterator().next();
				} else if (!controller.isMulticast() && controller.isMultiUser()) {
					// 送信元アドレスからユーザを特定する
					Object info = evt.getReceiveStream();
					// Reads the private address field of SSRCInfo from the stream object; any
					// reflection failure is caught by the handler below.
					Field field = SSRCInfo.class.getDeclaredField("address");
					field.setAccessible(true);
					InetAddress addr = (InetAddress) field.get(info);

					UserFrame user = controller.addrs.get(addr.getHostAddress());
					if (user == null) {
						// アドレスで特定できない場合はCNAMEから取得
						userid = getUserIDWithgetParticipant(stream);
					} else {
						userid = user.user.getUserId();
					}
				} else if (controller.isMulticast()) {
					userid = getUserIDWithgetParticipant(stream);
					
					// In multicast a user's own audio comes back, so it is dropped by comparing
					// upper-cased ids.
					if (isAudio() && RuntimeUtil.getUserId().equals(userid.toUpperCase())) {
						logger.config("マルチキャストで自分自身の場合音声は再生しない。");
						return;
					}
				}

				
				// Streams whose id is not a key of callIDs are ignored.
				final UserFrame user = controller.callIDs.get(userid);
				if (user == null) {
					return;
				}
				
				// Runs on the player's event thread; for audio it blocks that thread until sending
				// has begun or close is set.
				ControllerListener listener = new ControllerListener() {
					public void controllerUpdate(ControllerEvent event) {
						if (!(event instanceof RealizeCompleteEvent)) {
							return;
						}
						
						if (isAudio()) {
							// 音声は送信開始後に再生
							while (!isTransmitting) {
								if (close) {
									logger.info("controllerUpdate() close end");
									return;
								}
								logger.config("0.5s wait DesktopPlayerMgr.isCaller controllerUpdate() ⇒　audioConnect()");
								RuntimeUtils.sleep(500);
							}
							
							Player player = (Player) event.getSource();
							player.start();
							
							user.setCalling(player);
							
						} else {
							// 動画は受信後Player生成＆再生
							Player player = (Player) event.getSource();
							player.start();
							
							// Overwritten for each new video stream, so it holds the most recent
							// one.
							videoPanel = player.getVisualComponent();
							if (videoPanel != null) // could return null
							{
								if (MEDIA_TYPE == TYPE_DESKTOP) {
									user.setDesktopStart(player);
								} else {
									user.setVideoStart(player);
								}
								int windowState = DesktopPlayerMgr.mainFrame.getExtendedState();
	
								// 動画接続時マルチ&シングル画面配置
								if (windowState != JFrame.MAXIMIZED_BOTH) {
									//最大化してなければ画面配置を実行 
									DesktopPlayerMgr.arrangeFrame();
								}
							}
						}

						user.revalidate();
					}
				};
				// This wait blocks the RTP event thread itself until the main frame is shown.
				if (isAudio() && controller.isMultiUser()) {
					while (!DesktopPlayerMgr.mainFrame.isVisible()) {
						if (close) {
							logger.info("controllerUpdate() close end");
							return;
						}
						logger.config("0.5s wait isMultiUser controllerUpdate() player.start() before" );
						RuntimeUtils.sleep(500);
					}
				}
				
				PlayerUtil.createProcessor(ds, listener, getEnc() , getFormatString() );
				
			
			} catch (Exception e) {
				// The user sees a message only while a call is in progress.
				ErrorHandler.dispose(e);
				if (DesktopPlayerMgr.isCallingNow) {
					MsgDialog.showInfoMessage(getTypeName() + "の受信に失敗しました。");
				}

			}
		}

		// CNAMEが取得できるまで０．５秒置きに待つ
		private String getUserIDWithgetParticipant(ReceiveStream stream) {
			// Polls every 500 ms with no timeout until the participant, and so its CNAME, is
			// known, or until the connector is closed. The CNAME is upper-cased so it matches the callIDs keys.
			while (stream.getParticipant() == null) {
				if (close) {
					return "";
				}
				RuntimeUtils.sleep(500);
			}
			String userid = stream.getParticipant().getCNAME().toUpperCase();
			return userid;
		}
	}

	protected String getTypeName() {
		return isAudio() ? "音声":"映像";
	}

	protected boolean isAudio() {
		return MEDIA_TYPE == TYPE_AUDIO;
	}

	protected boolean isVideo() {
		return MEDIA_TYPE != TYPE_AUDIO; // 画面共有も映像として扱う
	}

	/**
	 * Only users added through addTransTarget are found; the same ip and port were also added to
	 * rcvMgr, so the address is dropped there too, while the map entry stays.
	 */
	public void removeTarget(String userid) {
		SessionAddress address = (SessionAddress) remoteAddresses.get(userid);
		if (address==null) {
			return;
		}
		if (transMgr != null) {
			try {
				transMgr.removeTarget(address, "");
			} catch (InvalidSessionAddressException e) {
				ErrorHandler.dispose(e);
			}
		}
		if (rcvMgr != null) {
			try {
				rcvMgr.removeTarget(address, "");
			} catch (InvalidSessionAddressException e) {
				ErrorHandler.dispose(e);
			}
		}
	}
	
    /**
     * Idempotent through close, and synchronized against the publish step in initialize.
     */
    public synchronized void stopPlayer(){
    	
    	if (close) {
    		return;
    	}
    	close = true;
    	
    	if(processor!=null){
    		logger.config("processor.close()");
    		processor.close();
    		
    		if (isTransmitting) {
    			logger.config("processor.deallocate()");
        		processor.deallocate();
    		}
    		
    		processor = null;
    	}
    	
    	if (sendstream != null) {
    		sendstream.close();
    		sendstream = null;
    		logger.config("rtpsendstream.close()");
    	}
    	
    	if (transMgr != null) {
    		transMgr.removeTargets("Call End");
    		transMgr.dispose();
    		transMgr = null;
    		logger.config("transMgr.close()");
    	}
    	
    	// 受信側の初期化完了を最大10秒待つ
    	for (int i=0;i < 10; i++) {
    		if (isInitRcvMgr) {
    			break;
    		} else {
    			logger.config("@@@" + i + " 1.0s wait isInitRcvMgr");
    			RuntimeUtils.sleepSec(1);
    		}
    	}
    	// rcvMgr can still be null if the receive thread has not reached its assignment.
    	if (rcvMgr != null) {
    		rcvMgr.removeTargets("Call End");
    		rcvMgr.dispose();
    		rcvMgr = null;
    		logger.config("rcvMgr.close()");
    	}

    }
    
    /**
     * Public and overridable; initialize calls it on every connect attempt.
     */
    public DataSource createDataSource(MediaLocator ml)
	          throws javax.media.NoDataSourceException, IOException {
	    DataSource ds = Manager.createDataSource(ml);
	    logger.config("createDataSource " + ds.toString());
	    return ds;
	}
    
    // ------------------------------------------------------------
	/*	abstract	*/
	
	/**
	 * デバイスのロケーター
	 * @return
	 */
	abstract protected MediaLocator getMediaLocator();

	/**
	 * URL
	 * @return
	 */
	protected String getMediaLocatorURL() {
		// Propagates anything getMediaLocator throws, such as a RuntimeException when no device is
		// listed.
		return getMediaLocator().toExternalForm();
	}

	/** キャプチャデバイスのフォーマットを設定（映像のみ） */
	protected void setDataSourceFormat() {
	}
	
	/**
	 * フォーマット
	 * @return
	 */
	abstract protected Format[] getFormat();
	
	/**
	 * Port
	 * @return
	 */
	abstract protected int getPort();
	
	/**
	 * エンコーディング
	 * @return
	 */
	abstract protected String getEnc();
	
	/**
	 * フォーマット名称
	 * @return
	 */
	abstract protected String getFormatString();
	
	public Processor getProcessor() {
		return processor;
	}
	
}
