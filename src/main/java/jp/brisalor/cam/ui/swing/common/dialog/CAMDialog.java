/*
 * Base dialog whose constructors record the new instance in a shared static field, bind Escape to
 * cancel and log creation at CONFIG level. Translation waits until the dialog is shown. On
 * setVisible(true) the title is looked up through CAMString, and in non-Japanese sessions
 * TableInnerDialog comments and the content pane are translated too. Components registered through
 * addDisableAutoTranslateComponents are passed along to be skipped.
 */
package jp.brisalor.cam.ui.swing.common.dialog;

import app.swing.util.ComponentUtil;
import app.util.BeanUtil;
import app.util.StringUtil;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;

import jp.brisalor.cam.config.CAMString;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.Application;
import jp.brisalor.cam.ui.swing.common.table.TableInnerDialog;

public class CAMDialog extends JDialog {

	private static final Logger logger = Logger.getLogger(CAMDialog.class.getName());

	/**
	 * Every constructor sets this to the instance being built, so it holds the most recently
	 * created dialog; dispose resets it to null whichever dialog is disposed.
	 */
	public static CAMDialog currentDialog;

	/**
	 * Only this no-owner constructor sets the window icon from Main; the other constructors leave
	 * it unset.
	 */
	public CAMDialog() {
		currentDialog = this;
		ComponentUtil.setEscapeCanselAction(this);

		if (logger.isLoggable(Level.CONFIG)) {
			// The message is built only when CONFIG is loggable, so the string concatenation costs
			// nothing otherwise.
			String s = ("Dialogを表示" + "\t" + "at " + getClass().getName() + ".show(" + BeanUtil.getShortClassName(this) + ".java:40)" + "\n");
			logger.config(s);
		}
		setIconImage(Main.getApplicationImage());
	}

	public CAMDialog(Application owner, String title) {
		super(owner, title);
		currentDialog = this;
		ComponentUtil.setEscapeCanselAction(this);

		if (logger.isLoggable(Level.CONFIG)) {
			String s = ("Dialogを表示" + "\t" + "at " + getClass().getName() + ".show(" + BeanUtil.getShortClassName(this) + ".java:40)" + "\n");
			logger.config(s);
		}
	}

	public CAMDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
		currentDialog = this;
		ComponentUtil.setEscapeCanselAction(this);

		if (logger.isLoggable(Level.CONFIG)) {
			String s = ("Dialogを表示" + "\t" + "at " + getClass().getName() + ".show(" + BeanUtil.getShortClassName(this) + ".java:40)" + "\n");
			logger.config(s);
		}
	}

	public CAMDialog(Frame owner, boolean modal) {
		super(owner, null, modal);
		currentDialog = this;
		ComponentUtil.setEscapeCanselAction(this);

		if (logger.isLoggable(Level.CONFIG)) {
			String s = ("Dialogを表示" + "\t" + "at " + getClass().getName() + ".show(" + BeanUtil.getShortClassName(this) + ".java:40)" + "\n");
			logger.config(s);
		}
	}

	public CAMDialog(Frame owner, String title, boolean modal, GraphicsConfiguration gc) {
		super(owner, title, modal, gc);
		currentDialog = this;
		ComponentUtil.setEscapeCanselAction(this);

		if (logger.isLoggable(Level.CONFIG)) {
			String s = ("Dialogを表示" + "\t" + "at " + getClass().getName() + ".show(" + BeanUtil.getShortClassName(this) + ".java:40)" + "\n");
			logger.config(s);
		}
	}

	public CAMDialog(Dialog owner, boolean modal) {
		super(owner, modal);
		currentDialog = this;
		ComponentUtil.setEscapeCanselAction(this);

		if (logger.isLoggable(Level.CONFIG)) {
			String s = ("Dialogを表示" + "\t" + "at " + getClass().getName() + ".show(" + BeanUtil.getShortClassName(this) + ".java:40)" + "\n");
			logger.config(s);
		}
	}

	public void setVisible(boolean visible) {

		// Translation runs only when showing and only if the subclass allows it; hiding goes
		// straight to the superclass.
		if (visible && enableAutoTranslate() ) {
			if (!(this instanceof CommonDialog)) {
				String s = getTitle();
				if (StringUtil.isExist(s)) {
					// A title such as "^^^Report" is shown as "Report" without translation; any
					// other non-empty title is replaced by its CAMString lookup.
					if( s.startsWith("^^^")) {
						setTitle(s.substring("^^^".length()));
					}else {
						setTitle(CAMString.get(s));					
					}
				}
			}
			
			// When CAMString reports Japanese, content translation is skipped; the title lookup
			// above still runs.
			if( ! CAMString.isLangJa()) {
				if (this instanceof TableInnerDialog) {
					TableInnerDialog tdialog = ((TableInnerDialog) this);
					for (int i = 0; i < tdialog.tableComments.size(); i++) {
						// Each comment string is replaced in place by its translation.
						tdialog.tableComments.set(i, CAMString.get(tdialog.tableComments.get(i)));
					}
				}
				CAMString.translate(this.getContentPane(), disableAutoTranslateComponents, new HashSet<Object>());				
			}

		}
		super.setVisible(visible);
	}
	
	/**
	 * Subclasses return false to skip every translation step in setVisible.
	 */
	protected boolean enableAutoTranslate() {
		return true;
	}

	/**
	 * Created lazily on the first add, so it stays null, and is passed to translate as null, when
	 * nothing was registered.
	 */
	private HashSet disableAutoTranslateComponents;

	protected void addDisableAutoTranslateComponents(Object o) {
		if (disableAutoTranslateComponents == null) {
			disableAutoTranslateComponents = new HashSet();
		}
		disableAutoTranslateComponents.add(o);
	}

	public void dispose() {
		currentDialog = null;
		super.dispose();
	}

}
