/*
 * Keeps the server's document store: XML files written with docStoreKey, grouped into
 * RENEWED_yyyyMM folders per month and LONGTERM_yyyy folders per year. Each folder is read from
 * disk once into docListChache, and docIDIndex maps document IDs to loaded documents. Readers
 * merge cached folder lists into fresh maps. updDocShare picks a command from the update operation
 * code, then downloads attachments and registers their access rights with TCPServer before running
 * it. storeDocShare and removeDocShare keep the file, the folder list and the index in step, using
 * file paths from getDocSharePath.
 */
package jp.brisalor.cam.ui.swing.doc.server;

import app.common.AppLogger;
import app.common.ErrorHandler;
import app.util.BeanUtil;
import app.util.DateCalculate;
import app.util.DateUtil;
import app.util.EncryptUtil;
import app.util.IOUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ipmsg.TCPServer;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.doc.DocShareConst;
import jp.brisalor.cam.ui.swing.doc.DocShareMessage;
import jp.brisalor.cam.ui.swing.doc.DocShareUtil;
import jp.brisalor.cam.ui.swing.doc.server.updcmd.ChangeDoc;
import jp.brisalor.cam.ui.swing.doc.server.updcmd.CommentDoc;
import jp.brisalor.cam.ui.swing.doc.server.updcmd.DeleteDoc;
import jp.brisalor.cam.ui.swing.doc.server.updcmd.DocShareCommand;
import jp.brisalor.cam.ui.swing.doc.server.updcmd.FollowDoc;
import jp.brisalor.cam.ui.swing.doc.server.updcmd.InputDoc;
import jp.brisalor.cam.ui.swing.doc.server.updcmd.ReadTimeDoc;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * ドキュメントシェア更新・参照を実行するクラスです。
 */
public class DocShareDelegate {

	/** DocShare格納フォルダへのパス */
	public static String DOC_SHARE_CONFIG_PATH = Main.getInstance().getConfigPath() +
		File.separator + "DocShare" + File.separator;
	
	/** 添付ファイル格納パス */
	public static final String ATTACHE_DIR = DOC_SHARE_CONFIG_PATH + "attache" + File.separator;
	
	/** ドキュメント暗号化キー */
	public static final byte [] docStoreKey = 
		EncryptUtil.getKeyByte ("<DOC_STORE_KEY>");
	
	/** ドキュメント一覧をキャッシュするマップ key:docStoreName、value:DocShareMonthList */
	//key:docStoreName("RENEWED_201403"、"LONGTERM_2014"), value:DocShareMonthList
	private static final HashMap	docListChache	= new HashMap();

	/** ドキュメント一覧インデックス key:docshareID、value:docshareMessage */
	public static final HashMap	docIDIndex = new HashMap();
	
	/** ロガー */
	private static final Logger logger = Logger.getLogger(DocShareDelegate.class.getName());

	/** ドキュメント保存ファイルのプレフィクス */
	private static final String DOC_SHARE_PREFFIX = "DOC_";

	/** ドキュメント保存ファイルの接尾辞 */
	private static final String DOC_SHARE_SUFFIX = ".xml";

	static {
		// Runs once at class load, before any caller can reassign DOC_SHARE_CONFIG_PATH.
		// ATTACHE_DIR is also fixed from that first value, so a later reassignment moves document
		// folders but not attachment folders.
		if (RuntimeUtil.isRunningServerMode()) {
			// サーバとして稼動している場合のみ、ベースフォルダ作成
			IOUtil.mkdirs(DOC_SHARE_CONFIG_PATH);
		}
	}

