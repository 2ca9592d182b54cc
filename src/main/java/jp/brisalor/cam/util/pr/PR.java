/*
 * Shows a rotating advertisement button in the main window's toolbar. start() checks the
 * conditions that suppress it, loads entries from a remote CSV (falling back to the bundled
 * pr.txt), then adds a spacer, the ad button and a drop-down list button. A window listener
 * rotates the button's text and icon when the window is deactivated, at most once per 30 seconds.
 * Hovering over the button shows the entry's comment in a popup. Both paths share the timestamp
 * prNewTime, and the click handlers find the entry by looking up defaultPRs with the button's
 * current text.
 */
package jp.brisalor.cam.util.pr;

import app.util.HttpClient;
import app.util.IOUtil;
import app.util.LinkedMap;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.csv.CSVFormatException;
import app.util.csv.CSVImport;
import app.util.logging.LoggerMan;

import images.ImageRegistry;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.calendar.CalendarCst;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

public class PR {
	
	/** 最後操作時間 */
	private static long prNewTime = 0l;
	
	private static JToolBar toolBar;
	private static JButton prButton;
	/**
	 * Entries keyed by their trimmed title, which is why the button text alone is enough to find
	 * the current entry.
	 */
	private static LinkedMap defaultPRs;
	
	/**
	 * Returns without touching the toolbar in server mode, with premium available, when adverts
	 * are turned off, or when no entries could be loaded.
	 */
	public static void start() {
		
		// Java 1.5系ではメインの横幅が 650未満なら表示しない
		if(System.getProperty("java.version").startsWith("1.5")) {
			if(Main.getInstance().getWidth() < 650) {
				return;
			}
		}
		
		if(RuntimeUtil.isRunningServerMode()) {
			return;
		}
		if(RuntimeUtil.isPremiumAvailable()) {
			return;
		}
		// 事前に広告保存情報がある場合は広告を抑止する
		if(RuntimeUtil.isNotDisplayAdvert()) {
			return;
		}
		
		try {
			defaultPRs = new LinkedMap();
			
			// Fills defaultPRs; any exception thrown by the bundled fallback reaches the catch
			// below.
			loadURL(CAMConst.PR_TXT_URL);
			if(defaultPRs.isEmpty()) {
				return;
			}
			
			toolBar = Main.getInstance().getJToolBar();
			
			// The first entry is shown initially; the listener's index also starts at 0, so with
			// three entries the rotations show 0, 1, 2, 0, and so on.
			PRBean bean = (PRBean)defaultPRs.getFirstValue();
			
			// Toolbar order is spacer, ad button, list button.
			toolBar.add(getNUllBotton());
			prButton = getPRButton(bean);
			toolBar.add(prButton);
			toolBar.add(getPullButton());
			
			// Registered only after the buttons exist, so the listener never sees a null prButton
			// or toolBar.
			Main.getInstance().addWindowListener(new PCControlListner());
		} catch(Exception e) {
			// A failure is only logged, and the advert is simply not (or only partly) shown.
			LoggerMan.getLogger().warning(e.toString());
		}
	}
	
	/**
	 * Rotates the ad button to the next entry on each window deactivation, throttled by prNewTime
	 * and interval (seconds).
	 */
	private static final class PCControlListner extends WindowAdapter{
		private int index = 0;
		private int interval = 30;
		
		@Override
		public void windowDeactivated(WindowEvent e) {
			// When the server is available, the button is removed instead of rotated, and this
			// repeats on every later deactivation.
			if(UserManager.isServerAvailable()) {
				toolBar.remove(prButton);
				return;
			}
			
            long nowTime = System.currentTimeMillis();
            // Integer seconds: 29,900 ms since the last change gives 29, which is under 30, so
            // nothing changes.
            if((nowTime - prNewTime) / 1000 < interval) {
                return ;
            }
            prNewTime = nowTime;
			
			// Wraps the index back to the first entry after the last one.
			if(index >= defaultPRs.size()) {
				index = 0;
			}
			PRBean bean = (PRBean)defaultPRs.getValue(index);
			
			prButton.setText(bean.title);
			prButton.setIcon(ImageRegistry.getImageIcon("pr" + bean.kbn + ".gif"));
			index ++;
		}
	}
	
