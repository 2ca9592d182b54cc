/*
 * Starts the desktop client. main copies launch arguments and an ini file into system properties,
 * checks the Java version, builds the Main UI object and may move the working directory to a fixed
 * folder under user.home. If an argument names an attach path or matches the call URL scheme,
 * execCmd hands it off and the process exits without showing the UI. Otherwise it shows an
 * optional splash, configures logging, initializes the UI, runs Startup.startCAM and finally
 * disposes the splash. Any Throwable during this sequence shows a critical dialog and exits.
 */
package jp.brisalor.cam.boot;

import app.util.BeanUtil;
import app.util.IOUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.logging.LoggerMan;

import java.awt.Component;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JWindow;

import jp.brisalor.cam.AttacheContextMenu;
import jp.brisalor.cam.Startup;
import jp.brisalor.cam.config.CAMIniFile;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.util.Mac;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * 通常クライアント起動用 ブートストラップ
 */
public class Bootstrap {

    public static void main(String[] args) {
    	
        // setArgs runs first so that argument and cam.ini properties such as cam.showSplash exist
        // before showSplash reads them. setWorkSpacePath must come before
        // LoggerMan.defaultConfiguration because it rewrites LoggerMan.logdir.
        try {
            // 翻訳の JavaFX は GTK3 のみ。AWT が先に GTK2 を読むと JavaFX が起動できないため揃える
            System.setProperty("jdk.gtk.version", "3");
            //**********************************
            //起動の引数をシステムプロパティーに設定
            //**********************************
            setArgs(args);
            
            //**********************************
            //JREバージョン確認
            //**********************************
            String msg = confirmJREVersion();
            // confirmJREVersion returns null when the running version passes. Any other value is
            // the notice text, which is shown before the process exits with status 0.
            if(msg != null){
            	showInfoText(msg,"JREのバージョンをご確認ください。");
                System.exit(0);
            }
            
            //**********************************
            //UIフレーム作成
            //**********************************
            Main main = new Main();
            
            //**********************************
            //OS別ワークスペース設定
            //**********************************
            setWorkSpacePath(main);
            
            //**********************************
            //コマンドモードの場合、UIで処理する（プラグイン経由の場合）
            //**********************************
            if(execCmd(args)){
            	// When execCmd reports the argument handled, this process has done its work and
            	// stops before the splash and the UI start.
            	System.exit(0);
            }
            
            //**********************************
            //スプラッシュスクリーン起動
            //引数に 'cam.showSplash=false' を与えるとスプラッシュを表示させない
            //**********************************
            System.setProperty("java.net.preferIPv4Stack",
                CAMIniFile.getString("java.net.preferIPv4Stack", "true"));
            // The IPv4 preference is read through CAMIniFile with a default of "true" and is set
            // before any networking starts.
            JWindow splashScreen = showSplash();
            
            //**********************************
            //ロガー初期化
            //**********************************
            LoggerMan.defaultConfiguration(RuntimeUtil.isProductionMode());
            
            //**********************************
            //UI初期化
            //**********************************
            main.initialize();
            
            //**********************************
            //起動処理の開始
            //**********************************
            Startup.startCAM();
            
            //**********************************
            //スプラッシュ削除
            //**********************************
            if (splashScreen != null)
                splashScreen.dispose();
        } catch (Throwable e) {
            // Every startup failure, including an Error, ends in a critical dialog and an exit
            // with status 0 rather than a nonzero code.
            e.printStackTrace();
            MsgDialog.showCriticalMsg("起動に失敗しました。", e);
            System.exit(0);
        }
    }

