/*
 * Pulls plain text out of a file, choosing a reader by its lowercased extension. Text types are
 * read as raw bytes, while office types and PDF are handled by Apache POI and PDFBox, reached by
 * class name through BeanUtil. This lets loadLib add the library jars at runtime. It can also
 * render the first pages of a PDF to JPEG files beside it. Errors go to ErrorHandler, and callers
 * get null or a partial result instead of an exception.
 */
package app.util;

import app.common.ErrorHandler;
import app.util.logging.LoggerMan;

import javax.imageio.ImageIO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

public class OfficeUtil {

	/**
	 * Suffixes are lowercase and have no dot, so they match the lowercased result of
	 * StringUtil.getSuffix.
	 */
	public static ArrayList TEXT_FILE_TYPES = new ArrayList(Arrays.asList(new String[]{"txt", "csv", "log", "xml", "html", "ini", "properties", "xml", "html", "htm" , "js", "java", "jsp"}));
	public static ArrayList OFFICE_FILE_TYPES = new ArrayList(Arrays.asList(new String[]{"xls", "xlsx", "doc", "docx", "ppt"}));
	/**
	 * Filled by the static block below: text types, office types, then pdf.
	 */
	public static ArrayList ENABLE_FILE_TYPES = new ArrayList();
	static {
		ENABLE_FILE_TYPES.addAll(TEXT_FILE_TYPES);
		ENABLE_FILE_TYPES.addAll(OFFICE_FILE_TYPES);
		ENABLE_FILE_TYPES.add("pdf");
	}

	public static void loadLib(File jarDir) {
		RuntimeUtils.addJarDir(jarDir);
	}

	public static String extractText(File officeFile, boolean removeSpace) {
		try {
			String text = "";
			String suffix = StringUtil.getSuffix(officeFile.getName()).toLowerCase();
			if(TEXT_FILE_TYPES.contains(suffix)) {
				// new String(byte[]) decodes with the platform default charset.
				text = new String(IOUtil.readFileByte((officeFile.getAbsolutePath())));
			} else if(OFFICE_FILE_TYPES.contains(suffix)) {
				Object o = BeanUtil.invokeStatic("org.apache.poi.extractor.ExtractorFactory", "createExtractor", new Object[]{officeFile});
				text = (String)BeanUtil.invoke(o, "getText", null);
				// Removes every occurrence of the word null, wherever it appears in the xlsx text.
				if("xlsx".equals(suffix)) text = text.replace("null", "");
			} else if(officeFile.getName().toLowerCase().endsWith(".pdf")) {
				Object document = null;
				try {
					document = BeanUtil.invokeStatic("org.apache.pdfbox.pdmodel.PDDocument", "load", new Object[]{officeFile});
					Object textStripper = BeanUtil.newInstance("org.apache.pdfbox.util.PDFTextStripper");
					text = (String)BeanUtil.invoke(textStripper, "getText", document);
				} catch(Exception e) {
					ErrorHandler.dispose(e);
					return null;
				} finally {
					if(document != null) {
						try {
							BeanUtil.invoke(document, "close");
						} catch(Exception e2) {
							ErrorHandler.dispose(e2);
						}
					}
				}
			}
			
			// An unknown suffix leaves text as "", so the result is "" in both modes.
			if(!removeSpace) return text;
			
			StringBuffer buf = new StringBuffer();
			// StringTokenizer merges runs of CR and LF, so empty lines disappear. For example, "a
			// \r\n\r\n b" becomes "a\nb\n" if StringUtil.trim strips the spaces.
			StringTokenizer token = new StringTokenizer(text, "\n\r");
			while(token.hasMoreElements()) {
				String str = (String)token.nextToken();
				str = StringUtil.trim(str);
				buf.append(str + "\n");
			}
			return buf.toString();
			
		} catch (Throwable e) {
			ErrorHandler.dispose(e);
		}

		return null;
	}

	/**
	 * Renders at most count pages, and a count of zero or less writes nothing. With pdfPath
	 * "a.pdf", count 5 and 3 pages, it writes a.pdf.0.jpg through a.pdf.2.jpg. If a step fails,
	 * the exception is passed to ErrorHandler and the files listed so far are returned.
	 */
	public static ArrayList convertPDFtoJPEG(String pdfPath, int count) throws IOException {
		ArrayList createFiles = new ArrayList();
		Object document = null;
		
		try 	{
			document = BeanUtil.invokeStatic("org.apache.pdfbox.pdmodel.PDDocument", "load", new Object[]{pdfPath});
			Object documentCatalog = BeanUtil.invoke(document, "getDocumentCatalog");
			List pages = (List)BeanUtil.invoke(documentCatalog, "getAllPages");
			int size = Math.min(pages.size(), count);
			for(int i = 0; i < size; i++) {
				BufferedImage image = (BufferedImage)BeanUtil.invoke(pages.get(i), "convertToImage");
				File imageFile = new File(pdfPath + "." + i + ".jpg");
				// The file is listed before it is written, so after a write error the list can
				// name an incomplete file.
				createFiles.add(imageFile);
				FileOutputStream fos = new FileOutputStream(imageFile);
				try {
					ImageIO.write(image, "jpg", fos);
				} finally {
					fos.close();
				}
				LoggerMan.getLogger().info(imageFile.getAbsolutePath());
			}
		} catch(Exception e) {
			ErrorHandler.dispose(e);
		} finally {
			if(document != null) {
				try {
					BeanUtil.invoke(document, "close");
				} catch(Exception e2) {
					ErrorHandler.dispose(e2);
				}
			}
		}

		return createFiles;
	}
	
	/**
	 * True only when the PDFBox document class can be loaded by this class loader, for example
	 * after loadLib.
	 */
	public static boolean isAvailablePDF() {
		try {
			Class.forName("org.apache.pdfbox.pdmodel.PDDocument");
			return true;
		} catch(Exception e) {
			return false;
		}
	}
	
	public static void main(String[] args) {
		loadLib(new File("C:/apps/0-app/_office_test/lib_test"));
		try {
			testPDFToImage();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	private static void testPDFToImage() throws IOException {
		// Only the last assignment takes effect.
		String name = "";
		name = "IT.pdf";
		name = "pbx.pdf";
		name = "02.pdf";
		name = "03.pdf";
		name = "04.pdf";
		name = "05.pdf";
		convertPDFtoJPEG("C:/apps/0-app/_office_test/pdf/" + name, 5);
	}
	
	/**
	 * Writes the text of each file with an enabled suffix to the same path plus ".ext", skipping
	 * results that StringUtil.isExist rejects.
	 */
	private static void testText() throws IOException {
		String dir = "C:\\apps\\0-app\\_office_test\\";
		String [] fils = new File(dir).list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				name = StringUtil.getSuffix(name);
				return ENABLE_FILE_TYPES.contains(name.toLowerCase());
			}
		});
		for(int i = 0; i < fils.length; i++) {
			String path = dir + fils[i];
			System.out.println(path);
			File f = new File(path);
			String ret = extractText(f, true);
			if(StringUtil.isExist(ret)) {
				IOUtil.writeFileLine(path + ".ext", ret);
			}
		} 
	}
}
