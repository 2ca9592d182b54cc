/*
 * Static helpers for Swing windows and components: sizing components and windows from their text
 * or a height delta, keeping windows on screen, key bindings for Escape, context menus and
 * mnemonic-style buttons, disabled looks, IME input modes for focused fields, window opacity, and
 * walking component trees. The resize methods queue their work on the event dispatch thread, and
 * the timed helpers hand their steps to RuntimeUtils.updateUI. The combo-box renderer and
 * disableTextComp share the static disableColor. The two IME methods share the static subset
 * arrays.
 */
package app.swing.util;

import app.util.RuntimeUtils;
import app.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.im.InputContext;
import java.awt.im.InputSubset;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

public class ComponentUtil {

	public static void resizeComponentFromText(JComponent comp) {
		comp.setSize(calcComponentSizeFromText(comp));
	}

	/**
	 * Finds the component's text by calling a public no-argument getText() through reflection, so
	 * it accepts any JComponent that has one, such as labels, buttons and text components. It then
	 * sizes that text as calcComponentSizeFromText(comp, text) does.
	 */
	public static Dimension calcComponentSizeFromText(JComponent comp) {
		try {
			Method m = comp.getClass().getMethod("getText", null);
			String text = (String) m.invoke(comp, null);
			return calcComponentSizeFromText(comp, text);
		} catch (RuntimeException e) {
			// Unchecked exceptions pass through unchanged, while checked reflection failures such
			// as NoSuchMethodException are wrapped so callers need no throws clause.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Adds the border insets to the bare text size. For example, text 80×16 inside insets of 2 on
	 * every side gives 84×20.
	 */
	public static Dimension calcComponentSizeFromText(JComponent comp, String text) {
		Dimension sz = getStringSize(comp, text);
		Insets in = comp.getInsets();
		return new Dimension(sz.width + in.left + in.right, sz.height + in.top + in.bottom);
	}

	public static Dimension getStringSize(Component comp, String text) {
		FontMetrics fm = comp.getFontMetrics(comp.getFont());
		// The width comes from SwingUtilities.computeStringWidth on the component's current font,
		// and the height is one full line height, so multi-line text is measured as a single line.
		int w = SwingUtilities.computeStringWidth(fm, text);
		int h = fm.getHeight();
		return new Dimension(w, h);
	}

	public static void reSize(final JComponent comp, final int addHeight) {
		reSize(comp, addHeight, false);
	}

	/**
	 * Work is deferred with invokeLater, so the size read on the next line is the size when the
	 * event dispatch thread runs it, not when this is called.
	 */
	public static void reSize(final JComponent comp, final int addHeight, final boolean back) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Only the preferred size changes, keeping the current width and adding addHeight
				// (negative to shrink). The layout picks it up on the next validation.
				Dimension d = new Dimension(comp.getSize().width, (comp.getSize().height + addHeight));
				comp.setPreferredSize(d);
				// With back set, the component is invalidated and the enclosing window is packed,
				// so the window itself grows or shrinks to the new preferred height.
				if (back) {
					comp.invalidate();
					comp.repaint();
					Window win = SwingUtilities.getWindowAncestor(comp);
					win.pack();
				}
			}
		});
	}

	public static void reSize(final Window win, final int addHeight) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Dimension d = new Dimension(win.getSize().width, (win.getSize().height + addHeight));
				// When RuntimeUtils.isJava15Above() is true the preferred size is set, otherwise
				// the size directly, and pack() then applies it in either case.
				if (RuntimeUtils.isJava15Above()) {
					win.setPreferredSize(d);
				} else {
					win.setSize(d);
				}
				win.pack();
				// After packing, the window may extend past the bottom of its screen, so
				// setLocation pulls it back up.
				setLocation(win);
			}
		});
	}

	/**
	 * Moves a window up so its bottom edge fits on its own screen. Example: screen bounds y=0,
	 * height=1080, window at y=900 with height 300 gives bottom 1200, diff 120, new y = 900 − 120
	 * − 40 = 740. The x position is kept.
	 */
	public static void setLocation(Window win) {
		Rectangle sc = win.getGraphicsConfiguration().getBounds();
		int graphicsMaxY = sc.y + sc.height;

		Point p = win.getLocationOnScreen();
		int winh = (int) p.getY() + win.getSize().height;
		int y = (int) p.getY();
		int diff = winh - graphicsMaxY;
		if (diff > 0) {
			y = y - diff - 40;
		}
		// The upward shift can go above the screen when the window is taller than the screen, so y
		// is clamped at 0.
		if (y < 0) {
			y = 0;
		}
		win.setLocation((int) p.getX(), y);

	}

	/**
	 * Same deferred resize-then-pack as reSize(Window, int), but with an absolute size. The window
	 * is moved only when its bottom overflows, and y is not clamped at 0 here.
	 */
	public static void reSizeWindow(final Window win, final Dimension d) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (RuntimeUtils.isJava15Above()) {
					win.setPreferredSize(d);
				} else {
					win.setSize(d);
				}
				win.pack();

				Rectangle sc = win.getGraphicsConfiguration().getBounds();
				int graphicsMaxY = sc.y + sc.height;

				Point p = win.getLocationOnScreen();
				int y = (int) p.getY() + win.getSize().height;
				int diff = y - graphicsMaxY;
				if (diff > 0) {
					win.setLocation((int) p.getX(), (int) p.getY() - diff - 40);
				}
			}
		});

	}

	/**
	 * escキーでウィンドウを消す。(JFrame版)
	 * <p>
	 *
	 * @param frame
	 */
	public static void setEscapeCanselAction(final JFrame frame) {
		// Binds Escape in the root pane's WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map, so the key works
		// wherever focus is inside the frame, and the bound action disposes the frame. The JDialog
		// and JWindow overloads below do the same.
		final String ESC_ACTION_KEY = "ESC_ACTION_KEY";
		frame.getRootPane().getActionMap().put(ESC_ACTION_KEY, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				frame.dispose();
			}
		});
		frame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ESC_ACTION_KEY);
	}

	public static void setEscapeCanselAction(final JDialog frame) {
		final String ESC_ACTION_KEY = "ESC_ACTION_KEY";
		frame.getRootPane().getActionMap().put(ESC_ACTION_KEY, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				frame.dispose();
			}
		});
		frame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ESC_ACTION_KEY);
	}

	public static void setEscapeCanselAction(final JWindow frame) {
		final String ESC_ACTION_KEY = "ESC_ACTION_KEY";
		frame.getRootPane().getActionMap().put(ESC_ACTION_KEY, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				frame.dispose();
			}
		});
		frame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ESC_ACTION_KEY);
	}

	/**
	 * True only while the window is both showing and holding focus.
	 */
	public static boolean isActive(Window frame) {
		if (frame.isShowing() && frame.isFocused()) {
			return true;
		}
		return false;
	}

	/**
	 * ウィンドウの透過率を設定する
	 * @param targetWindow
	 * @param f 透過比率
	 */
	public static void setWindowOpaque(Window targetWindow, float f) {
		// Does nothing unless RuntimeUtils.isJava16Above() is true. Values outside 0..1 are
		// ignored. Any failure from setOpacity is printed and swallowed.
		if (!RuntimeUtils.isJava16Above()) return;

		if (0 > f || f > 1) {
			return;
		}
		try {
			targetWindow.setOpacity(f);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * スライドバーで透過率を変更する
	 * @param targetWindow
	 * @param f 現在の透過比率
	 */
	public static float configWindowOpaque(final Window targetWindow, float f) {
		// Returns −1 without showing anything when the runtime check fails or f lies outside 0..1.
		// Otherwise it blocks in a modal dialog and returns the opacity the window has once the
		// dialog is closed.
		if (!RuntimeUtils.isJava16Above()) return -1;

		if (0 > f || f > 1) {
			return -1;
		}
		// The slider works in tenths from 1 to 10, so opacity never reaches 0. f=0.75 starts it at
		// 7, and f=0.05 truncates to 0 and is raised to 1.
		final JSlider slider = new JSlider(JSlider.HORIZONTAL, 1, 10, Math.max(1, (int) (f * 10)));
		slider.setPaintTicks(true);
		slider.setMinorTickSpacing(1);
		Frame frame = getDummyFrame();

		Point p = targetWindow.getLocation();
		// A visible dummy frame is the dialog parent, placed 180 px left of and 30 px below the
		// target window so the dialog appears beside it.
		frame.setLocation(p.x - 180, p.y + 30);

		slider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Each slider move applies opacity at once (value 7 gives 0.7f), so the window
				// changes live while the dialog is open.
				float f = slider.getValue() * 0.1f;
				if (0 > f || f > 1) {
					return;
				}
				try {
					targetWindow.setOpacity(f);
				} catch (Throwable e1) {
					e1.printStackTrace();
				}
			}
		});
		JOptionPane.showOptionDialog(frame, slider, "半透明の設定", -1, -1, null, new String[] { "完了" }, "完了");
		// The dummy frame from getDummyFrame stays visible until disposed, so it is released as
		// soon as the modal dialog returns.
		frame.dispose();

		float retVal = targetWindow.getOpacity();
		return retVal;

	}

	/**
	 * コンテキストメニューをキー操作で開けるよう登録する
	 * 
	 * @param component
	 * @param menu
	 */
	public static void setContextMenu(final JComponent component, final JPopupMenu menu) {
		AbstractAction action = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The popup opens at a fixed point 100,100 inside the component, since a key press
				// has no mouse position.
				menu.show(component, 100, 100);
			}
		};
		setContextMenu(component, menu, action);
	}

	/**
	 * コンテキストメニューをキー操作で開けるよう登録する
	 * 
	 * @param component
	 * @param menu
	 * @param action
	 */
	public static void setContextMenu(final JComponent component, final JPopupMenu menu, AbstractAction action) {
		// The same action is reached by the Context Menu key and by Shift+F10, whenever focus is
		// anywhere inside the component.
		component.getActionMap().put("CONTEXT_MENU", action);
		component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_CONTEXT_MENU, 0), "CONTEXT_MENU");
		component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, KeyEvent.SHIFT_MASK), "CONTEXT_MENU");
	}

	/**
	 * The background shared by disabled combo boxes, their list cells and disabled text
	 * components.
	 */
	static Color disableColor = new Color(240, 236, 236, 255);

	public static void disableCombBox(JComboBox comboBox) {
		if (comboBox == null) {
			return;
		}
		// The selected value is read before removeAllItems, because clearing the model drops the
		// selection. The combo then holds only this one string, so the user cannot choose another
		// value.
		String currentValue = comboBox.getSelectedItem().toString();
		comboBox.setEditable(false);
		comboBox.setRenderer(new DisableCellRenderer(comboBox.getRenderer()));
		comboBox.removeAllItems();
		comboBox.setBackground(disableColor);
		comboBox.addItem(currentValue);
	}

	/**
	 * Wraps the combo's earlier renderer and only overrides its background, so text and icons
	 * render as before. It relies on that renderer returning a JLabel.
	 */
	private static class DisableCellRenderer extends DefaultListCellRenderer {
		private final ListCellRenderer lcr;

		public DisableCellRenderer(ListCellRenderer lcr) {
			this.lcr = lcr;
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			JLabel cmp = (JLabel) lcr.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			cmp.setOpaque(true);
			cmp.setBackground(disableColor);
			return cmp;
		}
	}

	public static void disableTextComp(JTextComponent component) {
		component.setBackground(disableColor);
		component.setEnabled(false);
	}

	/**
	 * One-element subset arrays given to InputContext.setCharacterSubsets to switch the input
	 * method between kanji and Latin-digit input.
	 */
	static Character.Subset[] subsetsKanji = { InputSubset.KANJI };
	static Character.Subset[] subsetsLatain = { InputSubset.LATIN_DIGITS };

	/**
	 * Works on the combo's editor component, which must be a JTextComponent for the cast to
	 * succeed.
	 */
	public static void enableIME_KANJI(JComboBox component, final boolean focusLostNull, boolean selectText) {
		enableIME_KANJI((JTextComponent)component.getEditor().getEditorComponent(), focusLostNull, selectText);

	}

	/**
	 * 日本ロケールの場合、フォーカス取得時に漢字入力を有効にする
	 * 
	 * @param component
	 * @param focusLostNull
	 *            focus が喪失する時に InputSubset.LATIN_DIGITS を設定する
	 * @param selectText
	 *            focus 取得時にテキストを全選択する
	 */
	public static void enableIME_KANJI(final JTextComponent component, final boolean focusLostNull, final boolean selectText) {
		// Registers nothing unless the user.country system property is exactly "JP", so elsewhere
		// the component's input method is left alone.
		if (!"JP".equals(System.getProperty("user.country"))) {
			return;
		}
		component.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				InputContext context = component.getInputContext();
				if (context != null) {
					component.getInputContext().setCharacterSubsets(subsetsKanji);
				}

				if (selectText) {
					// Selecting from 0 to the document length means the next keystroke replaces
					// the whole text.
					component.setSelectionStart(0);
					component.setSelectionEnd(component.getDocument().getLength());
				}
			}

			@Override
			public void focusLost(FocusEvent e) {
				InputContext context = component.getInputContext();
				// On focus loss the input is switched back to Latin digits only when focusLostNull
				// is set. Otherwise the kanji mode stays active.
				if (focusLostNull && context != null) {
					component.getInputContext().setCharacterSubsets(subsetsLatain);
				}
			}
		});
	}

	/**
	 * 
	 * テンプレートやキーワードなど漢字入力が不要なコンポーネントに指定する
	 * 
	 * @param component
	 */
	public static void enableIME_EISU(final JComponent component) {
		// Unlike enableIME_KANJI, this registers regardless of locale, and it leaves the subset
		// unchanged on focus loss.
		component.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				InputContext context = component.getInputContext();
				if (context != null) {
					component.getInputContext().setCharacterSubsets(subsetsLatain);
				}
			}

			@Override
			public void focusLost(FocusEvent e) {
			}
		});
	}

	/**
	 * OSルックアンドフィールを設定する
	 */
	public static void setSystemLookAndFeel() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ダイアログが表示されパレントとなるダミーフレームを返す。 <br>
	 * <b>ダミーフレームは disponse して解放すること</b>
	 * 
	 * @return
	 */
	public static Frame getDummyFrame() {
		// The frame is undecorated, centered and made visible before it is returned, so the caller
		// owns it and must dispose it.
		Frame f = new JFrame();
		f.setLocationRelativeTo(null);
		f.setUndecorated(true);
		f.setVisible(true);
		return f;
	}

	public static Frame getDummyFrameOnTop() {
		Frame f = getDummyFrame();
		// The always-on-top flag is set only when RuntimeUtils.isJava15Above() is true, and
		// otherwise the plain dummy frame is returned.
		if (RuntimeUtils.isJava15Above()) {
			f.setAlwaysOnTop(true);
		}
		return f;
	}

	/**
	 * The focus request is handed to RuntimeUtils.updateUI with 500 instead of being made at once.
	 */
	public static void focus(final Component component) {
		RuntimeUtils.updateUI(new Runnable() {
			@Override
			public void run() {
				component.requestFocusInWindow();

			}
		}, 500);
	}

	/**
	 * ボタンのテキストにキーバインド文字を表示しキーバインドを付加する
	 * <p>
	 * アクションは Listner にも Key にも登録される
	 * <p>
	 *
	 * @param button
	 * @param text
	 * @param keyCode
	 * @param action
	 */
	public static void setButtonInputMap(AbstractButton button, String text, char keyCode, AbstractAction action) {
		// Example: text "Save" with keyCode 'S' shows "Save(S)" and binds Alt+S. The char is
		// widened to an int key code, which for an uppercase letter matches its VK_ constant.
		button.setText(text + "(" + keyCode + ")");

		int modifiers = KeyEvent.ALT_MASK;

		KeyStroke stroke = KeyStroke.getKeyStroke(keyCode, modifiers);
		if (action != null) {
			button.addActionListener(action);
			button.getActionMap().put(text, (AbstractAction) button.getActionListeners()[0]);
			// WHEN_IN_FOCUSED_WINDOW makes the Alt shortcut fire from anywhere in the window, not
			// only when the button has focus.
			button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, text);

			if (RuntimeUtils.isMac()) {
				// On Mac, Enter on the focused button also triggers the action, through
				// addEnterAction.
				addEnterAction(button, action);
			}
		}

		// The shortcut is appended to any existing tooltip, or becomes the tooltip on its own.
		// Calling this twice appends it twice.
		String tip = button.getToolTipText();
		if (StringUtil.isExist(tip)) {
			tip += " " + stroke.toString();
		} else {
			tip = stroke.toString();
		}
		button.setToolTipText(tip);

	}

	public static void addEnterAction(final AbstractButton button, final AbstractAction action) {
		button.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// The ActionEvent carries the Enter key code as its id and an empty command
					// string.
					action.actionPerformed(new ActionEvent(button, e.getKeyCode(), ""));
				}
			}
		});
	}

	/**
	 * コンテナ配下を再帰的に走査して指定のクラスのコンポーネントを取得する
	 */
	public static void findComponent(ArrayList results, Container container, Class clazz) {
		// Each child container is searched before the child itself is tested, so a nested match
		// lands in results before its matching ancestor. Matching uses isAssignableFrom, so
		// subclasses of clazz count too.
		Component component[] = container.getComponents();
		for (int i = 0; i < component.length; i++) {
			if (component[i] instanceof Container) {
				findComponent(results, (Container) component[i], clazz);
			}
			if (clazz.isAssignableFrom(component[i].getClass())) {
				results.add(component[i]);
			}
		}
	}

	/**
	 * コンテナ配下の全コンポーネントを再帰的に取得する（深さ優先、親が先）
	 */
	public static List<Component> getAllComponents(Container container) {
		// The result is a fresh list in which each component comes right before its own
		// descendants.
		List<Component> list = new ArrayList<Component>();
		for (Component c : container.getComponents()) {
			list.add(c);
			if (c instanceof Container) {
				list.addAll(getAllComponents((Container) c));
			}
		}
		return list;
	}

	/**
	 * ツールチップの %s を修飾キー名（Mac は Command、他は Ctrl）に置き換える
	 */
	public static String getCtrlToowlTip(String format) {
		// Example: "Copy (%s+C)" becomes "Copy (Command+C)" on Mac and "Copy (Ctrl+C)" elsewhere.
		return String.format(format, RuntimeUtils.isMac() ? "Command" : "Ctrl");
	}

	/**
	 * 指定したコンポーネントを点滅させる
	 * 
	 * @param target
	 * @param blinkingColor
	 */
	public static void blinkingComponent(final Component target, final Color blinkingColor) {
		// The original background is captured before the first change, so the sequence always ends
		// on the color the component had at call time.
		final Color originColor = target.getBackground();

		// Each step schedules the next from inside itself through RuntimeUtils.updateUI with 500.
		// The four color changes therefore run in order, giving two blinks.
		RuntimeUtils.updateUI(new Runnable() {

			@Override
			public void run() {
				target.setBackground(blinkingColor);
				RuntimeUtils.updateUI(new Runnable() {

					@Override
					public void run() {
						target.setBackground(originColor);
						RuntimeUtils.updateUI(new Runnable() {

							@Override
							public void run() {
								target.setBackground(blinkingColor);
								RuntimeUtils.updateUI(new Runnable() {

									@Override
									public void run() {
										target.setBackground(originColor);
									}

								}, 500);
							}

						}, 500);
					}

				}, 500);
			}

		}, 500);

	}

}
