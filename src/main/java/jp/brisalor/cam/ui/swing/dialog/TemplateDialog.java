/*
 * Shows the lines of a template text file from the config directory in a sorted list that can be
 * searched by typing, and the chosen line's text, with its ${...} placeholders filled in, replaces
 * the selection in the main window's input pane. Each file's lines are cached in a static map, so
 * dialogs with the same file name share one list. setTemplateFileName must be called before
 * initialize, which builds the file path and loads the list. A missing file is first created from
 * the bundled resource. Edit reloads after the file is opened, and reset deletes the file so the
 * bundled copy is restored.
 */
package jp.brisalor.cam.ui.swing.dialog;

import app.util.CollectionsUtil;
import app.util.DateUtil;
import app.util.IOUtil;
import app.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.im.InputSubset;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import jp.brisalor.cam.config.BarFactory;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.dialog.CommonDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;

public class TemplateDialog extends CommonDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Maps a template file name to its Vector of display lines and is shared by every instance;
	 * only reload removes an entry, so other dialogs reuse the cached list without reading the
	 * file again.
	 */
	private static HashMap templateMap = new HashMap();

	/**
	 * Holds the same Vector object as this file's cache entry, and is swapped for a new one by
	 * addTemplate and reload.
	 */
	private Vector templateList = null;

	private JTextField jTextField = null;

	private JScrollPane jScrollPane = null;

	private JList jList = null;

	private JButton copyButton = null;

	private String templateFileName = null;
	private File templateFile = null;
	private JButton editButton = null;
	protected JPanel centerPanel = null;
	protected JPanel southPanel = null;
	private JButton initButton = null;

	@Override
	public void initialize() {
		// Uses templateFileName, so a path ending in "null" results if the setter was not called
		// first.
		templateFile = new File(Main.getInstance().getConfigPath() + File.separator + templateFileName);

		// Fills templateList before super.initialize, so getJList, which builds the list from
		// templateList, has its data.
		load();
		super.initialize();
		this.setSize(400, 300);
		Point p = Main.getInstance().getLocation();
		p.setLocation(p.getX() + 150, p.getY() + 60);
		this.setLocation(p);

		this.notDisplayNorthPanel();

		// A Thread is passed only as a Runnable and its run executes on the event thread, which
		// lets focus be requested after the dialog is shown.
		SwingUtilities.invokeLater(new Thread() {
			@Override
			public void run() {
				jTextField.requestFocus();
			}
		});
	}

	private JButton getEditButton() {
		if (editButton == null) {
			editButton = new JButton();
			editButton.setText("編集");
			editButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					UIUtils.openSync(templateFile);
					// Runs after openSync returns, dropping the cached list so the edited file is
					// read again.
					reload();
				}
			});
		}
		return editButton;
	}

	@Override
	protected JPanel getCenterPanel() {
		if (centerPanel == null) {
			centerPanel = new JPanel();
			centerPanel.setLayout(new BorderLayout());
			centerPanel.setSize(new Dimension(391, 187));
			centerPanel.add(getJTextField(), BorderLayout.NORTH);
			centerPanel.add(getJScrollPane(), BorderLayout.CENTER);
		}
		return centerPanel;
	}

	@Override
	protected JPanel getSouthPanel() {
		if (southPanel == null) {
			southPanel = new JPanel();
			southPanel.setLayout(new FlowLayout());
			southPanel.add(getCopyButton(), null);
			southPanel.add(getEditButton(), null);
			southPanel.add(getInitButton(), null);
			southPanel.add(getCancelButton());
		}
		return southPanel;
	}

	private JButton getInitButton() {
		if (initButton == null) {
			initButton = new JButton();
			initButton.setText("初期値に戻す");
			initButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// With the file gone, the reload below takes load's missing-file branch and
					// writes the bundled template again.
					templateFile.delete();
					reload();
				}
			});
		}
		return initButton;
	}

	/**
	 * Shows the dialog on its own with the "fixedform.txt" template and an empty, focused search
	 * field.
	 */
	public static void main(String[] args) {
		final TemplateDialog dialog = new TemplateDialog();
		dialog.setTemplateFileName("fixedform.txt");
		dialog.initialize();
		dialog.setVisible(true);

		SwingUtilities.invokeLater(new Thread() {
			@Override
			public void run() {
				dialog.jTextField.setText("");
				dialog.jTextField.requestFocus();
			}
		});
	}

	private void reload() {
		templateMap.remove(templateFileName);
		load();
		// If load() hit an IOException, the entry is an empty list and the list is given it.
		templateList = (Vector) templateMap.get(templateFileName);
		// Gives the new Vector to the list, because the list model still holds the old one.
		jList.setListData(templateList);
	}

	private void load() {
		// A cached list that CollectionsUtil.isExist accepts ends the load without any file
		// access.
		templateList = (Vector) templateMap.get(templateFileName);
		if (CollectionsUtil.isExist(templateList)) {
			return;
		}
		try {
			byte[] b = null;
			if (!templateFile.exists()) {
				InputStream is = BarFactory.class.getResourceAsStream(templateFileName);
				b = IOUtil.readStreamByte(is);

				// 同梱テンプレートからタブ区切りの分類名を取り除いてから保存する
				String s = new String(b);
				s = s.replaceAll("\\t単漢字", "");
				s = s.replaceAll("\\t顔文字", "");
				b = s.getBytes();
				IOUtil.writeFileByte(templateFile.getAbsolutePath(), b);
			} else {
				b = IOUtil.readFileByte(templateFile.getAbsolutePath());
			}
			addTemplate(b);
		} catch (IOException e) {
			e.printStackTrace();
			// Caches an empty list on failure, so the dialog still opens with no entries.
			templateList = new Vector();
			templateMap.put(templateFileName, templateList);
		}
	}

	private void addTemplate(byte[] b) {
		this.templateList = new Vector();
		// The "\r\n" branch matches where the "\n" branch fails, so both line endings split, and
		// split drops trailing empty strings; "a\tb\r\nc" gives ["a\tb", "c"].
		String[] s = new String(b).split("\n|\r\n");
		String conv = null;
		for (int i = 0; i < s.length; i++) {
			conv = s[i].replace('\t', '　');
			// Lines starting with "#" or "!" are left out of the list.
			if (!conv.startsWith("#") && !conv.startsWith("!")) {
				this.templateList.add(conv);
			}
		}
		Collections.sort(this.templateList);
		templateMap.put(templateFileName, this.templateList);
	}

	private JButton getCopyButton() {
		if (copyButton == null) {
			copyButton = new JButton();
			copyButton.setText("入力エリアへコピー");
			copyButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					select();
				}
			});
		}
		return copyButton;
	}

	private JTextField getJTextField() {
		if (jTextField == null) {
			jTextField = new JTextField();
			jTextField.setFont(new Font("ＭＳ ゴシック", Font.PLAIN, 12));
			jTextField.setToolTipText(
					"検索する顔文字を入力します。エンターキーで確定され入力エリアへコピーします。");
			jTextField.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent event) {
					// Limits the input method to kanji while the field has focus, and focusLost
					// below clears the limit.
					event.getComponent().getInputContext()
							.setCharacterSubsets(new Character.Subset[] { InputSubset.KANJI });
				}

				@Override
				public void focusLost(FocusEvent event) {
					event.getComponent().getInputContext().setCharacterSubsets(null);
				}
			});
			jTextField.addKeyListener(new KeyAdapter() {
				public void keyReleased(final KeyEvent e) {
					// Deferred so the field's text already includes the released key when it is
					// read.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							JScrollBar vBar = jScrollPane.getVerticalScrollBar();
							int index = -1;
							int code = e.getKeyCode();
							if (code == KeyEvent.VK_ENTER) {
								// There is no return after select, so the checks below still run
								// on the typed text.
								select();
							}
							if (code == KeyEvent.VK_UP || code == KeyEvent.VK_DOWN) {
								jList.requestFocus();
								// Moves focus to the list and scrolls up by 5 scroll-bar units.
								vBar.setValue(vBar.getValue() - 5);
								return;
							}

							String s = jTextField.getText();

							// An empty field restores the full list, selects the first entry and
							// scrolls to the top.
							if (!StringUtil.isExist(s)) {
								jList.setListData(templateList);
								jList.setSelectedIndex(0);
								vBar.setValue(0);
								return;
							}

							char c = e.getKeyChar();

							// Searches only when the released character is one of these six
							// letters, and other keys leave the selection unchanged.
							switch (c) {
							case 'a':
							case 'e':
							case 'i':
							case 'n':
							case 'o':
							case 'u':
								// Scans the sorted list in order and selects the first line that
								// starts with the typed text; with no match, nothing changes.
								for (int i = 0; i < templateList.size(); i++) {
									String element = (String) templateList.get(i);
									if (element.startsWith(s)) {
										index = i;
										jList.setSelectedIndex(index);
										jList.ensureIndexIsVisible(index);
										return;
									}
								}

								break;
							}
						}
					});
				}
			});

			Color c = jTextField.getBackground();
			// The field's original background is captured here so BGFocusListener can restore it
			// when focus is lost.
			jTextField.addFocusListener(new BGFocusListener(c, CAMConst.inactiveCaptionColor));
		}
		return jTextField;
	}

	/**
	 * Shows dColor while the field has focus and oColor otherwise; the constructor takes the
	 * original color first.
	 */
	private static class BGFocusListener implements FocusListener {
		private final Color dColor;
		private final Color oColor;

		public BGFocusListener(final Color oColor, final Color dColor) {
			this.dColor = dColor;
			this.oColor = oColor;
		}

		@Override
		public void focusGained(FocusEvent e) {
			((JTextField) e.getSource()).setBackground(this.dColor);
		}

		@Override
		public void focusLost(FocusEvent e) {
			((JTextField) e.getSource()).setBackground(this.oColor);
		}
	}

	/**
	 * This method initializes jScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			jScrollPane.setViewportView(getJList());
			// The vertical bar is always present, so the key handler can always adjust its value.
			jScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		}
		return jScrollPane;
	}

	/**
	 * This method initializes jList
	 * 
	 * @return javax.swing.JList
	 */
	private JList getJList() {
		if (jList == null) {
			jList = new JList(templateList);
			jList.setBackground(new Color(250, 250, 221));
			jList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			jList.setToolTipText(
					"エンターキーまたは、ダブルクリックで入力エリアにコピーします。");
			jList.setFont(new Font("ＭＳ ゴシック", Font.PLAIN, 12));
			jList.addMouseListener(new MouseAdapter() { // MouseListener オブ
						// ジェクトの登録
						public void mouseClicked(MouseEvent e) {
							// ダブルクリック判定
							if (e.getClickCount() != 2)
								return;

							// Only a double click copies, and a single click just selects.
							select();
						}
					});
			jList.addKeyListener(new KeyAdapter() {
				public void keyReleased(KeyEvent e) {
					int code = e.getKeyCode();
					if (code == KeyEvent.VK_ENTER) {
						select();
					}
				}
			});

		}
		return jList;
	}

	private void select() {
		String s = (String) this.jList.getSelectedValue();
		if (!StringUtil.isExist(s)) {
			return;
		}
		int i = s.indexOf("　");
		s = replace(s.substring(i + 1));
		Main.getInstance().getInputPanel().getJTextPane().replaceSelection(s);
		// Hides the dialog after each successful insert; an empty selection returns early and
		// keeps it open.
		this.setVisible(false);
	}

	private String replace(String s) {
		// Lines without "${" skip every replacement below.
		if (s.indexOf("${") == -1) {
			return s;
		}

		s = StringUtil.replace(s, "${N}", "\r\n");

		// With no current user, "${USER_NAME}" stays in the text as written.
		if (UserManager.currentUser() != null) {
			s = StringUtil.replace(s, "${USER_NAME}", UserManager.currentUser().getUserName());
		}

		// Builds "Aさんへ、Bさんへ" from the selected users, and an empty string when none are selected,
		// so the placeholder is removed.
		StringBuffer user = new StringBuffer("");
		Iterator iter = UIUtils.getSelectionUsers().iterator();
		while (iter.hasNext()) {
			User member = (User) iter.next();
			user.append(member.getUserName() + "さんへ");
			if (iter.hasNext()) {
				user.append("、");
			}
		}

		s = StringUtil.replace(s, "${SEND_USER_NAME}", user.toString());
		s = StringUtil.replace(s, "${DATE yyyy/MM/dd}", DateUtil.getStrToday("yyyy/MM/dd"));
		s = StringUtil.replace(s, "${DATE yyyy年MM月dd日}", DateUtil.getStrToday("yyyy年MM月dd日"));
		// Running before the longer "(曜日)" form is harmless, because the closing brace keeps this
		// pattern from matching inside it.
		s = StringUtil.replace(s, "${DATE MM月dd日}", DateUtil.getStrToday("MM月dd日"));
		s = StringUtil.replace(s, "${DATE MM月dd日(曜日)}",
				DateUtil.getStrToday("MM月dd日") + "(" + DateUtil.getDayOfTheWeekShort() + ")");
		s = StringUtil.replace(s, "${TIME HH:mm}", DateUtil.getStrToday("HH:mm"));
		s = StringUtil.replace(s, "${TIME HH時mm分}", DateUtil.getStrToday("HH時mm分"));

		return s;
	}

	/**
	 * Must be called before initialize, which reads this name to build the file path and cache
	 * key.
	 */
	public void setTemplateFileName(String templateFileName) {
		this.templateFileName = templateFileName;
	}
}
