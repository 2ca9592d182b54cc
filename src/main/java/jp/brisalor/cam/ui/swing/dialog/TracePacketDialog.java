/*
 * A Swing dialog for diagnosing peer-to-peer messaging connectivity. It logs the datagrams
 * exchanged with chosen targets and offers test commands: a presence refresh, a test message, a
 * TCP action, ping and tracert. Targets come either from users picked in a search dialog or from
 * one typed IP address. Two radio buttons switch between the two modes and enable the matching
 * controls. The static sendLog/recvLog entry points are fed raw datagrams and write through the
 * static _this reference. They only append lines whose peer IP is in the static serchUserList.
 * selectedUser() and the start button fill that list, and it is emptied on stop, on a mode switch
 * and on window close. RuntimeUtil.isPacketTrace is toggled by the start button and raised
 * temporarily by each test command.
 */
package jp.brisalor.cam.ui.swing.dialog;

import app.common.ErrorHandler;
import app.swing.check.NetAddressFieldFocusListener;
import app.util.CollectionsUtil;
import app.util.DateUtil;
import app.util.NetworkUtil;
import app.util.ProcessUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.sql.Time;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.border.Border;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.SendMessage;
import jp.brisalor.cam.ipmsg.UDPServer;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.server.FunctionDef;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.actions.UserAction;
import jp.brisalor.cam.ui.swing.common.HelpIconLabel;
import jp.brisalor.cam.ui.swing.common.dialog.CommonDialog;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.util.CAMUtil;
import jp.brisalor.cam.util.ClipboardUtil;
import jp.brisalor.cam.util.RuntimeUtil;
import jp.brisalor.cam.xmlaction.XMLActionHandler;

/**
 * Trace dialog whose instance state holds lazily built widgets. Its static state is shared by all
 * instances and by the static logging methods: the target IP list, the byte and packet counters,
 * and the current instance.
 */
public class TracePacketDialog extends CommonDialog {

	/**
	 * Padding shared by the five command buttons so they stay compact inside the command panel.
	 */
	public static Border emptyBorder = BorderFactory.createEmptyBorder(3, 7, 3, 7);

	// 送信に対応するパケットを受信出来た場合、通信は正常です。
	private static String PACKET_ERR_MSG = "\n" + "※送信に対応するパケットを受信出来た場合、通信は正常です。\n";

	private JPanel centerPanel = null;

	private JScrollPane jScrollPane = null;

	private JTextArea jTextArea = null;

	/**
	 * Instance that the static log methods write to; it is assigned at the end of initialize(), so
	 * nothing can be logged before that.
	 */
	private static TracePacketDialog _this;

	private JList userList = null;

	private DefaultListModel model = null;

	private JButton serchUserButton = null;

	/**
	 * IP address strings whose traffic is logged; insertLog drops every packet from or to an IP
	 * not in this list. Entries are appended by selectedUser() on each command, so the same IP can
	 * appear more than once.
	 */
	private static ArrayList serchUserList = new ArrayList();

	private JButton clerButton = null;

	private JButton copyButton = null;

	private JScrollPane userScrollPane = null;

	private JButton refreshButton = null;

	private JButton testSendButton = null;

	private JPanel nPanel = null;

	private JPanel userPanel = null;

	private JPanel userInnerPanel = null;

	private JPanel ipaddressPanel = null;

	private JTextField ipTextField = null;

	private JRadioButton selectRadio = null;

	private JRadioButton ipRadio = null;

	private JPanel buttonPanel = null;

	private JLabel commentLabel = null;

	private JButton pingButton = null;

	/**
	 * Running byte totals shown in sumLabel; they are static, so initialize() zeroes them for each
	 * new dialog.
	 */
	private static long sendSum = 0L;

	private static long recvSum = 0L;

	// パケットcount
	private static long sendCnt = 0L;

	private static long recvCnt = 0L;

	private JLabel sumLabel = null;

	private JButton startButton = null;

	private JPanel commandPanel = null;

	private HelpIconLabel ipHelpIconLabel = null;

	private JPanel jPanel = null;

	private JButton tracertButton = null;

	private JButton testTCPButton = null;

	/**
	 * Logs an outgoing datagram to ip. It is synchronized on the class so that concurrent callers
	 * update the counters and the text area one at a time.
	 */
	public static synchronized void sendLog(DatagramPacket packet, String ip) {
		// The datagram buffer is cut at its first pair of zero bytes, so trailing padding is
		// neither counted nor shown.
		byte[] b = trim(packet.getData());
		// The "送信" prefix is what insertLog checks to count this datagram as sent.
		insertLog("送信(" + UserManager.currentUser().getIpAddress() + "→" + ip + ") " + numFormat(b) + " >> ", b, ip);
	}

	/**
	 * Logs an incoming datagram from ip; its title does not start with "送信", so insertLog counts
	 * it as received.
	 */
	public static synchronized void recvLog(DatagramPacket packet, String ip) {
		byte[] b = trim(packet.getData());
		insertLog("受信(" + UserManager.currentUser().getIpAddress() + "←" + ip + ") " + numFormat(b) + " << ", b, ip);
	}

