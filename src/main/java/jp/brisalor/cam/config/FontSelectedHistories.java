/*
 * Keeps up to five recently chosen font names, newest first, as a persisted Vector of FontItem,
 * and builds the font combo's entries from it. The history and the installed font families are
 * both read once, at class initialization.
 */
package jp.brisalor.cam.config;

import app.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import jp.brisalor.cam.config.bean.FontItem;

/**
 * <p>
 * コンボ用
 * </p>
 */
public class FontSelectedHistories extends Vector {

	// アプリケーションのフォントファミリー名を取得
	static private final String[] fontNames =
		java.awt.GraphicsEnvironment
			.getLocalGraphicsEnvironment()
			.getAvailableFontFamilyNames();
	static private final List fontNameList = CollectionsUtil.convertList(fontNames);

	private static FontSelectedHistories histories =
		(FontSelectedHistories) XMLPersistence.load(FontSelectedHistories.class,
			true);

	public static final String histName = "(履歴)";
	public static final String sep = "----------";
	public static void addFontItem(String aFontName) {
		// The header and separator are combo entries themselves, so picking them must not enter
		// the history; an item already present stays where it is instead of moving to the front.
		if (aFontName.equals(histName) || aFontName.equals(sep)) return;
		FontItem item = new FontItem(aFontName);
		// すでに存在する場合はリターン
		if (histories.contains(item)) {
			return;
		}
		// With five entries the oldest, at index 4, is dropped before the new one goes to index 0.
		if (histories.size() == 5) {
			histories.remove(4);
		}
		histories.insertElementAt(item, 0);
		XMLPersistence.store(histories);
	}

	/**
	 * @return Object[] リストのボックスを構成する オブジェクト群の配列
	 */
	public static Object[] getFontNamesWithHistory() {
		ArrayList returnHistList = new ArrayList();
		
		// １番目に履歴マークをセットする
		returnHistList.add(histName);
		
		// histories(最近使ったフォントのリスト)をリストに追加
		Iterator iter = histories.iterator();
		while (iter.hasNext()) {
			Object element = iter.next();
			returnHistList.add(element);
		}
		
		// セパレータを入れる----------
		returnHistList.add(sep);
			
		// fontNameListをリストに追加
		returnHistList.addAll(fontNameList);
		
		// With two history entries: index 0 is the header, 1 and 2 the history, 3 the separator,
		// then every installed family.
		return returnHistList.toArray();
	}


	public static FontSelectedHistories getHistories() {
		return histories;
	}

	public static void setHistories(FontSelectedHistories histories) {
		FontSelectedHistories.histories = histories;
	}
}
