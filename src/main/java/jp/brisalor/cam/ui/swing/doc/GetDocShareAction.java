/*
 * Retrieves shared documents both on the requesting client and on the server. Static client
 * methods encode one request mode as a key=value argument string, and getDocShares sends it as the
 * GET_DOC_SHARE action to the server user. On the server, createSendObject reads the same keys and
 * picks exactly one mode in a fixed order. It gathers documents from DocShareDelegate and drops
 * those the requesting user may not open, along with any rejected by an optional DocFilter. It
 * then encodes the map with DocShareConst.docKeyByte, which receiveAndPerform uses again to decode
 * the reply into a HashMap.
 */
package jp.brisalor.cam.ui.swing.doc;

import app.base.AppLevelException;
import app.common.ErrorHandler;
import app.util.BeanUtil;
import app.util.CollectionsUtil;
import app.util.DateCalculate;
import app.util.DateUtil;
import app.util.EncryptUtil;
import app.util.OfficeUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.logging.LoggerMan;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.server.CertfyPassword;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.doc.server.DocShareDelegate;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;
import jp.brisalor.cam.xmlaction.XMLAction;
import jp.brisalor.cam.xmlaction.XMLActionHandler;

// 簡略:サーバからのメッセージ情報
public class  GetDocShareAction  extends XMLAction {
	/**
	 * Each key constant must match the literal key text the static request methods write into
	 * their argument strings, e.g. "YYYYMM=" in getSpecifiedMonthDocs.
	 */
	private static final String PARAM_SYNC = "PARAM_SYNC";
	private static final String PARAM_YYYYMM = "YYYYMM";
	private static final String PARAM_YYYY = "YYYY";
	private static final String PARAM_LATEST_DOCS = "PARAM_LATEST_DOCS";
	
	private static final String EXT_SERACH = "EXT_SERACH";
	private static final String SEARCH_TEXT = "SEARCH_TEXT";
	private static final String DOC_TYPE ="DOC_TYPE";
	private static final String SEARCH_ATTACH = "SEARCH_ATTACH";
	
	private static final String STARTCAL = "STARTCAL";
	private static final String ENDCAL = "ENDCAL";

	
	/**
	 * 「同期」
	 */
	public static HashMap syncDocShares () {
		// The server answers this mode from DocShareDelegate.syncDocShares, with only the access
		// check applied.
		return getDocShares("PARAM_SYNC=true");
    }

	/**
	 *  指定年月
	 *  ex.200910 (2009年10月)
	 */
	public static HashMap getSpecifiedMonthDocs (String yyyyMM) {
		// A null or empty month is rejected before anything is sent, so the server never receives
		// an empty YYYYMM value.
		if (! StringUtil.isExist(yyyyMM)) {
			throw new IllegalArgumentException();
		}
		return getDocShares("YYYYMM=" + yyyyMM);
    }

	/**
	 *  指定年
	 *  ex. 2009 (2009年)
	 */
	public static HashMap getSpecifiedYearDocs (String yyyy) {
		if (! StringUtil.isExist(yyyy)) {
			throw new IllegalArgumentException();
		}
		return getDocShares("YYYY=" + yyyy);
    }
	
	/**
	 *  最新更新文書（二ヶ月以内＋常設）
	 */
	public static HashMap getLatestDocs() {
		// The server merges documents renewed in the last two months with the current year's
		// long-term documents, then keeps only those DocShareUtil treats as latest.
		return getDocShares("PARAM_LATEST_DOCS=true");
	}


	/**
	 * filter条件で文書検索
	 * 
	 * @param startCal
	 * @param endCal
	 * @param docType
	 */
	public static HashMap searchDocShares (String startCal, String endCal, String docType, String searchText, boolean searchAttach) {
		
		StringBuffer param = new StringBuffer();
		// EXT_SERACH is the marker that sends the server into searchExt, and it is tested only
		// after the sync, latest, month and year keys are found absent.
		addParam(param, EXT_SERACH, "true");
		addParam(param, STARTCAL, startCal);
		addParam(param, ENDCAL, endCal);

		// When docType is empty the DOC_TYPE key is left out, and the server then applies no
		// document-type restriction.
		if (StringUtil.isExist(docType)) {
			addParam(param, DOC_TYPE, docType);
		}
		addParam(param, SEARCH_TEXT, searchText);
		addParam(param, SEARCH_ATTACH, Boolean.toString(searchAttach));
		
		return getDocShares(param.toString());
	}
	
