package jp.brisalor.cam.config;

import java.util.LinkedHashMap;

/**
 * ユーティリティの保存する情報<br>
 *  ・CalendarPane.getUIItems();<br>
 *  ・FusenMainPanel.getFusenPadList();<br>
 *  ・HostDataPane.getUIItems();<br>
 *  ・DocShare.getUIItems(); カレントフォルダ、<br>
 *  ・DocMessagePanel.getUIItems(); URL、カレントフォルダ、ダウンロードモード<br>
 *  <br>
 * 利用者がinitする
 */
public class UIItemMap extends LinkedHashMap {
	
}
