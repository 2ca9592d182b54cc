/*
 * Sends a network-join notice to one IP address, to a whole last-octet wildcard range, or to a
 * last-octet range, then lists the users who became known while it waited. executeButtonPerformed
 * validates the input, hides and shrinks any earlier result area and disables the button. It then
 * runs execute on a new thread. execute builds the address list and snapshots the known users
 * before sending. After a fixed wait it keeps only the newcomers in findAfterUserlist, fills the
 * table through addRows, enlarges the dialog by addSize and saves the users. The address field's
 * focus listener checks the typed address format.
 */
package jp.brisalor.cam.server.dialog;

import app.swing.check.NumberFieldFocusListener;
import app.swing.component.ClickableLabel;
import app.swing.util.ComponentUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import images.ImageRegistry;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.UDPServer;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.actions.filemenu.OutputUserListAction;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.table.TableInnerDialog;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;

public class MgrFindUserDialog extends TableInnerDialog {
	/**
	 * Column list of the user table.
	 */
	private static ArrayList columnList = new ArrayList();

	private JPanel findPanel = null;

	private JLabel addressLabel = null;

	private JCheckBox rangeCB = null;

	private JTextField addressField = null;

	private JButton outputButton = null;

	private JLabel karaLabel = null;

	private JTextField addressEndTextField = null;

	private JPanel centerPanel = null;

	private JPanel tttPanel = null;

	/**
	 * Users found by the last search. While it is non-empty the dialog is enlarged by addSize, and
	 * executeButtonPerformed shrinks it back before the next search.
	 */
	List findAfterUserlist = new ArrayList();

	private JLabel hLabel = null;

	private JCheckBox notSendRecognizedUserCheckBox = null;

	static {
		// Runs once when the class loads, so every instance shares the same column definitions.
		createCommonUserList(columnList);
	}

	/**
	 * This method initializes this
	 * 
	 */
	public void initialize() {
		super.initialize();
		this.cancelButton.setText("終了");
		this.executePanel.add(getOutputButton());
		this.executeButton.setIcon(ImageRegistry.getImageIcon("serch_user.gif"));

		setCompVisible();

		// Positions the dialog 155 px right of and 18 px below the message scroll pane's screen
		// position. getLocationOnScreen needs that component to be showing.
		Point p = CAMTaskPane.msgScrollP.getLocationOnScreen();
		p.setLocation(p.getX() + 155, p.getY() + 18);
		this.setLocation(p);
		this.setSize(530, 280);
		this.pack();
	}

	protected String getExecuteButtonText() {
		return "通知";
	}

	private void setCompVisible() {
		// The end field and the "～" label are enabled only while range mode is checked. Each time
		// the box is checked, the end value is reset to 254.
		karaLabel.setEnabled(this.rangeCB.isSelected());
		this.addressEndTextField.setEnabled(rangeCB.isSelected());

		if (rangeCB.isSelected()) {
			this.addressEndTextField.setText("254");
		}
	}

	public String helpURL() {
		return "http://help.example/blog-entry-104.html";
	}

	public boolean isTableCellEditable(int row, int column) {
		return false;
	}

	protected void addRows() {
		DefaultTableModel model = getTableModel();
		// Rows are rebuilt from scratch: one row per found user with user, group, computer name
		// and IP, in findAfterUserlist order.
		model.setRowCount(0);
		for (Iterator iterator = findAfterUserlist.iterator(); iterator.hasNext();) {
			User user = (User) iterator.next();

			model.addRow(new Object[] { user, user.getGroup(), user.getComputerName(), user.getIpAddress() });
		}
	}

