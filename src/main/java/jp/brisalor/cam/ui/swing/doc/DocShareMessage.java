/*
 * Models one shared document or thread post as a Message, holding its type, folder, visibility
 * rule, notice setting, timestamps, per-user read times and comments, and a flat list of child
 * posts linked back through a parent ID. The openAcl value picks which of the group or user lists
 * apply, both when the HTML summaries are built and when getOpenUsers resolves the audience
 * through UserManager. The HTML builders escape entered text before putting it in table rows, and
 * toString returns that display HTML with its tags stripped. Equality and child lookup go by the
 * numeric message ID, which createDocShareID fills from a clock reading. matchDos joins the
 * searchable text of the post, its children, comments and attachments into one string before
 * matching.
 */
package jp.brisalor.cam.ui.swing.doc;

import app.util.CollectionsUtil;
import app.util.DateUtil;
import app.util.HTMLUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import jp.brisalor.cam.config.CAMString;
import jp.brisalor.cam.ipmsg.AttachedFile;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.util.RuntimeUtil;

public class DocShareMessage extends Message {
    public static final String ATTACH_OUTLINE_PROPERTY = "ATTACH_OUTLINE_PROPERTY_";
    /**
     * Package-private link to the node that holds this message; nothing in this class reads or
     * sets it.
     */
    NodeDocShare node;
    private String version;
    /**
     * Set from System.currentTimeMillis by createThreadID, or restored through setThreadID.
     */
    private long threadID; // スレッドＩＤ
    private String docType = DocShareConst.typeDOC.type; // ドキュメント種別
    private String folder = ""; // フォルダー名
    private String openAcl = DocShareConst.OPENACL_GROUP; // 公開設定
    /**
     * Read only when openAcl is OPENACL_GROUP, by getOpenAclStr and getOpenUsers.
     */
    private ArrayList openAclGroups = new ArrayList(); // ドキュメントを閲覧可能とするグループ名（openAclがgroupの時に使用）
    /**
     * Read only when openAcl is OPENACL_USER; IDs unknown to UserManager are shown as the raw ID
     * and left out of getOpenUsers.
     */
    private ArrayList openAclUserIDs = new ArrayList(); // ドキュメントを閲覧可能とするユーザID（openAclがuserの時に使用）
    private String password = "";
    private String notice = DocShareConst.NOTICE_PERIODIC; // 公開時通知設定
    private String createTime = ""; // 作成日時
    private String updateTime = ""; // 最終更新日時
    /**
     * LinkedHashMap keeps insertion order, so getReadTimeStr lists readers in the order their
     * times were put.
     */
    private LinkedHashMap readTimes = new LinkedHashMap();//閲覧日時 <String userID,String seenTime>
    /**
     * Each value is a List whose index 1 holds the comment text that matchDos searches.
     */
    private LinkedHashMap readComments = new LinkedHashMap();//閲覧コメント <String userID, List<String iconid,String comment>>
    /**
     * When StringUtil.isExist reports no value, isParent treats this message as a top-level post.
     */
    private String parentID; // 親主題ID（未設定の場合は自分が親主題）
    private ArrayList childs = new ArrayList(); // 子DocShareMessageのリスト
    /**
     * Codes read by getOperationString and isUpdateOpe: 0 post, 2 edit, 3 delete; 4 counts as an
     * update but has no label of its own.
     */
    private int updateOperation = 0; // 更新操作内容
    private boolean deleted;
    
    
    public DocShareMessage() {
    	// setOpened comes from Message; each new instance starts opened and as a plain post
    	// (operation 0).
    	setOpened(true);
    	setUpdateOperation(0);// 投稿
    }

    /**
     * 掲示板ＩＤを生成する
     */
    public void createDocShareID() {
        // The ID also drives equals, hasChild and findChild, so two messages created in the same
        // clock tick would compare equal.
        id = RuntimeUtils.currentTimeMillis();
    }
    /**
     * スレッドＩＤを生成する
     */
    public void createThreadID() {
        threadID = System.currentTimeMillis();
    }
    /**
     * 掲示板ＩＤの文字列を取得する
     * @return 掲示板ＩＤの文字列
     */
    public String getDocShareID() {
        return Long.toString(getId());
    }

