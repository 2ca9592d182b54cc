/*
 * Holds one advertisement row (title, kbn, url, comment) filled by the CSV importer through its
 * setters; PR reads the fields directly through package access. The title and comment are trimmed
 * and passed through CAMString.get before they are stored.
 */
package jp.brisalor.cam.util.pr;

import app.util.csv.CSVFormatException;
import app.util.csv.CSVImportLineObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import jp.brisalor.cam.config.CAMString;

public class PRBean implements CSVImportLineObject{
	/** タイトル */
	String title = "";
	/** 区分 */
	String kbn = "0";
	/** アクセス先URL */
	String url = "";
	/** コメント　*/
	String comment = "";
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		// Trims and then passes through CAMString.get; a null title throws NullPointerException
		// here.
		this.title = CAMString.get(title.trim());
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getComment() {
		return comment;
	}
	public String getKbn() {
		return kbn;
	}
	public void setKbn(String kbn) {
		this.kbn = kbn;
	}
	public void setComment(String comment) {
		// Same treatment as the title, so PR's "(none)" check compares against the result of
		// CAMString.get.
		this.comment = CAMString.get(comment.trim());
	}
	public int endLineEvent(HashMap eventMap) throws CSVFormatException {
		return 0;
	}
	public int firstLineEvent(HashMap eventMap) throws CSVFormatException {
		return 1;
	}
	/**
	 * Names the four columns in their file order: title, kbn, url, comment.
	 */
	public ArrayList getReadFileds(HashMap eventMap) {
		return new ArrayList(Arrays.asList(new String[] {
				"title",
				"kbn",
				"url",
				"comment"
		}));
	}
	public void readBodyLineEvent(HashMap eventMap) throws CSVFormatException {
		
	}
}
