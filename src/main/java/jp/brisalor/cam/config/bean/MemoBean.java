package jp.brisalor.cam.config.bean;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;

import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ui.swing.Fusen;

/**
 * フキダシ用Bean
 */
public class MemoBean {

	/** フキダシフラグ */
	private boolean isFusen;
	/** 表示フラグ */
	private boolean isVisible = true;
	/** 最前面フラグ */
	private boolean isFront;
	/** スクロールバーフラグ */
	private boolean isScrollBar;
	/** 貼り付けフラグ */
	private boolean isPaintImage = true;
	/** 移動フラグ */
	private boolean isMove = true;
	/** 表示メッセージ */
	private Message innerMsg;
	/** ポイント */
	private Point point;
	/** 背景色 */
	private Color backgroundColor = Fusen.defaultColor;
	/** 表示サイズ */
	private Dimension preferredSize;
	/** 透明度 */
	private float windowOpaque = -1f;
	/** フォント名 */
	private String fontName;
	/** フォントサイズ */
	private int fontSize;

	/**
	 * @return Returns the backgroundColor.
	 */
	public Color getBackgroundColor() {
		// Starts as Fusen.defaultColor, read when the bean is created, so a later change to that
		// field does not reach existing beans.
		return backgroundColor;
	}
	/**
	 * @param backgroundColor The backgroundColor to set.
	 */
	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	/**
	 * @return Returns the innerMsg.
	 */
	public Message getInnerMsg() {
		// The Message is held by reference, and changes to it after the call show through this
		// bean.
		return innerMsg;
	}
	/**
	 * @param innerMsg The innerMsg to set.
	 */
	public void setInnerMsg(Message innerMsg) {
		this.innerMsg = innerMsg;
	}
	/**
	 * @return Returns the point.
	 */
	public Point getPoint() {
		// Null until set; the stored Point is the caller's object, not a copy, so moving it later
		// moves this bean's point too.
		return point;
	}
	/**
	 * @param point The point to set.
	 */
	public void setPoint(Point point) {
		this.point = point;
	}
	/**
	 * @return Returns the isFusen.
	 */
	public boolean isFusen() {
		return isFusen;
	}
	/**
	 * @param isFusen The isFusen to set.
	 */
	public void setFusen(boolean isFusen) {
		this.isFusen = isFusen;
	}
	/**
	 * @return Returns the isFront.
	 */
	public boolean isFront() {
		return isFront;
	}
	/**
	 * @param isFront The isFront to set.
	 */
	public void setFront(boolean isFront) {
		this.isFront = isFront;
	}
	/**
	 * @return Returns the fontName.
	 */
	public String getFontName() {
		return fontName;
	}
	/**
	 * @param fontName The fontName to set.
	 */
	public void setFontName(String fontName) {
		this.fontName = fontName;
	}
	/**
	 * @return Returns the fontSize.
	 */
	public int getFontSize() {
		// Zero until set, and fontName is null until set; nothing here replaces them with a usable
		// font.
		return fontSize;
	}
	/**
	 * @param fontSize The fontSize to set.
	 */
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}
	/**
	 * @return Returns the preferredSize.
	 */
	public Dimension getPreferredSize() {
		// Null until set; like point, the Dimension is kept by reference.
		return preferredSize;
	}
	/**
	 * @param preferredSize The preferredSize to set.
	 */
	public void setPreferredSize(Dimension preferredSize) {
		this.preferredSize = preferredSize;
	}
	/**
	 * @return Returns the isScrollBar.
	 */
	public boolean isScrollBar() {
		return isScrollBar;
	}
	/**
	 * @param isScrollBar The isScrollBar to set.
	 */
	public void setScrollBar(boolean isScrollBar) {
		this.isScrollBar = isScrollBar;
	}
	/**
	 * @return Returns the isVisible.
	 */
	public boolean isVisible() {
		// isVisible, isPaintImage and isMove start true; isFusen, isFront and isScrollBar start
		// false.
		return isVisible;
	}
	/**
	 * @param isVisible The isVisible to set.
	 */
	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}
	/**
	 * @return Returns the isPaintImage.
	 */
	public boolean isPaintImage() {
		return isPaintImage;
	}
	/**
	 * @param isPaintImage The isPaintImage to set.
	 */
	public void setPaintImage(boolean isPaintImage) {
		this.isPaintImage = isPaintImage;
	}
	/**
	 * @return Returns the isMove.
	 */
	public boolean isMove() {
		return isMove;
	}
	/**
	 * @param isMove The isMove to set.
	 */
	public void setMove(boolean isMove) {
		this.isMove = isMove;
	}
	/**
	 * @return windowOpaque を戻します。
	 */
	public float getWindowOpaque() {
		// Holds -1f until set, which is outside the 0 to 1 range of an opacity; the setter accepts
		// any value without a range check.
		return windowOpaque;
	}
	/**
	 * @param windowOpaque 設定する windowOpaque。
	 */
	public void setWindowOpaque(float windowOpaque) {
		this.windowOpaque = windowOpaque;
	}
}
