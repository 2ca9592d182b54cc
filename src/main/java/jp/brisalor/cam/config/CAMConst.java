/*
 * Holds the client's shared settings and UI resources as static fields: retry and timeout values,
 * frame names, page addresses, message texts, colours, fonts, cursors, borders, file-name suffixes
 * and date patterns. Several fields are computed when the class is initialized, from
 * ApplicationConfig's default font name and size and its getAgentNum value, so ApplicationConfig
 * must be usable before the first non-constant field here is read. Initialization also builds one
 * shared JFrame and, when RuntimeUtils.isWindowsVistaAbove is true, swaps in a different comment
 * font. Static final String literals are compile-time constants copied into callers, so reading
 * only those does not initialize the class.
 */
package jp.brisalor.cam.config;

import app.util.RuntimeUtils;

import images.ImageRegistry;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.border.Border;

public class CAMConst {
    /** CAMServer通信リトライ回数 */
	public static int limit = 2;
	
	/*	TCP通信タイムアウト時間*/
	public static long timeout = 7*1000;

    /**
     * Derived once at class initialization: 7*1000 / 1000 gives 7. Assigning timeout later does
     * not update this value, so code that changes one must set the other too.
     */
    public static int timeoutSec = (int)(timeout/1000);
    /** for TCP read timeout */
    public static int TCP_READ_TIMEOUT = 20000;
    public static int TCP_TIMEOUT = 10000;
    /** ファイルダウンロード用のタイムアウト */
    public static int TCP_DOWNLOAD_TIMEOUT = 60000;


	
	public static final String FREE_ADDRESS_HOST = "_FAH_";

	
	/*	フレーム名称*/
	public static final String MESSENGER_NAME ="メッセンジャー";
	public static final String CHAT_NAME ="チャット";
	public static final String COMMON_CHAT_NAME ="共有チャット";
	public static final String CALENDAR_PANE_NAME ="カレンダー";
	
	// ドキュメント管理
	public static final String BALLOON_NAME_DOC_SHARE ="文書管理";
	/*	リンク用URL*/
	public static final String applicationURL ="http://app-site.example/";
	/**
	 * Each address is a fixed literal, so moving the site means editing every entry here and also
	 * the addresses written inside the message texts further down.
	 */
	public static final String downloadURL ="http://app-site.example/blog-entry-4.html";
	public static final String updateHistoryURL ="http://app-site.example/blog-entry-2.html";
	public static final String helpURL ="http://app-site.example/blog-entry-3.html";
	public static final String helpIconURL ="http://app-site.example/blog-entry-62.html";
	public static final String startURL ="http://app-site.example/blog-entry-12.html";
	public static final String messengerURL ="http://app-site.example/blog-entry-14.html";
	public static final String logReferURL ="http://app-site.example/blog-entry-16.html";
	public static final String chatURL ="http://app-site.example/blog-entry-13.html";
	public static final String fusenHelpURL ="http://app-site.example/blog-entry-54.html";
	public static final String calendarHelpURL ="http://app-site.example/blog-entry-84.html";
	public static final String shortcutKeyURL ="http://app-site.example/blog-entry-85.html";
	public static final String tipsURL ="http://app-site.example/blog-entry-115.html";
	
	public static final String premiumLicenceURL ="http://app-site.example/blog-entry-121.html#premium";
	public static final String licenceURL ="http://app-site.example/blog-entry-106.html#license";

	/**
	 * BusinessPremiumTag below puts this address into an HTML anchor, so both change together.
	 */
	public static final String PR_CAMServerURL ="http://app-site.example/blog-entry-98.html#CAMServer";
	/** ビジネスプレミアム(CAMServer)案内のリンク */
	public static final String BusinessPremiumTag = "<u><a href=\"" + PR_CAMServerURL + "\">ビジネスプレミアム</a></u> (CAMServer) で制限なくご利用いただけます。";

	public static final String getpURL ="http://ax5.www.infoseek.co.jp/bin/logo?LOGO_ID";
	/**
	 * Not final, unlike applicationURL, which holds the same literal, so this one can be
	 * reassigned while the program runs.
	 */
	public static String camhomeURL = "http://app-site.example/";

	
	/** PR_CAM用のURL */
	public static String PR_URL = "http://files-host.example/cam_info/pr.html?";
	public static String PR_TXT_URL = "http://files-host.example/cam_info/pr.txt";
	
