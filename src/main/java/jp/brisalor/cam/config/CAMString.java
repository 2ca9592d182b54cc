/*
 * Localizes user-visible strings into the configured language and leaves all text unchanged when
 * that language is Japanese. A static initializer chooses the language (the ini setting, or else
 * the JVM's user.language narrowed to ja, en or zh). For en and zh it also loads a bundled table,
 * and it checks whether the web translation class can be loaded. get resolves text by checking, in
 * order, the no-translate prefix, pure ASCII, the bundled table and a per-language CAMProperties
 * cache. Unseen text goes to _get, which may ask GoogleTranslateWebFrame. translate rewrites a
 * Swing tree through get, saveTranslate stores the caches, and bulkTranslate fills one language
 * file and then exits the JVM.
 */
package jp.brisalor.cam.config;

import app.common.ErrorHandler;
import app.swing.util.ComponentUtil;
import app.util.DateUtil;
import app.util.ExtendedProperties;
import app.util.IOUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.logging.LoggerMan;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.dialog.TranslateTextArea;
import jp.brisalor.cam.ui.webview.GoogleTranslateWebFrame;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * 言語リソースよりローカライズを実行する。 ピュアな日本語とピュアなASCIIのみ変換しない。 google翻訳もここで呼び出す。
 */
public class CAMString {
	/**
	 * Marker prefix for final text: trans and get strip it and return the rest untranslated, and
	 * getWithTranslated adds it so a later pass leaves the result alone.
	 */
	public static final String NOTrans = "^^^";
	/**
	 * Bundled table loaded from camstring_<lang>.properties for en or zh only; it stays null for
	 * Japanese, and get then skips it.
	 */
	private static ExtendedProperties preferredLangs;
	/**
	 * One CAMProperties per language code, created lazily by getCAMProperties and written out by
	 * saveTranslate.
	 */
	private static HashMap<String, CAMProperties> langMap = new HashMap<String, CAMProperties>();
	/**
	 * Set false when GoogleTranslateWebFrame can't be loaded, or after more than 30 requests in
	 * production mode; while false, _get stores an empty value for unknown keys.
	 */
	public static boolean AutoTranslate = true;
	static Locale langLocale;
	static Pattern pattern;
	static {
		try {
			String propLang = CAMIniFile.getString("cam.lang", "");
			// With no language saved, user.language is used (default "ja"), and any value other
			// than ja, en or zh becomes en, e.g. "fr" gives "en".
			if (!StringUtil.isExist(propLang)) {
				String sysLang = System.getProperty("user.language", "ja");
				if (!sysLang.matches("ja|en|zh")) {
					sysLang = "en";
				}
				if (!propLang.equals(sysLang)) {
					CAMIniFile.save("cam.lang", sysLang);
				}
			}
			// Non-Japanese setups load the bundled table, pass jfxrt.jar from the system library
			// path to RuntimeUtils.addJar and set DateUtil's default locale; a failure in either
			// of the first two goes to ErrorHandler without stopping the rest.
			if (!isLangJa()) {
				if (enableTranslateLang()) {
					try {
						String lang = getLang();
						setupPreferredLangs(lang);
					} catch (Throwable e) {
						ErrorHandler.dispose(e);
					}
				}
				try {
					RuntimeUtils.addJar(new File(Main.getInstance()
							.getSysLibPath(), "jfxrt.jar"));
				} catch (Throwable e) {
					ErrorHandler.dispose(e);
				}
				DateUtil.defaultLocale = getLocale();
			}
			try {
				// If this class can't be loaded, automatic translation is off for the whole
				// session.
				Class.forName("jp.brisalor.cam.ui.webview.GoogleTranslateWebFrame");
				AutoTranslate = true;
			}catch(Throwable e){
				AutoTranslate = false;
			}
		} catch (Throwable e) {
			ErrorHandler.dispose(e);
		}

		pattern = Pattern.compile(".*[\\u3040-\\u309F]+",
				Pattern.DOTALL);
	}

	/**
	 * Replaces preferredLangs with a fresh table before loading, so after a failed load (reported
	 * to ErrorHandler) it holds that new table rather than the previous one.
	 */
	private static void setupPreferredLangs(String lang) {
		try {
			InputStream is = CAMString.class.getResourceAsStream(String.format(
					"camstring_%s.properties", lang));
			preferredLangs = new ExtendedProperties();
			preferredLangs.load(is, "UTF-8");
			is.close();
		} catch (Throwable e) {
			ErrorHandler.dispose(e);
		}
	}

	public static String getLang() {
		// Falls back to "ja" when nothing is saved; the static block normally saves a value first.
		return CAMIniFile.getString("cam.lang", "ja");
	}