	/**
	 * Formats a payload length by passing StringUtil.numFormat's result through StringUtil.lpad
	 * with width 3 and a space, then appending "bytes", for use in the line title.
	 */
	private static String numFormat(byte[] b) {
		return StringUtil.lpad(StringUtil.numFormat(b.length), 3, " ") + "bytes";
	}

	/**
	 * Appends one log line and refreshes the totals. Datagrams for IPs not being traced return
	 * before any counter changes.
	 */
	private static void insertLog(String title, byte[] b, String ip) {
		if (!serchUserList.contains(ip)) {
			return;
		}
		// Direction is decided only by the title prefix that sendLog or recvLog built.
		if (title.startsWith("送信")) {
			sendSum += b.length;
			sendCnt += 1L;
		} else {
			recvSum += b.length;
			recvCnt += 1L;
		}
		// The bytes are decoded with the platform default charset. Any single NUL left inside the
		// payload becomes a space so the text area shows a gap instead of a control character.
		String text = title + new String(trim(b));
		text = text.replace('\000', ' ');
		// java.sql.Time prints as hh:mm:ss, which gives each line a time-of-day prefix without a
		// date.
		_this.jTextArea.append(new Time(System.currentTimeMillis()) + " " + text + "\n");
		// Moving the caret to the document end keeps the newest line scrolled into view.
		_this.jTextArea.setCaretPosition(_this.jTextArea.getDocument().getLength());
		_this.sumLabel.setText("合計サイズ　送信：" + numFormat(sendSum) + "/" + sendCnt + " 回　受信：" + numFormat(recvSum)
				+ "/" + recvCnt + " 回");
	}

	/**
	 * Converts a byte count to kilobytes with at most one decimal and grouping. For example, 1536
	 * gives "1.5 KB", 2621440 gives "2,560 KB" and 0 gives "0 KB".
	 */
	private static String numFormat(double number) {
		DecimalFormat fromat = new DecimalFormat("#,###.# KB");
		return fromat.format(number / 1024.0D);
	}