	/**
	 * Every static request method funnels through here, and only the demo branch can return
	 * anything other than the server's reply or an empty map.
	 */
	public static HashMap getDocShares (String args) {
		if (! RuntimeUtil.isServerExistence()) {
			// With no server configured, demo documents are returned and no request is made.
			return getCAMDocShareDemoInfo();
		}
		// 2.50.45 より前のサーバではなにもしない
		if (! RuntimeUtil.isServerAvailable("2.50.45")) {
			// Older servers and failed password checks both yield an empty map rather than an
			// error, so callers can treat an empty result as no documents.
			return new HashMap();
		}
		
		// 認証できなければなにもしない
		if (! CertfyPassword.certifyIfNGDialog()) {
			return new HashMap();
		}
		
		User connectUser = UserManager.getServer();
		try {
			// The reply is the object produced by receiveAndPerform below, so it is the already
			// decoded HashMap.
			HashMap docMap = (HashMap)XMLActionHandler.receiveAndPerform("GET_DOC_SHARE", args, connectUser);
			return docMap;			
		} catch (Exception e) {
			
			// The offline notice appears only when the server user is offline and the server is
			// also unavailable; other failures go straight to ErrorHandler.
			if (UIUtils.isUserOffline(connectUser) && ! RuntimeUtil.isServerAvailable()) {
				MsgDialog.showInfoMessage("CAMServerは現在オフラインのため接続できません");
			}
			ErrorHandler.dispose(e);
		}
		return new HashMap();
	}
	

	// ======================================================================
    
