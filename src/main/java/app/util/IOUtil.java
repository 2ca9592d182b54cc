/*
 * File and stream helpers: an instance keeps one BufferedReader open across readFileLine calls
 * until destroy closes it, and the static methods read, write, copy, delete and measure files and
 * directory trees. copyDir matches names through toRegex and copies through copyStream, and both
 * copyStream and readStreamByte close the streams passed to them.
 */
package app.util;

import java.beans.XMLDecoder;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.regex.Pattern;

/**
 * ファイル入出力のユーティリティ.
 * インスタンスは readFileLine で 1 行ずつ読み、destroy で閉じる.
 */
public class IOUtil {

    private BufferedReader reader;

    /** 次の 1 行を返す（初回にファイルを開く）。終端では null */
    public String readFileLine(String path) throws IOException {
        // The reader opens on the first call only; later calls keep reading that file whatever
        // path they pass, until destroy clears it.
        if (reader == null) {
            reader = new BufferedReader(new FileReader(path));
        }
        return reader.readLine();
    }

    public void destroy() throws IOException {
        if (reader != null) {
            reader.close();
            // Clearing the field makes the next readFileLine reopen the file from its first line.
            reader = null;
        }
    }

    public static void mkdirs(String path) {
        new File(path).mkdirs();
    }

    public static byte[] readFileByte(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    public static void writeFileByte(String path, byte[] data) throws IOException {
        // Opening a FileOutputStream truncates the file, so the data replaces the old content.
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(data);
        }
    }

    /** 文字列をファイルへ上書き保存する（既定の文字コード） */
    public static void writeFileLine(String path, String text) throws IOException {
        writeFileLine(new File(path), text);
    }

    public static void writeFileLine(File file, String text) throws IOException {
        try (Writer w = new FileWriter(file)) {
            w.write(text);
        }
    }

    /** 入力ストリームを最後まで読んで閉じる */
    public static byte[] readStreamByte(InputStream is) throws IOException {
        try (is) {
            return is.readAllBytes();
        }
    }

    /** 入力を出力へコピーし、両方を閉じる */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        try (is; os) {
            is.transferTo(os);
        }
    }

    public static void copyChannel(String src, String dest, int bufferSize) throws IOException {
        try (FileChannel in = new FileInputStream(src).getChannel();
             FileChannel out = new FileOutputStream(dest).getChannel()) {
            ByteBuffer buff = ByteBuffer.allocate(bufferSize);
            while (in.read(buff) != -1) {
                // flip limits the buffer to the bytes just read for write, and clear frees all of
                // it for the next read.
                buff.flip();
                out.write(buff);
                buff.clear();
            }
        }
    }

    /**
     * srcDir を destDir 配下へ同名ディレクトリとして再帰コピーする。
     * ファイルは wildcard（* と ? が使える）に一致し、filter が受け入れるものだけ.
     */
    public static void copyDir(String srcDir, String wildcard, String destDir, FilenameFilter filter) throws IOException {
        File src = new File(srcDir);
        // The copy goes into a same-named directory: srcDir "/a/logs" with destDir "/b" writes to
        // "/b/logs".
        copyDir(src, toRegex(wildcard), new File(destDir, src.getName()), filter);
    }

    private static void copyDir(File src, Pattern ptn, File dest, FilenameFilter filter) throws IOException {
        File[] files = src.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File f = files[i];
            if (f.isDirectory()) {
                // Subdirectories are always entered; the wildcard and filter apply only to file
                // names.
                copyDir(f, ptn, new File(dest, f.getName()), filter);
            } else if (ptn.matcher(f.getName()).matches() && (filter == null || filter.accept(src, f.getName()))) {
                // A target directory is made only once a file is copied into it, so branches
                // without a match are not created.
                dest.mkdirs();
                try (InputStream in = new FileInputStream(f)) {
                    copyStream(in, new FileOutputStream(new File(dest, f.getName())));
                }
            }
        }
    }

    /** ワイルドカードを正規表現にする（"2024*.(log|[0-9])" のように正規表現の括弧はそのまま） */
    static Pattern toRegex(String wildcard) {
        // Dots are escaped before '?' becomes '.', so the dots made from '?' stay wildcards:
        // "*.log" becomes ".*\.log".
        return Pattern.compile(wildcard.replace(".", "\\.").replace("?", ".").replace("*", ".*"));
    }

    /** ファイルまたはディレクトリ（中身ごと）を削除する */
    public static void delete(String path) {
        delete(new File(path));
    }

    private static void delete(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            // Children go first because a directory must be empty for File.delete to remove it; a
            // plain file has null listFiles and skips the loop.
            delete(files[i]);
        }
        f.delete();
    }

    /** パス（'/' '\' 区切り、URL も可）の最後の名前 */
    public static String getFileName(String path) {
        // Cuts after the last separator of either kind: "a/b\c.txt" gives "c.txt". With no
        // separator, -1 + 1 keeps the whole string.
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    /** ファイルサイズ（ディレクトリは中身の合計） */
    public static long getFileSize(File f) {
        File[] files = f.listFiles();
        if (files == null) {
            return f.length();
        }
        long size = 0;
        for (int i = 0; i < files.length; i++) {
            size += getFileSize(files[i]);
        }
        return size;
    }

    /** Windows/Linux でファイル名に使えない文字を '_' にする */
    public static String getWinLinuxSafeFileName(String name) {
        // Each of \ / : * ? " < > | becomes '_', so "a:b?.txt" gives "a_b_.txt".
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /** XMLEncoder 形式のファイルを読む。secretKey があれば EncryptUtil で復号してから読む */
    public static Object readXML(String path, byte[] secretKey) throws IOException {
        byte[] data = readFileByte(path);
        // With a null key the file is parsed as plain XML.
        if (secretKey != null) {
            data = EncryptUtil.decrypt(data, secretKey);
        }
        try (XMLDecoder dec = new XMLDecoder(new ByteArrayInputStream(data))) {
            return dec.readObject();
        }
    }
}
