/*
 * Provides a floating, non-modal picker listing every reaction icon, with a text field that
 * filters the list as the user types. getCenterPanel lazily builds the field, a hide button and a
 * scroll pane around iconPanel, and the key listener rebuilds iconPanel in place. Each icon button
 * sends its reaction through ReactIconAction, hides the dialog, and schedules an increase of that
 * icon's usage count in ReactIcon. iconPanel reports a preferred height from getWrappedSize so
 * that wrapped rows can scroll. Losing activation disposes the window.
 */
package jp.brisalor.cam.ui.swing.actions.quickmsg;

import app.swing.component.IconButton;
import app.swing.util.ComponentUtil;
import app.util.RunLaterExec;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import images.ImageRegistry;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.ReactIcon;
import jp.brisalor.cam.ui.swing.common.dialog.CommonDialog;

public class ReactIconDialog extends CommonDialog {

	/**
	 * Filter field, returned by getFocusComponent.
	 */
	private JTextField jTextField = null;

	private JScrollPane jScrollPane = null;

	private JPanel centerPanel = null;

	/**
	 * Holds the icon buttons; emptied and refilled on each filtering key release.
	 */
	private JPanel iconPanel = null;

	/**
	 * initialize builds and packs the dialog before it is switched to non-modal.
	 */
	public ReactIconDialog() {
		initialize();
		setModal(false); //非モーダル化
	}

	@Override
	public void initialize() {
		super.initialize();
		setTitle("アイコン選択");
		setPreferredSize(new Dimension(340, 490));
		notDisplayNorthPanel();
		notDisplaySouthPanel();

		ComponentUtil.setEscapeCanselAction(this);
		setUndecorated(true);
		// Clicking elsewhere deactivates the dialog and disposes it, whereas finish() only hides
		// it.
		addWindowListener(new WindowAdapter(){
			public void windowDeactivated(WindowEvent e){ //フォーカスをなくしたら消える
				dispose();
			}
		});
		pack();
	}

	@Override
	protected JComponent getFocusComponent() {
		return jTextField;
	}

	@Override
	protected String getExecuteButtonText() {
		return "選択";
	}

