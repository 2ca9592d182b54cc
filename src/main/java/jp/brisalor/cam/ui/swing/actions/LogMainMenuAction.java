/*
 * Builds a popup listing each regular .log file directly inside the configured log directory, each
 * entry wired to its own ReferLogAction. It shows the popup beside the component that invoked the
 * menu holding the clicked item.
 */
package jp.brisalor.cam.ui.swing.actions;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;

/**
 * ログフォルダにあるログファイル(.log)を一覧表示する.
 * 
 */
public class LogMainMenuAction extends CustomAction {

	@Override
	protected void execute(final ActionEvent evt) throws Exception {
		JPopupMenu jPopupMenu = new JPopupMenu();

		String logDir = ApplicationConfig.getInstance().getLogDir();
		File logF = new File(logDir);
		// listFiles returns null for a missing path; that is treated as an empty list.
		File[] files = logF.listFiles();
		if (files == null) {
			files = new File[0];
		}

		File logFile;
		JMenuItem jMenuItem;
		for (int i = 0; i < files.length; i++) {
			logFile = files[i];
			// Subdirectories are skipped, and the suffix match is case-sensitive, so "a.LOG" is
			// not listed.
			if (logFile.isFile() && logFile.getName().endsWith(".log")) {
				// With no explicit action command, Swing uses this label as the command, and
				// ReferLogAction reads the path after the "：" prefix.
				jMenuItem = new JMenuItem("：" + logFile.getAbsolutePath());
				jMenuItem.addActionListener(new ReferLogAction());

				jPopupMenu.add(jMenuItem);
			}
		}

		// The event source must sit inside a JPopupMenu; any other parent makes the cast throw.
		Component popupComponent = (Component) ((Component) evt.getSource()).getParent();
		Component invoker = ((JPopupMenu) popupComponent).getInvoker();

		jPopupMenu.show(invoker, 15, 20);
	}
}