	protected List getColumnList() {
		return columnList;
	}

	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	protected JPanel getFindPanel() {
		// Builds new components on each call and places them with absolute bounds because the
		// layout is null. getCenterPanel calls it only once, when it first creates the panel.
		hLabel = new ClickableLabel();
		hLabel.setBounds(new Rectangle(317, 18, 26, 26));
		hLabel.setIcon(new ImageIcon(getClass().getResource("/images/help.gif")));
		hLabel.setHorizontalAlignment(SwingConstants.CENTER);
		hLabel.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent e) {
				MsgDialog.showInfoMessage(hLabel, "指定したIPアドレスへネットワークの参加を通知します。\n"
						+ "IPアドレスは以下の例のように指定してください。\n" + "例1）192.168.1.1 \n"
						+ "例2）192.168.1.* \n" + "　⇒ 第4オクテットにワイルドカードを指定すると、1～254までのアドレスに展開。\n"
						+ "例3）192.168.1.100 ～ 120 \n" + "　⇒「範囲指定」にチェックすると、指定の範囲でアドレスに展開。\n" + "\n"
						+ "※検索にはしばらく時間がかかる場合があります。");
			}
		});

		karaLabel = new JLabel();
		karaLabel.setBounds(new Rectangle(216, 21, 46, 21));
		karaLabel.setHorizontalAlignment(SwingConstants.CENTER);
		karaLabel.setText("～");
		addressLabel = new JLabel();
		addressLabel.setBounds(new Rectangle(20, 20, 71, 21));
		addressLabel.setText("IPアドレス：");
		findPanel = new JPanel();
		findPanel.setLayout(null);
		findPanel.setPreferredSize(new Dimension(500, 100));
		findPanel.add(addressLabel, null);
		findPanel.add(getRangeCB(), null);
		findPanel.add(getAddressField(), null);
		findPanel.add(karaLabel, null);
		findPanel.add(getAddressEndTextField(), null);
		findPanel.add(hLabel, null);
		findPanel.add(getNotSendRecognizedUserCheckBox(), null);
		return findPanel;
	}

	protected void executeButtonPerformed(ActionEvent e) {
		// A wildcard and range mode together are rejected before any UI state changes.
		if (addressField.getText().indexOf("*") != -1 && rangeCB.isSelected()) {
			MsgDialog.showInfoMessage("ワイルドカードを指定した場合は範囲指定を行えません。["
					+ addressField.getText() + "]");
			addressField.requestFocusInWindow();
			return;
		}

		// The result area is hidden for every run and shown again only if new users are found.
		tttPanel.setVisible(false);

		if (!findAfterUserlist.isEmpty()) {
			if (!RuntimeUtils.isJava15Above())
				ComponentUtil.reSize(centerPanel, -addSize);
			ComponentUtil.reSize(this, -addSize);
			// Cleared with the shrink, so a search that ends early cannot shrink the dialog twice.
			findAfterUserlist.clear();
		}

		executeButton.setIcon(ImageRegistry.getImageIcon(ImageRegistry.LOADING_NAME));
		executeButton.setEnabled(false);

		// execute waits several seconds, so it runs on its own thread. The finally block
		// re-enables the button and restores its icon even when execute returns early or throws.
		new Thread() {
			public void run() {
				try {
					execute();
				} finally {
					executeButton.setEnabled(true);
					executeButton.setIcon(ImageRegistry.getImageIcon("serch_user.gif"));
				}
			}
		}.start();
	}

	/**
	 * Pixel amount passed to ComponentUtil.reSize to grow the dialog when results appear; the
	 * negated value shrinks it again.
	 */
	int addSize = 270;

	private void execute() {
		String ret = this.addressField.getText();
		// Seconds to wait for replies after sending: 8 for wildcard and range sends, and lowered
		// to 4 for a single address.
		int sleepTime = 8;
		// IPs of users already online, captured before sending. When the exclusion box is checked,
		// generated addresses found in this list are skipped.
		final List onlineIPList = getOnlineUserList();
		List address = new ArrayList();
		if (ret.endsWith(".*")) {
			// 末尾アドレスが「.*」の場合
			ret = StringUtil.replace(ret, "*", "");

			for (int i = 1; i <= 254; i++) {
				String ip = ret + i;

				if (notSendRecognizedUserCheckBox.isSelected()) {
					if (!onlineIPList.contains(ip)) {
						address.add(new InetSocketAddress(ip, IPMessenger.port));
					}
				} else {
					address.add(new InetSocketAddress(ip, IPMessenger.port));
				}
			}
		} else {
			if (this.rangeCB.isSelected()) {
				// 範囲指定の場合
				String[] array = ret.split("\\.");

				int start = Integer.parseInt(array[3]);
				int end = Integer.parseInt(addressEndTextField.getText());

				for (int i = start; i <= end; i++) {
					String ip = array[0] + "." + array[1] + "." + array[2] + "." + i;

					if (notSendRecognizedUserCheckBox.isSelected()) {
						if (!onlineIPList.contains(ip)) {
							address.add(new InetSocketAddress(ip, IPMessenger.port));
						}
					} else {
						address.add(new InetSocketAddress(ip, IPMessenger.port));
					}
				}
			} else {
				// Single address: if it is already known online and exclusion is on, a message is
				// shown and nothing is sent.
				sleepTime = 4;
				String ip = ret;

				if (notSendRecognizedUserCheckBox.isSelected()) {
					if (onlineIPList.contains(ip)) {
						MsgDialog.showInfoMessage("「" + ip + "」のユーザは既に認識しています。");
						return;
					}
				}
				address.add(new InetSocketAddress(ip, IPMessenger.port));
			}
		}

		// 現在参加しているユーザリスト取得
		List findBeforelist = UserManager.getExceptLocalUsers();

		// 参加通知
		InetSocketAddress[] ads = (InetSocketAddress[]) address.toArray(new InetSocketAddress[] {});
		final HashMap commands = new HashMap();

		// Sends one packet call to every collected address with an empty command map, then waits
		// sleepTime seconds for answers.
		UDPServer.sendPacket(ads, 1L, commands);

		// ACK待ち
		RuntimeUtils.sleepSec(sleepTime);

		// Removing every user known before the send leaves only those that appeared during the
		// wait. This depends on User equality in List.remove.
		List list = UserManager.getExceptLocalUsers();
		Iterator iter = findBeforelist.iterator();
		while (iter.hasNext()) {
			User element = (User) iter.next();
			list.remove(element);
		}

		// If nothing new is found the method returns while the list is empty, so the dialog stays
		// at its base size and the invariant on findAfterUserlist holds.
		findAfterUserlist.clear();

		if (list.isEmpty()) {
			MsgDialog.showInfoMessage("指定のIPアドレスへ通知を行いました。");
			return;
		}

		// 今回取得ユーザ
		MsgDialog.showInfoMessage("指定のIPアドレスへ通知を行いました。\n「" + list.size()
				+ "」ユーザがCAMServerを認識しました。");
		findAfterUserlist.addAll(list);

		addRows();

		tttPanel.setVisible(true);

		// centerPanel is resized as well only when RuntimeUtils reports a runtime below Java 1.5;
		// the dialog itself is always resized.
		if (!RuntimeUtils.isJava15Above())
			ComponentUtil.reSize(centerPanel, addSize);
		ComponentUtil.reSize(this, addSize);

		// ユーザ一覧ファイル保存
		UserManager.save();
	}

	/**
	 * Returns the IP strings of every user not marked offline. They are matched against generated
	 * addresses by exact string equality.
	 */
	private List getOnlineUserList() {
		List list = new ArrayList();

		for (Iterator itr = UserManager.getUserList().iterator(); itr.hasNext();) {
			User u = (User) itr.next();
			if (!u.isOffline())
				list.add(u.getIpAddress());
		}
		return list;
	}

	/**
	 * This method initializes jCheckBox
	 * 
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getRangeCB() {
		if (rangeCB == null) {
			rangeCB = new JCheckBox();
			rangeCB.setBounds(new Rectangle(100, 60, 84, 16));
			rangeCB.setText("範囲指定");
			rangeCB.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					setCompVisible();
				}
			});
		}
		return rangeCB;
	}

	/**
	 * This method initializes jTextField
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getAddressField() {
		if (addressField == null) {
			addressField = new JTextField();
			addressField.setBounds(new Rectangle(95, 20, 120, 22));

			String ss = UserManager.currentUser().getIpAddress();

			String[] array = ss.split("\\.");
			final String add = array[0] + "." + array[1] + "."
					+ (Integer.parseInt(array[2]) + 1) + ".1";

			addressField.setText(add);
			addressField.setFont(new Font("MS UI Gothic", Font.PLAIN, 14));
			addressField.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent e) {
					// Moving focus to the cancel button skips validation, so the dialog can be
					// closed with bad input.
					if (e.getOppositeComponent() == cancelButton)
						return;

					String ret = addressField.getText();
					// The checks run in order: empty text, a separator count other than 3 or 5 as
					// counted by StringUtil, more than one wildcard, and non-digits left after
					// removing dots and asterisks. Each failure shows a message and resets the
					// field.
					if (!StringUtil.isExist(ret)) {
						MsgDialog.showInfoMessage("IPアドレスが正しく指定されていません。[" + ret + "]");
						requestFocus(addressField);
						return;
					}

					int c = StringUtil.countMatches(ret, "\\.");
					if (c != 3 && c != 5) {
						MsgDialog.showInfoMessage("IPアドレスが正しく指定されていません。[" + ret + "]");
						requestFocus(addressField);
						return;
					}
					if (StringUtil.countMatches(ret, "\\*") > 1) {
						MsgDialog.showInfoMessage("ワイルドカードは第4オクテットにのみ指定可能です。[" + ret
								+ "]");
						requestFocus(addressField);
						return;
					}

					// For example, "192.168.1.*" reduces to "1921681", which passes the numeric
					// check.
					String s = StringUtil.replace(ret, ".", "");
					s = StringUtil.replace(s, "*", "");
					if (!StringUtil.isNumber(s)) {
						MsgDialog.showInfoMessage("IPアドレスに数値以外が入力されました。[" + ret + "]");
						requestFocus(addressField);
						return;
					}
				}

				// Restores the default address, then requests focus from a new thread instead of
				// directly inside the focus-lost handler.
				private void requestFocus(final JTextField field) {
					field.setText(add);
					new Thread() {
						public void run() {
							field.requestFocusInWindow();
						}
					}.start();
				}
			});
		}
		return addressField;
	}

	/**
	 * This method initializes jButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getOutputButton() {
		if (outputButton == null) {
			outputButton = new JButton();
			outputButton.setBounds(new Rectangle(317, 18, 86, 26));
			outputButton.setText("全ユーザの一覧出力");
			outputButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					try {
						// Runs the user-list export with a null argument. A failure is only
						// printed, and the dialog stays open.
						new OutputUserListAction().execute(null);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			});
		}
		return outputButton;
	}

	/**
	 * This method initializes jTextField1
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getAddressEndTextField() {
		if (addressEndTextField == null) {
			addressEndTextField = new JTextField();
			addressEndTextField.setBounds(new Rectangle(265, 20, 41, 24));
			addressEndTextField.setFont(new Font("MS UI Gothic", Font.PLAIN, 14));
			// Two listeners are attached: NumberFieldFocusListener gets the label, default "254"
			// and bounds 1 to 254, and the second requires a value whenever range mode is checked.
			addressEndTextField.addFocusListener(new NumberFieldFocusListener("範囲指定",
					"254", false, 1, 254));
			addressEndTextField.addFocusListener(new FocusAdapter() {

				public void focusLost(FocusEvent e) {
					if (e.getOppositeComponent() == cancelButton)
						return;

					if (rangeCB.isSelected()
							&& !StringUtil.isExist(addressEndTextField)) {
						MsgDialog.showInfoMessage("範囲指定を行う場合は、第4オクテットの上限を指定してください。");
						addressEndTextField.requestFocusInWindow();
					}
				}

			});

		}
		return addressEndTextField;
	}

	/**
	 * Left empty, so the parent's search-key hook has no effect in this dialog.
	 */
	protected void serchActionPerformed(String text, KeyEvent e) {
	}

	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	protected JPanel getCenterPanel() {
		if (centerPanel == null) {
			centerPanel = new JPanel();
			// The recursive getCenterPanel call returns the panel just assigned, so the BoxLayout
			// targets that same panel.
			centerPanel.setLayout(new BoxLayout(getCenterPanel(), BoxLayout.Y_AXIS));
			centerPanel.setPreferredSize(new Dimension(530, 200));
			centerPanel.setSize(new Dimension(492, 176));
			centerPanel.add(getFindPanel(), null);
			centerPanel.add(getTttPanel(), null);
		}
		return centerPanel;
	}

	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getTttPanel() {
		if (tttPanel == null) {
			tttPanel = new JPanel();
			tttPanel.setLayout(new FlowLayout());
			tttPanel.setPreferredSize(new Dimension(500, 230));
			tttPanel.setBorder(BorderFactory.createTitledBorder(null,
					"追加されたユーザ", TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, new Font("MS UI Gothic",
							Font.PLAIN, 12), new Color(0, 70, 213)));
			tttPanel.add(getTablePanel(), null);
			// The table's scroll area is fixed at 480x180 inside the 500x230 result panel.
			jScrollPane.setPreferredSize(new Dimension(480, 180));
			// Stays hidden until a search finds at least one new user.
			tttPanel.setVisible(false);
		}
		return tttPanel;
	}

	/**
	 * This method initializes jCheckBox
	 * 
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getNotSendRecognizedUserCheckBox() {
		if (notSendRecognizedUserCheckBox == null) {
			notSendRecognizedUserCheckBox = new JCheckBox();
			notSendRecognizedUserCheckBox.setBounds(new Rectangle(100, 85, 231, 18));
			notSendRecognizedUserCheckBox.setHorizontalAlignment(SwingConstants.LEFT);
			// Already-known addresses are excluded by default.
			notSendRecognizedUserCheckBox.setSelected(true);
			notSendRecognizedUserCheckBox.setText("既に認識しているIPアドレスは除外");
		}
		return notSendRecognizedUserCheckBox;
	}

}