	/** 対面招待の場合 */
	public static String INVITE_URL = "http://files-host.example/html/invite.html?";
	/** インターネット経由招待の場合 */
	public static String INVITE_IPMSG = "INVITEIPMSG_";
	/** お知らせ用招待の場合 */
	public static String NOTICE_INVITE_URL = "http://files-host.example/html/grant.html?id=" + ApplicationConfig.getInstance().getAgentNum() + "&date=";

	/* バージョンアップURL */
	public static String autoVerUpCAMURL = "http://files-host.example/autoVerUp/cam.zip";
	public static String autoVerUpSRVURL = "http://files-host.example/autoVerUp/camserver.zip";
	
	/* syslibディレクトリ（ライブラリ用）	*/
	public static String syslibDir	 = "http://files-host.example/dwn_dad09ereik/syslib/";

	/** プロパティファイル取得URL */
	public static final String propertiesURL1 = "http://files-host.example/cam_info/properties.txt";
	/**
	 * Same file name as propertiesURL1 on another host; propertiesURL_test points at a local file
	 * URL instead.
	 */
	public static final String propertiesURL2 = "http://mirror-host.example/cam/properties.txt";
	public static final String propertiesURL_test = "file:///C:/apps/0-app/java/temp/prop/properties.txt"; 
	public static final String jreInstURL = "http://app-site.example/blog-entry-25.html";
	public static final String mail = "http://files-host.example/js/redirect.html?mail";
	public static final String criticalReport = "http://form1.fc2.com/form/?id=FORM_ID";
	public static final String bbsURL = "http://bbs-board.example/";


	
	/**
	 * Reused as the last line of fileDownloadHelpMsg.
	 */
	public static final String ctrlCClipMsg = "※この情報は、選択後Ctrl+Cでクリップボードへコピーされます。";
	public static final String fileDownloadHelpMsg = "\n必要な場合、もう一度相手側と送受信処理をし直す必要があります。\n"
			+ "\n※エラーになる原因は以下を参照してください。\nhttp://app-site.example/blog-entry-17.html#error\n"
			+ ctrlCClipMsg;

	/**
	 * Newline-separated text with two numbered options; unlike the neighbouring messages it is not
	 * final and can be replaced at runtime.
	 */
	public static String premiumMsg = "この機能はプレミアム機能です。次の方法で利用可能です\n"
        + "(充実したサービス提供のため検討頂けますと幸いです)\n"
        + "\n"
        + "1．CAMServer を導入する\n"
        + "　http://app-site.example/blog-entry-98.html#CAMServer\n"
        + "2．Chat&Messenger のプレミアムライセンスを購入する\n"
        + "　http://app-site.example/blog-entry-121.html#premium\n";
  
	
	/*	初期フォントサイズ	*/
	public static int defaultFontSize	= ApplicationConfig.getInstance().getDefaultFontSize();
	/**
	 * Must be declared before the Font fields below, because static initializers run in source
	 * order and would otherwise see null; the fonts are built from this value once, so later
	 * configuration changes do not reach them.
	 */
	public static String defaultFontName	= ApplicationConfig.getInstance().getDefaultFontName();
	
	/*	非アクティブキャプションバー色			*/
	public static Color inactiveCaptionColor = new Color(229, 236, 251);
	
	/*	デスクトップ背景色			*/
	public static Color desktopColor=new Color(0,78,152);
	
	/*	エラー色			*/
	public static Color errorColor=new Color(255,215,239);
	
	/* 付箋紙ペイン背景色		*/
	public final static Color fusenColor = new Color(250,250,215);
	/* 枠線色					*/
	public final static Color boderColor = new Color(0,70,213);
	/* オレンジ色					*/
	public final static Color orangeColor = new Color(255,204,204);
	/* ピンク色					*/
	public final static Color pinkColor = new Color(255, 218, 224,125);
	/* 薄いグレー */
	public final static Color lightGray = new Color(240, 240, 240);
	/* リンク色 */
	public final static Color linkColor = new Color(0, 102, 204);
	
