/*
 * Walks a directory tree recursively and appends matching entries to the instance's result list.
 * Each listFiles call returns that whole list, which keeps growing until clear() is called. The
 * wildcard form looks for files only, at unlimited depth and without an age filter. The regex form
 * also takes directories and can filter by age and sort.
 */
package app.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

/**
 * ディレクトリ配下から名前が正規表現に一致するファイル・ディレクトリを探す.
 * 結果は clear() まで蓄積される.
 */
public class FileSearch {
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final ArrayList<File> result = new ArrayList<File>();

    /** ワイルドカード（"*" など）に一致するファイルを全階層から探す（ディレクトリは含めない） */
    public File[] listFiles(String dir, String wildcard) {
        search(new File(dir), IOUtil.toRegex(wildcard), Integer.MAX_VALUE, 0, false);
        return result.toArray(new File[0]);
    }

    /**
     * @param regex 名前の正規表現
     * @param depth 探す階層数（1: dir 直下のみ）
     * @param sort true: 結果をパス順に並べる
     * @param days 0: 全て、負: 更新が -days 日より前のもの、正: days 日以内のもの
     */
    public File[] listFiles(String dir, String regex, int depth, boolean sort, int days) {
        search(new File(dir), Pattern.compile(regex), depth, days, true);
        if (sort) {
            Collections.sort(result);
        }
        return result.toArray(new File[0]);
    }

    private void search(File dir, Pattern ptn, int depth, int days, boolean withDir) {
        File[] files = dir.listFiles();
        if (files == null || depth < 1) {
            return;
        }
        // Example: days -7 keeps entries modified before now minus 7 days, and days 7 keeps those
        // modified since then.
        long border = System.currentTimeMillis() - Math.abs(days) * DAY;
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            boolean inTerm = days == 0 || (days < 0 ? f.lastModified() < border : f.lastModified() >= border);
            if ((withDir || f.isFile()) && inTerm && ptn.matcher(f.getName()).matches()) {
                result.add(f);
            }
            // Subdirectories are searched whether or not their own name or age matched.
            if (f.isDirectory()) {
                search(f, ptn, depth - 1, days, withDir);
            }
        }
    }

    public void clear() {
        result.clear();
    }
}