	/**
	 * The bean parameter only sets the initial text and icon; the handlers below look the entry up
	 * by the current text, because rotation changes it.
	 */
	private static JButton getPRButton(final PRBean bean) {
		final JButton button = new JButton(bean.title);
		button.setBorderPainted(false);
		
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				PRBean bean = (PRBean)defaultPRs.get(button.getText());
				UIUtils.openBrowser(CAMConst.PR_URL + bean.url);
			}
		});
		
		button.addMouseListener(new MouseAdapter(){
			// Volatile because the delayed popup thread reads it while mouse events set it.
			volatile boolean isShow = false;
			
			public void mouseEntered(MouseEvent e) {
				button.setCursor(CAMConst.HAND_CURSOR);
				isShow = true;
				// Waits 500 ms on a separate thread and shows the popup only if the pointer is
				// still over the button. Showing it stamps prNewTime, which holds off rotation for
				// 30 seconds.
				new Thread() {
					public void run() {
						final PRBean bean = (PRBean)defaultPRs.get(button.getText());
						// An empty comment (including the "(none)" mapping in addBean) means no
						// popup.
						if(!StringUtil.isExist(bean.comment)) {
							return ;
						}
						
						RuntimeUtils.sleep(500);
						if(isShow) {
			                prNewTime = System.currentTimeMillis();
			            	PR.showComment(button, bean);
						}
					}
				}.start();
			}
			
			public void mouseExited(MouseEvent e) {
				// Hides any popup and clears the timestamp so that the next deactivation rotates
				// immediately.
				isShow = false; 
				button.setCursor(CAMConst.DEFAULT_CURSOR);
				PopupView.viewDispose();
				prNewTime = 0l;
			}
		});
		
		if(RuntimeUtil.isDefaultFontMeirio()) {
			button.setFont(CAMConst.defaultFont12);
		}
		// The icon name comes from kbn: kbn "2" gives "pr2.gif".
		button.setIcon(ImageRegistry.getImageIcon("pr" + bean.kbn + ".gif"));
		
		return button;
	}
	
    /**
     * A 10x10 button that, on each click, builds a fresh popup menu listing every entry in map
     * order; each item opens that entry's URL.
     */
    private static JButton getPullButton() {
    	JButton pullButton = new JButton();
    	pullButton.setBorderPainted(false);
    	pullButton.setPreferredSize(new Dimension(10, 10));
    	pullButton.setIcon(ImageRegistry.getImageIcon("other_options.gif"));
    	pullButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JPopupMenu menu = new JPopupMenu();
				
				Iterator iter = defaultPRs.values().iterator();
				while(iter.hasNext()) {
					PRBean bean = (PRBean)iter.next();
					JMenuItem item = new JMenuItem(bean.title);
					// The tooltip is the comment with its "<br>" tags removed.
					item.setToolTipText(bean.comment.replaceAll("<br>", ""));
					item.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							UIUtils.openBrowser(CAMConst.PR_URL + bean.url);
						}
					});
					menu.add(item);
				}
				
				menu.show(pullButton, 20, 20);
			}
    	});
    	
		return pullButton;
    }
    
    private static void showComment(JButton button, PRBean bean) {
        // Popup font size is 12 on Windows Vista and above, otherwise 13.
        int popupFontSize =  (RuntimeUtils.isWindowsVistaAbove()) ? 
        		12 : 13;
        
        PopupView.show(
        		button, 
        		bean.comment, 
        		20, 20, 
        		380,
        		popupFontSize,
        		CalendarCst.COLOR_SAT_BACK,
        		null,
        		false);
    }
    
    /**
     * ＰＲボタン左端のスペーサ代用ボタン
     */
	private static JButton getNUllBotton() {
		// The full-width space gives the button content, and disabling it means it reacts to no
		// clicks.
		JButton nullL = new JButton("　");
		nullL.setBorder(null);
		nullL.setEnabled(false);
		nullL.setPreferredSize(new Dimension(50, 20));
		return nullL;
	}
	
	/**
	 * Reads entries from the URL. On any Throwable it falls back to the bundled pr.txt, but only
	 * if nothing was added yet, so entries already loaded from the remote file are kept.
	 */
	private static void loadURL(String urlpath) throws Exception {
		HttpURLConnection con = null;
		InputStream is = null;
		try {
			con = HttpClient.getHttpURLConnection(urlpath, CAMConst.TCP_TIMEOUT);
			is = con.getInputStream();
			addBean(is);
			
			con.disconnect();
			
		} catch(Throwable e) {
			// 取得できなかった場合は同梱の pr.txt を読み込む
			if(defaultPRs.isEmpty()) {
				is = PR.class.getResourceAsStream("pr.txt");
				addBean(is);
			}
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch(IOException e) {
				}
			}
		}
	}
	
	/**
	 * Parses the whole stream as CSV into PRBean rows, then stores each row under its title.
	 */
	private static void addBean(InputStream is) throws IOException, Exception, CSVFormatException {
		CSVImport imp = new CSVImport(IOUtil.readStreamByte(is));
		ArrayList list = imp.importCSV(
				new PRBean()
		);
		
		Iterator iter = list.iterator();
		while(iter.hasNext()) {
			PRBean bean = (PRBean)iter.next();
			// Trims the title again, so the map key matches what the button shows.
			bean.title = bean.title.trim();
			// A comment column of "(none)" means no comment; it becomes empty, so hovering shows
			// nothing and the list tooltip is empty.
			if("(none)".equals(bean.comment)) {
				bean.comment = "";
			}
			defaultPRs.put(bean.title, bean);
		}
	}
}
