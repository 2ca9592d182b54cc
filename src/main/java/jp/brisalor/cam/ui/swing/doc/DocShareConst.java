/*
 * Holds shared constants for document sharing: Japanese display labels, document type codes with
 * their DocType objects, access and notification option codes mapped to labels, icon names and
 * loaded icons, server return codes, property keys and encryption key material. The static blocks
 * run once at class load, in the order written, and fill the lookup maps. Some later fields are
 * built from earlier ones; for example, NOTICE_DESC reads NOTICE_MAP, so the order of fields and
 * blocks matters.
 */
package jp.brisalor.cam.ui.swing.doc;

import app.util.EncryptUtil;
import app.util.LinkedMap;

import images.ImageRegistry;

import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class DocShareConst {
	public static final String AVAILABLE_VERSION	= "2.50.45";

	/**
	 * Feature name; the same text is set as the message panel name in DocShareMainPanel.
	 */
	public static final String NAME_DOC_SHARE		= "文書管理";

	/**
	 * Column and field labels are plain Japanese strings used as display text.
	 */
	public static final String NAME_DOC_TYPE			= "形式";
	public static final String NAME_FOLDER				= "フォルダ";
	public static final String NAME_TITLE				= "タイトル";
	public static final String NAME_TOUKOSHA			= "投稿者";
	public static final String NAME_KENSU				= "件数";

	public static final String NAME_UPDATE				= "更新日時";
	public static final String NAME_OPENACL				= "公開設定";
	public static final String NAME_NOTICE				= "通知方法";
	public static final String NAME_CREATE_DATE			= "投稿日時";

	public static final String NAME_READ_TIME			= "閲覧記録";
	public static final String NAME_TRASH				= "ゴミ箱";
	public static final String NAME_TEMPL_TREENODE		= "[テンプレート]";

	/** 文書更新(データ追加操作) */
	public static final int UPD_OPE_INPUT				= 0;
	/** 文書更新(配布閲覧記録操作) */
	public static final int UPD_OPE_READTIME			= 1;
	/** 文書更新(文書情報変更操作) */
	public static final int UPD_OPE_CHANGE				= 2;
	/** 文書更新(文書削除操作) */
	public static final int UPD_OPE_DELETE				= 3;
	/** 文書更新(文書追跡操作) */
	public static final int UPD_OPE_FOLLOW				= 4;
	/** 文書更新(Comment追加操作) */
	public static final int UPD_OPE_COMMENT				= 5;

	public final static int FOLLOW_TEMPORARY_ID			= 0; // 追跡一時文書採番ID

	/* 長期保管文書プリフェックス */
	public final static String LONGTERM_DOC_PREFFIX		= "LONGTERM_";
	/* 更新された文書プリフェックス */
	public final static String RENEWED_DOCS_PREFFIX		= "RENEWED_";
	/* 長期保管文書日付フォーマット */
	public final static String LONGTERM_DOC_FORMAT		= "yyyy";
	/* 更新された文書日付フォーマット */
	public final static String RENEWED_DOCS_FORMAT		= "yyyyMM";

	/**
	 * Help text is joined with "\n" and covers only the first four types, matching the entries put
	 * into DOC_TYPE_MAP.
	 */
	public static String DOC_TYPE_DESC					= ""
			+ "・通常文書・・・通常の文書を公開設定、パスワード設定を行い登録できます。\n"
			+ "　　　　　　　　直近2年分がリストに初期表示され、過去分の閲覧は改ページが必要です。\n"
			+ "・お知らせ・・・「通常文書」と同じですが、直近2カ月分がリストに初期表示され、\n"
			+ "　　　　　　　　過去分の閲覧は改ページが必要です。\n"
			+ "・掲示板　・・・「お知らせ」に、掲示板機能が追加され、他のユーザがフォローを投稿できます。\n"
			+ "・回覧板　・・・「お知らせ」に、回覧版機能が追加され、投稿内容の閲覧状態をユーザ毎に確認でき、\n"
			+ "　　　　　　　　 コメント内容も共有できます。\n";

	/**
	 * Type codes are the digit strings "0" to "6" and serve as keys for DOC_TYPE_MAP and
	 * DOC_TYPE_NAME_MAP.
	 */
	public static final String DOC_TYPE_DOC							= "0";
	public static final String DOC_TYPE_INFO						= "1";
	public static final String DOC_TYPE_BBS							= "2";
	public static final String DOC_TYPE_CIRCULAR					= "3";
	public static final String DOC_TYPE_FILESHARE					= "4";
	public static final String DOC_TYPE_QUESTIONNAIRE				= "5";
	public static final String DOC_TYPE_SCHEDULEADJUST				= "6";

	/**
	 * Each DocType pairs a code with its label; the static block below reads its type and name
	 * fields.
	 */
	public static DocType typeDOC									= new DocType(DOC_TYPE_DOC, "通常文書");
	public static DocType typeInfo									= new DocType(DOC_TYPE_INFO, "お知らせ");
	public static DocType typeBBS									= new DocType(DOC_TYPE_BBS, "掲示板");
	public static DocType typeCircular								= new DocType(DOC_TYPE_CIRCULAR, "回覧版");
	public static DocType typeFileShare								= new DocType(DOC_TYPE_FILESHARE, "ファイル管理");
	public static DocType typeQuestionnaire							= new DocType(DOC_TYPE_QUESTIONNAIRE, "アンケート形式");
	public static DocType typeScheduleAdjust						= new DocType(DOC_TYPE_SCHEDULEADJUST, "日程調整");

	/**
	 * Both maps are keyed by type code, but only codes "0" to "3" are put into them, so codes "4",
	 * "5" and "6" have no entry.
	 */
	public static LinkedMap DOC_TYPE_MAP							= new LinkedMap();
	public static LinkedMap DOC_TYPE_NAME_MAP						= new LinkedMap();
	static {
		// 文書タイプを登録
		// ファイル管理以降はここには登録しない
		DOC_TYPE_MAP.put(typeDOC.type, typeDOC);
		DOC_TYPE_MAP.put(typeInfo.type, typeInfo);
		DOC_TYPE_MAP.put(typeBBS.type, typeBBS);
		DOC_TYPE_MAP.put(typeCircular.type, typeCircular);

		// 文書タイプ名を登録
		DOC_TYPE_NAME_MAP.put(typeDOC.type, typeDOC.name);
		DOC_TYPE_NAME_MAP.put(typeInfo.type, typeInfo.name);
		DOC_TYPE_NAME_MAP.put(typeBBS.type, typeBBS.name);
		DOC_TYPE_NAME_MAP.put(typeCircular.type, typeCircular.name);
	}

	/**
	 * Access codes "0" to "2" are keys into OPENACL_MAP.
	 */
	public static String OPENACL_ALL								= "0";
	public static String OPENACL_GROUP								= "1";
	public static String OPENACL_USER								= "2";
	/**
	 * A Properties map from access code to display label; get returns Object, so callers must cast
	 * to get a String.
	 */
	public static Properties OPENACL_MAP							= new Properties();
	static {
		OPENACL_MAP.put(OPENACL_ALL, "全員に公開");
		OPENACL_MAP.put(OPENACL_GROUP, "グループ指定");
		OPENACL_MAP.put(OPENACL_USER, "ユーザ指定");
	}

	/**
	 * Notification codes "0" to "3" are keys into NOTICE_MAP.
	 */
	public static String NOTICE_INSTANCY							= "0";
	public static String NOTICE_PERIODIC							= "1";
	public static String NOTICE_NO									= "2";
	public static String NOTICE_INSTANCY_NO							= "3";
	public static Properties NOTICE_MAP								= new Properties();
	static {
		NOTICE_MAP.put(NOTICE_INSTANCY, "即時通知");
		NOTICE_MAP.put(NOTICE_PERIODIC, "起動時、最新表示時に通知");
		NOTICE_MAP.put(NOTICE_NO, "通知しない");
		NOTICE_MAP.put(NOTICE_INSTANCY_NO, "通知なしで即時更新");
	}

	/**
	 * Built at class load from the NOTICE_MAP labels, so it relies on the static block above
	 * having run first; if this field were moved above that block, each get would return null and
	 * the text would read "・null".
	 */
	public static String NOTICE_DESC			= ""
			+ "投稿した内容を各ユーザへ更新する方法を選択できます。\n\n"
			+ "・" + NOTICE_MAP.get(NOTICE_INSTANCY) + "\n"
			+ "　　投稿完了後、各ユーザへ即時バルーンが表示され通知されます。\n"
			+ "・" + NOTICE_MAP.get(NOTICE_PERIODIC) + "\n"
			+ "　　起動時、最新表示時、また2時間に一度のリフレッシュ時、\n"
			+ "　　各ユーザは新規投稿の有無を確認します。\n"
			+ "　　新規投稿がある場合バルーンが表示され通知されます。\n"
			+ "・" + NOTICE_MAP.get(NOTICE_NO) + "\n"
			+ "　　バルーンでの通知は一切行いません。\n"
			+ "・" + NOTICE_MAP.get(NOTICE_INSTANCY_NO) + "\n"
			+ "　　バルーンでの通知は一切行いませんが、各ユーザへは即時更新します。\n"
			+ "";

	/**
	 * Only file names; unlike the icons below, these are not loaded here.
	 */
	public static final String ICON_DOC_SHARE_FOLLOW 		= "panel-DocShare-follow.gif";
	public static final String ICON_DOC_SHARE_EDIT			= "panel-DocShare-edit.gif";
	public static final String ICON_DOC_SHARE_ETC			= "panel-DocShare-etc.gif";
	public static final String ICON_DOC_SHARE_INFO			= "panel-DocShare-info.gif";
	public static final String ICON_DOC_SHARE_DELETE		= "panel-DocShare-trash.gif";
	public static final String ICON_DOC_SHARE_CIRCULAR_CONFIRM	= "panel-DocShare-confirm.gif";
	/**
	 * These icons are loaded once through ImageRegistry in the static block at class load.
	 */
	public static Icon docshare_pageIcon;
	public static Icon docshare_page_keyIcon;
	public static Icon docshare_refreshIcon;
	public static Icon docshare_acluserIcon;
	public static Icon docshare_aclgroupIcon;
	public static ImageIcon docshare_editIcon;
	public static ImageIcon docshare_templeIcon;
	static {
		docshare_pageIcon = ImageRegistry.getImageIcon("docshare_page.png");
		docshare_page_keyIcon = ImageRegistry.getImageIcon("docshare_page_key.png");
		docshare_refreshIcon = ImageRegistry.getImageIcon("docshare_refresh.png");
		docshare_acluserIcon = ImageRegistry.getImageIcon("docshare_acluser.png");
		docshare_aclgroupIcon = ImageRegistry.getImageIcon("docshare_aclgroup.png");
		docshare_editIcon = ImageRegistry.getImageIcon("docshare_edit.png");
		docshare_templeIcon = ImageRegistry.getImageIcon("docshare_temple.png");
	}

	/**
	 * Return codes are digit strings: "1" for success, "9" for a general error and "2" to "6" for
	 * specific errors.
	 */
	public static final String RETURN_SUCCESS				= "1";
	public static final String RETURN_ERROR					= "9";
	public static final String RETURN_ERROR_NOUSER			= "2";
	public static final String RETURN_ERROR_DOWNLOAD		= "3";
	public static final String RETURN_ERROR_NOT_FOUND_PARENT= "4"; // 親情報が見つからない
	public static final String RETURN_ERROR_RETRAY			= "5"; // 再試行
	public static final String RETURN_ERROR_NOT_DELETE		= "6"; // 削除権限がない

	/**
	 * Key names for passing values between operations; each key equals its own constant name.
	 */
	public static final String OTHER_USERID_KEY				= "OTHER_USERID_KEY"; // 他依存userID
	public static final String READ_TIME_KEY				= "READ_TIME_KEY"; // 配布閲覧記録Key
	public static final String COMMENT_KEY					= "COMMENT_KEY"; // コメントKey

	/** 暗号化キー文字 */
	public final static String docKeyStr = "DOC_KEY_PLACEHOLDER";
	/** 暗号化ByteKey */
	public final static byte[] docKeyByte = EncryptUtil.getKeyByte(docKeyStr);

}
