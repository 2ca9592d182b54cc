/*
 * An editable combo box whose entries are a history kept in a properties file under a configured
 * directory. Each instance's file is named after the creating class plus a given name. At
 * construction the file is loaded into an ExtendedProperties object and shown in reverse stored
 * order, with optional initial values appended. Losing focus saves the typed text to the file, and
 * a right-click menu deletes the current entry. All reads and writes go through props and
 * historyFile, which initData sets up.
 */
package app.swing.component;

import app.common.AppLogger;
import app.common.ErrorHandler;
import app.swing.util.TextPaneUtil;
import app.util.BeanUtil;
import app.util.ExtendedProperties;
import app.util.IOUtil;
import app.util.ObjectProperties;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.im.InputSubset;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * 履歴の情報を保持する編集可能なコンボボックス
 *
 */
public class EditableCombBox extends JComboBox {

	/**
	 * Propertiesを格納するディレクトリのキー
	 */
	public static final String HISTORY_STORE_DIR_KEY = "HISTORY_STORE_DIR";

	/**
	 * Set once by the static initializer and created on disk there; shared by every instance.
	 */
	private static String HISTORY_STORE_DIR	= ""			;//履歴データの保持ディレクトリ

	private Vector		initValues			;//初期値
	private String		combName			;//履歴名
	private ExtendedProperties 	props		;//Properties情報
	private JTextComponent 	editor			;//エディタ

	private String    	title				;
	private boolean 	sortNumber			;//数値の場合にソートを行なうかどうか
	private File   historyFile				;//履歴ファイル

	static{
		HISTORY_STORE_DIR = ObjectProperties.getPropertyString(EditableCombBox.class.getName(), HISTORY_STORE_DIR_KEY);
		try {
			IOUtil.mkdirs(HISTORY_STORE_DIR);
		} catch (Exception e1) {
			ErrorHandler.dispose(e1);
		}

		// Assigned here although the field is declared further down; that declaration has no
		// initializer, so this value survives class initialization. Adding an initializer there
		// would overwrite it.
		sorter = new Sorter();
	}
	private JPopupMenu jPopupMenu = null;
	private JMenuItem jMenuItem = null;
	/**
	 * When false, the no-argument saveHistory does nothing; saveHistory(String) ignores this flag.
	 */
	private boolean save = true;

	public EditableCombBox() {
		super();
		setEditable(true);
		initData();
	}

	public EditableCombBox(String combName, Vector initValues) {
		this(combName, initValues, false, false);
	}
	/**
	* 履歴コンボボックスを生成します。履歴を識別するためcombNameを指定します。<br>
	 * @param combName 履歴名
	 * @param initValues 初期値
	 */
	public EditableCombBox(String combName, Vector initValues, boolean reverse) {
		this(combName, initValues, reverse, false);
	}

	/**
	 * 履歴コンボボックスを生成します。履歴を識別するためcombNameを指定します。
	 * @param combName
	 * @param initValues
	 * @param reverse
	 * @param sortNumber
	 */
	public EditableCombBox(String combName, Vector initValues, boolean reverse, boolean sortNumber) {
		super();
		setEditable(true);
		// Builds the history name from the calling class. Frame 1 is the direct caller. When that
		// frame's class name ends with the name BeanUtil.getShortClassName gives for this object,
		// as when a shorter constructor delegated here, frame 2 is used instead. Example: new
		// EditableCombBox("search", null) inside com.x.Foo gives com.x.Foo_search.properties.
		StackTraceElement[] ste = new Throwable().getStackTrace();
		String callclass = ste[1].getClassName();
		if(callclass.endsWith(BeanUtil.getShortClassName(this))) callclass = ste[2].getClassName();

		this.combName = callclass + "_" + combName;
		this.initValues = initValues;
		this.sortNumber = sortNumber;

		initData();
	}

