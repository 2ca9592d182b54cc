/*
 * Registers system-wide hotkeys through the keymaster Provider and ties each one to an application
 * action. The hotkeys are strings read from ApplicationConfig. The actions include bringing the
 * main window forward, opening Fusen windows, and opening the log search, capture and calendar
 * views. addHotKey loads the provider only when first needed, clears earlier registrations and
 * then registers every configured key; destroy clears them again. Stored hotkey strings have the
 * form modifier text, '+', key, for example "Win+Shift+A". getModifier and getKeyCode split such a
 * string, and registerHotKey turns it into a KeyStroke. The available flag and the provider field
 * are shared by all of these methods.
 */
package jp.brisalor.cam.ui.swing.util;

import app.common.ErrorHandler;
import app.util.CollectionsUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import com.tulskiy.keymaster.common.HotKey;
import com.tulskiy.keymaster.common.HotKeyListener;
import com.tulskiy.keymaster.common.Provider;

import java.awt.Point;
import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JWindow;
import javax.swing.KeyStroke;

import jp.brisalor.cam.StartupMessage;
import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ui.swing.BalloonView;
import jp.brisalor.cam.ui.swing.Fusen;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.actions.edit.Capture;
import jp.brisalor.cam.ui.swing.calendar.CalendarUtil;
import jp.brisalor.cam.ui.swing.common.Application;
import jp.brisalor.cam.ui.swing.dialog.FusenListDialog;
import jp.brisalor.cam.ui.swing.dialog.SearchLogDialog;
import jp.brisalor.cam.util.ClipboardUtil;
import jp.brisalor.cam.util.WindowHandle;

public class HotKeyUtil {

	/**
	 * Modifier choices as offered to the user. Entry 0 stands for no modifier, which available()
	 * and getModifier rely on. registerHotKey maps the words Win, Cmd, Ctrl, Shift and Alt in
	 * these entries to KeyStroke modifier names.
	 */
	public static String[] modifiers = {"なし", "Win", "Win+Shift", "Win+Ctrl", "Ctrl+Alt", "Ctrl+Shift", "Alt+Shift"};
	private static ApplicationConfig config = ApplicationConfig.getInstance();

	/**
	 * True only after loadHotkeyLib has set provider. registerHotKey clears it on any failure, so
	 * the next addHotKey call loads the provider again.
	 */
	private static boolean available = false;

	static {
		// On macOS the list is replaced, so a saved value such as "Win+Shift" matches no entry
		// here and getModifier falls back to entry 0.
		if( RuntimeUtils.isMac() ){
			modifiers = new String[]{"なし", "Cmd", "Cmd+Ctrl", "Cmd+Shift", "Alt+Ctrl"};
		}
	}

