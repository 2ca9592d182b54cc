/*
 * Shared helpers for the document-sharing tree. They format and parse date strings, fill a new
 * document from its folder's template, send a document to the server and refresh the list, notify
 * readers in the background, and decide which documents count as recent or unread. Times are kept
 * as TIME_FORMAT strings. Their fixed-width fields run from year down to second, so plain String
 * comparison orders them in time, and updCompare, isLatestDos and isWhatsNew all depend on this.
 */
package jp.brisalor.cam.ui.swing.doc;

import app.swing.util.ImageUtil;
import app.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.BalloonView;
import jp.brisalor.cam.ui.swing.doc.dialog.InputDialog;

/**
 * 文書管理の共通処理（日時の書式、サーバへの登録、通知、新着判定）。
 * 日時は "yyyy/MM/dd HH:mm:ss" の文字列で持ち、文字列比較で前後を判定する。
 */
public class DocShareUtil {

	/**
	 * Zero padding is what makes string order match time order; for example, a month of 09 sorts
	 * before 10, which an unpadded 9 would not.
	 */
	public static final String TIME_FORMAT = "yyyy/MM/dd HH:mm:ss";

	/** 最新として再取得する日数 */
	private static final int LATEST_DAYS = 7;

	/** 新着バルーンに並べる件数 */
	private static final int BALLOON_MAX = 5;

	/** 更新日時の新しい順（DocShareMessage またはそれを持つツリーノード） */
	@SuppressWarnings("rawtypes")
	public static final Comparator updCompare = new Comparator() {
		// The arguments are swapped so that newer update times come first.
		public int compare(Object o1, Object o2) {
			return toDoc(o2).getUpdateTime().compareTo(toDoc(o1).getUpdateTime());
		}

		// Unwraps a tree node to its user object. Anything that is still not a DocShareMessage
		// fails the cast with ClassCastException.
		private DocShareMessage toDoc(Object o) {
			if (o instanceof DefaultMutableTreeNode) {
				o = ((DefaultMutableTreeNode) o).getUserObject();
			}
			return (DocShareMessage) o;
		}
	};

	public static String getCurrentTime() {
		return toFormat(Calendar.getInstance(), TIME_FORMAT);
	}

	public static String toFormat(Calendar cal, String format) {
		// Formats with the default time zone and locale, building a new SimpleDateFormat on every
		// call.
		return new SimpleDateFormat(format).format(cal.getTime());
	}

	/**
	 * "yyyyMMdd" や "yyyy/MM/dd HH:mm:ss" の日時文字列を指定書式にする
	 */
	public static String toFormat(String date, String format) {
		// The input is first parsed by toCalendar, which reads digits only, so separators in the
		// input do not matter.
		return toFormat(toCalendar(date), format);
	}

	public static String toYYYYMM(Calendar cal) {
		return toFormat(cal, DocShareConst.RENEWED_DOCS_FORMAT);
	}

	public static String toYYYYMM(String date) {
		return toFormat(date, DocShareConst.RENEWED_DOCS_FORMAT);
	}

	public static String toYYYY(Calendar cal) {
		return toFormat(cal, DocShareConst.LONGTERM_DOC_FORMAT);
	}

	/** 数字だけを年月日時分秒の順に読む */
	private static Calendar toCalendar(String date) {
		// Keeps only the digits, pads them with zeros and cuts them to 14. An 8-digit yyyyMMdd
		// value gets 000000 added, which means midnight, and digits past the 14th are dropped.
		String d = (date.replaceAll("[^0-9]", "") + "00000000000000").substring(0, 14);
		Calendar cal = Calendar.getInstance();
		// clear() resets milliseconds and the other fields taken from the current time, which
		// set() below does not touch.
		cal.clear();
		// Calendar months are zero-based, hence the -1.
		cal.set(Integer.parseInt(d.substring(0, 4)), Integer.parseInt(d.substring(4, 6)) - 1,
				Integer.parseInt(d.substring(6, 8)), Integer.parseInt(d.substring(8, 10)),
				Integer.parseInt(d.substring(10, 12)), Integer.parseInt(d.substring(12, 14)));
		return cal;
	}

	/**
	 * 新規投稿用の文書を作る。選択中のフォルダにテンプレートがあれば、その内容を初期値にする。
	 */
	@SuppressWarnings("unchecked")
	public static DocShareMessage createDocFromTempl() {
		DocShareMessage doc = new DocShareMessage();
		// The folder is either the selected folder node or the folder path of the selected
		// document. Any other selection, or a folder with no template, gives an empty document.
		DefaultMutableTreeNode node = JTreeDocShare.getNode();
		NodeDocFolder folder = null;
		if (node instanceof NodeDocFolder) {
			folder = (NodeDocFolder) node;
		} else if (node instanceof NodeDocShare) {
			folder = NodeDocFolder.getFolderNode(((DocShareMessage) node.getUserObject()).getFolder());
		}
		if (folder == null || folder.docTempl == null) {
			return doc;
		}
		DocShareTempl templ = folder.docTempl;
		doc.setDocType(templ.getDocType());
		doc.setFolder(templ.getFolder());
		doc.setTitle(templ.getTitle());
		doc.setMessage(templ.getMessage());
		doc.setOpenAcl(templ.getOpenAcl());
		// Template groups and user IDs are appended to whatever the new document's lists already
		// hold.
		doc.getOpenAclGroups().addAll(templ.getOpenAclGroups());
		doc.getOpenAclUserIDs().addAll(templ.getOpenAclUserIDs());
		doc.setNotice(templ.getNotice());
		doc.setPassword(templ.getPassword());
		return doc;
	}

