/*
 * Fills a fresh document store with test data. It wipes and recreates the store folder, sets a
 * current user, and splits a text file into messages of eight lines each. For each message it
 * saves one document per document type through DocShareDelegate.storeDocShare. Update times step
 * back one day per message and one minute per saved document, so the documents spread across
 * several folders.
 */
package jp.brisalor.cam.ui.swing.doc.server;

import app.util.DateCalculate;
import app.util.DateUtil;
import app.util.IOUtil;
import app.util.logging.LoggerMan;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.doc.DocShareConst;
import jp.brisalor.cam.ui.swing.doc.DocShareMessage;
import jp.brisalor.cam.ui.swing.doc.DocShareUtil;
import jp.brisalor.cam.ui.swing.doc.DocType;

public class TestStore {

	public static void main (String[] args) throws IOException {
		LoggerMan.defaultConfiguration ();
		
		// Assigning this field first loads DocShareDelegate, whose static fields such as
		// ATTACHE_DIR are already fixed from the original path.
		DocShareDelegate.DOC_SHARE_CONFIG_PATH = "C:/apps/0-app/cam_user/CAMServer_192.168.50.3/config/DocShare/";
		IOUtil.delete (DocShareDelegate.DOC_SHARE_CONFIG_PATH);
		if(!new File(DocShareDelegate.DOC_SHARE_CONFIG_PATH).getAbsoluteFile().exists()){
            try {
            	IOUtil.mkdirs(DocShareDelegate.DOC_SHARE_CONFIG_PATH);
            } catch (Exception e) {
            }
        }
		
		User u = new User ();
		u.setIpAddress("192.168.50.4");
		// A user must be set before any save, because storeDocShare reads the current user's
		// address.
		UserManager.currentUser = u;
		byte [] b = IOUtil.readFileByte ("C:/apps/@temp/docdate.txt");
		
		String date = new String (b);
		String[] ss = date.split("\r\n");
		
		// 8行ずつを1件のメッセージ本文としてまとめる
		ArrayList docMessaged = new ArrayList();
		// Starting at 1 skips the first line. A final group shorter than eight lines ends at the
		// array bound.
		for (int i = 1; i < ss.length; i += 8) {
			StringBuffer buff = new StringBuffer ();
			for (int j = 0; j < 8; j++) {
				try {
				buff.append (ss[i+j] + "\n");
				} catch (ArrayIndexOutOfBoundsException e) {
					break;
				}
			}
			docMessaged.add (buff.toString ());
		}
		
		int day = 0;
		for (int i = 0; i < docMessaged.size (); i++) {
			// At most 850 messages are stored, each saved once per entry of DOC_TYPE_MAP.
			if (i == 850) break;

			String element = (String) docMessaged.get(i);
			// day-- passes 0 for the first message, then -1, -2 and so on.
			Calendar cal = DateCalculate.addDate(day--);
			Iterator iter = DocShareConst.DOC_TYPE_MAP.values().iterator();
			while (iter.hasNext()){
				DocType docType = (DocType)iter.next();
				// ドキュメント作成
				DocShareMessage doc = new DocShareMessage();
				doc.setUserId("USER1@WIN7-PC");
				doc.setUserName("システム");
				doc.setDocType(docType.type);
				doc.setOpenAcl(DocShareConst.OPENACL_ALL);
				doc.setFolder(docType.name);
				doc.setTitle(docType.name + " " + (i+1));
				doc.setMessage(element);
				// 書き込み時刻
				doc.setCreateTime(DocShareUtil.getCurrentTime());
				DateCalculate.addMinute (cal, -1);
				String upddate = DateUtil.toStringDate(cal, "yyyy/MM/dd HH:mm:ss");
				doc.setUpdateTime(upddate);
				// ドキュメント保存
				doc.createDocShareID();
				doc.createThreadID();
				DocShareDelegate.storeDocShare(doc);
			}
		}
	}

}
