/*
 * A clickable label styled as a link. The no-argument constructor applies the configured link
 * colour and an underlined font. While the pointer is over the label, the hover listener turns the
 * text light gray, and it restores the previous colour on exit.
 */
package app.swing.component;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.Map;

import jp.brisalor.cam.config.CAMConst;

public class ClickableLinkLabel extends ClickableLabel {
	Color originalForeground;

	public ClickableLinkLabel()
	{
		setForeground(CAMConst.linkColor);
		Font font = getFont();
		Map attributes = font.getAttributes();
		attributes.put(TextAttribute.UNDERLINE,
				TextAttribute.UNDERLINE_ON);
		setFont(font.deriveFont(attributes));
	}

	/**
	 * The ClickableLabel constructor calls this override, so it replaces the base hover listener
	 * rather than adding a second one.
	 */
	protected void addListener() {
		addMouseListener(new MouseAdapter() {
          public void mouseEntered(MouseEvent e) {
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            originalForeground = getForeground();
            setForeground(Color.LIGHT_GRAY);
          }
          public void mouseExited(MouseEvent e) {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            setForeground(originalForeground);
          }
        });
      }

}
