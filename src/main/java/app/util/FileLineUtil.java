/*
 * Removes a range of lines from a text file by copying every other line to a sibling .tmp file,
 * moving the original into a bak directory beside it, and renaming the copy into the original's
 * place. getBakupFile chooses the backup's name, and the backup type also decides whether the
 * backup outlives the JVM. getLineNumberReader separately opens a file positioned just after a
 * given line.
 */
package app.util;

import app.common.AppLogger;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.LinkedHashSet;

/**
 * 行を簡単に削除するためのヘルパークラス.
 * ファイルから指定された行を使って新しいファイルを作成する。 元のファイルの指定行は削除される。
 */
public class FileLineUtil {
	/**
	 * skipLine 行まで読み飛ばした LineNumberReaderを返す。
	 */
	public static LineNumberReader getLineNumberReader(String path, int skipLine) throws IOException {
		LineNumberReader in = null;
		in = new LineNumberReader(new FileReader(new File(path).getAbsoluteFile()));
		// With skipLine 0 nothing is consumed; otherwise reading stops once the line number equals
		// skipLine, or at end of file if the file is shorter, so the next readLine returns line
		// skipLine+1.
		if (skipLine == 0) {
			return in;
		}
		String line = null;
		while ((line = in.readLine()) != null) {
			if (in.getLineNumber() == skipLine) {
				break;
			}
		}
		return in;
	}

	/**
	 * 指定行をファイルから削除し、元のファイルのバックアップを作成する。
	 */
	public static boolean removeFileLine(String path, int lineNum) throws IOException {
		// Backup type 1 keeps the backup in the bak directory under the file's own name.
		return removeFileLine(path, lineNum, lineNum, 1);
	}

	/**
	 * 指定行をファイルから削除する
	 */
	public static synchronized boolean removeFileLine(String path, int fromNum, int toNum, int bakupType) throws IOException {
		if (fromNum > toNum || fromNum < 0 || toNum < 0) {
			System.err.println("削除する行番号が不正です");
			return false;
		}
		LinkedHashSet removeLines = new LinkedHashSet();
		// For example 3 to 5 yields the keys "3", "4" and "5"; fromNum is used up by this loop.
		for (; fromNum <= toNum; fromNum++) {
			removeLines.add(Integer.toString(fromNum));
		}

		LineNumberReader in = null;
		PrintWriter pw = null;
		File inFile = new File(path).getAbsoluteFile();

		// 一時ファイルの作成 (作成先ディレクトリ:入力ファイルと同じ場所に作成する)
		File tempFile = new File(inFile.getAbsolutePath() + ".tmp");

		try {
			tempFile.deleteOnExit();

			in = new LineNumberReader(new FileReader(new File(path).getAbsoluteFile()));

			// PrintWriter の作成（この中で tempFileを生成してる)
			pw = new PrintWriter(new FileWriter(tempFile));

			String line = null;
			while((line = in.readLine()) != null) {
				// 削除対象行でなければ一時ファイルに書き込み
				if(!removeLines.contains(Integer.toString(in.getLineNumber()))) {
					pw.println(line);
					pw.flush();
				}
			}
			// Readerとwriterは閉じる
			pw.close();
			in.close();

			// バックアップファイルの取得
			File bakFile = getBakupFile(bakupType, inFile);

			// バックアップタイプが保存しない(0)の場合はJVM終了後に削除
			if (bakupType == 0) {
				bakFile.deleteOnExit();
			}

			// File.renameTo onto an existing file can fail on some platforms, so an older backup
			// of the same name is removed first.
			if (bakFile.exists()) {
				if (!bakFile.delete()) {
					AppLogger.debug("バックアップファイルの削除に失敗。");
					return false;
				}
			}

			// The original is moved aside before the temporary copy takes its name; if this step
			// fails the input file is still in place.
			if (!inFile.renameTo(bakFile)) {
				AppLogger.debug("入力ファイルのバックアップができません");
				return false;
			}
			if (!tempFile.renameTo(inFile)) {
				String str = "削除処理に失敗。\n" +
						"バックファイルから戻してください。\n" +
						"\n削除対象ファイル:%s" +
						"\nバックアップファイル:%s\n";
				str = StringUtil.format(str, new String[] {inFile.getAbsolutePath(), bakFile.getAbsolutePath()});
				throw new IllegalStateException(str);
			}
		} finally {
			if (tempFile != null) {
				tempFile.delete();
			}
			if (pw != null) {
				pw.close();
			}
			if (in != null) {
				in.close();
			}
		}
		return true;
	}

	public static File getBakupFile(int bakupType, File inFile) {
		// バックアップ用ディレクトリの作成
		String bakdir = inFile.getParentFile().getAbsolutePath() + File.separator + "bak";
		File bakDir = new File(bakdir);
		if (!bakDir.exists()) {
			bakDir.mkdir();
		}
		File bakFile = null;
		String bakupFileName = inFile.getName();
		// bakfileの名前の作成
		switch (bakupType) {
		// Type 2 prefixes a timestamp so each call keeps its own backup; every other type reuses
		// the file name, replacing the earlier backup.
		case 2 :
			bakupFileName = DateUtil.getStrToday("yyyyMMdd_HHmmss") + "_" + bakupFileName;
			break;
		}
		bakFile = new File(bakdir, bakupFileName);
		return bakFile.getAbsoluteFile();
	}
}
