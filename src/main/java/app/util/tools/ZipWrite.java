/*
 * Zips a single file, or only the regular files directly inside a directory, into a flat archive
 * where each entry is named by the file's base name. The one-argument makeZip names the archive
 * after the last path element and places it in the parent directory. The two-argument makeZip
 * writes the archive. A ZipWrite instance only carries the directory and its path prefix so
 * pathNames can list it. unZip does the reverse, extracting into the archive's own directory.
 */
package app.util.tools;

import app.common.AppLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipWrite {
	private static final int EOF = -1;

	private File dir;
	private  String parentName;

	private static String zipExtension = ".zip";

	/**
	 * parentName is the directory path exactly as given, and pathNames uses it as the prefix for
	 * each child.
	 */
	public ZipWrite(String parentName,File dir){
		this.parentName = parentName;
		this.dir = dir;
	}

	public static void main(String args[]){

		try {
			makeZip("D:/SQLOUT");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * For example, "data/out" gives the absolute parent of out, a separator, then "out.zip". An
	 * empty path leaves the Vector empty, and lastElement then throws NoSuchElementException.
	 */
	public static String makeZip(String path) throws IOException {
		File file = new File(path).getAbsoluteFile();
		Vector vectors = new Vector();
		StringTokenizer token = new StringTokenizer(path, "\\/");
		while(token.hasMoreTokens()) {
			vectors.add(token.nextToken());
		}
		String zipFilename = file.getParent() + File.separator + (String)vectors.lastElement() + ZipWrite.zipExtension;
		ZipWrite.makeZip(path, zipFilename);
		return zipFilename;
	}
	
	public static void makeZip(String path, String zipFilename) throws IOException {
		File file = new File(path).getAbsoluteFile();
		File zipFile = new File(zipFilename);
		// The archive is created or truncated first, so a path that is neither a file nor a
		// directory leaves an empty zip.
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
		try {

		if(file.isFile()){
			//ファイルだった場合
			AppLogger.info(ZipWrite.class, "ファイルを圧縮中.... [" + zipFilename + "]");
			addTargetFile(zos, file);
			AppLogger.info(ZipWrite.class, "ファイルを圧縮中完了");
		}else if(file.isDirectory()){
			//ディレクトリだった場合
			AppLogger.info(ZipWrite.class, "ディレクトリを圧縮中....");
			ZipWrite origin = new ZipWrite(path,file);
			List vec = origin.pathNames();
			int size = vec.size();
			for(int i=0;i<size;i++){
				File f = new File((String)vec.get(i));
				addTargetFile(zos, f);
			}
			AppLogger.info(ZipWrite.class, "ディレクトリを圧縮完了");
		}

		} finally {
			zos.close();
		}
	}

	/**
	 * No recursion: subdirectories are skipped, so their contents never reach the archive.
	 */
	private List pathNames(){
		List list = null;
		String[] fileList = dir.list();
		File[] files = new File[fileList.length];
		list = new ArrayList();
		for(int i=0;i < fileList.length;i++){
			String pathName = parentName + File.separator + fileList[i];
			files[i] = new File(pathName);
			if(files[i].isFile()) {
				list.add(files[i].getPath());
			}
		}
		return list;
	}

	private static void addTargetFile(ZipOutputStream zos, File file) throws IOException {
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
		
		// Only the base name is stored, so extraction recreates no folders.
		ZipEntry target = new ZipEntry(file.getName());
		zos.putNextEntry(target);
		
		byte[] buf = new byte[1024];
		int count;
		while((count=bis.read(buf,0,1024)) != ZipWrite.EOF){
			zos.write(buf,0,count);
		}

		bis.close();
		zos.closeEntry();
	}

	/**
	 * Every entry is resolved against the directory that holds the archive.
	 */
	public static void unZip(String filename) throws IOException {
		File parentFile = new File(filename).getAbsoluteFile().getParentFile();
		ZipFile zipFile = new ZipFile(filename);
		try {
		ZipEntry entry;

		Enumeration enumeration = zipFile.entries();
		while (enumeration.hasMoreElements()) {
			entry = (ZipEntry) enumeration.nextElement();
			// skip entries that would end up outside the target directory
			File target = new File(parentFile, entry.getName());
			// The added separator stops a sibling such as /x/pother from passing as inside /x/p.
			// An entry that resolves to the directory itself is skipped too.
			if (!target.getCanonicalPath().startsWith(parentFile.getCanonicalPath() + File.separator)) {
				continue;
			}
			if (entry.isDirectory()) { // entryに対応したﾃﾞｨﾚｸﾄﾘを作る
				new File(parentFile, entry.getName()).mkdirs();
			} else { // fileならStreamで読んでく
				// File entries may arrive without a directory entry before them, so any missing
				// parent folders are created here.
				File parent = new File(entry.getName()).getParentFile();
				File newdie = parent == null ? null : new File(parentFile, parent.getPath());
				if(newdie != null && !newdie.exists()) {
					newdie.mkdirs();
				}
				
				String outP = new File(parentFile, entry.getName()).getAbsolutePath();
				FileOutputStream out = new FileOutputStream(outP);
				try {
				InputStream in = zipFile.getInputStream(entry);
				try {

				byte[] buf = new byte[1024];
				int size;
				while ((size = in.read(buf)) != -1) {
					out.write(buf, 0, size);
				}

				} finally {
					in.close();
				}
				} finally {
					out.close();
				}
			}
		}
		} finally {
			zipFile.close();
		}
	}

}