	/**
	 * ドキュメントを同期します。
	 * 具体的には以下のドキュメントを同期対象とします。
	 * 
	 * RENEWED_yyyyMM ... 今月と前月の最新ドキュメント全て。
	 * LONGTERM_YYYY .... 今年と前年の長期保存ドキュメント
	 * 
	 * それより前のドキュメントは、同期の対象としません。
	 */
	public static HashMap syncDocShares(){
		// Merges four folders into a fresh map: the current and previous RENEWED_ months, then the
		// current and previous LONGTERM_ years. A key found in more than one folder keeps the
		// value merged last.
		HashMap map = new HashMap();
		// The lock is reentrant, so taking it again inside getRenewedDocs2Month is harmless. It
		// serialises folder loading with updDocShare.
		synchronized (docListChache) {
			// 今月と前月の、最新ドキュメントを全て取得
			HashMap renewedDocs2Monthes = getRenewedDocs2Month();
			map.putAll(renewedDocs2Monthes);
			// 今年分の長期保存ドキュメント取得
			Calendar cal = DateUtil.getCalendar();
			String dirname = "LONGTERM_" + DocShareUtil.toFormat(cal, "yyyy");
			DocShareMonthList list = loadListByChache(dirname);
			map.putAll(list.getDocShareMap());
			// 一年前の長期保存ドキュメント取得
			DateCalculate.addYera(cal, -1);
			dirname = "LONGTERM_" + DocShareUtil.toFormat(cal, "yyyy");
			list = loadListByChache(dirname);
			map.putAll(list.getDocShareMap());
		}
		return map;
	}

	/**
	 * 長期ドキュメント一覧を取得します。
	 * 長期保存ドキュメントは、年ごとのフォルダに保存されます。
	 * 
	 * @param yyyy 年
	 * @return 該当年のドキュメント一覧
	 */
	public static HashMap getLongtermDocs(String yyyy) {
		HashMap map = new HashMap();
		synchronized (docListChache) {
			String dirname = "LONGTERM_" + yyyy;
			DocShareMonthList list = loadListByChache(dirname);
			// The returned map is a copy, so adding or removing keys on it leaves the cache alone,
			// but the document objects are shared.
			map.putAll(list.getDocShareMap());
		}
		return map;
	}

	
	/**
	 * リアルタイムドキュメント一覧を取得します。
	 * リアルタイムドキュメントは、月ごとのフォルダに保存されます。
	 * 
	 * @param yyyyMM 対象年月
	 * @return 該当年月のドキュメント一覧
	 */
	public static HashMap getRenewedDocs(String yyyyMM){
		HashMap map = new HashMap();
		synchronized (docListChache) {
			String dirname = "RENEWED_" + yyyyMM;
			DocShareMonthList list = loadListByChache(dirname);
			map.putAll(list.getDocShareMap());
		}
		return map;
	}
	
	/**
	 * 今月と前月の2か月分のリアルタイムドキュメント一覧を取得します。
	 * 
	 * @return 2か月分のドキュメント一覧
	 */
	public static HashMap getRenewedDocs2Month(){
		HashMap map = new HashMap();
		synchronized (docListChache) {
			Calendar cal = DateUtil.getCalendar();
			// 現在月の、最新ドキュメントを全て取得
			String dirname = "RENEWED_" + DocShareUtil.toFormat(cal, "yyyyMM");
			DocShareMonthList list = loadListByChache(dirname);
			map.putAll(list.getDocShareMap());
			// 前月の最新ドキュメントを追加する
			DateCalculate.addMonth(cal, -1);
			// addMonth shifts cal in place, so this key names the month before the current one.
			dirname = "RENEWED_" + DocShareUtil.toFormat(cal, "yyyyMM");
			list = loadListByChache(dirname);
			map.putAll(list.getDocShareMap());
		}
		return map;
	}

	/**
	 * ドキュメントシェアのアップデートを行います。
	 * <br>
	 * 処理中に例外が発生した場合は、エラーコード "5" を返します。<br>
	 * 
	 * @param thisDoc DocShare
	 * @return 更新コマンドの結果コード
	 */
	public static String updDocShare(DocShareMessage thisDoc) {
		synchronized (docListChache) {
			try{
				// 更新処理コマンドオブジェクトに、自分自身を設定
				DocShareCommand command = getCommand(thisDoc);
				// getCommand has already thrown IllegalArgumentException for a code outside 0 to
				// 5, which lands in the catch below. downloadAddPermission reads docIDIndex before
				// execute() runs.
				command.init();
				// 添付のダウンロード、添付のアクセス権更新
				downloadAddPermission(thisDoc);
				// 本処理実行
				return command.execute();
			} catch (Exception e) {
				// Any exception, including one from a download or a permission step, goes to
				// ErrorHandler instead of propagating.
				ErrorHandler.dispose(e);
				return "5";
			} 
		} // end of synchronized	
	}

