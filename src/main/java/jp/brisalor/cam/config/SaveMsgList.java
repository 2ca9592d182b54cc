package jp.brisalor.cam.config;

import java.util.ArrayList;

/**
 * メッセージを保存するリスト<br>
 * [0]:ユーザーID, [1]:ホストIPアドレス, [2]:ホストポート, [3]:ログファイルパス
 */
public class SaveMsgList extends ArrayList {
	
}
