package app.util.csv;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * CSVファイルのフォーマットを表すインターフェース。
 */
public interface CSVImportLineObject {

	/**
	 * コントローラ側に処理をスキップする通知用の定数
	 */
	int SKIP_LINE = -1;

	/**
	 * コントローラ側に処理を伝播する通知用の定数
	 */
	int READ_LINE = 1;

	/**
	 * 先頭行のマップ用キー
	 */
	String FIRST_LINE_KEY = "FIRST_LINE";

	/**
	 * 終了行のマップ用キー
	 */
	String END_LINE_KEY = "END_LINE";

	/**
	 * 行数のマップ用キー
	 */
	String LINE_COUNT_KEY = "LINE_COUNT";

	/**
	 * バリデーターオブジェクトのマップ用キー
	 */
	String VALIDATOR_OBUJECT_KEY = "VALIDATOR_OBUJECT";

	/**
	 * 取り込み対象のフィールド配列を取得する。
	 * @param eventMap
	 * @return readFileds 読み込み対象のフィールド
	 */
	ArrayList getReadFileds(HashMap eventMap);

	/**
	 * 先頭行をスキップ
	 * 不要ならデフォルトの実装（=READ_LINEをリターン）で良い。
	 * @param eventMap
	 * @return フレームワーク側に伝播：CSVImportLineObject.SKIP_LINE
	 * @throws CSVFormatException
	 */
	int firstLineEvent(HashMap eventMap) throws CSVFormatException;

	/**
	 * @param eventMap
	 * @throws CSVFormatException
	 */
	void readBodyLineEvent(HashMap eventMap) throws CSVFormatException;

	/**
	 * 最終行をスキップ
	 * 不要ならデフォルトの実装（=READ_LINEをリターン）で良い。
	 * @param eventMap
	 * @return フレームワーク側に伝播：CSVImportLineObject.SKIP_LINE
	 * @throws CSVFormatException
	 */
	int endLineEvent(HashMap eventMap) throws CSVFormatException;

}
