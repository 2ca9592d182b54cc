/*
 * Follows a growing text file: the constructor opens a reader positioned at the file's current
 * end, and run, meant for its own thread, polls the file length every refreshRate milliseconds and
 * copies each newly appended line to the output stream. While the reader is null, run keeps trying
 * to open it, and the static isAvailable flag stops every instance after its current sleep. main
 * starts one instance on a fixed path in a background thread.
 */
package jp.brisalor.cam.util.tail;

import app.util.StringUtil;
import app.util.logging.LoggerMan;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.logging.Logger;

public class Tail
	implements Runnable	{

/**
 * Shared by all instances; once false, each run loop exits after its current sleep and closes its
 * reader.
 */
public static boolean	isAvailable	=	true;
	private static final Logger logger = Logger.getLogger(Tail.class.getName());

	String fileName;
	/**
	 * Stays null until a FileReader opens; run retries opening while it is null.
	 */
	LineNumberReader in;

	File file;
	long lastModifiedLength;
	long currentModifiedLength;
	long refreshRate; // in milliseconds
	
	/**
	 * Counted in characters by the reader's skip; set to the file length at construction so that
	 * only text appended later is copied.
	 */
	long	bytesToSkip;
	boolean	initialLineNoObtained;
	long	linesWaiting;
	String logString	=	"";

	public static final String NEW_LINE	=	"\r\n";
	public static final String INSTALL_DIR	=	getInstallDir();
	public static long startTime	=	0;
	private OutputStream out;


	public Tail(String fileName)
		throws IOException
		{
			this(fileName, 1000, System.out);
		}

	public Tail(String fileName, long refreshRate, OutputStream out)
		throws IOException
		{
			this.out	=	out;
			this.refreshRate	=	refreshRate;
			this.fileName	=	fileName;
			initialLineNoObtained	=	false;

			file	=	new File(fileName);

			linesWaiting	=	0;

			long fileLength = file.length();
			long minSize = 1024*100;

			if ( fileLength > minSize )	{
				bytesToSkip = fileLength - minSize;

				logger.config("fileLength = " + fileLength);
				logger.config("minSize = " + minSize);
				logger.config("bytesToSkip = " + bytesToSkip);
			}	else	{
				bytesToSkip = 0;
			}

			// 既存のログは含めない
			bytesToSkip	=	fileLength;

			createLineNumberReader(fileName, false);
		}

	/**
	 * Opens a reader and skips bytesToSkip characters; if opening fails, in keeps its old value,
	 * and with sleep set a notice goes to out followed by a 30-second pause that paces the retries
	 * in run.
	 */
	private void createLineNumberReader(String fileName, boolean sleep)	{
		try	{
			in = new LineNumberReader(new FileReader(fileName));
			in.skip(bytesToSkip);
		} catch (IOException ie)	{
			try	{
				if ( sleep )	{
					out.write((fileName + "\u30d5\u30a1\u30a4\u30eb\u306f\u5b58\u5728\u3057\u306a\u3044\u305f\u3081\u300130\u79d2\u5f8c\u518d\u5ea6\u8aad\u307f\u8fbc\u307f\u307e\u3059\u3002").getBytes());
					Thread.sleep(30000);
				}
			} catch (Exception ie2)	{

			}
		}
	}



	int	numberOfLinesRead = 0;

	public void run() {
		write("Tail\u76e3\u8996 >> " + fileName);

		String temp = null;
		int countOfLines = 0;
		int linesSkipped	=	0;

		while (isAvailable) {
			try {
				Thread.sleep(refreshRate);
				if (in == null)	{
					createLineNumberReader(fileName, true);
					if ( in == null )	{
						continue;
					}
				}

			} catch (Exception ie) {
				// ignore exception
			}

			// Any change of length, growth or shrinkage, starts a read pass; lastModifiedLength
			// starts at 0.
			currentModifiedLength = file.length();
			if (lastModifiedLength != currentModifiedLength)
			{
				lastModifiedLength = currentModifiedLength;

				// Each pass writes the line buffered by the previous pass, clears the buffer and
				// reads one more line, breaking once readLine returns null: new lines A and B give
				// read A; write A, read B; write B, read null.
				while (true) {
					if (!logString.trim().equalsIgnoreCase(""))
						try	{
							out.write(logString.getBytes());
						} catch (IOException e)	{
							e.printStackTrace();
						}

					countOfLines = 0;
					logString = "";
					linesWaiting =	0;
					linesSkipped	=	0;

					try {
						temp = in.readLine();
						numberOfLinesRead++;
						if (! initialLineNoObtained) {
							initialLineNoObtained	=	true;
						}
					} catch (IOException ie) {
						ie.printStackTrace();
						temp = null;
					}

					if (temp == null)
					{
						if (!logString.trim().equalsIgnoreCase(""))
						{
							try {
								Thread.sleep(refreshRate);
								continue;
							} catch (InterruptedException ie) {
								ie.printStackTrace();
								continue;
							}	// catch()
						} else
							break;

					}	// if ( temp == null)

					if (countOfLines > 1000)	{
						logString	=	logString.substring(logString.indexOf(NEW_LINE) + NEW_LINE.length());
						logString	+= temp + NEW_LINE;
						linesSkipped++;
					}	else	{
						logString	+=	temp + NEW_LINE;
						countOfLines++;
					}

					linesWaiting++;

				}	// while ()

			}	// if()
		}	// while ( Tail.isAvailable )

		if (in != null)	{
			try	{
				in.close();
			} catch (IOException e)	{
				e.printStackTrace();
			}
		}

	}

	/**
	 * Returns the parent directory of the class's code source plus a separator, e.g.
	 * /opt/app/lib/x.jar gives /opt/app/lib/; a non-file URI falls back to "./".
	 */
	public static	String	getInstallDir()	{

		CodeSource codesource = Tail.class.getProtectionDomain()
			.getCodeSource();

		try {
			URI sourceURI = new URI( codesource.getLocation().toString());

			File installDir = new File(sourceURI);
			return installDir.getParent() + File.separator;
		}	catch (URISyntaxException e)	{
			e.printStackTrace();

			return	"." + File.separator;
		}	catch (IllegalArgumentException e)	{
			e.printStackTrace();

			return	"./";
		}

	}	// getInstallDir()

	public	void	write(String str)	{
		try	{
			out.write((str + StringUtil.getLineSeparator()).getBytes());
		}	catch (IOException e)	{
			e.printStackTrace();
		}
	}

	public static void main(String[] args)
	{
		try
		{
			startTime	=	System.currentTimeMillis();
			
			logger.config("Tail.main");

			LoggerMan.defaultConfiguration();
			LoggerMan.setLevel("CONFIG");



			Tail	tail =	new Tail("//logserver.example/D/applications/batch/logs/batch-app.log");

			Thread	s=	new Thread(tail);
			s.start();
		} catch (Exception ie )	{
			ie.printStackTrace();
		}
	}	// main()


} // class Tail