    /**
     * 親主題に対する子主題を追加する
     * @param docShare 子の主題
     */
    public void addChild(DocShareMessage docShare) {
    	// 一度は消す（更新用を追加）
    	if (this.hasChild(docShare)) {
    		this.childs.remove(docShare);
    	}
        this.childs.add(docShare);
    }
    /**
     * 親主題に対する子主題を削除する
     * @param bbs 子の主題
     */
    public void removeChild(DocShareMessage bbs) {
        this.childs.remove(bbs);
    }
    /**
     * 親主題に対する子主題を検索する
     * @param bbsid 掲示板ＩＤ
     * @return 子主題、無ければnullが返る
     */
    public DocShareMessage findChild(String bbsid) {
        Iterator iter = this.childs.iterator();
        while (iter.hasNext()) {
            DocShareMessage element = (DocShareMessage) iter.next();
            if (bbsid.equals(element.getDocShareID())) {
                return element;
            }
        }
        return null;
    }
    /**
     * Compares IDs as longs, not object identity, so an edited copy of a child counts as present.
     */
    public boolean hasChild(DocShareMessage bbs) {
        Iterator iter = this.childs.iterator();
        while (iter.hasNext()) {
            DocShareMessage element = (DocShareMessage) iter.next();
            if (bbs.getId() == element.getId()) {
                return true;
            }
        }
    	return false;
    }
    @Override
    public boolean equals(Object obj) {
    	if (obj instanceof DocShareMessage) {
    		DocShareMessage _bbs = (DocShareMessage) obj;
    		return getId() == _bbs.getId();
    	}
    	return false;
    }
    /**
     * 自分の主題数（子主題含む）を取得する
     * @return 主題数
     */
    public int getCount() {
        // setChilds can install null, so a null list counts as the post alone.
        if (this.childs==null) {
            return 1;
        }
        return childs.size() + 1;
    }

    /**
     * 親主題判定
     * @return true=親主題、false=子主題
     */
    public boolean isParent() {
        return !StringUtil.isExist(this.parentID);
    }

    /**
     * Confirmation table: type, folder, title, visibility and notice only, without dates, readers
     * or state.
     */
    public String getDocShareConfirmInfo() {
        String str = "<table border='0'>";

        // docType must be a key of DOC_TYPE_MAP; an unknown type makes the lookup null and reading
        // name throws NullPointerException.
        str += "<tr><td nowrap valign='top'>"+DocShareConst.NAME_DOC_TYPE+"</td><td>："+"　"+((DocType)DocShareConst.DOC_TYPE_MAP.get(this.docType)).name+"</td></tr>";
        str += "<tr><td nowrap valign='top'>"+DocShareConst.NAME_FOLDER+"</td><td>："+"　"+escapeHtml(this.folder)+"</td></tr>";
        str += "<tr><td nowrap valign='top'>"+DocShareConst.NAME_TITLE+"</td><td>："+"　"+escapeHtml(this.title)+"</td></tr>";
        str += "<tr><td nowrap valign='top'>"+DocShareConst.NAME_OPENACL+"</td><td>："+"　"+getOpenAclStr()+"</td></tr>";
        str += "<tr><td nowrap valign='top'>"+DocShareConst.NAME_NOTICE+"</td><td>："+"　"+DocShareConst.NOTICE_MAP.getProperty(this.notice)+"</td></tr>";

        str += "</table><br>";
        return str;
    }


