/*
 * Builds user-facing message strings by passing fixed Japanese phrases through CAMString and
 * joining them with newlines and "* " bullet markers; main prints one of them and then calls
 * CAMString.saveTranslate.
 */
package jp.brisalor.cam.config;

/**
 * CAMの文字列定数クラス
 */
public class CAMConstStr {

	/** Windows初回起動メッセージ */
	public static String getFWTitle(){
		return CAMString.getWithTranslated("初回起動時におけるWindowsファイアウォールの設定");
	}
	
	/** Windows初回起動メッセージ */
	public static String getFWMessage(){
		// Only the first sentence goes through getWithTranslated; the two parts are joined by a
		// single newline.
		return CAMString.getWithTranslated("Chat&Messenger は、TCP/UDP を使用しLAN内のメンバーと通信を行います。")+
				"\n" +
				CAMString.get("「Windows ファイアウォール」の設定を行うため、ユーザアカウント制御の確認がある場合、[はい] を押下してください。");
	}	
	
	/** 不正インストールパス(主に環境不備のチェック) */
	public static String getInvlidInstMsg(){
		return 	  CAMString.getWithTranslated("Chat&Messenger が正しい方法で起動されていません。") 
		+ 
				"\n\n"
		+
		"* " + CAMString.get("cam.exe だけを別のフォルダに移動しても正しく動作できません。")
		+
		"\n  " + CAMString.get("→ ChatAndMessenger フォルダごと適切な場所へ移動してください。")
		+
		"\n" +
		"* " + CAMString.get("不適切なショートカットから起動した場合は、ショートカットを見直してください。")
		+
		"\n" +
		"* " + CAMString.get("必要ならインストーラーを<u><a href=\"http://chat-messenger.net/\">ダウンロード</a></u>し、再インストールしてください。");
	}
	
	/**
	 * 自動終了メッセージ作成
	 * @return 自動終了メッセージ
	 */
	public static String getAutomaticallyEndMsg()
	{
		// Begins with two newlines so it can be appended to another message, and ends with
		// CAMConst.BusinessPremiumTag as a second bullet.
		return 	"\n\n" +
				 "* " + CAMString.get("品質確認のためしばらくご利用できますが、数分後自動的に終了します。")
				 + "\n* "
	             +  CAMConst.BusinessPremiumTag;				
				 			 
	}
	
	/**
	 * NGカメラ
	 */
	public static String getNGCameraMessage()
	{
		
		// The "^^^" prefix is prepended to the result of CAMString.list over the three phrases.
		return "^^^" + CAMString.list(
				"USBカメラの場合接続が正しいか確認してください。",
				"PC を再起動すると解消される場合があります。",
				"Windows の場合、「デバイスマネージャ ＞ イメージングデバイス」でカメラが有効か確認してください。"
				);
	}
	
	/**
	 * Prints the invalid-install message before calling saveTranslate.
	 */
	public static void main(String[] args) {
		System.out.println(getInvlidInstMsg());
		CAMString.saveTranslate();		
	}
}
