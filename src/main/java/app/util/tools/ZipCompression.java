/*
 * Packs a directory tree into one zip and extracts zips beside themselves. doDirectory walks the
 * tree through add, naming entries by their "/"-separated path below the root, with MS932 names.
 * unZip reads names in a caller-given charset and writes only under the zip's own directory.
 */
package app.util.tools;

import app.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zip 圧縮・解凍（エントリ名は MS932）.
 */
public class ZipCompression {
    private static final String ENCODING = "MS932";

    private final File zipFile;

    public ZipCompression(String zipPath) {
        // Absolute, so that add can compare it with the absolute form of each listed file.
        this.zipFile = new File(zipPath).getAbsoluteFile();
    }

    /** ディレクトリ配下を再帰的に圧縮する（エントリ名は dir からの相対パス） */
    public void doDirectory(String dir) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile), Charset.forName(ENCODING))) {
            add(zos, new File(dir), "");
        }
    }

    private void add(ZipOutputStream zos, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        // listFiles returns null for a non-directory or on an I/O error, and then nothing is
        // added.
        for (int i = 0; files != null && i < files.length; i++) {
            String name = prefix + files[i].getName();
            if (files[i].isDirectory()) {
                // Only files get entries, so empty directories don't appear in the zip.
                add(zos, files[i], name + "/");
            } else if (!files[i].getAbsoluteFile().equals(zipFile)) { // 作成中の zip 自身は除く
                zos.putNextEntry(new ZipEntry(name));
                try (FileInputStream in = new FileInputStream(files[i])) {
                    in.transferTo(zos);
                }
                zos.closeEntry();
            }
        }
    }

    /** zip ファイルと同じディレクトリへ解凍する（外へ出るエントリは無視） */
    public static void unZip(String zipPath, String encoding) throws IOException {
        File parent = new File(zipPath).getAbsoluteFile().getParentFile();
        // The trailing separator stops a sibling with the same prefix, such as "out2" next to
        // "out", from passing the check.
        String base = parent.getCanonicalPath() + File.separator;
        try (ZipFile zip = new ZipFile(new File(zipPath), Charset.forName(encoding))) {
            Enumeration<? extends ZipEntry> en = zip.entries();
            while (en.hasMoreElements()) {
                ZipEntry entry = en.nextElement();
                File target = new File(parent, entry.getName());
                // getCanonicalPath resolves "..", so an entry like "../x" lands outside base and
                // is skipped.
                if (!target.getCanonicalPath().startsWith(base)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    IOUtil.copyStream(zip.getInputStream(entry), new FileOutputStream(target));
                }
            }
        }
    }
}
