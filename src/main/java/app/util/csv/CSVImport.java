/*
 * Parses CSV text into one bean per data line. The constructor counts the raw lines and then has
 * read() keep only the lines that are neither comments nor blank. importCSV takes field names from
 * a template object and puts the line count and the tokens of the first and last lines into the
 * shared eventMap. For each kept line it then creates a new instance of the template's class, lets
 * the first-line and last-line hooks skip that line by returning -1, and splits the line. It sets
 * each field by name through BeanUtil and calls readBodyLineEvent. A field-count mismatch raises
 * CSVFormatException tagged with the line number and text.
 */
package app.util.csv;

import app.base.SysLevelException;
import app.common.AppLogger;
import app.util.BeanUtil;
import app.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * CSV読み込み
 *
 */
public class CSVImport extends CSV
{
	/** ソースデータ */
	private String source;

	/** 読込ソースの行数。 */
	private int sourceLineCount;

	/** 読み込んだCSVの対象行 */
	private ArrayList lineList = new ArrayList();

	/** コメント行(デフォルトは「#」) */
	private String comment = "#";

	/** 終了マーカー */
	private String endMark;

	/** 読み込み行のフィールド・リスト */
	private ArrayList readFileds;

	public CSVImport(String source) throws IOException
	{
		this.source = source;
		// Both steps run inside the constructor, so setComment called afterwards does not change
		// which lines were kept.
		setSourceLintCount(source);
		read();
	}

	private void setSourceLintCount(String source) throws IOException
	{
		ArrayList sourceLineList = new ArrayList();
		BufferedReader reader = new BufferedReader(new StringReader(source));
		String strLine;
		while ((strLine = reader.readLine()) != null)
		{
			sourceLineList.add(strLine);
		}
		// Counts every source line, including comments and blank lines, unlike getLineCount, which
		// counts only the kept lines.
		this.sourceLineCount = sourceLineList.size();
	}

	/**
	 *
	 * @param buff
	 */
	public CSVImport(byte[] buff) throws IOException
	{
		// The bytes are decoded with the platform default charset.
		this(new String(buff));
	}

	/**
	 * CSVファイルの取り込み。
	 *
	 * @throws IOException
	 */
	public void read() throws IOException
	{
		if (AppLogger.isTraceEnabled())
		{
			AppLogger.trace(this, "以下のCSVを読み込みます。\n" + source);
		}
		String line;
		BufferedReader reader = new BufferedReader(new StringReader(source));
		while ((line = reader.readLine()) != null)
		{
			// The comment marker must start at the very first character; "  #x" is kept as data.
			if (line.startsWith(comment) || !StringUtil.isExist(line))
			{
				continue;
			}
			// The list is never cleared, so calling read() again adds the same lines a second
			// time.
			lineList.add(line);
		}
	}

	/**
	 * CSVインポート<br>
	 *
	 * @param lineObje
	 *            読込行オブジェクト
	 * @return 各行を読込行オブジェクトに変換したArrayList
	 */
	public ArrayList importCSV(CSVImportLineObject lineObje) throws Exception, CSVFormatException
	{
		readFileds = lineObje.getReadFileds(eventMap);

		// getFirstLines and getEndLines read lineList directly, so a source with no data lines
		// returns an empty list before they are called.
		if (getLineCount() == 0)
		{
			return new ArrayList();
		}
		// These entries are set before the loop, so every hook call sees the same count and the
		// same first and last tokens.
		eventMap.put("LINE_COUNT", new Integer(getLineCount()));
		eventMap.put("FIRST_LINE", getFirstLines());
		eventMap.put("END_LINE", getEndLines());

		ArrayList returnList = new ArrayList();

		// The index starts at 1 and counts kept lines only, so when a comment line comes first,
		// the first data line is still reported as "1行目".
		for (int i = 1; i <= getLineCount(); i++)
		{
			String line = (String) lineList.get(i - 1);
			String lineMsg = i + "行目 (" + line + ")";

			CSVImportLineObject newLineObje = createNewLineObject(lineObje);
			try
			{
				// If there is only one line, firstLineEvent and then endLineEvent both run on the
				// same object, unless the first returns -1.
				if (i == 1)
				{
					// 1行目で-1が返された場合、処理を飛ばす。
					int returnCd = newLineObje.firstLineEvent(eventMap);
					if (returnCd == -1)
					{
						continue;
					}
				}

				if (i == getLineCount())
				{
					// 最終行で-1が返された場合、処理を飛ばす。
					int returnCd = newLineObje.endLineEvent(eventMap);
					if (returnCd == -1)
					{
						continue;
					}
				}

				lineMapping(line, newLineObje);

				newLineObje.readBodyLineEvent(eventMap);

				returnList.add(newLineObje);
			}
			catch (CSVFormatException e)
			{
				e.setErrorLine(lineMsg);
				throw e;
			}
		}

		return returnList;
	}

