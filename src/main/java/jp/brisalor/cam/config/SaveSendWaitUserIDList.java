package jp.brisalor.cam.config;

import java.util.ArrayList;

/**
 * 送信待ちリスト<br>
 * payload,sendUserID,isLog(boolean)<br>
 * [0]:ペイロード, [1]:送りたい相手のユーザーID, [2]:ログに残す
 */
public class SaveSendWaitUserIDList extends ArrayList {
	

}