	/**
	 * 初期化
	 */
	public void initData(){
		try {
			historyFile = new File(HISTORY_STORE_DIR, combName + ".properties");

			// Creating the file when it is absent lets the load below run on first use with an
			// empty history.
			if(!historyFile.exists()) historyFile.createNewFile();

			props = new ExtendedProperties();
			FileInputStream in = new FileInputStream(historyFile);
			try {
				props.load(in, "MS932");
			} finally {
				in.close();
			}

			Vector newvec = loadHistory();

			DefaultComboBoxModel cmodel = new DefaultComboBoxModel(newvec);
			setModel(cmodel);
			setEditable(true);
			// The listeners below and the focusKanjiMode and focusASCIIMode methods use this
			// reference, so they need initData to have run. Each call adds another set of these
			// listeners.
			editor = ((JTextComponent)getEditor().getEditorComponent());

			editor.addFocusListener(new FocusAdapter() {
				public void focusGained(FocusEvent event) {
					editor.setSelectionStart(0);
					editor.setSelectionEnd(editor.getDocument().getLength());
				};

				public void focusLost(FocusEvent event) {
					saveHistory();
				}
			});

			editor.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if (SwingUtilities.isRightMouseButton(e)) {
						JPopupMenu menu = getJPopupMenu();
						menu.show((Component) e.getSource(), e.getX() + 30, e.getY() + 5);
					}
				}
			});

			// UNDO機能の設定
			TextPaneUtil.setUndo(editor);


		} catch (Exception e) {
			AppLogger.error(this, historyFile.getAbsolutePath());
			ErrorHandler.dispose(e);
		}
	}

	/**
	 * このコンボ値を入力させるには漢字モードにする
	 */
	public void focusKanjiMode(){
		// Adds a second focus listener next to the one from initData, so the text is selected by
		// both. On focus loss the input subsets are reset to null, which lifts the restriction.
		editor.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent event) {
				event.getComponent().getInputContext().setCharacterSubsets(new Character.Subset[]{ InputSubset.KANJI });
				editor.setSelectionStart(0);
				editor.setSelectionEnd(editor.getDocument().getLength());
			};

			public void focusLost(FocusEvent event) {
				event.getComponent().getInputContext().setCharacterSubsets(null);
			}
		});
	}

	/**
	 * このコンボ値を入力させるには数値モードにする
	 */
	public void focusASCIIMode(){
		editor.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent event) {
				event.getComponent().getInputContext().setCharacterSubsets(new Character.Subset[]{ InputSubset.LATIN_DIGITS });
				editor.setSelectionStart(0);
				editor.setSelectionEnd(editor.getDocument().getLength());
			};

			public void focusLost(FocusEvent event) {
				event.getComponent().getInputContext().setCharacterSubsets(null);
			}
		});
	}

	/**
	 * コンボにフォーカスを与えます。<br>
	 * 表示後少し経過してからフォーカスを与えします。
	 */
	public void focus(){
		// 表示後少し経過してフォーカスを与える
		RuntimeUtils.updateUI(new Runnable() {
			@Override
			public void run() {
				editor.requestFocusInWindow();
			}
		}, 200);
	}

	/**
	 * Copies the stored history, so the reverse and the dedup do not touch the vector held in
	 * props. It then reverses the copy and appends initValues, which must be Strings or the cast
	 * fails. With sortNumber it sorts the whole list, and it then drops duplicates, keeping the
	 * first occurrence. Example: stored [a, b] with initValues [b, c] gives [b, a, b, c], then [b,
	 * a, c].
	 */
	public Vector loadHistory(){
		Vector vec = props.getVector("history" );

		Vector newvec = new Vector();
		newvec.addAll(vec);

		Collections.reverse(newvec);

		if(initValues != null){
			Iterator itr = initValues.iterator();
			while (itr.hasNext()) {
				String val = (String) itr.next();
				newvec.add(val);
			}
		}

		if(sortNumber){
			Collections.sort(newvec, sorter);
		}

		// 重複の除外
		LinkedHashSet hashSet = new LinkedHashSet(newvec);
		newvec.clear();
		newvec.addAll(hashSet);

		return newvec;
	}

	/**
	 * 履歴情報を再ロードします。<br>
	 * テキスト文字列は再設定します。
	 */
	public void reload(){
		// The typed text is captured before the model is emptied and refilled, then set back as
		// the selected item even if the reloaded list lacks it.
		String s = getTextComp().getText();

		Vector newvec = loadHistory();

		DefaultComboBoxModel cmodel = (DefaultComboBoxModel) getModel();
		cmodel.removeAllElements();
		for (int i = 0; i < newvec.size(); i++) {
			cmodel.addElement(newvec.get(i));
		}

		setSelectedItem(s);
	}

	/**
	 * 履歴を保存します。<br>
	 * 保存をして欲しくない場合は setSave(false)を指定してください。
	 */
	public void saveHistory(){
		String s = getTextComp().getText();
		if(save && StringUtil.isExist(s)) saveHistory(s);
	}

	/**
	 * 履歴を追加します。
	 * @param val
	 */
	public void saveHistory(String val) {
		// Writes the file right away but does not add the value to the displayed list; reload
		// shows it.
		props.addPropertyWithRemove("history", val, 30);
		saveHistoryFile();
	}

	public void removeHistory(){
		// Deletes from the stored history only and leaves the model's list as it is, which is why
		// the popup action also calls removeItem.
		Object o = editor.getText();
		if(o != null){
			String val = o.toString();
			props.getVector("history").remove(val);
			saveHistoryFile();
		}
	}

	public void removeHistory(String val){
		props.getVector("history").remove(val);
		saveHistoryFile();
	}

	/**
	 * Rewrites the whole file from props on each call; synchronized so two saves on one instance
	 * never write the file at once.
	 */
	public synchronized void saveHistoryFile(){
		try {
			FileOutputStream os = new FileOutputStream(historyFile);
			try {
				props.save(os, "");
			} finally {
				os.close();
			}
		} catch (IOException e) {
			ErrorHandler.dispose(e);
		}
	}

	/**
	 * This method initializes jPopupMenu
	 *
	 * @return javax.swing.JPopupMenu
	 */
	private JPopupMenu getJPopupMenu() {
		if (jPopupMenu == null) {
			jPopupMenu = new JPopupMenu();
			jPopupMenu.add(getJMenuItem());
		}
		return jPopupMenu;
	}

	/**
	 * This method initializes jMenuItem
	 *
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getJMenuItem() {
		if (jMenuItem == null) {
			jMenuItem = new JMenuItem();
			jMenuItem.setText("この項目を削除");
			jMenuItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Removes the editor text from the file, then the selected item from the
					// model, then selects the first element of the stored history vector, which
					// need not be the first item shown. An empty history throws
					// NoSuchElementException, which is ignored and leaves the selection as it is.
					removeHistory();
					removeItem(getSelectedItem());
					Vector vec = props.getVector("history" );
					try {
						Object object = vec.firstElement();
						setSelectedItem(object);
					} catch (NoSuchElementException ex) {
					}
				}
			});
		}
		return jMenuItem;
	}

	/**
	 * 内部のソータ
	 *
	 */
	static class Sorter implements Comparator{
		@Override
		public int compare(Object arg0, Object arg1) {
			String s0 = arg0.toString();
			String s1 = arg1.toString();

			if(StringUtil.isNumber(s0) && StringUtil.isNumber(s1)){
				// When both strings are numeric they are compared as BigInteger, so "9" sorts
				// before "10". Otherwise plain string order applies, where "10" comes before "9".
				return new BigInteger(s0).compareTo(new BigInteger(s1));
			}

			return s0.compareTo(s1);
		}
	}

	static Sorter sorter;

	public static void main(String[] args) {

		JFrame my = new JFrame();

		my.setLocationRelativeTo(null);
		my.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

		EditableCombBox comb = new EditableCombBox("@@@", null);

		my.getContentPane().add(comb);

		my.pack();
		my.setVisible(true);

	}

	public void setSave(boolean b) {
		save = b;
	}

	public JTextComponent getTextComp() {
		return editor;
	}
}