	/**
	 * 行オブジェクトを新規作成します。
	 *
	 * @param lineObje
	 * @return CSVImportLineObject
	 */
	private CSVImportLineObject createNewLineObject(CSVImportLineObject lineObje)
	{
		try
		{
			// The template's class needs an accessible no-argument constructor; any reflection
			// failure is wrapped in SysLevelException.
			CSVImportLineObject newLineObje = (CSVImportLineObject) lineObje.getClass().newInstance();
			return newLineObje;
		}
		catch (Exception e)
		{
			throw new SysLevelException(e);
		}
	}

	/**
	 * Bean行マッピング
	 *
	 * @param line
	 * @param lineObje
	 * @throws Exception
	 */
	private void lineMapping(String line, CSVImportLineObject lineObje) throws Exception
	{
		// The delimiter is matched literally and trailing empty fields are kept, so "a,b," gives 3
		// elements. StringTokenizer in getFirstLines skips empty fields, so "a,,b" gives 3
		// elements here but 2 there.
		String[] strs = line.split(Pattern.quote(delimiter), -1);

		int elementCount = strs.length;
		// The count comes from the new object's getReadFileds, while the names at each index come
		// from the template's readFileds.
		int fieldCount = lineObje.getReadFileds(eventMap).size();
		if (elementCount != fieldCount)
		{
			throw new CSVFormatException("CSVの項目数が不正です");
		}

		for (int i = 0; i < strs.length; i++)
		{
			String element = strs[i];
			String fieldName = (String) readFileds.get(i);
			// Each value is passed as the raw String, with no trimming; BeanUtil.setProperty
			// handles the property lookup.
			BeanUtil.setProperty(lineObje, fieldName, element);
		}

	}

	/**
	 * 最初の行の値を取得し、行コレクションから削除します。
	 *
	 * @return firstLineList
	 */
	public ArrayList removeFirstLines()
	{
		ArrayList firstLines = getFirstLines();
		// On an empty line list, getFirstLines already throws IndexOutOfBoundsException, so
		// nothing is removed.
		lineList.remove(0);
		return firstLines;
	}

	/** 行コレクションの最初の行の要素を取得します。
	 *
	 * @return firstLineList */
	public ArrayList getFirstLines()
	{
		String firstLine = (String) lineList.get(0);
		ArrayList firstLines = new ArrayList();
		// StringTokenizer treats each character of delimiter as a separate separator and skips
		// empty tokens.
		StringTokenizer token = new StringTokenizer(firstLine, delimiter);
		while (token.hasMoreTokens())
		{
			String element = token.nextToken();
			firstLines.add(element);
		}
		return firstLines;
	}

	/** 行コレクションの最終の要素を取得します。
	 * @return endLineList */
	public ArrayList getEndLines()
	{
		// Throws IndexOutOfBoundsException when no lines were kept.
		String endLine = (String) lineList.get(lineList.size() - 1);
		ArrayList endLines = new ArrayList();
		StringTokenizer token = new StringTokenizer(endLine, delimiter);
		while (token.hasMoreTokens())
		{
			String element = token.nextToken();
			endLines.add(element);
		}
		return endLines;
	}

	/**
	 * コメント記号を変更します。
	 * （デフォルトは「#」）
	 *
	 * @param string
	 */
	public void setComment(String string)
	{
		comment = string;
	}

	/**
	 * @return 読込ソースの行数。
	 */
	public int getSourceLineCount()
	{
		return sourceLineCount;
	}

	/**
	 * @return 読込処理で対象とした行数。
	 */
	public int getLineCount()
	{
		return lineList.size();
	}

	/**
	 * @return Returns the lineList.
	 */
	public ArrayList getLineList()
	{
		return lineList;
	}

	/**
	 * 終了マーカー設定
	 *
	 * @param string
	 */
	public void setEndMark(String string)
	{
		endMark = string;
	}

	/**
	 * @param i 読込ソースの行数。
	 */
	public void setSourceLineCount(int i)
	{
		// Replaces the count worked out in the constructor.
		sourceLineCount = i;
	}
}
