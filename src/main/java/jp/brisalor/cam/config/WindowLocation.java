/*
 * Holds the main window's layout: size and position for normal and compact modes, three splitter
 * divider positions, and flags for optional panels and plugins. mode selects the layout, and only
 * the value 1 counts as compact. getAddonBit packs seven panel flags into a fixed-order string of
 * digits, while toString lists the same seven by name. Getters return the stored Dimension and
 * Point objects themselves, not copies.
 */
package jp.brisalor.cam.config;

import java.awt.Dimension;
import java.awt.Point;

/**
 * ウィンドウの位置を示すクラスです
 */
public class WindowLocation {

	/** ウィンドウ通常時のサイズ*/
	private Dimension defaultDim = new Dimension(750, 700);

	/** ウィンドウ通常時の位置*/
	private Point defaultPos = new Point();

	/** ウィンドウコンパクト時のサイズ*/
	private Dimension compactDim = new Dimension(500, 530);

	/** ウィンドウコンパクト時の位置*/
	private Point compactPos = new Point();

	/** モード */
	private int mode = 0;

	/** ユーザリストとチャットの分割位置 */
	private int verticalDividerLocation = 0;

	/** グループ化されたユーザリストとチャットの分割位置*/
	private int leftHorizontalDividerLocation = 0;

	/** グループ化されなかったユーザリストのコンポーネントの分割位置*/
	private int rightHorizontalDividerLocation = 0;

	/** グループ化された表示に変更するか*/
	private boolean displayGroupUnit = false;

	/** チャットを表示するか*/
	private boolean addChat = false;

	/** カレンダーを表示するか*/
	private boolean addCalendar = true;

	/** 付箋プラグインを有効にするか */
	private boolean addFusen = true;

	/** 画像表示 */
	private boolean addImageViewer = true;

	/** ブラウザーのツールバーを表示するか*/
	private boolean addBrowserToolBar = false;

	/** ドキュメント共有を使用する*/
	private boolean addDocShare = false;

	/** 電話をするWindowを使用する*/
	private boolean addPhone = false;

	/**
	 * Lists the same seven flags as getAddonBit, in the same order, with names for logging.
	 */
	@Override
	public String toString() {
		return String.format(
			"Chat=%s Calendar=%s Fusen=%s ImgViewer=%s Browser=%s DocShare=%s Phone=%s",
			addChat, addCalendar, addFusen, addImageViewer, addBrowserToolBar,
			addDocShare, addPhone);
	}

	//各アドオンの有効状態を"1"/"0"の並びで返す
	public String getAddonBit() {
		// Positions are fixed: chat, calendar, fusen, image viewer, browser toolbar, doc share,
		// phone. With the defaults this gives "0111000". addSearchByAlphabet is not part of the
		// string, so its length stays seven.
		StringBuffer buff = new StringBuffer();
		buff.append(addChat ? "1": "0");
		buff.append(addCalendar ? "1": "0");
		buff.append(addFusen ? "1": "0");
		buff.append(addImageViewer ? "1": "0");
		buff.append(addBrowserToolBar ? "1": "0");
		buff.append(addDocShare ? "1": "0");
		buff.append(addPhone ? "1": "0");
		return buff.toString();
	}

	/**
	 * Any mode other than 1, including the default 0, counts as the normal layout.
	 */
	public boolean isCompact() {
		return mode == 1;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Returns the stored object, so changing its width or height changes this setting directly.
	 */
	public Dimension getDefaultDim() {
		return defaultDim;
	}

	public void setDefaultDim(Dimension defaultDim) {
		this.defaultDim = defaultDim;
	}

	/**
	 * Defaults to (0,0) until a position is stored.
	 */
	public Point getDefaultPos() {
		return defaultPos;
	}

	public void setDefaultPos(Point defaultPos) {
		this.defaultPos = defaultPos;
	}

	public Dimension getCompactDim() {
		return compactDim;
	}

	public void setCompactDim(Dimension compactDim) {
		this.compactDim = compactDim;
	}

	public Point getCompactPos() {
		return compactPos;
	}

	public void setCompactPos(Point compactPos) {
		this.compactPos = compactPos;
	}

	/**
	 * All three divider positions default to 0 until set.
	 */
	public int getVerticalDividerLocation() {
		return verticalDividerLocation;
	}

	public void setVerticalDividerLocation(int verticalDividerLocation) {
		this.verticalDividerLocation = verticalDividerLocation;
	}

	public int getLeftHorizontalDividerLocation() {
		return leftHorizontalDividerLocation;
	}

	public void setLeftHorizontalDividerLocation(int leftHorizontalDividerLocation) {
		this.leftHorizontalDividerLocation = leftHorizontalDividerLocation;
	}

	public int getRightHorizontalDividerLocation() {
		return rightHorizontalDividerLocation;
	}

	public void setRightHorizontalDividerLocation(int rightHorizontalDividerLocation) {
		this.rightHorizontalDividerLocation = rightHorizontalDividerLocation;
	}

	public boolean isAddBrowserToolBar(){
		return addBrowserToolBar;
	}

	/**
	 * Setter parameters named show… write the matching add… field; the two names refer to the same
	 * flag.
	 */
	public void setAddBrowserToolBar(boolean showBrowserToolBar){
		this.addBrowserToolBar = showBrowserToolBar;
	}

	public boolean isAddCalendar() {
		return addCalendar;
	}

	public void setAddCalendar(boolean showCalendar) {
		this.addCalendar = showCalendar;
	}

	public boolean isDisplayGroupUnit() {
		return displayGroupUnit;
	}

	public void setDisplayGroupUnit(boolean displayGroupUnit) {
		this.displayGroupUnit = displayGroupUnit;
	}

	/**
	 * @return addDocShare を戻します。
	 */
	public boolean isAddDocShare() {
		// Defaults to false, as does the phone window flag.
		return addDocShare;
	}

	/**
	 * @param showDocShare showDocShare を設定。
	 */
	public void setAddDocShare(boolean showDocShare) {
		this.addDocShare = showDocShare;
	}

	/**
	 * @return addFusen を戻します。
	 */
	public boolean isAddFusen() {
		// Defaults to true, along with the calendar and image viewer flags.
		return addFusen;
	}

	/**
	 * @param showFusen showFusen を設定。
	 */
	public void setAddFusen(boolean showFusen) {
		this.addFusen = showFusen;
	}

	/**
	 * @return addImageViewer
	 */
	public boolean isAddImageViewer() {
		return addImageViewer;
	}

	/**
	 * @param addImageViewer The addImageViewer to set.
	 */
	public void setAddImageViewer(boolean addImageViewer) {
		this.addImageViewer = addImageViewer;
	}

	/**
	 * @return チャットを表示するか
	 */
	public boolean isAddChat() {
		return addChat;
	}

	/**
	 * @param addChat チャットを表示するか
	 */
	public void setAddChat(boolean addChat) {
		this.addChat = addChat;
	}

	/**
	 * 電話をするWindowを使用するか
	 */
	public boolean isAddPhone() {
		return addPhone;
	}

	public void setAddPhone(boolean addPhone) {
		this.addPhone = addPhone;
	}

	/** ユーザ名アルファベット検索を有効にするか */
	private boolean addSearchByAlphabet = false;

	/**
	 * Defaults to false and is declared apart from the other flags. It is left out of both
	 * toString and getAddonBit.
	 */
	public boolean isAddSearchByAlphabet() {
		return addSearchByAlphabet;
	}

	public void setAddSearchByAlphabet(boolean addSearchByAlphabet) {
		this.addSearchByAlphabet = addSearchByAlphabet;
	}

}