	public static Locale getLocale() {
		// Built once and cached, so a later change of cam.lang does not change the returned
		// locale.
		if (langLocale == null) {
			langLocale = new Locale(getLang());
		}
		return langLocale;
	}


	public static boolean isLangJa() {
		return "ja".equals(getLang());
	}

	public static boolean isLangEn() {
		return "en".equals(getLang());
	}

	public static boolean isLangZh() {
		return "zh".equals(getLang());
	}

	public static boolean isCountryJP() {
		// Reads the JVM's country, independent of the chosen language.
		return "JP".equals(System.getProperty("user.country"));
	}

	public static boolean enableTranslateLang() {
		return  isLangEn() || isLangZh();
	}

	public static String trans(String text) {
		// Front for get without format arguments: empty text, prefixed text (returned without the
		// prefix) and Japanese mode return before get is consulted.
		if (!StringUtil.isExist(text)) {
			return text;
		}
		if (text.startsWith(NOTrans)) {
			text = text.substring(NOTrans.length());
			return text;
		}
		if (isLangJa()) {
			return text;
		}
		return get(text);
	}
	public static String getWithTranslated(String text, Object... args) {
		return NOTrans+get(text, args);
	}

	public static String getNewLine(String text, Object... args) {
		return get(text, args) + "\n";
	}

	public static String getNewLine2(String text, Object... args) {
		return get(text, args) + "\n\n";
	}

	/*
	 * google翻訳を使用して自動翻訳を行う。
	 */
	public static String get(String text, Object... args) {
		// Order matters: prefixed text, Japanese mode and pure ASCII come back unchanged (e.g.
		// "OK" in en mode stays "OK"). Next come the bundled table and then text that already
		// equals a cached translated value, so output is never translated twice. Only the rest
		// reaches _get, and every exit applies the format arguments.
		if (!StringUtil.isExist(text)) {
			return text;
		}
		if (text.startsWith(NOTrans)) {
			return formatArgs(text.substring(NOTrans.length()), args);
		}
		if (isLangJa()) {
			return formatArgs(text, args);
		}

		if (text.matches("^\\p{ASCII}+$")) {
			return formatArgs(text, args);
		}
		if (preferredLangs != null && preferredLangs.containsKey(text)) {
			return formatArgs(preferredLangs.getString(text), args);
		}
		CAMProperties langs = getCAMProperties();
		// Linear search over all cached values.
		if (langs.getProperties().values().contains(text)) {
			return formatArgs(text, args);
		}
		String ret = _get(text);
		return formatArgs(ret, args);
	}

	private static String formatArgs(String ret, Object... args) {
		// Formatting happens only when arguments are given, so text holding a literal % with no
		// arguments is returned as is.
		if (args != null && args.length != 0) {
			ret = String.format(ret, args);
		}
		return ret;
	}

