/*
 * Sets one font as the look-and-feel default for Swing components created after the call.
 */
package app.swing.util;

import java.awt.Font;
import java.util.Enumeration;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * Swing 全体の既定フォントを設定する
 */
public class FontUtil {

	/** UIManager のフォント設定をすべて font に置き換える */
	public static void setFont(Font font) {
		FontUIResource resource = new FontUIResource(font);
		for (Enumeration<Object> keys = UIManager.getDefaults().keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			// Only entries that hold a FontUIResource are replaced; plain Font values and non-font
			// entries are left as they are.
			if (UIManager.get(key) instanceof FontUIResource) {
				UIManager.put(key, resource);
			}
		}
	}
}
