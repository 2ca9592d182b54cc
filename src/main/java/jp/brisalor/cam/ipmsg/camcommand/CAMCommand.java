package jp.brisalor.cam.ipmsg.camcommand;

import jp.brisalor.cam.ipmsg.Packet;

/**
 * 拡張コマンドを処理するI/Fです. <br>
 * <br>
 * リクエスト送信時のパラメータに <br>
 * CAM_COMMAND=[コマンド名] <br>
 * といった、CAM_COMMAND という名前の 引数を渡すと登録した実装クラスが呼び出されます。
 *
 */
public interface CAMCommand {

	public static final String CMD_RETURN = "CMD_RETURN";
	public static final String RETURN_SUCCESS = "1";
	public static final String RETURN_CANCEL = "8";
	public static final String RETURN_ERROR = "9";

	/**
	 * 呼び出し先処理を行います。<br>
	 */
	public String execute(Packet pack);

}