	public static String[] array(String[] args) {
		// Japanese mode returns the same array; otherwise a new array of translated entries.
		if (isLangJa()) {
			return args;
		}
		String[] rets = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			rets[i] = get(args[i]);
		}
		return rets;
	}

	public static String list(String... args) {
		StringBuilder buff = new StringBuilder();
		for (int i = 0; i < args.length; i++) {
			String element = args[i];
			if (!isLangJa()) {
				element = get(element);
			}
			// Each element becomes a bullet line, e.g. ("a","b") gives "* a\n* b\n".
			buff.append("* ").append(element).append("\n");
		}
		return buff.toString();
	}

	/**
	 * Count of automatic translation requests this session, checked against the limit of 30.
	 */
	private static int count;

	private static String _get(String text) {
		CAMProperties langs = getCAMProperties();
		// Newlines are stored as the two characters \n and "href=" as $HREF so each key fits one
		// property line; the reverse mapping below also turns a spaced "$ HREF" back into "href=".
		String key = text.replace("\n", "\\n").replace("href=", "$HREF");
		// An unknown key is logged with a short stack trace and translated if enabled. It is then
		// stored in the cache, holding an empty value when auto-translation is off.
		if (!langs.has(key)) {
			LoggerMan.getLogger().config("add " + key);
			RuntimeUtils.traceStack(5);

			String ret = "";
			if (AutoTranslate) {
				String lang = getLang();
				ret = GoogleTranslateWebFrame.translate(key, lang);
				// アダプテーション
				ret = adjust(ret);
				count++;
				// The increment comes first, so the 31st request in production mode turns
				// automatic translation off.
				if (count > 30 && RuntimeUtil.isProductionMode()) {
					// 本番モードでは自動翻訳の回数を制限する。
					AutoTranslate = false;
				}
			}
			langs.setProperty(key, ret);
		}
		String ret = langs.getProperty(key);
		// An empty stored value falls back to the original text.
		if (StringUtil.isExist(ret)) {
			ret = ret.replace("\\n", "\n")
					.replace("$HREF", "href=")
					.replace("$ HREF", "href=");
			return ret;
		}
		return text;
	}

	public static String adjust(String ret) {
		if (!StringUtil.isExist(ret)) {
			return ret;
		}
		if (ret.startsWith("I will ")) {
			ret = ret.substring(7);
		} else if (ret.startsWith("We will ")) {
			ret = ret.substring(8);
		} else if (ret.startsWith("I ")) {
			ret = ret.substring(2);
		} else if (ret.startsWith("I'm ")) {
			ret = ret.substring(4);
		}
		if (ret.contains("Chat & Messenger")) {
			ret = ret.replace("Chat & Messenger", "Chat&Messenger");
		}
		String first = ret.substring(0, 1);
		if(first.matches("[a-z]")){
			ret = first.toUpperCase()+ret.substring(1);
		}
		return ret;
	}

	/**
	 * 引数で指定したコンテナのリソースを切り替えるためのshortcut
	 * @param container コンテナ
	 */
	public static void translate(Container container) {
		translate(container, null, new HashSet<Object>());
	}

	/**
	 * 翻訳したくないコンポーネントがある時に指定する
	 * @param container
	 * @param args
	 */
	public static void translate(Container container, Object... args) {
		// Each argument is excluded, whether a component or a TitledBorder, since both are checked
		// below.
		HashSet<Object> hashSet = new HashSet<Object>();
		for (Object object : args) {
			hashSet.add(object);
		}
		translate(container, hashSet, new HashSet<Object>());
	}

	/**
	 * translateObj records components and borders already handled, so repeated or nested walks
	 * (tab contents) skip them; synchronized so walks run one at a time.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized void translate(Container container,
			HashSet disableAutoTranslateComponents, HashSet<Object> translateObj) {
		if (isLangJa()) {
			// 日本語の場合は振る舞いを変えない。
			return;
		}
		for (Component component : ComponentUtil.getAllComponents(container)) {
			if (disableAutoTranslateComponents != null
					&& disableAutoTranslateComponents.contains(component)) {
				continue;
			}
			if (component instanceof DefaultListCellRenderer.UIResource) {
				// javaのデフォルト値設定用リソースなので翻訳の振る舞いさせない。
				continue;
			}

			// A component with a TitledBorder, directly or as the inside of a CompoundBorder, gets
			// only the title translated and is then skipped, so its own text is left alone.
			if (component instanceof JComponent) {
				Border border = ((JComponent) component).getBorder();
				if (translateObj.contains(border)) {
					continue;
				}
				if (border instanceof TitledBorder) {
					TitledBorder titleBorder = (TitledBorder) border;
					titleBorder.setTitle(get(titleBorder.getTitle()));
					translateObj.add(titleBorder);
					continue;
				} else if (border instanceof CompoundBorder) {
					CompoundBorder compoundBorder = (CompoundBorder) border;
					if (compoundBorder.getInsideBorder() instanceof TitledBorder) {
						TitledBorder titleBorder = (TitledBorder) compoundBorder
								.getInsideBorder();
						if (disableAutoTranslateComponents != null
								&& disableAutoTranslateComponents
										.contains(titleBorder)) {
							continue;
						} else if (translateObj.contains(titleBorder)){
							continue;
						}
						titleBorder.setTitle(get(titleBorder.getTitle()));
						translateObj.add(titleBorder);
						continue;
					}
				}
			}
			if (translateObj.contains(component)) {
				continue;
			}
			if (component instanceof JTabbedPane) {
				JTabbedPane pane = ((JTabbedPane) component);
				// Each tab title is translated, and each tab's content is walked recursively with
				// the same sets and then marked done.
				for (int i = 0; i < pane.getTabCount(); i++) {
					pane.setTitleAt(i, get(pane.getTitleAt(i)));
					JComponent jComponent = (JComponent) pane.getComponentAt(i);
					if (jComponent != null) {
						translate(jComponent,
								disableAutoTranslateComponents, translateObj);
						translateObj.add(jComponent);
					}
				}
			} else if (component instanceof JTable) {
				JTable table = (JTable) component;
				JTableHeader header = table.getTableHeader();
				TableColumnModel columnModel = header
						.getColumnModel();
				// Header values are translated through their toString form and replaced by
				// Strings.
				for (int i = 0; i < columnModel.getColumnCount(); i++) {
					TableColumn column = header.getColumnModel()
							.getColumn(i);
					String name = column.getHeaderValue().toString();
					column.setHeaderValue(get(name));
				}
				translateObj.add(table);

			} else if (component instanceof JTextField) {
				// Only the tooltip is translated, never the field's content.
				JTextField field = (JTextField) component;
				field.setToolTipText(get(field.getToolTipText()));
				translateObj.add(field);
			} else if (component instanceof TranslateTextArea) {
				JTextArea field = (JTextArea) component;
				field.setText(get(field.getText()));
				translateObj.add(field);
			} else if (component instanceof AbstractButton) {
				AbstractButton button = (AbstractButton) component;
				button.setText(get(button.getText()));
				button.setToolTipText(get(button.getToolTipText()));
				translateObj.add(button);
			} else if (component instanceof JLabel) {
				JLabel label = (JLabel) component;
				String text = label.getText();
				label.setText(get(text));
				String tooltip = label.getToolTipText();
				label.setToolTipText(get(tooltip));
				translateObj.add(label);
			} 
		}
	}

	public static void saveTranslate() {
		if (isLangJa()) {
			// 日本語の場合は振る舞いを変えない。
			return;
		}
		// Stores every language loaded so far, not just the current one.
		Collection<CAMProperties> values = langMap.values();
		for (CAMProperties langs : values) {
			langs.store();
		}
	}

	public static CAMProperties getCAMProperties() {
		String lang = getLang();
		return getCAMProperties(lang);
	}

	public static CAMProperties getCAMProperties(String lang) {
		// Any code other than zh or ja maps to en. On first use a missing file is copied from the
		// system langs folder into the config folder; copy errors are only printed before loading
		// "langs/<lang>" and caching it.
		if (!"zh".equals(lang) && !"ja".equals(lang)) {
			// 英語、日本語、中国語以外は英語に寄せる。
			lang = "en";
		}
		CAMProperties langs = langMap.get(lang);
		if (langs == null) {
			String path = Main.getInstance().getConfigPath()
					+ File.separator + "langs/" + lang + ".properties";
			if (!new File(path).exists()) {
				try {
					IOUtil.mkdirs(new File(path).getParentFile()
							.getAbsolutePath());
					IOUtil.copyChannel(Main.getInstance()
							.getSysLangsPath()
							+ "/"
							+ lang
							+ ".properties", path, 1024);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			langs = CAMProperties.getInstance("langs/" + lang, "UTF-8");
			langMap.put(lang, langs);
		}
		return langs;
	}

	/**
	 * 一気に翻訳処理を行う。 終了後にアプリケーションを終了する。
	 * 
	 * @param targetLang
	 *            対象言語
	 * @param diffOnly
	 *            対象言語で未翻訳のキーのみ。
	 */
	public static void bulkTranslate(String targetLang, boolean diffOnly) {
		// Keys are the English cache plus the bundled English table; with diffOnly, keys that
		// already have a value in the target are dropped.
		CAMProperties langs = getCAMProperties("en");
		TreeSet targetKeyList = new TreeSet(Collections.list(langs
				.getProperties().keys()));
		setupPreferredLangs("en");
		targetKeyList.addAll(preferredLangs.keySet());
		CAMProperties targetLangs = getCAMProperties(targetLang);
		if (diffOnly) {
			TreeSet list = new TreeSet();
			for (Object object : targetKeyList) {
				String value = targetLangs.getProperty(object.toString());
				if (!StringUtil.isExist(value)) {
					list.add(object.toString());
				}
			}
			targetKeyList = list;
		}
		ArrayList<String> keyList = new ArrayList<String>();
		int countChar = 0;

		// A batch is sent once its key lengths exceed 3000 characters or at the last key, e.g.
		// keys of 1200, 1000 and 900 characters (3100) go together. Each batch is stored, followed
		// by a 5-second pause.
		for (Iterator<String> it = targetKeyList.iterator(); it.hasNext();) {
			String keyStr = it.next();
			keyList.add(keyStr);
			countChar += keyStr.length();
			if (countChar > 3000 || !it.hasNext()) {
				// 制限いっぱい。
				StringBuffer buff = new StringBuffer();
				for (String string : keyList) {
					buff.append(string).append("\n");
				}

				GoogleTranslateWebFrame.DEBUG = true;
				String ret = GoogleTranslateWebFrame.translate(buff.toString(),
						targetLang);

				// Reply lines are matched to keys by position, so a reply whose line count differs
				// from the number of keys is not stored.
				String[] rets = ret.split("\n");
				for (int j = 0; rets.length == keyList.size() && j < rets.length; j++) {
					String value = rets[j];
					value = adjust(value);
					targetLangs.setProperty(keyList.get(j), value);
					LoggerMan.getLogger().config(
							keyList.get(j) + "=" + value);
				}
				keyList.clear();
				countChar = 0;
				RuntimeUtils.sleepSec(5);
				targetLangs.store();
			}
		}
		// Saves all caches and ends the JVM, so this is meant as a standalone run.
		saveTranslate();
		System.exit(0);

	}
}
