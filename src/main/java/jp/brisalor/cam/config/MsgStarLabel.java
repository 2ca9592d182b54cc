/*
 * Mutable holder pairing a message id with a boolean flag and a raw label list.
 */
package jp.brisalor.cam.config;

import java.util.ArrayList;

public class MsgStarLabel {
	private String msgid;
	private boolean start;
	
	/**
	 * Package-private and null until setLabels runs; the getter returns that same reference.
	 */
	ArrayList labels;

	public String getMsgid() {
		return msgid;
	}

	public void setMsgid(String msgid) {
		this.msgid = msgid;
	}

	public boolean isStart() {
		return start;
	}

	public void setStart(boolean start) {
		this.start = start;
	}

	public ArrayList getLabels() {
		return labels;
	}

	public void setLabels(ArrayList labels) {
		this.labels = labels;
	}

}
