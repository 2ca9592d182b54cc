/*
 * Builds CSV content as a byte array from a list of line objects. An optional header line comes
 * first. Then, for each object, a fresh value list is put into the inherited eventMap under
 * VALUE_LIST_KEY, and the object's writeLineEvent fills it. The values are joined with the
 * inherited delimiter and ended with lineSeparator, and an optional footer is added last with no
 * separator after it. The whole text is encoded with charsetName, which defaults to SJIS.
 */
package app.util.csv;

import app.common.AppLogger;
import app.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * CSV出力処理
 *
 */
public class CSVExport extends CSV
{

	/** ヘッダー */
	private String header;

	/** フッター */
	private String footer;

	/** キャラクタセット名 */
	private String charsetName = "SJIS";

	/** ライン区切り */
	private String lineSeparator = "\n";

	/**
	 * Key that line objects use in the event map to find the list they must add their column
	 * values to.
	 */
	public static final String VALUE_LIST_KEY = "VALUE_LIST";

	/**
	 * コンストラクタ
	 */
	public CSVExport()
	{
	}

	/**
	 * <p>
	 * CSVエクスポート
	 * </p>
	 *
	 * 結果はbyte配列で返却。
	 *
	 *
	 * @param exportList
	 * @return
	 */
	public byte[] exportCSV(List exportList) throws Exception
	{
		StringBuffer exportBuff = new StringBuffer();
		if (StringUtil.isExist(header))
		{
			exportBuff.append(header + lineSeparator);
		}

		AppLogger.trace(this, "以下のCSVを出力します。");

		Iterator itr = exportList.iterator();
		while (itr.hasNext())
		{
			Object obj = itr.next();
			// Every element must implement CSVExportLineObject; the first that does not aborts the
			// export with IllegalStateException, and no bytes are returned.
			if (!(obj instanceof CSVExportLineObject))
			{
				throw new IllegalStateException(
						obj.getClass().getName() + "は" + CSVExportLineObject.class.getName() + "インターフェースを実装する必要があります!!");
			}

			CSVExportLineObject exportObj = (CSVExportLineObject) obj;

			// A new list for each line keeps one object's values from carrying over into the next
			// line.
			ArrayList valueList = new ArrayList();
			eventMap.put(VALUE_LIST_KEY, valueList);
			exportObj.writeLineEvent(eventMap);

			exportLine(exportBuff, valueList);
		}
		if (StringUtil.isExist(footer))
		{
			exportBuff.append(footer);
		}

		// An unsupported charsetName makes getBytes throw UnsupportedEncodingException, which
		// exportCSV passes on.
		byte[] buff = exportBuff.toString().getBytes(charsetName);

		return buff;
	}

	/**
	 * １行ごとのCSV作成
	 *
	 * @param exportBuff
	 * @param valueList
	 */
	private void exportLine(StringBuffer exportBuff, ArrayList valueList)
	{
		Iterator itr = valueList.iterator();
		while (itr.hasNext())
		{
			Object value = itr.next();
			if (value == null)
			{
				// nullは空文字にする
				value = "";
			}

			// A null value was turned into "" above, so it becomes an empty field.
			exportBuff.append(value + delimiter);
		}

		// 末尾の区切り文字を行区切りに置き換える
		int point = exportBuff.length() - delimiter.length();
		// The trailing delimiter is overwritten with lineSeparator; for example, values ["a",
		// null] with "," first give "a,," and then "a,\n".
		exportBuff.replace(point, exportBuff.length(), lineSeparator);
	}

	/**
	 * @return footer
	 */
	public String getFooter()
	{
		return footer;
	}

	/**
	 * @return header
	 */
	public String getHeader()
	{
		return header;
	}

	/**
	 * @param string footer
	 */
	public void setFooter(String string)
	{
		footer = string;
	}

	/**
	 * @param string header
	 */
	public void setHeader(String string)
	{
		header = string;
	}

	/**
	 * @return CharsetName
	 */
	public String getCharsetName()
	{
		return charsetName;
	}

	/**
	 * @param string
	 * CharsetName をセットします。
	 */
	public void setCharsetName(String string)
	{
		charsetName = string;
	}

	/**
	 * @return lineSeparator
	 */
	public String getLineSeparator()
	{
		return lineSeparator;
	}

	/**
	 * @param lineSeparator
	 * lineSeparator をセットします。
	 */
	public void setLineSeparator(String lineSeparator)
	{
		this.lineSeparator = lineSeparator;
	}

}
