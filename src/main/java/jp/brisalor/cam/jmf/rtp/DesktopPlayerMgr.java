/*
 * Runs one shared call window: a static JFrame whose center is this desktop pane, holding an
 * internal frame for each entry in controller.callIDs plus an optional self-view frame, with a
 * button bar below. All state is static and shared with RTPController. showWindow sizes the window
 * by participant count and adds the frames. The cancel methods send cancel packets to peers on
 * background threads and then call close, which tears down on another thread under the class lock.
 * During teardown, a watchdog waits on mgr and restarts the process if isCallingNow is still set.
 */
package jp.brisalor.cam.jmf.rtp;

import app.common.ErrorHandler;
import app.swing.component.IconButton;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import javax.media.Manager;
import javax.media.Player;
import javax.media.protocol.DataSource;
import javax.media.protocol.SourceCloneable;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.SoftBevelBorder;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.UDPSecureSend;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;

public class DesktopPlayerMgr extends JDesktopPane {

	private static final Logger logger = Logger.getLogger(DesktopPlayerMgr.class
			.getName());


	private static final long serialVersionUID = 1L;

	public static RTPController controller;
	/**
	 * Volatile because the watchdog thread in _close reads it; _close clears it only after the
	 * controller is torn down, just before notifying mgr.
	 */
	static volatile boolean isCallingNow;
	public static boolean videoEnabled;
	public static boolean audioEnabled;
	/** 画面共有（リモートデスクトップ）を送る側 */
	public static boolean desktopEnabled;
	public static boolean isFullScreen;
	public static boolean isCaller;
	/** 通話ごとのID（発呼者が決め、CallChange で照合する） */
	public static String CallSessionID;

	static JFrame mainFrame = new JFrame();

	static DesktopPlayerMgr mgr = new DesktopPlayerMgr();

	private static JPanel jContentPane = null;

	private static JPanel btmPanel = null;

	static IconButton myBtn = null;

	private static JInternalFrame myIFrame = new JInternalFrame();

	private static Player myPlayer;

	private static Component visualComponent;

	static JButton closeBtn = new JButton();

	/** 通話画面に出した吹き出し（終了時に閉じる） */
	static List<PopupView> shownPopups = new Vector<PopupView>();

	static boolean isCallerCancel;

	static Dimension singleDim;

	static Dimension secondDim;

	static Dimension maltiDim;