	public static void addHotKey(){
		// Returns early when none of the twelve hotkeys is configured, so the library is never
		// loaded in that case.
		if( !isHotkeySetting() ){
			return;
		}
		if(!available){
			loadHotkeyLib();
			if(!available){
				return;
			}
		}

		// Drops keys registered by an earlier call, so a repeated addHotKey starts from an empty
		// set.
		provider.reset();

		registerHotKey( config.getMainActiveHotkey(), new HotKeyListener(){
			public void onHotKey(HotKey hotKey) {
				int state = Main.getInstance().getExtendedState();
				// Toggles: it brings the main window forward when the window is minimized or
				// unfocused, and otherwise calls applicationClosing(null).
				if( state==JFrame.ICONIFIED || !Application.getMainWindow().isFocused() ){
					Main.active();
					Main.activeAfter();
				}else{
					Main.getInstance().applicationClosing(null);
				}
			};
		} );

		registerHotKey( config.getFusenNewHotkey(), new HotKeyListener(){
			public void onHotKey(HotKey hotKey) {
				try {
					// Clipboard files take priority: text is read only when no file list is
					// present. With neither text nor files, an empty note opens through showNew.
					List list = ClipboardUtil.getClipboadFileList();
					String s = "";
					if( !CollectionsUtil.isExist(list) ){
						s = ClipboardUtil.getClipboadString();
					}

					if( !StringUtil.isExist(s) && !CollectionsUtil.isExist(list) ){
						Fusen.showNew();
					}else{
						Message message = new Message();
						message.createID(2);
						message.setMessage(s);

						for( Iterator itr = list.iterator(); itr.hasNext(); ){
							File file = (File) itr.next();
							message.addAttachment(file);
						}
						// A note built from clipboard content opens at the location of the shared
						// frame commonf.
						Point p = commonf.getLocation();
						Fusen.show(message, (int)p.getX(), (int)p.getY(), false);
					}
				} catch (Exception e) {
					ErrorHandler.dispose(e);
				}
			};
		} );

		registerHotKey( config.getFusenToFrontHotkey(), new HotKeyListener(){
			public void onHotKey(HotKey hotKey) {
				if(Fusen.isFusenVisible){
					// When notes are already visible, the allVisibleHotkey call is wrapped by
					// showing a temporary JWindow and disposing it right after.
					JWindow w = new JWindow();
					w.setVisible(true);
					Fusen.allVisibleHotkey();
					w.setVisible(false);
					w.dispose();
				}else{
					Fusen.allVisibleHotkey();
				}
			};
		} );

		registerHotKey( config.getFusenListHotkey(), new HotKeyListener(){
			public void onHotKey(HotKey hotKey) {
				FusenListDialog d = new FusenListDialog(JOptionPane.getRootFrame(), false);
				d.initialize();
				WindowHandle.active(d);
			};
		} );

		registerHotKey( config.getSearchLogHotkey(), new HotKeyListener(){
			public void onHotKey(HotKey hotKey) {
				SearchLogDialog dialog = new SearchLogDialog(JOptionPane.getRootFrame(), false);
				dialog.setTitle("ログ検索");
				dialog.initialize();
				// Runs the search at once, so the dialog opens with results.
				dialog.executeButtonPerformed(null);
				WindowHandle.active(dialog);
			};
		} );

		registerHotKey( config.getCaptureHotkey(), new HotKeyListener(){
			public void onHotKey(HotKey hotKey) {
				// The three capture hotkeys differ only in the argument passed to
				// createCaptureDialog.
				Capture.createCaptureDialog(0);
			};
		} );
		registerHotKey( config.getCaptureCopyHotkey(), new HotKeyListener(){
			public void onHotKey(HotKey hotKey) {
				Capture.createCaptureDialog(1);
			};
		} );
		registerHotKey( config.getCaptureCreateFusenHotkey(), new HotKeyListener(){
			public void onHotKey(HotKey hotKey) {
				Capture.createCaptureDialog(2);
			};
		} );

		registerHotKey( config.getBalloonDeleteHotkey(), new HotKeyListener(){
			public void onHotKey(HotKey hotKey) {
				BalloonView.removeAllBallon();
				TaskTrayUtil.replaceImageWithDelete(Main.getTryIcon());
			};
		} );

		registerHotKey( config.getCreateNewCalHotkey(), new HotKeyListener(){
			public void onHotKey(HotKey hotKey) {
				CalendarUtil.createNewCal(0);
			};
		} );

		registerHotKey( config.getSimpleCalHotkey(), new HotKeyListener(){
			public void onHotKey(HotKey hotKey) {
				CalendarUtil.showSimpleCal();
			};
		} );

		registerHotKey( config.getListCalHotkey(), new HotKeyListener(){
			public void onHotKey(HotKey hotKey) {
				CalendarUtil.showListCal();
			};
		} );
	}

	public static boolean available(String modifier){
		return !modifiers[0].equals(modifier);
	}

	/**
	 * Expects a value that contains '+', and the text before the last '+' must equal a modifiers
	 * entry. Example: "Ctrl+Alt+F1" gives the prefix "Ctrl+Alt", which is returned. An unknown
	 * prefix or empty input yields entry 0.
	 */
	public static String getModifier(String modifierAndKeyCode){
		if( !StringUtil.isExist(modifierAndKeyCode) ){
			return modifiers[0];
		}
		String prefix = modifierAndKeyCode.substring(0, modifierAndKeyCode.lastIndexOf("+"));
		for( int i=0; i<modifiers.length; i++ ){
			if( prefix.equals(modifiers[i]) ){
				return modifiers[i];
			}
		}
		return modifiers[0];
	}

