/*
 * Reads a whole file into memory, decodes it with the charset named by the file.encoding system
 * property, and passes the characters to the private grep. That method splits them into lines and
 * tests each with one reused Matcher. It logs each hit at debug level and returns the 1-based
 * numbers of matching lines. main is a sample that removes the first matching line through
 * FileLineUtil.
 */
package app.util;

import app.common.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ファイルから　文字列を検索し、文字列が存在する行の行番号を一覧で返し、
 * ロギングする。
 */
public class FileGrep {
	/**
	 * Resolved once, when the class loads.
	 */
	private static final Charset CHARSET = Charset.forName(System.getProperty("file.encoding"));
	private static final CharsetDecoder DECODER = CHARSET.newDecoder();
	/**
	 * Each match is one line with its terminator (LF, CRLF or a lone CR). A final line with no
	 * terminator never matches, so it is not searched.
	 */
	private static final Pattern LINE_PATTERN = Pattern.compile(".*(\r?\n|\r)");

	public static void main(String[] args) {
		try {
			String path = "C:/apps/0-app/logs/メッセンジャー.log";
			int[] linNums = grep("MSGID_51266678726", path);
			FileLineUtil.removeFileLine(path,linNums[0]);
		} catch (IOException x) {
			x.printStackTrace();
		}
	}

	public static int[] grep(String regex, String path) throws IOException {
		Pattern pattern = Pattern.compile(regex);
		File f = new File(path).getAbsoluteFile();
		FileInputStream fis = new FileInputStream(f);
		FileChannel fc = fis.getChannel();
		try {
			// Reads the whole file, so its size must fit in an int. Bytes invalid for the charset
			// make decode throw.
			int sz = (int) fc.size();
			ByteBuffer bb = ByteBuffer.allocate(sz);
			// read can return fewer bytes than asked, so reading repeats until the buffer is full
			// or the end of the file is reached.
			while (bb.hasRemaining() && fc.read(bb) >= 0) {
			}
			// flip sets the limit to the bytes read and the position to 0, so decode sees only the
			// file's content.
			bb.flip();
			CharBuffer cb = DECODER.decode(bb);
			return grep(f, cb, pattern);
		} finally {
			// Closing the channel also closes the FileInputStream it came from.
			fc.close();
		}
	}
	
	private static int[] grep(File f, CharBuffer cb, Pattern pattern) {
		ArrayList linNumList = new ArrayList();
		Matcher lineMatcher = LINE_PATTERN.matcher(cb);
		Matcher patternMatcher = null;
		int lineNum = 0; 
		while (lineMatcher.find()) {
			// Line numbers start at 1, e.g. the third terminated line is 3.
			lineNum++;
			CharSequence cs = lineMatcher.group();
			// A single Matcher is created once and reset for each line instead of being rebuilt.
			if (patternMatcher == null) {
				patternMatcher = pattern.matcher(cs);
			} else {
				patternMatcher.reset(cs);
			}
			// find matches anywhere in the line, so an unanchored pattern hits any line containing
			// it.
			if (patternMatcher.find()) {
				AppLogger.debug(f + ":" + lineNum + ":" + cs);
				linNumList.add(lineNum + "");
			}
			// Stops once the line just found ends at the end of the text.
			if (lineMatcher.end() == cb.limit())
				break;
		}
		// Numbers are kept as strings in the list and parsed back into an int array.
		int[] linNums = new int[linNumList.size()];
		for(int i=0; i< linNumList.size(); i++){
			linNums[i] = Integer.parseInt(linNumList.get(i).toString());
		}
		return linNums;
	}
}