    /**
     * Skips relocation only on Windows when the working directory is not under c:\program files;
     * every other platform always relocates. Relocation sets changeUserDir and workSpacePath, also
     * sets installPath on macOS, creates the sys, temp and config folders, and moves the log paths
     * under the workspace.
     */
    private static void setWorkSpacePath(Main main) {
        String userDir = System.getProperty("user.dir", "");
        // Lower-casing makes the prefix check case-insensitive. For example, C:\Program Files\App
        // becomes c:\program files\app and matches.
        userDir = userDir.toLowerCase();
        if (RuntimeUtils.isWindows() && !userDir.startsWith("c:\\program files")){
            return;
        }
        
        main.changeUserDir = true;
        
        System.out.println("user.dir="+ System.getProperty("user.dir"));
        main.workSpacePath = System.getProperty("user.home") + File.separator + "ChatAndMessenger" + File.separator;
        
        if(RuntimeUtils.isMac()){
        	main.installPath = main.workSpacePath;
        }
        
        // Code that later reads user.dir sees the workspace path instead of the launch directory.
        System.setProperty("user.dir", main.workSpacePath);
        System.out.println(main.workSpacePath);
        
        //ワークスペースおよびテンポラリディレクトリ作成
        IOUtil.mkdirs(main.getWorkSpacePath() + "sys");
        IOUtil.mkdirs(main.getWorkSpacePath() + "temp");
        IOUtil.mkdirs(main.getConfigPath());
        
        //ログファイルパス設定変更
        LoggerMan.logdir = main.getWorkSpacePath() + LoggerMan.logdir;
        // The app log file path is rebuilt from the new logdir so that both values stay
        // consistent.
        LoggerMan.appLogFilePath = LoggerMan.logdir + LoggerMan.appLogFileName;
        
        //jmfライブラリのパスをクラスパスに追加
        System.setProperty("java.class.path",
        		System.getProperty("java.class.path") + File.pathSeparator + main.workSpacePath + "sys" + File.separator + "lib" + File.separator + "jmf");
    }

