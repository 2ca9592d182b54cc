/*
 * FSCalenderCombo subclass that adds a way to close its date popup from outside, by reading the
 * parent's private m_popup field through reflection.
 */
package jp.brisalor.cam.ui.swing.common;

import java.lang.reflect.Field;
import java.util.Calendar;

import javax.swing.JPopupMenu;

import jp.co.flatsoft.fscomponent.FSCalenderCombo;

public class CalenderCombo extends FSCalenderCombo{

	public CalenderCombo(){
		super();
	}

	public CalenderCombo(String yyyyMMdd) {
		super(yyyyMMdd);
	}

	public CalenderCombo(Calendar cal) {
		// A null Calendar throws NullPointerException here.
		super(cal.getTime());
	}

	@Override
	public void initComponent() {
		super.initComponent();
	}

	Field field = null;

	// 親クラスの非公開フィールドm_popupを取得してポップアップを閉じる
	public void hidePopup() {
		try{
			// The Field is looked up and made accessible only once, then reused. Any failure, such
			// as a missing field, is swallowed, and the call then does nothing.
			if(field == null){
				field = FSCalenderCombo.class.getDeclaredField("m_popup");
				field.setAccessible(true);
			}
			JPopupMenu menu = (JPopupMenu)field.get(this);
			if(menu != null){
				menu.setVisible(false);
			}
		}catch(Exception e){
		}
	}
}
