/*
 * Checked exception for CSV format errors that can carry the offending line text alongside its
 * message.
 */
package app.util.csv;

/**
 * CSVの項目数が不正として通知する場合に使用
 */
public class CSVFormatException extends Exception {

	/**
	 * エラーの行内容
	 */
	private String errorLine;

	public CSVFormatException() {
		super();
	}

	public CSVFormatException(String message) {
		super(message);
	}

	/**
	 * Null unless setErrorLine was called, since neither constructor sets it.
	 */
	public String getErrorLine() {
		return errorLine;
	}

	public void setErrorLine(String errorLine) {
		this.errorLine = errorLine;
	}


}