	// クライアント側から呼び出されたアクション
	/**
	 * @see jp.brisalor.cam.xmlaction.XMLAction#createSendObject()
	 */
	public Object createSendObject() throws IOException {
		// Only the server process may build this reply.
		if (! RuntimeUtil.isRunningServerMode()) {
			throw new AppLevelException();
		}
		// パスワードしていないユーザはデータ送信しない
		if (RuntimeUtil.isRunningServerMode() && ! CertfyPassword.certifiedUser(requestUser.getUserId())) {
			// 空の文書を返す
			return encode(new HashMap());
		}
		
		
		// Modes are tested in order: sync, latest, month, year, extended search, and the first one
		// present wins; a request carrying none of them throws IllegalStateException.
		if ("true".equals(args.getProperty(PARAM_SYNC))) {
			HashMap map = DocShareDelegate.syncDocShares();
			doFilter(requestUser, map, null);
			return encode(map);

		} else if ("true".equals(args.getProperty(PARAM_LATEST_DOCS))) {

			// 二ヶ月以内の文書を取得
			HashMap map = DocShareDelegate.getRenewedDocs2Month();
			// 常設文書を取得
			String today = DateUtil.getStrToday8();
			// The first four characters of today's date give the year whose long-term documents
			// are merged in.
			String yyyy = today.substring(0, 4);
			HashMap longtermDocMap = DocShareDelegate.getLongtermDocs(yyyy);
			
			// 一緒にまとめる
			map.putAll(longtermDocMap);
			
			// 最新のものだけ
			doFilter(requestUser, map, new DocFilter(){
					// latestDate is computed once, when the filter is created, and every document
					// is compared against that same value.
					String latestDate = DocShareUtil.getLatestDate();
					public boolean isRemove(DocShareMessage doc) {
						return(! DocShareUtil.isLatestDos(doc, latestDate));
					}
			});
			
			return encode(map);
		}
		
		
		
		// The month value is expected to be six characters in yyyyMM form, because substring(0, 4)
		// and substring(4, 6) slice it below.
		String yyyyMM = args.getProperty(PARAM_YYYYMM);
		if (StringUtil.isExist(yyyyMM)) {
			// 指定月のデータと常設文書を返す
			
			HashMap map = DocShareDelegate.getRenewedDocs(yyyyMM);
			// mapのフィルタ処理に入る
			doFilter(requestUser, map, null);
			
			// 常設文書を取得・指定月で更新されたものだけに絞る
			String yyyy = yyyyMM.substring(0, 4);
			HashMap longtermDocMap;
			longtermDocMap = DocShareDelegate.getLongtermDocs(yyyy);

			doFilter(requestUser, longtermDocMap, new DocFilter(){
				// For "200910" the key becomes "2009/10", and a long-term document stays only if
				// its update time contains that text.
				String yyyyMMKey = yyyy + "/" + yyyyMM.substring(4, 6);
				public boolean isRemove(DocShareMessage doc) {
					return(doc.getUpdateTime().indexOf(yyyyMMKey) == -1);
				}
			});
			
			// Long-term documents are merged after the monthly ones, so on a duplicate key the
			// long-term entry replaces the monthly one.
			map.putAll(longtermDocMap);
			
			return encode(map);
		}
		
		String yyyy = args.getProperty(PARAM_YYYY);
		if (StringUtil.isExist(yyyy)) {
			
			// 指定年の更新文書＋常設文書を返す
			// 指定年の長期保存
			HashMap map = DocShareDelegate.getLongtermDocs(yyyy);
			
			// 各月の分を突っ込む
			for (int i = 1; i <= 12; i++) {
				// For yyyy "2009" and i 3, lpad yields "03", so the month loaded is "200903"; the
				// loop covers all twelve months.
				String stryyyyMM = yyyy + StringUtil.lpad(Integer.toString(i), 2, "0");
				
				HashMap renewmap = DocShareDelegate.getRenewedDocs(stryyyyMM);
				map.putAll(renewmap);
			}
			
			// Filtering runs once, after all months are merged, and applies only the access check.
			doFilter(requestUser, map, null);		
			return encode(map);
		}

		
		
		// フィルタ検索
		String extSerach = args.getProperty(EXT_SERACH);
		if (StringUtil.isExist(extSerach)) {
			return searchExt();
		}
		throw new IllegalStateException(); 
	}


	/**
	 * 文書マップを暗号化して文字列にする
	 * @param map
	 */
	private String encode(HashMap map) throws IOException {
		// Produces the string form that receiveAndPerform decodes; both sides must use the same
		// flag and key.
		String str = BeanUtil.encodeObj(map, true, DocShareConst.docKeyByte);
		return str;
	}
	

	/**
	 * フィルタ処理メソッド
	 * @param requestUser
	 * @param map
	 * @param filter
	 */
	private void doFilter(User requestUser, Map map, DocFilter filter) {
		// Removal goes through the values iterator, so rejected documents are removed from the
		// caller's map itself.
		Iterator iter = map.values().iterator();
		for (;iter.hasNext();) {
			
			DocShareMessage doc = (DocShareMessage)iter.next();
			
			// Group-restricted documents need the user's group in the ACL groups, and
			// user-restricted ones need the user ID in the ACL user IDs. Any other ACL value
			// passes this check.
			if (doc.getOpenAcl().equals(DocShareConst.OPENACL_GROUP)) {
				if (! doc.getOpenAclGroups().contains(requestUser.getGroup())) {
					iter.remove();
					continue;
				}
			} else if (doc.getOpenAcl().equals(DocShareConst.OPENACL_USER)) {
				if (! doc.getOpenAclUserIDs().contains(requestUser.getUserId())) {
					iter.remove();
					continue;
				}
			}
			
			// A null filter means only the access check is applied.
			if (filter != null) {
				if (filter.isRemove(doc)) {
					iter.remove();
					continue;
				}
			}
		}
	}