	/**
	 * Built lazily, only once; the north strip holds the filter field and a button that hides the
	 * dialog, and the scroll pane below wraps the icon panel.
	 */
	@Override
	protected JPanel getCenterPanel() {
		if (centerPanel == null) {
			centerPanel = new JPanel();
			centerPanel.setLayout(new java.awt.BorderLayout());
			JPanel northPanel = new JPanel();
			northPanel.setLayout(new java.awt.BorderLayout());
			northPanel.add(getJTextField(), java.awt.BorderLayout.CENTER);
			IconButton selectButton = new IconButton(ImageRegistry.getImageIcon("exit.gif"));
			selectButton.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e) {
					finish();
				}
			});
			northPanel.add(selectButton, java.awt.BorderLayout.EAST);
			centerPanel.add(northPanel, java.awt.BorderLayout.NORTH);
			centerPanel.add(getJScrollPane(), java.awt.BorderLayout.CENTER);
		}
		return centerPanel;
	}

	private JTextField getJTextField() {
		if (jTextField == null) {
			jTextField = new JTextField();
			jTextField.addKeyListener(new java.awt.event.KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					try {
						String s = jTextField.getText();
						// Enter does nothing and Down raises the scroll bar value by 5; every
						// other key release, Up included, rebuilds the list.
						int code = e.getKeyCode();
						if (code == KeyEvent.VK_ENTER) {
							return;
						}
						// jScrollPane and iconPanel are created in getCenterPanel right after this
						// field, before any key can reach the listener.
						JScrollBar vBar = jScrollPane.getVerticalScrollBar();
						if (code == KeyEvent.VK_DOWN) {
							vBar.setValue(vBar.getValue() + 5);
							return;
						}
						//文字列フィルタ付きアイコン一覧作成
						iconPanel.removeAll();
						List<String> icons = ReactIcon.getInstance().getReactIcons();
						for(int i=0 ; i < icons.size() ; i++){
							String iconName = icons.get(i);
							// When StringUtil.isExist(s) is false every icon is listed; otherwise
							// an icon stays only if its description contains s as a case-sensitive
							// substring.
							if (!StringUtil.isExist(s) || ReactIconUtil.getIconDesc(iconName).contains(s)) {
								IconButton button = getIconButton(iconName);
								iconPanel.add(button);
							}
						}
					} finally {
						// Runs in finally, so the panel is laid out and repainted even on the
						// early returns that leave it unchanged.
						iconPanel.revalidate(); // レイアウトマネージャへのコンポーネントの再設定
						iconPanel.repaint(); // ペイント
					}
				}
			});
			jTextField.addFocusListener(new java.awt.event.FocusAdapter() {
				@Override
				public void focusGained(java.awt.event.FocusEvent e) {
					// 選択状態にする
					jTextField.setSelectionStart(0);
					jTextField.setSelectionEnd(jTextField.getDocument().getLength());
				}
			});
			Color c = jTextField.getBackground();
			// The background shows inactiveCaptionColor while focused and returns to the field's
			// starting colour on focus loss.
			jTextField.addFocusListener(new BGFocusListener(c, CAMConst.inactiveCaptionColor));
		}
		return jTextField;
	}

	/**
	 * This method initializes jScrollPane
	 *
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setViewportView(getIconPanel());
			jScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		}
		return jScrollPane;
	}

	private JPanel getIconPanel() {
		if (iconPanel == null) {
			// 表情一覧（スクロールバー付）
			iconPanel = new JPanel() {
				@Override
				public Dimension getPreferredSize() {
					return getWrappedSize(this, super.getPreferredSize());
				}
			};
			iconPanel.setBackground(CAMConst.lightGray);
			// This fixed size is the base that getWrappedSize receives: the width of 300 is kept,
			// and the height can only grow past 300.
			iconPanel.setPreferredSize(new Dimension(300, 300));
			iconPanel.setLayout(new FlowLayout());

			List<String> icons = ReactIcon.getInstance().getReactIcons();
			Object[] iconNames = icons.toArray();
			for(int i=0 ; i < iconNames.length ; i++){
				String iconName = (String)iconNames[i];
				IconButton button = getIconButton(iconName);
				iconPanel.add(button);
			}
		}

		return iconPanel;
	}

	/**
	 * 生成した表情一覧に対してアクションリスナを張り付ける．
	 * @param iconName アイコン名
	 * @return アイコンボタン
	 */
	protected IconButton getIconButton(String iconName) {
		// Dialog buttons load their images with the "24/" prefix and show text; the plain name
		// goes to ReactIconAction and is used as the count key.
		IconButton button = ReactIconAction.makeReactIcon("24/" + iconName, true, new ReactIconAction(iconName));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				finish();
				RuntimeUtils.runScheduled(new RunLaterExec() {
					@Override
					public void execue() throws Throwable {
						// 選択されたアイコンの使用回数をカウントアップ
						int addVal = 5;
						if(ReactIcon.getInstance().containsKey(iconName)){
							addVal += ReactIcon.getInstance().get(iconName);
						}
						ReactIcon.getInstance().put(iconName, addVal);
						ReactIcon.getInstance().save();
					}
				});
			}
		});
		return button;
	}

	/**
	 * Only hides the dialog; it is not disposed here.
	 */
	private void finish() {
		setVisible(false);
	}

	/**
	 * Simulates FlowLayout wrapping at the base width. With base width 300, the default gaps of 5
	 * and 58-wide buttons, x runs 5, 68, 131, 194, 257; the fifth button would reach 320, so it
	 * wraps, giving four per row. Two rows of height 52 give 5+57+57=119, which Math.max raises to
	 * 300.
	 */
	private static Dimension getWrappedSize(JPanel panel, Dimension base) {
		FlowLayout layout = (FlowLayout) panel.getLayout();
		int hgap = layout.getHgap();
		int vgap = layout.getVgap();
		int x = hgap;
		int rowHeight = 0;
		int height = vgap;
		for (Component c : panel.getComponents()) {
			Dimension d = c.getPreferredSize();
			// The rowHeight > 0 check keeps a component wider than the panel on the current row,
			// so no empty row is emitted.
			if (x + d.width + hgap > base.width && rowHeight > 0) {
				height += rowHeight + vgap;
				x = hgap;
				rowHeight = 0;
			}
			x += d.width + hgap;
			rowHeight = Math.max(rowHeight, d.height);
		}
		height += rowHeight + vgap;
		return new Dimension(base.width, Math.max(height, base.height));
	}

	/**
	 * Swaps the text field's background: dColor while it has focus, oColor once focus is lost.
	 */
	private class BGFocusListener implements FocusListener {

		private final Color dColor;
		private final Color oColor;

		public BGFocusListener(Color oColor, Color dColor) {
			this.dColor = dColor;
			this.oColor = oColor;
		}

		/**
		 * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
		 */
		@Override
		public void focusGained(FocusEvent e) {
			((JTextField) e.getSource()).setBackground(dColor);
		}

		/**
		 * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
		 */
		@Override
		public void focusLost(FocusEvent e) {
			((JTextField) e.getSource()).setBackground(oColor);

		}
	}
}
