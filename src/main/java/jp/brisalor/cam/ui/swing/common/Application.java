/*
 * Main application frame that records the most recently constructed instance as a shared main
 * window and builds its menu bar and tool bar lazily from the factory obtained in configure.
 * configure must run before either bar getter, because the factory field stays null until then.
 * Two boolean flags are simply stored for callers.
 */
package jp.brisalor.cam.ui.swing.common;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.UIManager;

import jp.brisalor.cam.config.BarFactory;

import org.bushe.swing.action.ActionManager;

public class Application extends JFrame {

	private static final long serialVersionUID = 1L;
	protected static Application mainWindow = null;
	protected JPanel jContentPane = null;
	protected JMenuBar jJMenuBar;
	protected JToolBar jToolBar;
	protected ActionManager manager;
	protected BarFactory barFactory = null;
	protected boolean startFirstTime = false;
	protected boolean verupFirstTime = false;

	static {
		try {
			// Runs once when the class loads, so every frame uses the platform look and feel; a
			// failure is only printed and class loading continues.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public Application() {
		super();
		// Each new instance overwrites the shared reference, so the last one built is what
		// getMainWindow returns.
		mainWindow = this;
	}

	public void configure() throws Exception {
		barFactory = BarFactory.getInstance();
	}

	/**
	 * This method initializes jJMenuBar
	 * 
	 * @return javax.swing.JMenuBar
	 */
	public JMenuBar getJJMenuBar() {
		if (jJMenuBar == null) {
			jJMenuBar = barFactory.getMenuBar();
		}
		return jJMenuBar;
	}

	/**
	 * This method initializes jToolBar
	 * 
	 * @return javax.swing.JToolBar
	 */
	public JToolBar getJToolBar() {
		if (jToolBar == null) {
			jToolBar = barFactory.getToolBar();
		}
		return jToolBar;
	}
	
	public static Application getMainWindow() {
		if (mainWindow == null) {
			mainWindow = new Application();
	    }
		return mainWindow;
	}

	public boolean isStartFirstTime() {
		return startFirstTime;
	}

	public void setStartFirstTime(boolean startFirstTime) {
		this.startFirstTime = startFirstTime;
	}

	public boolean isVerupFirstTime() {
		return verupFirstTime;
	}

	public void setVerupFirstTime(boolean verupFirstTime) {
		this.verupFirstTime = verupFirstTime;
	}
}