	private String searchExt() throws IOException {
		String extSerach = args.getProperty(EXT_SERACH);
		if (StringUtil.isExist(extSerach)) {
			
			final String searchText = args.getProperty(SEARCH_TEXT);
			final String docType = args.getProperty(DOC_TYPE);
			
			String startCal = args.getProperty(STARTCAL);
			String endCal = args.getProperty(ENDCAL);
			final String searcAttach = args.getProperty(SEARCH_ATTACH);
			
			// Both bounds are rendered as "yyyy/MM/dd HH:mm:ss", and the end bound is taken from
			// endCal after DateCalculate.add adjusts it.
			final String startYYYYMMDD = DocShareUtil.toFormat(startCal, "yyyy/MM/dd HH:mm:ss");
			final String endYYYYMMDD = DocShareUtil.toFormat(DateCalculate.add(DateUtil.toCalendar(endCal), 0, 0, 1, 0, 0, 0, 0), "yyyy/MM/dd HH:mm:ss");
			// Both calendar strings must start with a four-digit year, and these years bound the
			// loading loop.
			final String startYYYY = startCal.substring(0, 4);
			final String endYYYY = endCal.substring(0, 4);
			
			HashMap map = new HashMap();

			// Each year from start to end inclusive loads its long-term documents plus twelve
			// monthly maps, so 2008 to 2009 makes 2 long-term calls and 24 monthly calls.
			for (int yyyy = Integer.parseInt(startYYYY); yyyy <= Integer.parseInt(endYYYY); yyyy++) {
				HashMap m = DocShareDelegate.getLongtermDocs(Integer.toString(yyyy));
				map.putAll(m);
				
				for (int mm = 1; mm <= 12; mm++) {
					String stryyyyMM = Integer.toString(yyyy) + StringUtil.lpad(Integer.toString(mm), 2, "0");
					HashMap renewmap = DocShareDelegate.getRenewedDocs(stryyyyMM);
					map.putAll(renewmap);
				}
				
			}
			
			
			DocFilter baseFilter = new DocFilter () {
				public boolean isRemove(DocShareMessage doc) {
					// 日付の範囲内

					if (doc.getUpdateTime().compareTo(startYYYYMMDD) < 0) {return true;}
					if (doc.getUpdateTime().compareTo(endYYYYMMDD) > 0) {return true;}
					
					// 文書タイプの絞込	
					if (StringUtil.isExist(docType)) {
						if (! doc.getDocType().equals(docType)) {return true;}
					}
					// OK
					return false;
				}
			};
			
			// 最初にBaseで絞込
			doFilter(requestUser, map, baseFilter);
			// The attachment filter below writes outline entries into documents, and it works on
			// the map returned by BeanUtil.copy, not on the map filtered above.
			map = (HashMap)BeanUtil.copy(map);
			
			DocFilter fileFilter = new DocFilter(){
				public boolean isRemove(DocShareMessage doc) {
					// 文書本文を検索
					if (! StringUtil.isExist(searchText)) {return false;}
					if (doc.matchDos(searchText)) {return false;}
					
					if (StringUtil.isTrue(searcAttach)) {
						if (doc.hasAttachment()) {
							
							String path
								= DocShareDelegate.ATTACHE_DIR + File.separator + doc.getId();
							
							// テキスト抽出可能なファイルの拡張子
							final ArrayList enables = new ArrayList(OfficeUtil.ENABLE_FILE_TYPES);
							// The entry added is "encryptcam", so encrypted attachments are listed
							// alongside the plain extractable types.
							enables.add(".encryptcam".replace(".", ""));
							
							// テキスト抽出可能か
							File[] fils = new File(path).listFiles(new FilenameFilter(){
								public boolean accept(File dir, String name) {
									return enables.contains(StringUtil.getSuffix(name).toLowerCase());
								}
							});
							// A missing attachment directory makes listFiles return null, and the
							// document is then dropped.
							if (fils == null) { return true;}
							
							
							boolean hit = false;
							for (int i = 0; i < fils.length; i++) {
								try {
									File file = fils[i];
									String extract = "";
									if (file.getName().endsWith(".encryptcam")) {
										File tempEnrypt = new File(Main.getInstance().getWorkPath(),
												StringUtil.replace(file.getName(), ".encryptcam", ""));
										
										String encSuffix = StringUtil.getSuffix(tempEnrypt.getName());
										// An encrypted file is decrypted only when the suffix left
										// after stripping ".encryptcam" is one OfficeUtil can
										// extract.
										if (! OfficeUtil.ENABLE_FILE_TYPES.contains(encSuffix.toLowerCase())) {continue;}

										try {
										EncryptUtil.decrypt(file,
												tempEnrypt, DocShareConst.docKeyByte
										);
										
										
										extract = OfficeUtil.extractText(tempEnrypt, true);
										} finally {
										// The decrypted temporary copy is deleted in the finally
										// block, even when decryption or extraction throws.
										if (tempEnrypt.delete()) {
											LoggerMan.getLogger().config("削除:" + tempEnrypt.getAbsolutePath());
										}
										}
									} else {
										extract = OfficeUtil.extractText(file, true);
									}
									
									LoggerMan.getLogger().config(" 検索 -----"+file.getAbsolutePath());
									
									if (StringUtil.isExist(extract)) {
										String outline = StringUtil.containsStr(extract, searchText, true);
										if (outline != null) {
											// Each matching attachment stores its outline under a
											// key ending with its file name, so several
											// attachments on one document keep separate outlines.
											doc.addGeneralPurposes("ATTACH_OUTLINE_PROPERTY_" + file.getName(), outline);
											hit = true;
										}
									}
								} catch (Throwable e) {
									// A failure on one file is handed to ErrorHandler, and the
									// loop goes on with the remaining files.
									ErrorHandler.dispose(e);
								}
							}
							
							if (hit) {
								return false;
							} else {
								return true;
							}
						}
					} 
						// 本文にも添付にも一致しない
						return true;
				}
			};
			
			Iterator iter = map.values().iterator();
			for (;iter.hasNext();) {
				DocShareMessage doc = (DocShareMessage)iter.next();
				if (fileFilter.isRemove(doc)) {
					iter.remove();
					continue;
				}
			}
			
			
			return encode(map);
		}
		// Reached only when EXT_SERACH is absent; createSendObject calls this method only when
		// that key is present.
		return null;
	}
	
	
	/**
	 * @see jp.brisalor.cam.xmlaction.XMLAction#receiveAndPerform(java.lang.Object)
	 */
	public Object receiveAndPerform(Object receiveObj) throws Exception {
		String str = (String)receiveObj;
		// Reverses encode, giving the caller of getDocShares the document map keyed as the server
		// built it.
		HashMap map = (HashMap)BeanUtil.decoderObj(str, true, DocShareConst.docKeyByte);
		 
		return map;
	}
	