	/**
	 * 引数で指定されたIDに対応するドキュメントを返します。
	 * 
	 * @param docShareId ドキュメントのID
	 * @return DocShare 本ドキュメント
	 */
	public static DocShareMessage loadDocShare(String docShareId) {
		// loadListByChache indexes a subdocument's ID to its parent, so such an ID returns the
		// parent. An unknown ID returns null.
		DocShareMessage docShare = (DocShareMessage) docIDIndex.get(docShareId);
		return docShare;
	}

	/**
	 * 引数で指定されたドキュメントの親ドキュメントを返します。
	 * 
	 * @param docShare DocShare
	 * @return ParentDocShare 親ドキュメント
	 */
	public static DocShareMessage loadParentDocShare(DocShareMessage docShare) {
		// Returns null when the parent is not in docIDIndex, for instance when its folder has not
		// been loaded yet.
		DocShareMessage parentDocShare = loadDocShare(docShare.getParentID());
		return parentDocShare;
	}

	/**
	 * 引数で指定されたフォルダに保存されたドキュメントの一覧を返します。<br>
	 * 該当するフォルダにドキュメントファイルが存在しない場合<br>
	 * 返される一覧には、ドキュメントが含まれません。 <br>
	 * 
	 * @param dirname 対象フォルダ名
	 * @return list DocShareMonthList
	 */
	private static DocShareMonthList loadListByChache(String dirname) {
		// ドキュメントキャッシュからロード
		DocShareMonthList list = (DocShareMonthList) docListChache.get(dirname);
		// Every caller shares this one list object, so changes made by storeDocShare or
		// removeDocShare are seen by later reads without touching disk. This method takes no lock
		// itself; the public readers call it inside synchronized (docListChache).
		if (list != null) {
			return list;
		}
		// なければ、ファイルからロード
		list = new DocShareMonthList();		// ロード後にキャッシュするドキュメント一覧
		// The value stored here is the whole folder name, such as LONGTERM_yyyy, not only a year
		// and month.
		list.setYyyyMM(dirname);
		
		// 指定したコンフィグフォルダへのパス
		File dir = new File(DOC_SHARE_CONFIG_PATH + dirname);
		// コンフィグフォルダが存在しない場合は、新しく作成
		if(!dir.exists()){
			// mkdir creates only the last level, so it returns false, and the debug line shows
			// that, when DOC_SHARE_CONFIG_PATH itself is missing.
			boolean ret = dir.mkdir();
			AppLogger.debug(ret + " " + dir.getAbsolutePath());
		}
		
		// 指定フォルダ下のドキュメントファイルのフィルタ条件
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(DOC_SHARE_PREFFIX) && name.endsWith(DOC_SHARE_SUFFIX);
			}
		};
		// フィルタ合致するファイルの取得
		File [] docFiles = dir.listFiles(filter);
		
		// listFiles returns null when the folder could not be read. The empty list is still
		// cached, so the folder is not read again.
		if (docFiles != null) {
			for (int i = 0; i < docFiles.length; i++) {			
				// ドキュメント読み込み
				DocShareMessage doc = (DocShareMessage) XMLPersistence.load(
					DocShareMessage.class, true, docFiles[i].getAbsolutePath(), DocShareDelegate.docStoreKey);
				// Loading needs UserManager.currentUser() to be set, because the address is taken
				// from it.
				doc.setIpAddress(UserManager.currentUser().getIpAddress());
				// パーミッション追加
				addPermission(doc);
				
				// ドキュメントのサブドキュメントのアクセス権
				Iterator iter = doc.getChilds().iterator();
				while(iter.hasNext()){
					// Subdocuments are not added to the list themselves. Each is indexed under its
					// own ID but pointing at the parent doc, and it gets the same address and
					// attachment rights as a top-level document.
					DocShareMessage sub = (DocShareMessage)iter.next();
					// ドキュメント一覧のインデックス更新
					docIDIndex.put(sub.getDocShareID(), doc);
					sub.setIpAddress(UserManager.currentUser().getIpAddress());
					// アクセス権更新
					addPermission(sub);
				}
				// ドキュメントを一覧に追加
				list.addDocShare(doc);
				// ドキュメント一覧のインデックス更新
				docIDIndex.put(doc.getDocShareID(), doc);
			}
		}

		// キャッシュ更新
		docListChache.put(dirname, list);
		return list;
	}
	
	/**
	 * 添付ファイルに対して、アクセス権を付与します。<br>
	 * 
	 * @param doc
	 */
	private static void addPermission(DocShareMessage doc){
		// 添付ファイルがあれば、アクセス権更新
		if(doc.hasAttachment()){
			// TCPServer keys the permission by this packet ID, which is made equal to the document
			// ID.
			doc.setPacketID(doc.getId());
			//公開範囲で選択されたユーザ・グループにのみアクセス権を付与する
			ArrayList list = getOpenACLUserIDs(doc);
			TCPServer.addPermission(doc.getPacketID(), doc.getAttachments(), list);
		}
	}
	
	/**
	 * 該当ドキュメントに対し開放対象のユーザIDのリストを取得
	 * 
	 * @param doc
	 * @return 開放対象のユーザID、グループ、または全員を表す値のリスト
	 */
	private static ArrayList getOpenACLUserIDs(DocShareMessage doc){
		ArrayList noticeList = new ArrayList();
		
		// With OPENACL_GROUP and groups [A, B] the list is [A, B]. Any value other than
		// OPENACL_USER or OPENACL_GROUP yields the single entry PERMISSION_ACL_ALL.
		if(doc.getOpenAcl().equals(DocShareConst.OPENACL_USER)){
			//ユーザの場合は、選択されたユーザのユーザIDをセットする
			for(int i=0; i<doc.getOpenAclUserIDs().size(); i++){
				String useid = (String)doc.getOpenAclUserIDs().get(i);
				noticeList.add(useid);
			}
		}else if(doc.getOpenAcl().equals(DocShareConst.OPENACL_GROUP)){
			// グループの場合は、選択されたグループをセットする
			for(int i=0; i<doc.getOpenAclGroups().size(); i++){
				noticeList.add(doc.getOpenAclGroups().get(i));
			}
		}else {
			//全員を対象にする場合は、PERMISSION_ACL_ALLをセットする
			noticeList.add("PERMISSION_ACL_ALL");
		}
		return noticeList;
	}
	

	/**
	 * ドキュメントをファイルに保存します。
	 * 
	 * @param doc DocShare
	 */
	public static void storeDocShare(DocShareMessage doc) {
		DocPath docPath = getDocSharePath(doc);

		// 旧ファイルの削除
		DocShareMessage beforeDocShare = (DocShareMessage)DocShareDelegate.docIDIndex.get(doc.getDocShareID());
		// The indexed entry is the previously stored version. If its update time or type puts it
		// in another folder, removeDocShare runs on it before the new file is written. In the same
		// folder, the store below writes to the same path.
		if(beforeDocShare != null){
			DocPath beforeDocPath = getDocSharePath(beforeDocShare);
			// 保存先のフォルダが変わった場合は、削除する
			if(! beforeDocPath.dirname.equals(docPath.dirname)){
				removeDocShare(beforeDocShare);
			}
		}
		
		doc.setIpAddress(UserManager.currentUser().getIpAddress());
		// ドキュメントのサブドキュメントも対応
		Iterator iter = doc.getChilds().iterator();
		while(iter.hasNext()){
			DocShareMessage sub = (DocShareMessage)iter.next();
			sub.setIpAddress(UserManager.currentUser().getIpAddress());
		}

		// ドキュメント一覧へ追加
		DocShareMonthList list = loadListByChache(docPath.dirname);
		list.addDocShare(doc);
		
		// ドキュメント一覧のインデックス更新
		DocShareDelegate.docIDIndex.put(doc.getDocShareID(), doc);
		
		logger.config("doc " + doc.getTitle() + " を保存しました \n"+
				"ID=" + doc.getDocShareID() + "、upd_ope=" + doc.getUpdateOperation() + 
				"  、user=" + doc.getUserId() + "、path=" + docPath.path);

		// ドキュメントをファイルに保存
		XMLPersistence.store(doc, docPath.path, DocShareDelegate.docStoreKey);
	}

	/**
	 * ドキュメントをファイルから削除します。
	 * 
	 * @param doc DocShare
	 * @return 削除の成否
	 */
	public static boolean removeDocShare(DocShareMessage doc) {
		// Only the derived path locates the file, so the document's update time and type must
		// still match the folder it was saved in.
		DocPath docPath = getDocSharePath(doc);
		// ファイル削除
		boolean ret = new File(docPath.path).delete();
		// Attachments, the list entry and the index entry change only when the file was actually
		// deleted; a false return leaves them as they were. deleteAllAttach runs before the index
		// entry is removed because it looks the document up there.
		if (ret) {
			// 添付ファイルを全削除
			DocShareDelegate.deleteAllAttach(doc);
			
			// ドキュメント一覧から削除
			DocShareMonthList list = loadListByChache(docPath.dirname);
			// ドキュメント一覧から削除
			list.removeDocShare(doc.getDocShareID());
			
			// ドキュメント一覧のインデックス更新
			DocShareDelegate.docIDIndex.remove(doc.getDocShareID());
			
			logger.config("doc " +doc.getTitle() + " を削除しました \n ID= " +
				doc.getDocShareID() + "、user= " + doc.getUserId() + "、path =" + docPath.path
			);			
		}
		return ret;
	}

	/**
	 * ドキュメントを削除時に添付ファイルの削除をします。
	 * 
	 * @param doc DocShare
	 */
	public static void deleteAllAttach(DocShareMessage doc){
		// Runs for subdocuments and for documents flagged deleted. A parent that is not flagged
		// deleted keeps its attachments.
		if (!doc.isParent() || doc.isDeleted()) {
			// 更新前ドキュメントシェアを取得
			DocShareMessage preDocShare = DocShareDelegate.loadDocShare(doc
					.getDocShareID());
			// Nothing is deleted for a document missing from docIDIndex, even if an attachment
			// folder exists on disk.
			if (preDocShare == null) {
				// 更新前ドキュメントシェアがなければ、処理終了
				return;
			}
			if (preDocShare.hasAttachment()) {
				// Built the same way as in DocShareAtacheDownloader, so it names the folder the
				// attachments were downloaded into.
				String path = DocShareDelegate.ATTACHE_DIR + File.separator
						+ doc.getId();
				deleteDir(path, doc);
				// そのドキュメント以下の添付ファイルの、アクセス権削除
				TCPServer.removePermission(doc.getPacketID());
			}
		}

	}

	/**
	 * 指定したディレクトリパス以下、及びディレクトリ自身を全て削除する。
	 * 
	 * @param directoryPath
	 */
	private static void deleteDir(String directoryPath, DocShareMessage doc) {

		File parent = new File(directoryPath);
		if (!parent.exists()) {
			logger.info("引数で指定されたファイル[" + directoryPath + "]は存在しません。");
			return;
		}

		// 指定ディレクトリの子ノードを削除（ディレクトリは中身から再帰的に削除）
		File[] childs = parent.listFiles();
		if (childs != null) {
			for (int i = 0; i < childs.length; i++) {
				File child = childs[i];
				if (child.isDirectory()) {
					// The recursive call deletes the subfolder itself, so the child.delete() that
					// follows returns false for it and logs nothing.
					deleteDir(child.getAbsolutePath(), doc);
				}
				if (child.delete()) {
					logger.config("doc " + doc.getTitle() + " の添付ファイルを削除 \n " +
						"ID= " + doc.getDocShareID() + "、user= " + doc.getUserId());
					logger.config("削除 - " + child);
				}
			}
		}
		if (parent.delete()) {
			logger.config("doc " + doc.getTitle() + " の添付ファイルフォルダを削除 \n " +
				"ID= " + doc.getDocShareID() + "、user= " + doc.getUserId());
			logger.config("削除 - " + parent);
		}
	}

	/**
	 * 引数で指定されたドキュメントの更新処理に応じた更新コマンドオブジェクトを取得します。
	 * 
	 * @param docShare で指定されたドキュメント
	 * @return DocShareCommand
	 */
	private static DocShareCommand getCommand(DocShareMessage docShare) {
		DocShareCommand command = null;
		switch (docShare.getUpdateOperation()) {
			case 0 :
				command = new InputDoc();
				break;
			case 1 :
				command = new ReadTimeDoc();
				break;
			case 2 :
				command = new ChangeDoc();
				break;
			case 3 :
				command = new DeleteDoc();
				break;
			case 4 :
				command = new FollowDoc();
				break;
			case 5 :
				command = new CommentDoc();
				break;
			default :
				// Any other code throws before a command exists; updDocShare turns this into
				// result 5.
				throw new IllegalArgumentException();
		}
		command.setThisDoc(docShare);
		command.setUpdYYYYMM(DocShareUtil.toYYYYMM(docShare.getUpdateTime()));
		return command;
	}

	/**
	 * ドキュメントの添付ファイルをダウンロードし、添付ファイルにアクセス権を設定します。
	 * 
	 * @param thisDoc DocShare
	 */
	private static void downloadAddPermission(DocShareMessage thisDoc) {
		if (!thisDoc.isUpdateOpe()) {
			return;
		}
		if (thisDoc.hasAttachment()) {
			// The download runs first and sets each attachment's localPath. Rights are then
			// registered for the same attachment list.
			DocShareAtacheDownloader.downloadFile(thisDoc);
			addPermission(thisDoc);
		} else {
			// 変更操作で、更新前ドキュメントに添付が存在する場合のみ、添付のアクセス権を登録
			if (thisDoc.getUpdateOperation() == 2) {
				// For a change (code 2) that carries no attachments, the previously indexed
				// version's attachments keep their rights.
				DocShareMessage beforeDocShare = (DocShareMessage) docIDIndex.get(thisDoc.getDocShareID());
				if (beforeDocShare != null && beforeDocShare.hasAttachment()) {
					// A copy takes the old attachments so thisDoc itself is not given them.
					// addPermission then sets the packet ID on the copy only.
					DocShareMessage _doc = (DocShareMessage) BeanUtil.copy(thisDoc);
					_doc.setAttachments(beforeDocShare.getAttachments());
					addPermission(_doc);
				}
			}
		}
	}

	/**
	 * ドキュメントシェアの保存フォルダのパス取得
	 * 
	 * @param bbs
	 * @return 保存先フォルダ名とファイルパス
	 */
	private static DocPath getDocSharePath(DocShareMessage bbs){
		DocPath path = new DocPath();
		String dirname = "";
		// 長期保存ドキュメントは年ごと、それ以外は月ごとのフォルダに保存
		if (bbs.isDocTypeDoc()) {
			// The year is the first four characters of the update time string, while the month
			// folder goes through DateUtil. A yyyy/MM/dd HH:mm:ss time, as TestStore writes it,
			// gives LONGTERM_ plus its year.
			dirname = "LONGTERM_" + bbs.getUpdateTime().substring(0, 4);
		} else {
			dirname = "RENEWED_" + DateUtil.toStringDate(bbs.getUpdateTime(), "yyyyMM");
		}
		path.dirname = dirname;
		// The file name is DOC_ plus the document ID plus .xml, matching the filter in
		// loadListByChache.
		path.path = DOC_SHARE_CONFIG_PATH + dirname + File.separator + DOC_SHARE_PREFFIX + 
			bbs.getDocShareID() + DOC_SHARE_SUFFIX;
		
		return path;
	}
	
	private static class DocPath{
		String dirname;
		String path;
	}
}
