/*
 * Holds the DocShareMessage objects of one month label, keyed by their getDocShareID value, and
 * lists them sorted by DocShareUtil.updCompare.
 */
package jp.brisalor.cam.ui.swing.doc.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import jp.brisalor.cam.ui.swing.doc.DocShareMessage;
import jp.brisalor.cam.ui.swing.doc.DocShareUtil;

public class DocShareMonthList {
	private String yyyyMM;
	
	/**
	 * Adding a message whose ID is already present replaces the earlier one.
	 */
	private HashMap docShareMap = new HashMap();

	public void addDocShare(DocShareMessage bbs){
		docShareMap.put(bbs.getDocShareID() , bbs);
	}

	public DocShareMessage getDocShare(String id){
		return (DocShareMessage) docShareMap.get(id);
	}
	
	/**
	 * Builds a new list on each call, so sorting never reorders the map itself.
	 */
	public ArrayList getAll(){
		ArrayList all = new ArrayList();
		all.addAll(docShareMap.values());
		Collections.sort(all , DocShareUtil.updCompare);
		return all;
	}

	/**
	 * Returns null when no message has this ID.
	 */
	public DocShareMessage removeDocShare(String id){
		DocShareMessage bbs = (DocShareMessage) docShareMap.remove(id);
		return bbs;
	}
	
	public String getYyyyMM() {
		return yyyyMM;
	}

	public void setYyyyMM(String yyyyMM) {
		this.yyyyMM = yyyyMM;
	}

	/**
	 * Returns the live map, so changes made through it change this list.
	 */
	public HashMap getDocShareMap() {
		return docShareMap;
	}

	public void setDocShareMap(HashMap bbsMap) {
		this.docShareMap = bbsMap;
	}
	
}