    /**
     * Display table: the confirmation rows plus dates, the reader list on top-level posts, a red
     * state row when deleted, and the ID in debug mode.
     */
    public String getDocShareInfo(){// 表示用
        String str = "<table border='0'>";

        str += "<tr><td nowrap valign='top'>"+DocShareConst.NAME_DOC_TYPE+"</td><td>："+"　"+((DocType)DocShareConst.DOC_TYPE_MAP.get(this.docType)).name+"</td></tr>";
            str += "<tr><td nowrap valign='top'>"+DocShareConst.NAME_FOLDER+"</td><td>："+"　"+escapeHtml(this.folder)+"</td></tr>";
            str += "<tr><td nowrap valign='top'>"+DocShareConst.NAME_TITLE+"</td><td>："+"　"+escapeHtml(this.title)+"</td></tr>";

        str += "<tr><td nowrap valign='top'>"+DocShareConst.NAME_OPENACL+"</td><td>："+"　"+getOpenAclStr()+"</td></tr>";
        str += "<tr><td nowrap valign='top'>"+DocShareConst.NAME_NOTICE+"</td><td>："+"　"+DocShareConst.NOTICE_MAP.getProperty(this.notice)+"</td></tr>";

        // Timestamps are kept as strings and formatted by DateUtil only here for display.
        str += "<tr><td nowrap valign='top'>"+DocShareConst.NAME_CREATE_DATE+"</td><td>："+"　"+DateUtil.getMMddHHmmssLocalDate(this.createTime)+"</td></tr>";
        str += "<tr><td nowrap valign='top'>"+DocShareConst.NAME_UPDATE+"</td><td>："+"　"+DateUtil.getMMddHHmmssLocalDate(this.updateTime)+"</td></tr>";
        // Read times belong to the top-level post, so child posts skip this row.
        if (isParent()) {
            str += "<tr><td nowrap valign='top'>"+DocShareConst.NAME_READ_TIME+"</td><td>："+"　"+getReadTimeStr()+"</td></tr>";
        }
        if (deleted) {
	        str += "<tr><td nowrap valign='top'>"+CAMString.get("状態")+"</td><td>："+"　<font color='#FF0000'>"+CAMString.get("論理削除")+"</font></td></tr>";
        }
        if(RuntimeUtil.isDebugMode()) {
	        str += "<tr><td nowrap valign='top'>"+"ID"+"</td><td>："+"　"+this.getDocShareID()+"</td></tr>";
        }
        str += "</table>";
        return str;
    }


	/**
	 * Returns the label from OPENACL_MAP, with the escaped group or user list in brackets added
	 * only for the group and user modes; any other mode gives just the label.
	 */
	private String getOpenAclStr() {
		String str = (String) DocShareConst.OPENACL_MAP.getProperty(openAcl);
		if(openAcl.equals(DocShareConst.OPENACL_GROUP)){
        	str+=" ["+ escapeHtml(getOpenAclGroupsStr())+"]";
        }
        else if(openAcl.equals(DocShareConst.OPENACL_USER)){
        	str+=" ["+escapeHtml(getOpenAclUsersStr())+"]";
        }
		return str;
	}