	/**
	 * Uses the same prefix match as getModifier, then removes the modifier text and the '+' signs,
	 * so "Win+Shift+A" gives "A". Empty input gives "", and an unmatched prefix gives "A".
	 */
	public static String getKeyCode(String modifierAndKeyCode){
		if( !StringUtil.isExist(modifierAndKeyCode) ){
			return "";
		}
		String prefix = modifierAndKeyCode.substring(0, modifierAndKeyCode.lastIndexOf("+"));
		for( int i=0; i<modifiers.length; i++ ){
			if( prefix.equals(modifiers[i]) ){
				String s = StringUtil.replace(modifierAndKeyCode, modifiers[i], "");
				s = StringUtil.replace(s, "+", "");
				return s;
			}
		}
		return "A";
	}

	/**
	 * Does nothing when the provider was never loaded. An error from reset is reported and not
	 * rethrown.
	 */
	public static void destroy(){
		if(provider==null){
			return;
		}
		try {
			provider.reset();
		} catch (Throwable e) {
			ErrorHandler.dispose(e);
		}
	}

	/**
	 * Empty values are skipped. "Win+Shift+A" becomes "Win Shift A" and then "meta shift A", the
	 * text form that KeyStroke.getKeyStroke(String) parses. Any failure is reported and marks the
	 * library unavailable, while the remaining keys in addHotKey still try to register.
	 */
	private static void registerHotKey(String modifierAndKeyCode, HotKeyListener listener){
		try {
			if(!StringUtil.isExist(modifierAndKeyCode)){
				return;
			}
			String key = modifierAndKeyCode.replace("+", " ");

			key = key.replace("Win", "meta");
			key = key.replace("Cmd", "meta");
			key = key.replace("Ctrl", "ctrl");
			key = key.replace("Shift", "shift");
			key = key.replace("Alt", "alt");

			provider.register(KeyStroke.getKeyStroke(key), listener);

		} catch (Throwable e) {
			available = false;
			ErrorHandler.dispose(e);
		}
	}

	private static void loadHotkeyLib(){
		try {
			// With the Swing event queue in use, listeners run on the Swing event thread, where
			// they build and show windows.
			provider = Provider.getCurrentProvider(true);
			provider.setUseSwingEventQueue(true);
			available = true;
		}catch(NoClassDefFoundError e){
			StartupMessage.addNewFeatureMessage("Hotkeyを利用する場合は、ライブラリ更新のため\nCAMを再起動お願いします。");
		} catch (Throwable e) {
			ErrorHandler.dispose(e);
		}
	}

	/**
	 * Must check the same config getters that addHotKey registers. A key left out here would not
	 * cause the library to load when it is the only one set.
	 */
	private static boolean isHotkeySetting() {
		if( StringUtil.isExist( config.getMainActiveHotkey() ) ){
			return true;
		}
		if( StringUtil.isExist( config.getFusenNewHotkey() ) ){
			return true;
		}
		if( StringUtil.isExist( config.getFusenToFrontHotkey() ) ){
			return true;
		}
		if( StringUtil.isExist( config.getFusenListHotkey() ) ){
			return true;
		}
		if( StringUtil.isExist( config.getSearchLogHotkey() ) ){
			return true;
		}
		if( StringUtil.isExist( config.getCaptureHotkey() ) ){
			return true;
		}
		if( StringUtil.isExist( config.getCaptureCopyHotkey() ) ){
			return true;
		}
		if( StringUtil.isExist( config.getCaptureCreateFusenHotkey() ) ){
			return true;
		}
		if( StringUtil.isExist( config.getBalloonDeleteHotkey() ) ){
			return true;
		}
		if( StringUtil.isExist( config.getCreateNewCalHotkey() ) ){
			return true;
		}
		if( StringUtil.isExist( config.getSimpleCalHotkey() ) ){
			return true;
		}
		if( StringUtil.isExist( config.getListCalHotkey() ) ){
			return true;
		}
		return false;
	}

	/**
	 * Null until loadHotkeyLib succeeds. addHotKey calls reset only once available is true, and
	 * available is set only after this field is assigned.
	 */
	private static Provider provider;

	/**
	 * Its location positions new notes created by the clipboard hotkey.
	 */
	private static JFrame commonf = CAMConst.commonFrame;

} // end of HotKeyUtil