	/*	デフォルトフォント			*/
	public static Font defaultFont = new Font(defaultFontName,Font.PLAIN,defaultFontSize);
	public static Font defaultFont9 = new Font(defaultFontName, Font.PLAIN, 9);
	public static Font defaultFont10 = new Font(defaultFontName, Font.PLAIN, 10);
	public static Font defaultFont11 = new Font(defaultFontName, Font.PLAIN, 11);
	public static Font defaultFont12 = new Font(defaultFontName, Font.PLAIN, 12);
	public static Font defaultFont13 = new Font(defaultFontName, Font.PLAIN, 13);
	public static Font defaultFont14 = new Font(defaultFontName, Font.PLAIN, 14);
	
	/**
	 * Replaced by defaultFont10 in the static block below when RuntimeUtils.isWindowsVistaAbove is
	 * true, so on those systems both names refer to the same Font object.
	 */
	public static Font commentFont=new java.awt.Font(defaultFontName, Font.PLAIN, 11);
	public static Font boldFont=new Font(defaultFontName, Font.BOLD, 14);
	/** チャット用フォント		*/
	public static Font dialogFont12=new java.awt.Font("ＭＳ Ｐゴシック", Font.PLAIN, 12);
	public static Font dialogFont13=new java.awt.Font("ＭＳ Ｐゴシック", Font.PLAIN, 13);
	public static Font gothicUB=new java.awt.Font("HGP創英角ｺﾞｼｯｸUB", Font.PLAIN, 14);
	public static Font ptmonoB14=new Font("PT Mono", Font.BOLD, 14);

	public final static Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	public final static Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	
	public final static Cursor NW_RESIZE_CURSOR = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
	public final static Cursor N_RESIZE_CURSOR = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
	public final static Cursor E_RESIZE_CURSOR = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
	public final static Cursor W_RESIZE_CURSOR = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
	public final static Cursor S_RESIZE_CURSOR = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
	public final static Cursor MOVE_CURSOR = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
	public final static Cursor CROSSHAIR_CURSOR = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	
	/**
	 * Empty padding of 3, 5, 7 and 10 pixels on every side, shared as single instances.
	 */
	public static Border emptyBorder3 = BorderFactory.createEmptyBorder(3, 3, 3, 3);
	public static Border emptyBorder5 = BorderFactory.createEmptyBorder(5, 5, 5, 5);
	public static Border emptyBorder7 = BorderFactory.createEmptyBorder(7, 7, 7, 7);
	public static Border emptyBorder10 = BorderFactory.createEmptyBorder(10, 10, 10, 10);
	
	public final static String ENCRYPT_FILE_SUFFIX = ".encryptcam";
	/** プレミアムライセンスファイル名 */
	public final static String PREMIUM_FILE_NAME = "premium.cam";
	/** ドキュメント共有nameプロバティ値 */
	public static final String DOCSHARE_MESSAGE_NAME = "DocShareMessage";
	/**
	 * Looked up through ImageRegistry during class initialization, so that lookup runs even when
	 * only other fields are used.
	 */
	public final static ImageIcon DOC_SHARE_ICON = ImageRegistry.getImageIcon("docshare.png");

	/**
	 * Built during class initialization and not made visible in this class; the static block below
	 * centres it on screen by passing null to setLocationRelativeTo.
	 */
	public final static JFrame commonFrame = new JFrame();
    	public final static String CAMSERVER_SERVICE_NAME = "CAMServerService";
    	static {
		commonFrame.setLocationRelativeTo(null);
    	}
	static {
	    // Runs after commentFont and defaultFont10 are assigned, because static initializers
	    // execute in source order.
	    if (RuntimeUtils.isWindowsVistaAbove()) {
	        commentFont = defaultFont10;
	    }
	}

	/**
	 * HH is a 24-hour clock, MM the month and mm the minutes; PANEL_TIME_FORMAT drops the year and
	 * seconds.
	 */
	public static final String FORMAT_DATE_TIME = "yyyy/MM/dd HH:mm:ss";
	public static final String PANEL_TIME_FORMAT = "MM/dd HH:mm";
	/**
	 * Format string with one %s slot: a value X gives "(Created X)".
	 */
	public static final String LOG_CREATED_IDENTIFIER = "(Created %s)";
}