	/**
	 * Escapes &, <, > and double quotes, e.g. a<b&c becomes a&lt;b&amp;c; String.valueOf turns a
	 * null argument into the text "null".
	 */
	private static String escapeHtml(String text) {
		String s = String.valueOf(text);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 公開設定に該当するユーザーを取得する<br>
	 * @param containOffline オフラインのユーザーを含むか
	 * @return 該当ユーザーリスト
	 */
	public ArrayList getOpenUsers(boolean containOffline) {
		// Candidates are collected by mode first and filtered afterwards; a user found in two
		// groups is added twice, since nothing removes duplicates.
		ArrayList noticeList = new ArrayList();
        if(this.getOpenAcl().equals(DocShareConst.OPENACL_USER)){
        	for(int i=0;i<this.openAclUserIDs.size();i++){
        		String useid = (String)this.openAclUserIDs.get(i);
        		User u = UserManager.get(useid);
        		if (u!=null){
        			noticeList.add(u);
        		}
        	}
        }
        else if(this.openAcl.equals(DocShareConst.OPENACL_ALL)){
        	// Every user known to UserManager is a candidate; the filter below then drops self,
        	// servers and the rest.
        	noticeList.addAll(UserManager.getCAMUserList());
        }
        else if(this.openAcl.equals(DocShareConst.OPENACL_GROUP)){
        	for(int i=0;i<this.getOpenAclGroups().size();i++){
        		ArrayList userids = UserManager.findUseridList((String)this.openAclGroups.get(i));
        		ArrayList users = UserManager.convertUsers(userids);
        		noticeList.addAll(users);
        	}
        }
        // 不明ユーザ、自分・サーバー、オフライン、旧バージョンを除外
        Iterator iter = noticeList.iterator();
        while (iter.hasNext()) {
			User user = (User) iter.next();
			if (user==null) {
				//不明ユーザもあるのでチェック
				iter.remove();
				continue;
			}
			if (user.isOneself() || user.isServer()) {
				iter.remove();
				continue;
			}
			// Offline users stay only when containOffline is true.
			if(containOffline==false && user.isOffline()){
				iter.remove();
				continue;
			}
			// Users below the minimum version given to isAboveVersion are removed from the list.
			if (!user.isAboveVersion("2.50.45")) {
				iter.remove();
				continue;
			}
		}
		return noticeList;
	}


	public String getDocShareInfoText() {
		// Same content as getDocShareInfo with markup removed, which toString returns.
		return HTMLUtil.removeHTMLTag(getDocShareInfo());
	}
	public String getOperationString(){
    	// Any code other than 2 or 3 falls back to the post label, including 4.
    	switch(getUpdateOperation()){
    	case 0:
    		return "投稿";
    	case 2:
    		return "修正";
    	case 3:
    		return "削除";
    		default:
    			return "投稿";
    	}
    }
    public String getOpenAclUsersStr(){
    	// An empty or missing ID list yields an empty string before any lookup.
    	if (!CollectionsUtil.isExist(this.openAclUserIDs)) {
    		return "";
    	}
        StringBuffer buffer = new StringBuffer();
        for(Iterator itr=this.openAclUserIDs.iterator();itr.hasNext();){
            String userid = (String)itr.next();
            String name = "";
            User user = UserManager.get(userid);
            // Unknown IDs keep their raw value, so IDs a (user named A) and b (not found) give
            // A、b.
            if(user==null){
            	name = userid;
            }
            else{
            	name = user.getUserName();
            }
            buffer.append(name);
            if(itr.hasNext()){
                buffer.append("、");
            }
        }
        return buffer.toString();
    }
    
    public String getOpenAclGroupsStr(){
        // Joins the group names with the same separator as the user list.
        return CollectionsUtil.entryList(openAclGroups,"、");
    }
    
    
    
    public String getReadTimeStr(){
        // The left margin indents the nested reader table inside the info table.
        StringBuffer buffer = new StringBuffer("<table style=\"margin-left:18px;\" border='0'>");//インデント付加の為
        
        for(Iterator itr=this.readTimes.keySet().iterator();itr.hasNext();){
            String userid = (String)itr.next();
            String readTime = (String)this.readTimes.get(userid);
            String name = "";
            User user = UserManager.get(userid);
            if(user==null){
            	name = userid;
            }
            else{
            	name = user.getUserName();
            }
            // Only the name is escaped here; the time passes through the date formatter.
            buffer.append(String.format("<tr><td>%s</td><td nowrap>: %s</td></tr>", escapeHtml(name),
            		DateUtil.getMMddHHmmssLocalDate(readTime)));
        }
        buffer.append("</table>");
        return buffer.toString();
    }

    public boolean isUpdateOpe() {
        // True for codes 0, 2 and 4; code 3, delete, and any other value give false.
        switch (updateOperation) {
        case 0:
        case 2:
        case 4:
        	return true;
		default:
			return false;
		}
    }

	/**
	 * 更新可能か判定<br>
	 * 投稿者本人のみ更新可能とする
	 * @return 可否
	 */
	public boolean enableUpdate() {
    	// Compares the running user's ID with the poster's; the receiver is
    	// RuntimeUtil.getUserId(), so it must not be null.
    	if (RuntimeUtil.getUserId().equals(getUserId())) {
    		return true;
    	}
		return false;
	}
	
	/**
	 * Clears the lists in place, so anyone holding a list got from these getters sees it emptied
	 * as well.
	 */
	public void clearList() {
		getAttachments().clear();
		getChilds().clear();
		getReadComments().clear();
		getReadTimes().clear();
	}
	
	/**
	 * The three type checks compare docType against fixed codes rather than DocShareConst entries.
	 */
	public boolean isDocTypeDoc() {
		return docType.equals("0");
	}
	public boolean isDocTypeBBS() {
		return docType.equals("2");
	}
	public boolean isDocTypeCircular() {
		return docType.equals("3");
	}

	@Override
	public String toString() {
		return getDocShareInfoText();
	}
	
	/**
	 * DocShareMessageごとに検索判定を実施する<br>
	 * フォルダー、タイトル、本文、子主題の本文、閲覧コメント、添付ファイル名、投稿者名、更新日時を検索対象とする<br>
	 * @param serachText　検索文字列
	 * @return trueの場合 該当あり　falseの場合　該当なし
	 */
	public boolean matchDos(String serachText) {
		// An empty search string matches every message.
		if (!StringUtil.isExist(serachText)) {
			//検索文字列無し
			return true;
		}
		// check search text
		StringBuffer buff = new StringBuffer();
		buff.append(folder + " ");
		buff.append(title + " ");
		// String concatenation writes a null field as the text "null" into the search string.
		buff.append(message + " ");
		// 子DocShareMessageの本文
		Iterator iter = this.getChilds().iterator();
		while (iter.hasNext()) {
			DocShareMessage follow = (DocShareMessage) iter.next();
			buff.append(follow.getMessage() + " ");
		}
		// 閲覧情報
		iter = this.getReadComments().values().iterator();
		while (iter.hasNext()) {
			List vals = (List) iter.next();
			// Index 1 of each comment list is the text; missing entries default to an empty string
			// and are skipped.
			String comment = CollectionsUtil.getValue(vals, 1, "");
			if (StringUtil.isExist(comment)) {
				buff.append(comment + " ");
			}
		}
		// 添付ファイル
		iter = this.getAttachments().iterator();
		while (iter.hasNext()) {
			AttachedFile att = (AttachedFile) iter.next();
			buff.append(att.getName() + " ");
		}
		buff.append(userName + " ");
		buff.append(updateTime + " ");
		String serchstr = buff.toString();
		// StringUtil.includeIgnoreSplit decides the match over the joined text, with its flag set
		// to true.
		if (!StringUtil.includeIgnoreSplit(serchstr, serachText, true)) {
			return false;
		}
		return true;
	}
	
	
    public String getCreateTime() {
        return createTime;
    }
    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
    public String getUpdateTime() {
        return updateTime;
    }
	public String getUpdateMMdd() {
		// Parses updateTime to a Date before formatting, unlike getUpdateYYYYMM, which formats the
		// string directly.
		return DateUtil.getMMddLocalDate(DateUtil.toDate(updateTime));
	}
	public String getUpdateYYYYMM() {
		return DateUtil.toStringDate(updateTime, "yyyyMM");
	}
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
    public String getFolder() {
        return folder;
    }
    public void setFolder(String category) {
        this.folder = category;
    }
    /**
     * Returns the live list, not a copy, so changes by callers affect this message.
     */
    public ArrayList getChilds() {
        return childs;
    }
    /**
     * Replaces the list wholesale; null is tolerated by getCount but not by addChild, findChild or
     * hasChild.
     */
    public void setChilds(ArrayList childs) {
        this.childs = childs;
    }
	public String getDocType() {
		return docType;
	}
	public void setDocType(String docType) {
		this.docType = docType;
	}
	public String getOpenAcl() {
		return openAcl;
	}
	public void setOpenAcl(String openAcl) {
		this.openAcl = openAcl;
	}
	public String getNotice() {
		return notice;
	}
	public void setNotice(String notice) {
		this.notice = notice;
	}
	public ArrayList getOpenAclGroups() {
		return openAclGroups;
	}
	/**
	 * The list replaces the current one; its entries are used as group names by getOpenUsers and
	 * getOpenAclGroupsStr.
	 */
	public void setOpenAclGroups(ArrayList openAclGroups) {
		this.openAclGroups = openAclGroups;
	}
	public ArrayList getOpenAclUserIDs() {
		return openAclUserIDs;
	}
	/**
	 * Entries are cast to String by the readers above, so the list must hold only user ID strings.
	 */
	public void setOpenAclUserIDs(ArrayList openAclUserIDs) {
		this.openAclUserIDs = openAclUserIDs;
	}
    public int getUpdateOperation() {
		return updateOperation;
	}
	public void setUpdateOperation(int updateOperation) {
		this.updateOperation = updateOperation;
	}
	public String getParentID() {
		return parentID;
	}
	public void setParentID(String parentID) {
		this.parentID = parentID;
	}
	public LinkedHashMap getReadTimes() {
		return readTimes;
	}
	/**
	 * Keys and values are cast to String by getReadTimeStr, so both must be user ID and time
	 * strings.
	 */
	public void setReadTimes(LinkedHashMap readTimes) {
		this.readTimes = readTimes;
	}
	public LinkedHashMap getReadComments() {
		return readComments;
	}
	/**
	 * Values are read as Lists by matchDos; other value types cause a ClassCastException there.
	 */
	public void setReadComments(LinkedHashMap readComments) {
		this.readComments = readComments;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public boolean isDeleted() {
		return deleted;
	}
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	public long getThreadID() {
		return threadID;
	}
	public void setThreadID(long threadID) {
		this.threadID = threadID;
	}
}