    //スプラッシュ表示
    private static JWindow showSplash() {

        // No splash is shown when cam.showSplash is "false", under Web Start or when cam.isServer
        // is "true". In those cases null is returned, and main checks for it before disposing.
        if ("false".equals(System.getProperty("cam.showSplash")))
            return null;

        if(isWebStart()){
        	return null;
        }
        if ("true".equals(System.getProperty("cam.isServer")))
            return null;

        final JWindow splashScreen = new JWindow(JOptionPane.getRootFrame());

        // Moving the pointer over the splash closes it early, and main still calls dispose on it
        // later.
        splashScreen.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                splashScreen.dispose();
            }
        });

        // The panel is created by class name through BeanUtil and cast to Component, which holds
        // because SplashScreen extends JPanel.
        splashScreen.getContentPane().add((Component) BeanUtil.newInstance("jp.brisalor.cam.boot.SplashScreen"));

        // 405x116 matches the size that SplashScreen.main uses.
        splashScreen.setSize(405, 116);
        splashScreen.setLocationRelativeTo(null);
        splashScreen.setVisible(true);

        return splashScreen;
    }

    /**
     * 起動の引数を処理
     */
    static void setArgs(String[] args) {

        //**********************************
        //タイムゾーンを日本に設定
        //**********************************
        if ("JP".equals(System.getProperty("user.country"))
            && (!StringUtil.isExist(System.getProperty("user.timezone"))
            || "GMT".equals(System.getProperty("user.timezone")))) {
            // The timezone is forced only when the country is JP and the timezone is unset or
            // "GMT"; any other explicit timezone is left as it is.
            System.setProperty("user.timezone", "Asia/Tokyo");
        }
        if (StringUtil.isExist(args)) {
            String s = args[0];
            // A numeric first argument is taken as a startup delay in seconds, so "5" sleeps 5000
            // ms. Any exception from the sleep is ignored.
            if (StringUtil.isNumber(s)) {
                try {
                    Thread.sleep(Long.parseLong(s) * 1000);
                } catch (Exception e) {
                }
            }
            try {
                // Every argument, including a delay number, goes through StringUtil.parseKeySet.
                // Each entry that yields a non-empty array becomes a system property, as in
                // cam.showSplash=false.
                for (int i = 0; i < args.length; i++) {
                    String[] ss =
                        StringUtil.parseKeySet(args[i]);
                    if (StringUtil.isExist(ss)){
                        System.setProperty(ss[0], ss[1]);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        //**********************************
        //cam.ini の設定取り込み
        //**********************************
        try {
        	
        	// cam.ini is read relative to the working directory, or from the fixed folder under
        	// user.home under Web Start or on macOS.
        	String file = "cam.ini";
            if(isWebStart() || RuntimeUtils.isMac()){
            	file = System.getProperty("user.home") + File.separator + "ChatAndMessenger" + File.separator + file;
            }
            File f = new File(file);
            // A missing file returns silently, which also skips Mac.setPropertyForMac.
            if(!f.exists()) return;
            
            FileInputStream in = new FileInputStream(f);
            java.util.Properties properties = new Properties();
            properties.load(in);
            in.close();

            // Each ini entry overwrites any system property with the same key, so cam.ini values
            // win over key=value arguments set above.
            for ( Iterator iter = properties.keySet().iterator(); iter.hasNext();) {
                String key = (String) iter.next();
                String val = (String) properties.getProperty(key);
                System.setProperty(key, val);
            }
            
            if(RuntimeUtils.isMac()){
            	//Mac向けプロパティの設定
            	Mac.setPropertyForMac();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    

	/**
	 * JREバージョン確認
	 */
	public static String confirmJREVersion() {
		
		// Returns null when the check passes; otherwise returns a notice that includes the running
		// java.version.
		if(isJava14Above()){
			return null;
		}
		StringBuffer sb = new StringBuffer();
		sb.append("\r\n　");
		sb.append("\r\n　この度は『Chat&Messenger』をご利用頂きありがとうございます。");
		sb.append("\r\n　Chat&Messengerは動作環境としてJRE1.4以上が必要となります。");
		sb.append("\r\n　（※推奨はJRE1.6で全ての機能がご利用になれます。）");
		sb.append("\r\n　ご利用の環境のJREのバージョンは、「" + System.getProperty("java.version") + "」のため");
		sb.append("\r\n　ご利用になれません。");
		sb.append("\r\n　");
		sb.append("\r\n　JRE1.6をインストール後、Chat&Messengerを再起動お願い致します。");
		sb.append("\r\n　尚、Chat&Messengerの以下のサイトでJREのインストール方法を詳しく");
		sb.append("\r\n　詳しく説明していますので確認してください。");
		sb.append("\r\n　http://support.example/blog-entry-25.html");
		sb.append("\r\n　今後ともよろしくお願い致します。");
		sb.append("\r\n　");
		sb.append("\r\n　");
		return sb.toString();
	}
	
    private static boolean isJava14Above() {

    	String version = System.getProperty("java.version");
    	// This is a plain string comparison. "1.6.0_45" is greater than "1.4" at the third
    	// character, while "1.3.1" is less.
    	return( version.compareTo("1.4") >= 0 );
    }
    
    //テキストエリア
    private static JTextArea getMegTxt(String message) {
        // A read-only area with the system control background, so the text looks like a label
        // inside the dialog.
        JTextArea jTextArea = new JTextArea(message);
        jTextArea.setEditable(false);
        jTextArea.setBackground(SystemColor.control);
        jTextArea.setFont(new Font("ＭＳ Ｐゴシック", Font.PLAIN, 13));
        jTextArea.setEditable(false);
        return jTextArea;
    }
    
    //ダイアログ表示
    private static void showInfoText(String message, String title) {
        final JTextArea jTextArea = getMegTxt(message);
        // The dialog is parented to a new, visible, empty frame centred on screen.
        // showMessageDialog is modal, so this call blocks until the user closes it.
        JFrame frame = new JFrame();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        JOptionPane.showMessageDialog(frame, jTextArea, title, JOptionPane.INFORMATION_MESSAGE);
    }
    
    private static boolean isWebStart() {
        // Web Start mode is detected only from the cam.isWebStart property, which setArgs may set
        // from arguments or cam.ini.
        String isWebStart = System.getProperty("cam.isWebStart");
        return "true".equals(isWebStart);
    }
    
    /**
     * UIによるコマンド処理
     */
    private static boolean execCmd(String[] args){
    	
    	// Only the first argument decides the mode. "-attache" passes the second argument to
    	// AttacheContextMenu.onAttache; otherwise a URL matching the call scheme goes to
    	// CallURLScheme.doHandle. Whatever the handler returns decides whether main exits.
    	if(StringUtil.isExist(args)){
    		String s = args[0];
    		if("-attache".equals(s)){
    			String path = args[1];
    			//UIコマンド呼出からAttacheプラグイン起動
    			return AttacheContextMenu.onAttache(path);
    		}
    		//URLスキームからの通話は起動中のクライアントへ渡す
    		if(s.matches("[a-zA-Z][\\w+.-]*://" + CallURLScheme.TYPE + "\\b.*")){
    			return CallURLScheme.doHandle(s);
    		}
    	}
    	// No arguments, or any other first argument, mean normal UI startup.
    	return false;
    }
}