	/**
	 * サーバへ登録し、成功したら入力ダイアログを閉じて一覧を最新にする
	 */
	public static void forwardServer(DocShareMessage doc, InputDialog dialog) {
		forwardServer(doc, dialog, false);
	}

	/**
	 * @param sync 一覧を全件同期し直す場合は true（更新日時の変わらない回覧確認など）
	 */
	public static void forwardServer(DocShareMessage doc, InputDialog dialog, boolean sync) {
		// If the send fails, the dialog stays open and the list is not refreshed.
		if (!ForwardDocShare.forwardServer(doc)) {
			return;
		}
		if (dialog != null) {
			dialog.dispose();
		}
		// 閲覧記録は一覧を取り直さない
		if (doc.getUpdateOperation() == DocShareConst.UPD_OPE_READTIME) {
			return;
		}
		if (sync) {
			JTreeDocShare.syncDocShare(false);
		} else {
			JTreeDocShare.updLatestDocs();
		}
	}

	/** 公開先のユーザへ更新を通知する */
	public static void noticeBallon(DocShareMessage doc) {
		// Recipients are whatever getOpenUsers(false) returns for the document.
		noticeBallon(doc, doc.getOpenUsers(false));
	}

	/**
	 * 即時通知（バルーンあり／なし）の文書を users へ通知する。自分には送らない。
	 */
	@SuppressWarnings("rawtypes")
	public static void noticeBallon(final DocShareMessage doc, final List users) {
		final String notice = doc.getNotice();
		// Only the two immediate notice kinds send anything. Any other value, null included,
		// returns at once because the constant is on the left of equals.
		if (!DocShareConst.NOTICE_INSTANCY.equals(notice) && !DocShareConst.NOTICE_INSTANCY_NO.equals(notice)) {
			return;
		}
		// 呼び出し元をブロックしないよう別スレッドで送信
		new Thread() {
			public void run() {
				for (Iterator iter = users.iterator(); iter.hasNext();) {
					User u = (User) iter.next();
					if (u.getUserId().equals(UserManager.currentUserId())) {
						continue;
					}
					NoticeBallon ballon = new NoticeBallon();
					ballon.addProperties(NoticeBallon.NOTICE_OPTION, notice);
					ballon.addProperties(NoticeBallon.NOTICE_DOC_TITLE, doc.getTitle());
					ballon.addProperties(NoticeBallon.NOTICE_DOC_UPDTIME, doc.getUpdateTime());
					// Each recipient gets its own NoticeBallon with the notice kind, title and
					// update time. Sends run one after another on this thread, so a slow recipient
					// delays the rest but not the caller.
					ballon.send(u, 2, CAMConst.timeoutSec);
				}
			}
		}.start();
	}

	/** 最新として再取得する基準日時（LATEST_DAYS 日前の0時） */
	public static String getLatestDate() {
		// For example, a call on the 10th at 15:30 goes back LATEST_DAYS = 7 days to the 3rd, and
		// the time part below becomes 00:00:00 so the whole first day counts.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -LATEST_DAYS);
		return toFormat(cal, "yyyy/MM/dd") + " 00:00:00";
	}

	/** 基準日時以降に更新された文書か */
	public static boolean isLatestDos(DocShareMessage doc, String latestDate) {
		// The >= means a document updated exactly at the cutoff counts as recent.
		return doc.getUpdateTime().compareTo(latestDate) >= 0;
	}

	/** 自分がまだ見ていない（見た後に更新された）文書か。テンプレートと削除済みは除く */
	public static boolean isWhatsNew(DocShareMessage doc) {
		if (doc instanceof DocShareTempl || doc.isDeleted()) {
			return false;
		}
		// Read times are keyed by user ID. No entry or an empty one means never read. A strictly
		// later update time means the document changed since it was read, and an equal time counts
		// as read.
		String readTime = (String) doc.getReadTimes().get(UserManager.currentUserId());
		return !StringUtil.isExist(readTime) || doc.getUpdateTime().compareTo(readTime) > 0;
	}

	/**
	 * 「起動時、最新表示時に通知」の新着文書があればバルーンで知らせる
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void showWhatsNewBallon(HashMap docMap) {
		List news = new ArrayList();
		for (Iterator iter = docMap.values().iterator(); iter.hasNext();) {
			DocShareMessage doc = (DocShareMessage) iter.next();
			// Only documents with the periodic notice kind are collected here.
			if (DocShareConst.NOTICE_PERIODIC.equals(doc.getNotice()) && isWhatsNew(doc)) {
				news.add(doc);
			}
		}
		if (news.isEmpty()) {
			return;
		}
		// Newest first, so the balloon lists the latest ones. For example, 8 new documents give 5
		// lines, then "ほか 3 件", with 8 in the title.
		news.sort(updCompare);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < news.size() && i < BALLOON_MAX; i++) {
			DocShareMessage doc = (DocShareMessage) news.get(i);
			sb.append(doc.getUpdateTime()).append(" ").append(doc.getTitle()).append("\n");
		}
		if (news.size() > BALLOON_MAX) {
			sb.append("ほか ").append(news.size() - BALLOON_MAX).append(" 件");
		}
		// trim() removes the last newline when no "ほか" line follows.
		BalloonView.showDocShareBallon("新着文書が " + news.size() + " 件あります", sb.toString().trim());
	}

	/** 添付をその場で表示できるファイル（画像）か */
	public static boolean isFileView(String name) {
		// Decided by file name alone through ImageUtil.isImageFile.
		return ImageUtil.isImageFile(name);
	}
}