	/**
	 * サーバが無い場合のデモ用文書
	 */
	private static HashMap getCAMDocShareDemoInfo() {
		// A non-empty synchronized map already held by JTreeDocShare is returned as is instead of
		// building new demo documents.
		if (CollectionsUtil.isExist(JTreeDocShare.syncDocShareMap)) {
			return JTreeDocShare.syncDocShareMap;
		}
		
		HashMap map = new HashMap();
		
		DocShareMessage doc = new DocShareMessage();
		doc.setUserId("");
		doc.setUserName("システム");
		doc.setFolder("お知らせ");
		doc.setTitle("文書管理機能について");
		doc.setMessage("CAMServer の文書管理機能を利用すると、社内のナレッジ文書の共有、\n" +
					"掲示板、電子回覧版、ファイル管理などのシステムを、社内イントラネット\n" +
					"内で簡単、セキュアに構築できます。\n\n" +
					"文書管理されたデータは、 CAMServer 上で一元管理され、\n" +
					"暗号化された状態で保管されます。\n\n" +
					"本機能の詳細は以下ご覧ください。\nhttp://docs.example/guide.html\n\n" +
					"※この内容は、投稿件数が無い場合デモ用に表示しています。");
		doc.setCreateTime(DocShareUtil.getCurrentTime());
		doc.setUpdateTime(DocShareUtil.getCurrentTime());
		doc.createDocShareID();
		doc.createThreadID();
		map.put(doc.getDocShareID(), doc);
		
		int day = 0;
		// A short pause is inserted before the next document is built and its IDs are created.
		RuntimeUtils.sleep(5);
		
		doc = new DocShareMessage();
		doc.setUserId("");
		doc.setDocType("3");
		doc.setUserName("システム");
		doc.setFolder("回覧版/サブフォルダ");
		doc.setTitle("サブフォルダの作成方法");
		
		doc.setMessage("新規投稿時、フォルダ名をスラッシュで区切ると\nサブフォルダとして作成されます。");
		doc.setCreateTime(DocShareUtil.getCurrentTime());
		// day is post-decremented, so the three addDate calls receive 0, -1 and -2, and each later
		// demo document's update date falls one day earlier.
		Calendar cal = DateCalculate.addDate(day--); 
		String upddate = DateUtil.toStringDate(cal, "yyyy/MM/dd HH:mm:ss");
		
		doc.setUpdateTime(upddate);
		doc.createDocShareID();
		doc.createThreadID();
		
		LinkedHashMap comments = new LinkedHashMap();
		comments.put("ユーザ１", new ArrayList(
				Arrays.asList( new String[]{"2010/03/07 01:00:01", "確認しました。"})
		));
		// The current user's comment entry holds an empty date and text, while the other entry
		// holds a filled-in confirmation.
		comments.put(RuntimeUtil.getUserId(), new ArrayList(
				Arrays.asList( new String[]{"", ""})
		));
		doc.setReadComments(comments);
		
		map.put(doc.getDocShareID(), doc);
		cal = DateCalculate.addDate(day--); 
		upddate = DateUtil.toStringDate(cal, "yyyy/MM/dd HH:mm:ss");
		
		
		RuntimeUtils.sleep(5);
		doc = new DocShareMessage();
		doc.setUserId("");
		doc.setUserName("システム");
		doc.setDocType("2");
		doc.setFolder("掲示板");
		doc.setTitle("○×についての掲示板");
		doc.setMessage("○×についての掲示板");
		doc.setCreateTime(DocShareUtil.getCurrentTime());
		doc.setUpdateTime(upddate);
		doc.createDocShareID();
		doc.createThreadID();
		
		DocShareMessage subDoc = new DocShareMessage();
		subDoc.setUserId("");
		subDoc.setUserName("システム");
		subDoc.setFollowTitle(doc.getTitle());
		subDoc.setMessage("文書の形式を掲示板形式で登録すると、\nこのように他のユーザがフォローを投稿できます。\n");
		subDoc.setCreateTime(DocShareUtil.getCurrentTime());
		subDoc.setUpdateTime(DocShareUtil.getCurrentTime());
		subDoc.createDocShareID();
		// The follow-up reuses the parent's thread ID, so it belongs to the same thread, and it is
		// attached as a child rather than put in the map.
		subDoc.setThreadID(doc.getThreadID());
		doc.addChild(subDoc);
		
		map.put(doc.getDocShareID(), doc);
		
		cal = DateCalculate.addDate(day--);
		upddate = DateUtil.toStringDate(cal, "yyyy/MM/dd HH:mm:ss");
		
		RuntimeUtils.sleep(5);
		doc = new DocShareMessage();
		doc.setUserId("");
		doc.setUserName("システム");
		doc.setFolder("通常文書/非公開");
		doc.setTitle("これは非公開の文書です。");
		doc.setMessage("これは非公開の文書です。");
		doc.setCreateTime(DocShareUtil.getCurrentTime());
		doc.setUpdateTime(upddate);
		
		doc.createDocShareID();
		
		// The fourth demo document carries a password value produced by EncryptUtil.encryptStr.
		doc.setPassword(EncryptUtil.encryptStr("cam", "cam"));
		doc.createThreadID();

		
		map.put(doc.getDocShareID(), doc);
		
		return map;
	}

	
	
	
	// ======================================================================
	
	
	public interface DocFilter {
		/**
		 * Returning true removes the document from the map being filtered, and returning false
		 * keeps it.
		 */
		boolean isRemove(DocShareMessage doc);
	}
}