	static {
		// This block runs after every static field above is initialized, so closeBtn, myIFrame and
		// the panel fields already exist when getJContentPane builds the layout.
		mgr.setBackground(CAMConst.desktopColor);

		// The close box does nothing by itself, so closing the window always goes through
		// confirmClose.
		mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		mainFrame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				confirmClose();
			}
		});

		mainFrame.addComponentListener(new ComponentAdapter() {
			// Records that a maximize re-laid-out the single-user frame, so that only the
			// following return to NORMAL restores the video's own size.
			boolean resizedMax = false;

			@Override
			public void componentResized(ComponentEvent e) {
				int windowState = mainFrame.getExtendedState();
				if (windowState == Frame.MAXIMIZED_BOTH) {
					// Applies only with one participant. For example, a 1280x900 maximized window
					// passes both tests of the first branch and gets defaultSize1120, while
					// 1100x800 fails the 820 height check and gets defaultSize800.
					if (!controller.isMultiUser()) {
						UserFrame user = controller.callIDs.values().iterator().next();
						Dimension d = mainFrame.getSize();
						if (d.width > 1200 && d.height > 840) {
							arrangeFrame(user, MediaVideo.defaultSize1120);
						} else if (d.width > 1000 && d.height > 820) {
							arrangeFrame(user, MediaVideo.defaultSize960);
						} else if (d.width > 840 && d.height > 700) {
							arrangeFrame(user, MediaVideo.defaultSize800);
						} else {
							arrangeFrame(user, MediaVideo.defaultSize640);
						}
						resizedMax = true;
					}
				} else if (resizedMax && windowState == Frame.NORMAL) {
					resizedMax = false;
					// Reads the static controller into a local, since close may null it from
					// another thread; callIDs may also be empty after mapClear.
					RTPController c = controller;
					if (c == null) {
						return;
					}
					UserFrame user = c.callIDs.isEmpty() ? null : c.callIDs.values().iterator().next();
					if (user != null) {
						arrangeFrame(user,
								c.videoConnector.getDimension());
					}
				}
			}
		});

		setEscapeKey();
		mainFrame.setContentPane(getJContentPane());

		myIFrame.setTitle("自分のモニタ");
		myIFrame.setResizable(true);
		myIFrame.setIconifiable(true);
		myIFrame.setFrameIcon(null);
		myIFrame.setLocation(390, 280);

		singleDim = new Dimension(680, 655);
		secondDim = new Dimension(720, 550);
		maltiDim = new Dimension(720, 750);
	}

	private DesktopPlayerMgr() {
		initialize();
	}

	public static void showWindow() {
		// One participant gives singleDim, two secondDim and three maltiDim; zero or four or more
		// maximize the window, as does isFullScreen.
		int size = controller.callIDs.size();
		switch (size) {
		case 1:
			mainFrame.setSize(singleDim);
			break;
		case 2:
			mainFrame.setSize(secondDim);
			break;
		case 3:
			mainFrame.setSize(maltiDim);
			break;
		default:
			mainFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
			break;
		}
		if (isFullScreen) {
			mainFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
		}
		mainFrame.setLocationRelativeTo(null);
		// The close button stays disabled until a background thread re-enables it, after 5 seconds
		// with video or 3 without.
		closeBtn.setEnabled(false);
		mainFrame.setVisible(true);
		addPlayerFrame();
		new Thread() {
			@Override
			public void run() {
				if (videoEnabled) {
					RuntimeUtils.sleepSec(5);
				} else {
					RuntimeUtils.sleepSec(3);
				}
				closeBtn.setEnabled(true);
			}
		}.start();
	}

	/**
	 * 通話ユーザの画面のうち、まだ表示していないものを追加して並べ直す。
	 */
	public static void addPlayerFrame() {
		// Frames already parented to mgr are skipped, so calling this again as participants join
		// adds no duplicates.
		for (UserFrame frame : controller.callIDs.values()) {
			if (frame.getParent() != mgr) {
				mgr.add(frame);
			}
		}
		arrangeFrame();
	}

	public static int getCallUserCount() {
		return controller == null ? 0 : controller.callIDs.size();
	}

	/**
	 * 通話を終了し、相手に通知する。発呼者は全員へ、被呼者は発呼者以外へ通知する
	 * （発呼者には応答コードで伝わる）。
	 */
	public static void closeAndNoticeUsers() {
		// With no controller the caller path is taken, and closeCallingCancel returns at once
		// without closing anything.
		if (isCaller || controller == null) {
			closeCallingCancel();
		} else {
			closeRecverCancel(controller.requestUserID);
		}
	}

	/**
	 * This method initializes this
	 *
	 */
	private void initialize() {
		this.setPreferredSize(new Dimension(735, 600));
	}

	/**
	 * Holds the class lock that the thread started by close also takes, so that thread's teardown
	 * waits until this method returns.
	 */
	synchronized static void closeCallingCancel() {
		if (controller == null) {
			return;
		}

		if (isCaller) {
			/*
			 * 送信中の呼び出しを中止
			 */
			Iterator iter = controller.callUDPPushs.values().iterator();
			while (iter.hasNext()) {
				UDPSecureSend s = (UDPSecureSend) iter.next();
				s.cancel();
			}
		}

		for (final UserFrame user : controller.callIDs.values()) {

			String returnCode = "";
			if (isCaller) {
				UDPSecureSend send = controller.callUDPPushs.get(user.user.getUserId());
				if(send != null) {
					returnCode = send.RETURN;
				}
			}
			// A cancel packet goes to a participant when its push returned "1" or "8", or when
			// there is no code (always on the callee side, or when no push exists for that user);
			// other codes send nothing. Each send runs on its own thread.
			if ("1".equals(returnCode) || "8".equals(returnCode) || !StringUtil.isExist(returnCode)) {
				new Thread() {
					@Override
					public void run() {
						logger.config("■■■通話キャンセルを送信");
						if(Main.getInstance().camTaskPane != null){
							Packet p = new Packet();
							p.setPacketNumber();
							p.addCAMCmdName("CMD_TELEPHONE_CANCEL");
							UDPSecureSend s = new UDPSecureSend();
							s.sendSurely(p, new InetSocketAddress(user.user.getIpAddress(), IPMessenger.port), 2, 10);
						}
					}
				}.start();
			}
		}

		close();
	}

	static void closeRecverCancel(String callerUserid) {
		// Needs a non-null controller; the caller identified by callerUserid gets no cancel
		// packet.
		for (final UserFrame user : controller.callIDs.values()) {
			if (user.user.getUserId().equals(callerUserid)) {
				continue;
			}

			new Thread() {
				@Override
				public void run() {
					logger.config("■■■通話キャンセルを送信");
					Packet p = new Packet();
					p.setPacketNumber();
					p.addCAMCmdName("CMD_TELEPHONE_CANCEL");
					UDPSecureSend s = new UDPSecureSend();
					s.sendSurely(p, new InetSocketAddress(user.user.getIpAddress(), IPMessenger.port), 2, 10);
				}
			}.start();
		}
		close();
	}

	public static void close() {
		// Returns at once; teardown runs under the class lock, so overlapping close requests run
		// one after another.
		new Thread() {
			@Override
			public void run() {
				synchronized (DesktopPlayerMgr.class) {
					logger.info("*** close start");
					_close();
					logger.info("*** close end");
				}
			}
		}.start();
	}

	private static void _close() {
		// 13秒以内に終了処理が完了しなければ cam を再起動する
		new Thread() {
			@Override
			public void run() {
				// The notify at the end of _close wakes this wait early. If isCallingNow is still
				// true afterwards, because teardown has not reached its end, the messenger quits,
				// a new process is launched and the JVM exits two seconds later. If exec throws,
				// the error goes to ErrorHandler and the JVM keeps running.
				synchronized (mgr) {
					try {
						// 終了処理が先に済んで通知を逃した場合は待たない
						if (isCallingNow)
						mgr.wait(13 * 1000);
					} catch (InterruptedException e) {
					}
					logger.config("isCallingNow=" + isCallingNow);
					if (isCallingNow) {
						try {
							IPMessenger.quit();
							/*
							 * camを再起動
							 */
							String exe = "cam.exe";
							Runtime.getRuntime().exec(exe);
							new Thread() {
								@Override
								public void run() {
									RuntimeUtils.sleepSec(2);
									/*
									 * 自身の終了
									 */
									System.exit(0);
								}
							}.start();
						} catch (IOException e) {
							ErrorHandler.dispose(e);
						}
					}
				}
			}
		}.start();

		// The UI is reset before the controller check, so the window hides and the flags clear
		// even when there is no controller.
		mainFrame.setExtendedState(Frame.NORMAL);
		mainFrame.setVisible(false);

		// disposeAll removes every internal frame, including myIFrame.
		mgr.disposeAll();
		myBtn.setVisible(false);
		myIFrame.setVisible(false);
		isCallerCancel = false;
		videoEnabled = false;
		desktopEnabled = false;
		isFullScreen = false;
		isCaller = false;
		for (PopupView view : shownPopups) {
			view.dispose();
		}
		shownPopups.clear();

		// The self-view component is detached so that the next addMyPanel can add a new one; the
		// field itself keeps its reference.
		if (visualComponent != null) {
			myIFrame.remove(visualComponent);
		}

		// Returning here leaves isCallingNow unchanged and sends no notify, so the watchdog acts
		// on the flag as it stands after its wait.
		if (controller == null) {
			return;
		}

		controller.close();
		controller.mapClear();

		if (myPlayer != null) {
			logger.info("myPlayer.close()");
			myPlayer.close();
			logger.info("myPlayer.deallocate()");
			myPlayer.deallocate();
		}
		// The controller is nulled and the flag cleared before notify, so the woken watchdog sees
		// false and does not restart.
		controller = null;
		isCallingNow = false;
		synchronized (mgr) {
			mgr.notify();
		}
	}

	private static JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(mgr, BorderLayout.CENTER);
			jContentPane.add(getBtmPanel(), BorderLayout.SOUTH);
		}
		return jContentPane;
	}

	/**
	 * myBtn is created here and stays null until the content pane is built. Its action restores an
	 * iconified self view, reports one that is already visible, or else builds it from
	 * controller.videoConnector.
	 */
	private static JPanel getBtmPanel() {
		if (btmPanel == null) {
			myBtn = new IconButton();
			myBtn.setPreferredSize(new Dimension(150, 25));
			myBtn.setText("<html><a href=''>自分のモニタを表示</a>");
			myBtn.setVisible(false);
			myBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						if (myIFrame.isVisible() && myIFrame.isIcon()) {
							myIFrame.setIcon(false);
							return;
						}
						if (myIFrame.isVisible()) {
							MsgDialog.showInfoMessage(myBtn, "既に表示されています。");
							return;
						}
						addMyPanel(controller.videoConnector);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			});

			btmPanel = new JPanel();
			btmPanel.setPreferredSize(new Dimension(650, 50));
			btmPanel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
			btmPanel.setBackground(SystemColor.control);

			closeBtn.setText("通話を終了");
			btmPanel.add(closeBtn, null);
			btmPanel.add(myBtn, null);
			btmPanel.add(PlayerFrame.helpBtn, null);

			closeBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					closeCallingCancel();
				}
			});
		}
		return btmPanel;
	}

	static void addMyPanel(MediaVideo video) {
		try {
			// Clones the capture source so the self view plays the same input as the outgoing
			// stream. A source that is not SourceCloneable throws, and ErrorHandler handles the
			// exception.
			DataSource ds2 = ((SourceCloneable) video.mySource).createClone();
			myPlayer = Manager.createRealizedPlayer(ds2);
			myPlayer.start();

			Dimension d = video.getDimension();
			// Pads the video size for the frame, for example 320x240 becomes 338x285.
			d = new Dimension(d.width + 18, d.height + 45);
			myIFrame.setPreferredSize(d);

			visualComponent = myPlayer.getVisualComponent();
			if (visualComponent != null) {
				myIFrame.getContentPane().add(visualComponent, BorderLayout.CENTER);
			}
			mgr.add(myIFrame);
			myIFrame.setVisible(true);
			myIFrame.pack();

			// The window grows to maltiDim. On Java 1.5 and above it is also made the preferred
			// size, so that pack keeps it.
			mainFrame.setSize(maltiDim);
			mainFrame.setLocationRelativeTo(null);
			if (RuntimeUtils.isJava15Above()) {
				mainFrame.setPreferredSize(maltiDim);
			}
			mainFrame.pack();
			sortFrame();

			logger.config("processor.start()");
		} catch (Exception e) {
			ErrorHandler.dispose(e);
		}
	}

	/**
	 * 各ユーザの画面を映像・ウィンドウのサイズに合わせて並べ直す。
	 */
	public static void arrangeFrame() {
		for (UserFrame frame : controller.callIDs.values()) {
			frame.fixFrameSize();
		}
		sortFrame();
	}

	public static void arrangeFrame(JInternalFrame frame, Dimension d){
		// Pads for the frame decorations, for example 640x480 becomes 656x545.
		d = new Dimension(d.width + 16, d.height + 65);
		frame.setPreferredSize(d);
		frame.pack();
		sortFrame();
	}

	private static void sortFrame(){
		int x = 10;
		int y = 10;
		JInternalFrame[] frames = mgr.getAllFrames();
		// A lone frame is centered, 5 px above center. With bounds at 0,0 and a 735x600 pane, a
		// 656x545 frame lands at x = 367 - 328 = 39 and y = 300 - 272 - 5 = 23.
		if(frames.length == 1){
			Rectangle screen = mgr.getBounds();
			x = ((screen.x + screen.width)/ 2) - (frames[0].getSize().width / 2);
			y = ((screen.y + screen.height)/ 2) - (frames[0].getSize().height / 2) - 5;
			frames[0].setLocation(x, y);
			return;
		}

		ArrayList framelist = new ArrayList();
		for (int i = 0; i < frames.length; i++) {
			JInternalFrame f = frames[i];
			if(f != myIFrame){
				framelist.add(f);
			}
		}

		// Index 0 goes at (10,10). Index 2 starts a second row at (10,325). Any other index moves
		// right by the width of the frame being placed plus 10.
		for (int i = 0; i < framelist.size(); i++) {
			JInternalFrame f = (JInternalFrame)framelist.get(i);
			switch (i){
			case 0 :
				break;
			case 2 :
				x = 10;
				y = 325;
				break;
			default :
				x = x + f.getWidth() + 10;
				break;
			}
			f.setLocation(x, y);
		}

		// The self view, excluded from the list above, goes 5 px from the right edge and 10 px
		// from the bottom.
		if(myIFrame.isVisible()){
			Rectangle sc = mgr.getBounds();
			x = (sc.x + sc.width) - myIFrame.getSize().width - 5;
			y = (sc.y + sc.height) - myIFrame.getSize().height - 10;
			myIFrame.setLocation(x, y);
		}
	}

	private void disposeAll(){
		JInternalFrame[] frames = mgr.getAllFrames();
		for (int i = 0; i < frames.length; i++) {
			JInternalFrame f = frames[i];
			if(f != null){
				// Each frame is hidden, disposed, closed through the desktop manager and then
				// removed from the pane.
				f.setVisible(false);
				f.dispose();
				mgr.getDesktopManager().closeFrame(f);
				mgr.remove(f);
			}
		}
	}
	/**
	 * escキーで通話を閉じる設定
	 */
	private static void setEscapeKey() {
		String ESC_ACTION_KEY = "ESC_ACTION_KEY";
		mainFrame.getRootPane().getActionMap().put(ESC_ACTION_KEY,
				new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						confirmClose();
					}
				});

		// Bound on the root pane for any focused descendant, so Escape opens the same confirmation
		// as the close box wherever focus is.
		mainFrame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                ESC_ACTION_KEY);
	}

	private static void confirmClose(){
		int ret = MsgDialog.showOptionDialog(mainFrame, "通話を終了しますか？");
		// Only option 0 ends the call; any other choice or dismissing the dialog keeps it.
		if (ret == 0) {
			closeCallingCancel();
		}
	}

	public static void showErrorMessage(){
		MsgDialog.showInfoMessage("接続に失敗しました。再実行してください。");
	}

}
