package app.util.csv;

import java.util.HashMap;

/**
 * CSVエクスポート事にクラス
 */
public interface CSVExportLineObject {

	/**
	 * １行分の項目値をエクスポートする。
	 * @param eventMap
	 */
	void writeLineEvent(HashMap eventMap);

}