	/**
	 * Copies bytes up to, and not including, the first position where that byte and the next are
	 * both zero. For example, {0x41,0,0x42,0,0} gives {0x41,0,0x42}. A lone zero mid-buffer is
	 * kept. At the last index nextp is clamped to i itself, so a single trailing zero also ends
	 * the copy. An empty array gives an empty array.
	 */
	private static byte[] trim(byte[] b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < b.length; i++) {
			int nextp = i + 1;
			if (nextp == b.length) {
				nextp = b.length - 1;
			}
			if ((b[i] == 0) && (b[nextp] == 0)) {
				return out.toByteArray();
			}
			out.write(b[i]);
		}
		return out.toByteArray();
	}

	/**
	 * Non-modal dialog owned by the main window, so logging can run while the rest of the
	 * application is used.
	 */
	public TracePacketDialog() {
		super(Main.getInstance(), false);
	}

	public TracePacketDialog(Frame owner, boolean modal) {
		super(owner, modal);
	}

	@Override
    protected String helpURL() {
		return "http://help.example/blog-entry-111.html";
	}

	@Override
    public void initialize() {
		// Without the licence the dialog shows a notice, drops its decorations and disposes itself
		// two seconds later on a background thread. It returns before any widget, counter or _this
		// is set, so nothing is logged through it.
		if (!FunctionDef.hasLicence()) {
			MsgDialog.showInfoMessageStop("この機能はCAMServerのライセンスが必要です");
			setUndecorated(true);
			new Thread() {
				@Override
				public void run() {
					RuntimeUtils.sleepSec(2);
					TracePacketDialog.this.dispose();
				}
			}.start();
			return;
		}
		// Counters are static and would otherwise carry over from a previously opened trace
		// dialog.
		sendSum = 0L;
		recvSum = 0L;
		sendCnt = 0L;
		recvCnt = 0L;
		this.createExecuteButton = false;
		super.initialize();

		// The radio fields are only assigned by their lazy getters, so grouping them here needs
		// the center panel to have been built by this point.
		ButtonGroup group = new ButtonGroup();
		group.add(this.selectRadio);
		group.add(this.ipRadio);

		// Closing the dialog turns off tracing and forgets the targets, so later datagrams no
		// longer reach insertLog's output.
		addWindowListener(new WindowAdapter() {
			@Override
            public void windowClosed(WindowEvent e) {
				RuntimeUtil.isPacketTrace = false;
				TracePacketDialog.serchUserList.clear();
			}
		});
		this.sumLabel = new JLabel();
		this.sumLabel.setOpaque(true);
		this.sumLabel.setText("パケット合計サイズ　送信： - KB　受信： - KB");
		this.sumLabel.setPreferredSize(new Dimension(380, 20));
		this.sumLabel.setFont(CAMConst.gothicUB);
		this.sumLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 20));
		// The totals label and the clear and copy buttons go into the inherited executePanel.
		this.executePanel.add(this.sumLabel);
		this.executePanel.add(getClerButton());
		this.executePanel.add(getCopyButton());
		// Search starts disabled until the user-selection radio is chosen; its listener re-enables
		// it.
		this.serchUserButton.setEnabled(false);
		_this = this;
		// Centering uses the 850x500 size, and pack() then resizes the window to the components'
		// preferred sizes.
		setSize(850, 500);
		setLocationRelativeTo(null);
		pack();
	}

	@Override
    protected JPanel getCenterPanel() {
		if (this.centerPanel == null) {
			this.centerPanel = new JPanel();
			// The nested getCenterPanel() call returns the field just assigned, so it does not
			// recurse. The same pattern is used in getUserPanel, getUserInnerPanel and getJPanel.
			// Axis 1 is BoxLayout.Y_AXIS: the header panel sits above the log.
			this.centerPanel.setLayout(new BoxLayout(getCenterPanel(), 1));
			this.centerPanel.setPreferredSize(new Dimension(830, 500));
			this.centerPanel.add(getNPanel(), null);
			this.centerPanel.add(getJScrollPane(), null);
		}
		return this.centerPanel;
	}

	/**
	 * Every call clears the log text, including calls that reuse an existing area, so it must not
	 * be called merely to read the area.
	 */
	private JTextArea getJTextArea() {
		if (this.jTextArea == null) {
			this.jTextArea = new JTextArea();
			this.jTextArea.setFont(new Font("ＭＳ ゴシック", 0, 13));
			this.jTextArea.setEditable(false);
		}
		this.jTextArea.setText("");
		return this.jTextArea;
	}

	private JScrollPane getJScrollPane() {
		if (this.jScrollPane == null) {
			this.jScrollPane = new JScrollPane();
			this.jScrollPane.setPreferredSize(new Dimension(500, 300));
			this.jScrollPane.setHorizontalScrollBarPolicy(32);
			this.jScrollPane.setVerticalScrollBarPolicy(22);
			this.jScrollPane.setViewportView(getJTextArea());
		}
		return this.jScrollPane;
	}

	private DefaultListModel getModel() {
		if (this.model == null) {
			this.model = new DefaultListModel();
		}
		return this.model;
	}

	private JList getUserList() {
		if (this.userList == null) {

			this.userList = new JList(getModel());
			this.userList.setBackground(new Color(236, 254, 254));

			this.userList.setPreferredSize(new Dimension(130, 50));
		}
		return this.userList;
	}

	private JButton getSerchUserButton() {
		if (this.serchUserButton == null) {
			this.serchUserButton = new JButton();
			// Opens the user search dialog on the same JList. Its model is read right after
			// setVisible returns. A non-empty result enables all five commands, and an empty one
			// leaves them as they were.
			this.serchUserButton.addActionListener(new ActionListener() {
				@Override
                public void actionPerformed(ActionEvent e) {
					SearchUserCommonDialog dialog = new SearchUserCommonDialog(CAMConst.commonFrame, true,
							TracePacketDialog.this.userList);
					dialog.initialize();
					dialog.setVisible(true);
					ListModel lmodel = TracePacketDialog.this.userList.getModel();
					DefaultListModel listModel = (DefaultListModel) lmodel;
					if (!listModel.isEmpty()) {
						TracePacketDialog.this.refreshButton.setEnabled(true);
						TracePacketDialog.this.testSendButton.setEnabled(true);
						TracePacketDialog.this.testTCPButton.setEnabled(true);
						TracePacketDialog.this.pingButton.setEnabled(true);
						TracePacketDialog.this.tracertButton.setEnabled(true);
					}
				}
			});
			this.serchUserButton.setIcon(new ImageIcon(getClass().getResource("/images/serch_user.gif")));
		}

		return this.serchUserButton;
	}

	private JButton getClerButton() {
		if (this.clerButton == null) {
			this.clerButton = new JButton();
			this.clerButton.setText("クリア");
			this.clerButton.addActionListener(new ActionListener() {
				@Override
                public void actionPerformed(ActionEvent e) {
					TracePacketDialog.this.jTextArea.setText("");
				}
			});
		}
		return this.clerButton;
	}

	private JButton getCopyButton() {
		if (this.copyButton == null) {
			this.copyButton = new JButton();
			this.copyButton.setText("コピー");
			this.copyButton.addActionListener(new ActionListener() {
				@Override
                public void actionPerformed(ActionEvent e) {
					// The copied text has each NUL replaced by "・", and then every run of five
					// such marks is removed. This shrinks long zero padding, for example seven
					// NULs become two marks.
					String s = TracePacketDialog.this.jTextArea.getText();
					s = StringUtil.replace(s, "\000", "・");
					s = StringUtil.replace(s, "・・・・・", "");
					s.getBytes();
					ClipboardUtil.copyToClipboad(s);
				}
			});
		}
		return this.copyButton;
	}

	private JScrollPane getUserScrollPane() {
		if (this.userScrollPane == null) {
			this.userScrollPane = new JScrollPane();
			this.userScrollPane.setPreferredSize(new Dimension(130, 50));
			this.userScrollPane.setHorizontalScrollBarPolicy(31);
			this.userScrollPane.setViewportView(getUserList());
		}
		return this.userScrollPane;
	}

	private JButton getRefreshButton() {
		if (this.refreshButton == null) {
			this.refreshButton = new JButton();
			this.refreshButton.setText("ネットワークの参加状況を確認");
			this.refreshButton.setFont(CAMConst.defaultFont12);
			this.refreshButton.setBorder(emptyBorder);
			this.refreshButton.setEnabled(false);
			this.refreshButton.addActionListener(new ActionListener() {
				@Override
                public void actionPerformed(ActionEvent e) {

					// Every command except tracert first checks
					// RuntimeUtil.isAvailablePremiumFunc() and does nothing if it fails.
					if (!RuntimeUtil.isAvailablePremiumFunc()) {
						return;
					}
					// selectedUser() also adds the targets to serchUserList, which is what lets
					// the replies show up in the log.
					List list = TracePacketDialog.this.selectedUser();
					if (list.isEmpty()) {
						MsgDialog.showInfoMessage(TracePacketDialog.this.refreshButton, "ユーザまたはIPアドレスが指定されていません。");
						return;
					}
					// Tracing is switched on before the request goes out, so both the outgoing and
					// the answering datagrams are logged.
					RuntimeUtil.isPacketTrace = true;
					TracePacketDialog._this.jTextArea.append("\n◆ " + TracePacketDialog.this.refreshButton.getText()
							+ "　結果\n");
					TracePacketDialog._this.jTextArea
							.append("-------------------------------------------------------------------------------\n");
					// In IP mode selectedUser() returned a plain string, so it is replaced by a
					// User carrying the typed text as both address and name.
					if (TracePacketDialog.this.ipRadio.isSelected()) {
						User u = new User();
						u.setIpAddress(TracePacketDialog.this.ipTextField.getText().trim());
						u.setUserName(TracePacketDialog.this.ipTextField.getText().trim());
						list = new ArrayList();
						list.add(u);
					}
					UserAction.selectedRefResh(TracePacketDialog._this, list);
					// A start label ending in "開始" means the start button is not tracing. In that
					// case this command's own tracing is switched off five seconds later, after
					// the explanatory note has been appended.
					if (TracePacketDialog.this.startButton.getText().endsWith("開始")) {
						new Thread() {
							@Override
							public void run() {
								RuntimeUtils.sleepSec(5);
								TracePacketDialog.this.jTextArea.append(TracePacketDialog.PACKET_ERR_MSG);
								// The caret is placed just before the last character, which is the
								// trailing newline of the note.
								TracePacketDialog.this.jTextArea.setCaretPosition(TracePacketDialog.this.jTextArea
										.getDocument().getLength() - 1);
								RuntimeUtil.isPacketTrace = false;
							}
						}.start();
					}
				}
			});
		}
		return this.refreshButton;
	}

	private JButton getTestSendButton() {
		if (this.testSendButton == null) {
			this.testSendButton = new JButton();
			this.testSendButton.setText("メッセージテスト");
			this.testSendButton.setFont(CAMConst.defaultFont12);
			this.testSendButton.setBorder(emptyBorder);
			this.testSendButton.setEnabled(false);
			this.testSendButton.addActionListener(new ActionListener() {
				@Override
                public void actionPerformed(ActionEvent e) {
					// The popup is shown on the event thread. All sending then happens on a
					// separate thread so the dialog keeps repainting.
					final PopupView view = PopupView.show(TracePacketDialog._this, "送信中．．．", 80, 50);
					new Thread() {
						@Override
						public void run() {
							if (!RuntimeUtil.isAvailablePremiumFunc()) {
								return;
							}
							List list = TracePacketDialog.this.selectedUser();
							if (list.isEmpty()) {
								MsgDialog.showInfoMessage(TracePacketDialog.this.testSendButton, "ユーザまたはIPアドレスが指定されていません。");
								return;
							}

							RuntimeUtil.isPacketTrace = true;
							TracePacketDialog._this.jTextArea.append("\n◆ "
									+ TracePacketDialog.this.testSendButton.getText() + "　結果\n");
							TracePacketDialog._this.jTextArea
									.append("-------------------------------------------------------------------------------\n");
							// IP mode has no User for the target. The datagram text is assembled
							// by hand as colon-separated fields: a leading "1", a packet number,
							// the login name, the host name, command 288 and the body "test".
							if (TracePacketDialog.this.ipRadio.isSelected()) {
								StringBuffer sb = new StringBuffer();
								sb.append("1").append(':');
								sb.append(Packet.getPacketNumber()).append(':');
								sb.append(RuntimeUtil.getLoginName()).append(':');
								sb.append(RuntimeUtil.getHostName()).append(':');
								long command = 288L;
								sb.append(command).append(':');
								sb.append("test");

								// Line endings are normalised to "\n" unless the command is 96 or
								// 98. With the command fixed at 288 this branch always runs.
								if ((command != 96L) && (command != 98L)) {
									CAMUtil.replaceAll(sb, "\r\n", "\n");
									CAMUtil.replaceAll(sb, "\r", "\n");
								}
								try {
									// In IP mode selectedUser() put the trimmed field text in the
									// list, so element 0 is the address string. It is sent to
									// IPMessenger.port encoded as Windows-31J.
									String ip = (String) list.get(0);
									UDPServer.send(sb.toString().getBytes("Windows-31J"), new InetSocketAddress(ip
											.trim(), IPMessenger.port));
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}

							} else {
								// In selection mode one Message is built and sent separately to
								// each selected User through SendMessage.
								Message message = new Message();
								message.createSendID();
								message.message = "test";
								message.userName = ApplicationConfig.getInstance().getUserName();
								message.loginName = RuntimeUtil.getLoginName();
								message.hostName = RuntimeUtil.getHostName();
								message.setCurrentTime();
								message.panelName = "メッセンジャー";
								for (int i = 0; i < list.size(); i++) {
									User user = (User) list.get(i);
									SendMessage sender = new SendMessage(message, user);
									sender.send();
								}
							}
							view.dispose();
							// After five seconds the note is appended. If the start button is not
							// tracing, tracing is switched off five seconds after that, so replies
							// arriving up to about ten seconds after the send are still logged.
							new Thread() {
								@Override
								public void run() {
									RuntimeUtils.sleepSec(5);
									TracePacketDialog.this.jTextArea.append(TracePacketDialog.PACKET_ERR_MSG);
									TracePacketDialog.this.jTextArea.setCaretPosition(TracePacketDialog.this.jTextArea
											.getDocument().getLength() - 1);
									if (TracePacketDialog.this.startButton.getText().endsWith("開始")) {
										RuntimeUtils.sleepSec(5);
										RuntimeUtil.isPacketTrace = false;
									}
								}
							}.start();
						}
					}.start();
				}
			});
		}
		return this.testSendButton;
	}

	private JPanel getNPanel() {
		if (this.nPanel == null) {
			FlowLayout flowLayout1 = new FlowLayout();
			flowLayout1.setHgap(10);
			this.nPanel = new JPanel();
			this.nPanel.setLayout(flowLayout1);
			this.nPanel.setPreferredSize(new Dimension(700, 110));
			this.nPanel.add(getUserPanel(), null);
			this.nPanel.add(getStartButton(), null);
			this.nPanel.add(getButtonPanel(), null);
		}
		return this.nPanel;
	}

	private JPanel getUserPanel() {
		if (this.userPanel == null) {
			this.userPanel = new JPanel();
			this.userPanel.setLayout(new BoxLayout(getUserPanel(), 1));
			this.userPanel.setBorder(BorderFactory.createTitledBorder(null, "ユーザの選択", 0, 0, new Font("MS UI Gothic",
					0, 12), new Color(0, 70, 213)));
			this.userPanel.setPreferredSize(new Dimension(330, 130));
			this.userPanel.add(getUserInnerPanel(), null);
			this.userPanel.add(getIpaddressPanel(), null);
		}
		return this.userPanel;
	}

	private JPanel getUserInnerPanel() {
		if (this.userInnerPanel == null) {

			this.userInnerPanel = new JPanel();
			this.userInnerPanel.setLayout(new BoxLayout(getUserInnerPanel(), 0));
			this.userInnerPanel.add(getTopRadioButton(), null);
			this.userInnerPanel.add(getUserScrollPane(), null);
			this.userInnerPanel.add(getJPanel(), null);
		}
		return this.userInnerPanel;
	}

	private JPanel getIpaddressPanel() {
		if (this.ipaddressPanel == null) {
			this.ipHelpIconLabel = new HelpIconLabel("現在認識していないユーザを対象とする場合は\nIPアドレスを指定します。");
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(0);
			this.ipaddressPanel = new JPanel();
			this.ipaddressPanel.setPreferredSize(new Dimension(281, 40));
			this.ipaddressPanel.setLayout(flowLayout);
			this.ipaddressPanel.add(getSitaRadioButton(), null);
			this.ipaddressPanel.add(getIpTextField(), null);
			this.ipaddressPanel.add(this.ipHelpIconLabel, null);
		}
		return this.ipaddressPanel;
	}

	private JTextField getIpTextField() {
		if (this.ipTextField == null) {
			this.ipTextField = new JTextField();
			this.ipTextField.setPreferredSize(new Dimension(140, 19));
			// This size replaces the one set on the line above.
			this.ipTextField.setPreferredSize(new Dimension(200, 20));
			this.ipTextField.setText("IPアドレス直接指定");
			// Focusing the address field selects IP mode. When the mode actually changes, the IP
			// radio's listener replaces the field text with this machine's address.
			this.ipTextField.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e) {
					TracePacketDialog.this.ipRadio.setSelected(true);
				}
			});
			this.ipTextField.addFocusListener(new NetAddressFieldFocusListener("IPアドレス", false, true, "",
					this.cancelButton));
		}
		return this.ipTextField;
	}

	private JRadioButton getTopRadioButton() {
		if (this.selectRadio == null) {
			this.selectRadio = new JRadioButton();
			this.selectRadio.setPreferredSize(new Dimension(31, 21));
			this.selectRadio.setMnemonic(0);
			this.selectRadio.setHorizontalAlignment(0);
			this.selectRadio.addItemListener(new ItemListener() {
				@Override
                public void itemStateChanged(ItemEvent e) {
					// Switching to user selection disables the commands until a search returns
					// users. It also empties the address field and the trace targets, so the start
					// button's placeholder check cannot match stale text.
					if (TracePacketDialog.this.selectRadio.isSelected()) {
						TracePacketDialog.this.refreshButton.setEnabled(false);
						TracePacketDialog.this.testSendButton.setEnabled(false);
						TracePacketDialog.this.testTCPButton.setEnabled(false);
						TracePacketDialog.this.pingButton.setEnabled(false);
						TracePacketDialog.this.tracertButton.setEnabled(false);
						TracePacketDialog.this.serchUserButton.setEnabled(true);
						TracePacketDialog.this.ipTextField.setText("");
						TracePacketDialog.serchUserList.clear();
					}
				}
			});
		}
		return this.selectRadio;
	}

	private JRadioButton getSitaRadioButton() {
		if (this.ipRadio == null) {
			this.ipRadio = new JRadioButton();
			this.ipRadio.addItemListener(new ItemListener() {
				@Override
                public void itemStateChanged(ItemEvent e) {
					// Switching to IP mode enables every command at once, because the field is
					// prefilled with this machine's address. The previously found users and trace
					// targets are discarded.
					if (TracePacketDialog.this.ipRadio.isSelected()) {
						TracePacketDialog.this.refreshButton.setEnabled(true);
						TracePacketDialog.this.testSendButton.setEnabled(true);
						TracePacketDialog.this.testTCPButton.setEnabled(true);
						TracePacketDialog.this.serchUserButton.setEnabled(false);
						TracePacketDialog.this.pingButton.setEnabled(true);
						TracePacketDialog.this.tracertButton.setEnabled(true);
						ListModel lmodel = TracePacketDialog.this.userList.getModel();
						DefaultListModel listModel = (DefaultListModel) lmodel;
						listModel.clear();
						TracePacketDialog.serchUserList.clear();
						TracePacketDialog.this.ipTextField
								.setText(UserManager.currentUser().getIpAddress());
					}
				}
			});
		}
		return this.ipRadio;
	}

	private JPanel getButtonPanel() {
		if (this.buttonPanel == null) {
			FlowLayout flowLayout2 = new FlowLayout();
			flowLayout2.setAlignment(1);
			flowLayout2.setHgap(10);

			this.commentLabel = new HelpIconLabel("・ネットワークの参加状況確認\n　IPアドレスを直接指定して（ユニキャスト通信）ネットワークの参加状況を確認します。\n　正常であれば、対象ユーザへ1回の参加パケット送信後、応答としての受信パケットが通知されます。\n　応答の受信パケットが通知されない場合、相手ユーザとネットワーク通信が出来ない可能性があります。\n　この場合、「pingコマンド発行」、「tracertコマンド発行」により問題の切り分けを行ってください。\n\n　その他、Windowsファイアウォール等が、Chat&Messengerの通信を遮断している事も考えられます。\n　この場合相手ユーザが「ヘルプ→Windowsファイアウォールの確認」を実施してください。\n\n・pingコマンド発行\n　pingコマンドを発行し、ネットワークの疎通確認を行います。\n\n・tracertコマンド発行\n　tracertコマンドを発行し、ネットワークの経路を調査します。\n　経路上のルータのルーティング設定が正しいかどうかを確認する事ができます。\n　※この処理は時間が掛かる場合があります。\n\n　※ping、tracertコマンドは、相手ユーザがICMPエコー要求をWindowsファイアウォールで\n　　許可していない場合があります。その場合一時的に許可してください。\n\n・メッセージテスト\n　テストメッセージを送信します。\n\n・TCPテスト\n　TCPテストを行い、ファイル送受信やCAMServerへの接続が可能かを確認します。\n　このテストだけが失敗する場合、各ネットワークセグメント間でTCPの2425ポートが通信出来ない可能性があります。\n　この場合ネットワーク管理者に確認が必要です。");

			this.buttonPanel = new JPanel();
			this.buttonPanel.setLayout(flowLayout2);
			this.buttonPanel.setPreferredSize(new Dimension(320, 140));
			this.buttonPanel.add(getCommandPanel(), null);
			this.buttonPanel.add(this.commentLabel, null);
		}
		return this.buttonPanel;
	}

	private JButton getPingButton() {
		if (this.pingButton == null) {
			this.pingButton = new JButton();
			this.pingButton.setText("pingコマンド発行");
			this.pingButton.setFont(CAMConst.defaultFont12);
			this.pingButton.setBorder(emptyBorder);
			this.pingButton.setEnabled(false);
			this.pingButton.addActionListener(new ActionListener() {
				@Override
                public void actionPerformed(ActionEvent e) {
					if (!RuntimeUtil.isAvailablePremiumFunc()) {
						return;
					}
					// Ping targets are read directly from the list model or the address field,
					// without selectedUser(), so pinging never adds trace targets.
					List list = null;
					if (TracePacketDialog.this.selectRadio.isSelected()) {
						ListModel lmodel = TracePacketDialog.this.userList.getModel();
						DefaultListModel listModel = (DefaultListModel) lmodel;
						list = CollectionsUtil.convertList(listModel.toArray());
					} else {
						User u = new User();
						u.setIpAddress(TracePacketDialog.this.ipTextField.getText().trim());
						u.setUserName(TracePacketDialog.this.ipTextField.getText().trim());
						list = new ArrayList();
						list.add(u);
					}
					Iterator itr = list.iterator();
					while (itr.hasNext()) {
						User user = (User) itr.next();
						try {
							// NetworkUtil.ping returns an array in which element 2 equal to "0"
							// marks success and element 0 holds the command output. The targets
							// are pinged one after another inside this handler.
							String[] temps = NetworkUtil.ping(user.getIpAddress());
							String text = "\n◆ " + user.getIpAddress() + " ヘの ping 結果 "
									+ (temps[2].equals("0") ? "[ＯＫ]" : "[ＮＧ]")
									+ "\n-------------------------------------------------------------------------------"
									+ temps[0] + "\n";
							TracePacketDialog._this.jTextArea.append(text);
							TracePacketDialog._this.jTextArea.setCaretPosition(TracePacketDialog._this.jTextArea
									.getDocument().getLength());
						} catch (Exception e1) {
							// A failure for one target is printed and the loop moves on to the
							// next.
							e1.printStackTrace();
						}
					}
				}
			});
		}
		return this.pingButton;
	}

	private JButton getTracertButton() {
		if (this.tracertButton == null) {
			this.tracertButton = new JButton();
			this.tracertButton.setText("tracertコマンド発行");
			this.tracertButton.setFont(CAMConst.defaultFont12);
			this.tracertButton.setBorder(emptyBorder);
			this.tracertButton.setEnabled(false);
			this.tracertButton.addActionListener(new ActionListener() {
				@Override
                public void actionPerformed(ActionEvent e) {
					// tracert can take long, so it runs on its own thread while a processing popup
					// is shown.
					PopupView view = PopupView.processing(TracePacketDialog.this.tracertButton, "トレース", 60);

					new Thread() {
						@Override
						public void run() {
							List list = null;
							if (TracePacketDialog.this.selectRadio.isSelected()) {
								ListModel lmodel = TracePacketDialog.this.userList.getModel();
								DefaultListModel listModel = (DefaultListModel) lmodel;
								list = CollectionsUtil.convertList(listModel.toArray());
							} else {
								User u = new User();
								u.setIpAddress(TracePacketDialog.this.ipTextField.getText().trim());
								u.setUserName(TracePacketDialog.this.ipTextField.getText().trim());
								list = new ArrayList();
								list.add(u);
							}
							// Only exactly one target is accepted, whether the list is empty or
							// holds several users.
							if ((list.isEmpty()) || (list.size() > 1)) {
								MsgDialog.showInfoMessage("tracertコマンドは一人だけ指定できます。");
								return;
							}
							User user = (User) list.get(0);
							try {
								// Runs the system tracert with -h 15, which limits the route to at
								// most 15 hops. Element 0 of the result is appended as the report.
								String[] temps = ProcessUtil.execCommand(new String[] { "tracert", "-h", "15",
										user.getIpAddress() });
								view.dispose();
								String text = "\n◆ " + user.getIpAddress() + " ヘの tracert 結果 "
										+ "\n-------------------------------------------------------------------------------"
										+ temps[0] + "\n";
								TracePacketDialog._this.jTextArea.append(text);
								TracePacketDialog._this.jTextArea.setCaretPosition(TracePacketDialog._this.jTextArea.getDocument().getLength());
							} catch (Exception ee) {
								MsgDialog.showCriticalMsg(ee);
							}
						}
					}.start();
				}
			});
		}
		return this.tracertButton;
	}

	private JButton getStartButton() {
		if (this.startButton == null) {
			this.startButton = new JButton();
			// The label also works as the trace state: other handlers check whether it ends with
			// "開始" to decide whether to switch tracing off after a test.
			this.startButton.setText("<html>追跡<br>開始");
			this.startButton.setPreferredSize(new Dimension(80, 100));
			this.startButton.addActionListener(new ActionListener() {
				@Override
                public void actionPerformed(ActionEvent e) {
					if (!RuntimeUtil.isAvailablePremiumFunc()) {
						return;
					}
					// The global trace flag is flipped first and then reverted if no usable target
					// exists.
					RuntimeUtil.isPacketTrace = !RuntimeUtil.isPacketTrace;
					if (RuntimeUtil.isPacketTrace) {
						TracePacketDialog.this.selectedUser();
						// The field's initial placeholder text "IPアドレス直接指定" counts as no target,
						// as does an empty list.
						if (TracePacketDialog.serchUserList.isEmpty()
								|| TracePacketDialog.serchUserList.contains("IPアドレス直接指定")) {
							MsgDialog.showInfoMessage(TracePacketDialog.this.startButton, "ユーザまたはIPアドレスが指定されていません。");
							RuntimeUtil.isPacketTrace = false;
							return;
						}
					} else {
						// Stopping empties the targets, so insertLog discards everything until the
						// next start or command.
						TracePacketDialog.serchUserList.clear();
					}
					TracePacketDialog.this.startButton.setText(RuntimeUtil.isPacketTrace ? "停止" : "<html>追跡<br>開始");
				}
			});
		}
		return this.startButton;
	}

	/**
	 * Returns the current targets and, as a side effect, appends their IPs to serchUserList. In
	 * selection mode it returns the User objects from the list model, and in IP mode a single
	 * trimmed address string. Callers must cast according to the mode.
	 */
	private List selectedUser() {
		List list;
		if (this.selectRadio.isSelected()) {
			ListModel lmodel = this.userList.getModel();
			DefaultListModel listModel = (DefaultListModel) lmodel;
			Object[] users = listModel.toArray();
			for (int j = 0; j < users.length; j++) {
				serchUserList.add(((User) users[j]).getIpAddress());
			}
			list = CollectionsUtil.convertList(listModel.toArray());
		} else {
			list = new ArrayList();
			list.add(this.ipTextField.getText().trim());

			serchUserList.add(this.ipTextField.getText().trim());
		}
		return list;
	}

	private JPanel getCommandPanel() {
		if (this.commandPanel == null) {
			FlowLayout flowLayout3 = new FlowLayout();
			flowLayout3.setAlignment(0);
			this.commandPanel = new JPanel();
			this.commandPanel.setLayout(flowLayout3);
			this.commandPanel.setBorder(BorderFactory.createTitledBorder(null, "各種コマンド", 0, 0, new Font("MS UI Gothic",
					0, 12), new Color(0, 70, 213)));
			this.commandPanel.setPreferredSize(new Dimension(280, 130));
			this.commandPanel.add(getRefreshButton(), null);
			this.commandPanel.add(getPingButton(), null);
			this.commandPanel.add(getTracertButton(), null);
			this.commandPanel.add(getTestSendButton(), null);
			this.commandPanel.add(getTestTCPButton(), null);
		}
		return this.commandPanel;
	}

	private JPanel getJPanel() {
		if (this.jPanel == null) {
			this.jPanel = new JPanel();
			this.jPanel.setLayout(new BoxLayout(getJPanel(), 1));
			this.jPanel.add(getSerchUserButton(), null);
			this.jPanel.add(new HelpIconLabel("送受信パケットを追跡するメンバを指定してください。"), null);
		}
		return this.jPanel;
	}

	/**
	 * Builds the TCP test button. For each target it runs the "TIME_SCHEDULE_MONITOR" action and
	 * reports success or failure per user.
	 */
	private JButton getTestTCPButton() {
		if (this.testTCPButton == null) {
			this.testTCPButton = new JButton();
			this.testTCPButton.setFont(CAMConst.defaultFont12);
			this.testTCPButton.setBorder(emptyBorder);
			this.testTCPButton.setEnabled(false);
			this.testTCPButton.setText("TCPテスト");
			this.testTCPButton.addActionListener(new ActionListener() {
				@Override
                public void actionPerformed(ActionEvent e) {
					if (!RuntimeUtil.isAvailablePremiumFunc()) {
						return;
					}
					final List list = TracePacketDialog.this.selectedUser();
					if (list.isEmpty()) {
						MsgDialog.showInfoMessage(TracePacketDialog.this.testTCPButton, "ユーザまたはIPアドレスが指定されていません。");
						return;
					}
					// Tracing is raised before connecting so that datagrams exchanged with the
					// targets during the test are logged. The popup is anchored to the tracert
					// button.
					RuntimeUtil.isPacketTrace = true;
					final PopupView view = PopupView.processing(TracePacketDialog.this.tracertButton, "接続", 60);
					new Thread() {
						@Override
						public void run() {
							// In IP mode the address string from selectedUser() is wrapped in a
							// User whose name, address and OS user name all equal it.
							if (TracePacketDialog.this.ipRadio.isSelected()) {
								String ip = (String) list.get(0);
								User user = new User();
								user.setUserName(ip);
								user.setIpAddress(ip);
								user.setOsUserName(ip);
								connect(user);
							} else {
								for (int i = 0; i < list.size(); i++) {
									User user = (User) list.get(i);
									connect(user);
								}
							}
							view.dispose();
							// When the start button is not tracing, this test's tracing is
							// switched off ten seconds after the last connection attempt.
							if (TracePacketDialog.this.startButton.getText().endsWith("開始")) {
								new Thread() {
									@Override
									public void run() {
										RuntimeUtils.sleepSec(10);
										RuntimeUtil.isPacketTrace = false;
									}
								}.start();
							}
						}
					}.start();
				}

				// A connection counts as successful when XMLActionHandler.receiveAndPerform
				// returns without throwing. It receives "YYYYMMDD=" followed by today's date from
				// DateUtil.getStrToday8(). On failure the result header, a failure line and the
				// exception text are appended instead.
				private void connect(User connectUser) {
					try {
						String args = "YYYYMMDD=" + DateUtil.getStrToday8();
						XMLActionHandler.receiveAndPerform("TIME_SCHEDULE_MONITOR", args, connectUser);
						appendTCPRet();
						TracePacketDialog.this.jTextArea.append(connectUser.getUserName() + " 接続成功\n");
					} catch (Exception e) {
						appendTCPRet();
						TracePacketDialog.this.jTextArea.append(connectUser.getUserName() + " 接続失敗\n");
						TracePacketDialog.this.jTextArea.append(ErrorHandler.toString(e));
					}
					TracePacketDialog.this.jTextArea.setCaretPosition(TracePacketDialog.this.jTextArea
							.getDocument().getLength() - 1);
				}

				// Writes the result header; connect() calls it once per user, so each user's
				// outcome gets its own header.
				private void appendTCPRet() {
					TracePacketDialog.this.jTextArea.append("\n◆ " + TracePacketDialog.this.testTCPButton.getText() + "　結果\n");
					TracePacketDialog.this.jTextArea
							.append("-------------------------------------------------------------------------------\n");
				}
			});
		}
		return this.testTCPButton;
	}
}
