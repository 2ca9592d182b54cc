/*
 * Maps a file name's suffix to a descriptive file type and a MIME content type, using a fixed
 * table. The first construction fills a static lookup keyed by suffix, which later instances
 * reuse. The two type getters lower-case the stored suffix before the lookup, and return null when
 * StringUtil.isExist rejects the suffix or it is not in the table.
 */
package app.util;

import java.util.HashMap;

public class FileSet {

    private String suffix;
    private static HashMap suffixMap;
    /**
     * Each row holds the suffix, the description and the content type, in that order. The
     * constructor copies the values by column index.
     */
    private static String[][] fileSet =
        new String[][]{
            {"xls", "Microsoft Excel ワークシート", "application/vnd.ms-excel"},
            {"csv", "Microsoft Excel CSV ファイル", "application/octet-stream"},
            {"doc", "Microsoft Word 文書", "application/msword"},
            {"pdf", "Adobe Acrobat 文書", "application/pdf"},
            {"txt", "テキスト 文書", "text/plain"},
            {"log", "テキスト 文書", "text/plain"},
            {"zip", "ZIP 書庫ファイル", "application/x-zip-compressed"},
            {"lzh", "LHa 書庫", "application/octet-stream"},
            {"gif", "GIF イメージ", "image/gif"}
    };

    private class FileMapper {
        private String fileType;
        private String suffix;
        private String contentType;
    }

    public FileSet(String fileName) {
        suffix = StringUtil.getSuffix(fileName);
        // The map is built only when it is still null.
        if (suffixMap == null) {
            suffixMap = new HashMap();
            FileMapper fileMappers[] = new FileMapper[fileSet.length];
            for (int i=0;i<fileSet.length;i++) {
                fileMappers[i] = new FileMapper();
                for (int j=0; j<fileSet[i].length; j++) {
                    switch (j) {
                        case 0: fileMappers[i].suffix = fileSet[i][j]; break;
                        case 1: fileMappers[i].fileType = fileSet[i][j]; break;
                        case 2: fileMappers[i].contentType = fileSet[i][j]; break;
                    }
                }
                // Column 0 is the key, so a repeated suffix would replace the earlier row.
                suffixMap.put(fileSet[i][0], fileMappers[i]);
            }
        }
    }
    public String getSuffix() {
        return suffix;
    }
    public String getFileType() {
        if (! StringUtil.isExist(suffix))
            return null;

        // A suffix of "PDF" becomes "pdf" and matches that row. An unlisted suffix gets null here.
        FileMapper f = (FileMapper)suffixMap.get(suffix.toLowerCase());
        if (f != null)
            return f.fileType;
        else
            return null;
    }
    public String getContentType() {
        if (! StringUtil.isExist(suffix))
            return null;
        
        FileMapper f = (FileMapper)suffixMap.get(suffix.toLowerCase());
        if (f != null)
            return f.contentType;
        else
            return null;
    }

}
