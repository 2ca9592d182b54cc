/*
 * Runs shell commands as child processes and collects what they print. readCommand and execNoWait
 * write the command line into a fresh temporary batch file in the JVM temp directory and start
 * that file. readCommand runs it through execCommand, which reads stdout on the calling thread
 * while a second thread drains stderr, then waits for the exit code. readCmd keeps only stdout
 * from readCommand, and pipedExec buffers one command's whole output and feeds it to a second
 * command's stdin, printing the result.
 */
package app.util;

import app.common.AppLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class ProcessUtil
{
	// テンポラリバッチファイルの保持場所:
	private static final String batchPath = System.getProperty("java.io.tmpdir");
	/**
	 * Every temporary batch file made by getBatchFilePath is created in this directory.
	 */
	private static final File batchDir = new File(batchPath);

	//----------------------------------------------------------------
	/**
	 * コマンドをテンポラリバッチファイルに書き出して実行し、コマンドプロンプトに表示される内容をString配列で返す。<br>
	 * @param cmd コマンド行。
	 * @return [0]コマンドの結果。[1]エラー内容。[2]リターンコード。
	 * @throws IOException
	 */
	public static String[] readCommand(String cmd) throws IOException, InterruptedException
	{
		// テンポラリバッチファイルを作成、コマンドを記述する。:
		String path = getBatchFilePath();
		File f = new File(path).getAbsoluteFile();
		// The finally block deletes the file as soon as execution ends; deleteOnExit also removes
		// it when the JVM exits if that delete does not happen.
		f.deleteOnExit();
		  try
		  {
			  if(AppLogger.isDebugEnabled())
			  {
				  // Fills the shared processUtilClass cache on first use; a failed lookup surfaces
				  // as an unchecked NoClassDefFoundError from classForName.
				  if(processUtilClass == null) { processUtilClass = classForName("app.util.ProcessUtil"); }
				  AppLogger.debug(processUtilClass, f.getAbsolutePath());
				  if(processUtilClass == null) { processUtilClass = classForName("app.util.ProcessUtil"); }
				  AppLogger.debug(processUtilClass, cmd);
			  }
			  // The command is the whole content of the file, so cmd can be any text the shell
			  // accepts as a script.
			  IOUtil.writeFileLine(f, cmd);
			  // Outside Windows (Mac, Linux) the file is started directly by its path, so it must be
			  // marked executable.
			  if(!RuntimeUtils.isWindows())
			  {
				  f.setExecutable(true);
			  }
			  // execCommand waits for the process to exit before returning, so the file is no
			  // longer in use when finally deletes it.
			  return execCommand(f.getAbsolutePath());
		  }
		  finally
		  {
			    // 一時保存場所のバッチファイルは削除する。:
				f.delete();
		  }
	}

	//----------------------------------------------------------------
	/**
	 * コマンドを実行して、コマンドプロンプトに表示される内容を解析せず、ノーウエイトで返す。<br>
	 * <br>
	 * @param cmd コマンド行。
	 * @throws IOException
	 */
	public static void execNoWait(String cmd) throws IOException, InterruptedException
	{
		// テンポラリバッチファイルを作成、コマンドを記述する。:
		String path = getBatchFilePath();
		// This file is never deleted here because the started process may still be reading it;
		// only deleteOnExit removes it.
		File f = new File(path);
		f.deleteOnExit();
		IOUtil.writeFileLine(f, cmd);
		// readCommand と同じく Windows 以外はパスで直接起動するので実行可能にする
		if(!RuntimeUtils.isWindows())
		{
			f.setExecutable(true);
		}
		// バッチファイルを実行する:
	    Runtime r = Runtime.getRuntime();
	    // Discarding both output streams means the child never blocks on a full pipe that nobody
	    // reads.
	    Process p = new ProcessBuilder(path).redirectOutput(ProcessBuilder.Redirect.DISCARD)
	    		.redirectError(ProcessBuilder.Redirect.DISCARD).start();
	    // Closing stdin at once gives the child end-of-input if it reads; the method returns
	    // without waiting for the process.
	    p.getOutputStream().close();
	}

	//----------------------------------------------------------------
	/**
	 * コマンドを実行して、コマンドプロンプトに表示される標準出力の内容を返す。<br>
	 * @param cmd コマンド行。
	 * @return コマンドの結果（標準出力）。
	 * @throws IOException
	 */
	public static String readCmd(String cmd) throws IOException, InterruptedException
	{
		// Stderr and the exit code are dropped, so a failing command is not reported to the
		// caller.
		String out = readCommand(cmd)[0];
		return out;
	}

	//--------------------------------------------------------------------------
	/**
	 * コマンドを実行して、コマンドプロンプトに表示される内容をString配列で返す。<br>
	 * @param cmd コマンド行。
	 * @return [0]コマンドの結果。[1]エラー内容。[2]リターンコード。
	 * @throws IOException
	 */
	public static String[] execCommand(String cmd) throws IOException, InterruptedException
	{
		// This method does not split the string; it becomes the single element of the command
		// array.
		return execCommand(new String[] {cmd});
	}

	//--------------------------------------------------------------------------
	/**
	 * コマンドを実行して、コマンドプロンプトに表示される内容をString配列で返す。<br>
	 * <br>
	 * @param cmds コマンド行。第1要素がコマンド、第2要素以降は引数として扱う。
	 *                 例えば第1要素に「dir」を指定して、第2要素に「/w」が指定された場合、「dir /w」が実行される。
	 * @return [0]コマンドの結果。[1]エラー内容。[2]リターンコード。
	 * @throws IOException
	 */
	public static String[] execCommand(String[] cmds) throws IOException, InterruptedException
	{
		// Slot layout: [0] stdout, [1] stderr, [2] exit code as a decimal string such as "0".
		String[] returns = new String[3];

		// readLine strips the child's own line endings, so each line, including a final one
		// without a terminator, ends with this platform separator.
		String LINE_SEPA = System.getProperty("line.separator");
	    Runtime r = Runtime.getRuntime();
	    Process p = r.exec(cmds);
	    final StringBuffer err = new StringBuffer();
	    // A one-element array lets the anonymous thread hand an exception back, since captured
	    // locals must be effectively final.
	    final IOException[] errFail = new IOException[1];
	    // Stderr is drained concurrently so the child cannot stall writing to a full error pipe
	    // while stdout is still being read.
	    Thread errReader = new Thread() {
	    	public void run() {
	    		BufferedReader ebr = new BufferedReader( new InputStreamReader( p.getErrorStream() ) );
	    		try {
	    			String eline;
	    			while( (eline=ebr.readLine()) != null ) { err.append(eline + LINE_SEPA ); }
	    		} catch (IOException e) {
	    			errFail[0] = e;
	    		} finally {
	    			try { ebr.close(); } catch (IOException ignore) { }
	    		}
	    	}
	    };
	    errReader.start();

	    // コマンドの標準出力とエラー出力を読み込む
	    InputStream in = null;
	    BufferedReader br = null;
	    try
	    {
		    in = p.getInputStream();
		    StringBuffer out = new StringBuffer();
		    br = new BufferedReader( new InputStreamReader( in ) );
		    String line;
		    while( (line=br.readLine()) != null )
		    {
		    	out.append(line + LINE_SEPA );
		    }
		    returns[0] = out.toString();

		    // Stdout is read to its end while stderr is read on its own thread.
		    br.close();
		    in.close();

		    // The join makes err and errFail complete and visible before they are read; an
		    // IOException from the reader thread is rethrown here.
		    errReader.join();
		    if(errFail[0] != null) { throw errFail[0]; }
		    returns[1] = err.toString();
		    // waitFor is called only after stdout has hit end-of-stream and the stderr thread has
		    // finished.
		    returns[2] = Integer.toString(p.waitFor());
	    }
	    finally
	    {
	    	// This closes the stdout reader and stream.
	    	if(br != null) { br.close(); }
	    	if(in != null) { in.close(); }
	    }
	    return returns;

	}

	//--------------------------------------------------------------------------
	/**
	 * temp_～BATCH.bat形式のファイルを新規作成し、そのファイルパスを取得する。
	 * @return
	 */
	private static String getBatchFilePath()
	{
		// The name is temp_<unique>BATCH.bat. Each call creates a new file that did not exist before.
		try
		{
			// createTempFile picks a name that did not exist in batchDir; an IOException is passed
			// on unchecked through rethrow.
			return File.createTempFile("temp_", "BATCH.bat", batchDir).getAbsolutePath();
		}
		catch (IOException e)
		{
			throw rethrow(e);
		}
	}

	//--------------------------------------------------------------------------
	/**
	 * メイン。コマンドを実行して、出力内容とリターンコードを表示する。<br>
	 */
	public static void main(String[] args)
	{
		try
		{
			System.out.println("\n----- 1. 引数なしで実行。\n※helpコマンドを実行。");
			String[] s = ProcessUtil.execCommand("help");
			System.out.println("●[標準出力]\n"+s[0].substring(0, 200) + "\n●[エラー出力]\n"+s[1] + "\n●[リターンコード]\n"+s[2]);

			System.out.println("\n----- 2. 引数を指定して実行。\n※helpコマンドの引数にdirを指定して実行。");
			s = ProcessUtil.execCommand(new String[]{ "help", "dir"});
			System.out.println("●[標準出力]\n"+s[0].substring(0, 200) + "\n●[エラー出力]\n"+s[1] + "\n●[リターンコード]\n"+s[2]);

			System.out.println("\n----- 3. バッチファイルを実行。\n※さらにリターンコードを評価して処理を分岐する。");
			// The exit code is compared as a string, so any value other than "0" takes the error
			// branch.
			s = ProcessUtil.execCommand("C:\\test.bat");
			if (!s[2].equals("0")) {
				System.out.println("\ntest.batは異常終了しています。[リターンコード]=" + s[2]);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	//--------------------------------------------------------------------------
	/**
	 * cmdの実行結果をパイプを通してcmd2の標準入力として渡す。<br>
	 * cmd2の結果は標準出力する。<br>
	 * @param cmd
	 * @param cmd2
	 */
	public static void pipedExec(String cmd, String cmd2)
	{
		Process p1 = null;
		Process p2 = null;
		InputStream in = null;
		ByteArrayOutputStream bout = null;
		BufferedReader br = null;
		BufferedWriter out = null;

		try
		{
			Runtime runtime = Runtime.getRuntime();

			// コマンド実行1:
			p1 = runtime.exec(cmd);
			//接続済みのInputStreamから直接受け取る:
			in = p1.getInputStream();
			// The first command runs to end-of-stream and its output is held in memory byte by
			// byte before the second command starts.
			bout = new ByteArrayOutputStream();
			int b=0;
		    while( ( b = in.read( ) ) != -1) {
		        bout.write( b );
		    }
			byte[] bytes = bout.toByteArray( );

			// 次のコマンドに渡す。:
			p2 = runtime.exec(cmd2);
			out = new BufferedWriter( new OutputStreamWriter( p2.getOutputStream() ) );
		    // The bytes are decoded and re-encoded with the platform default charset.
		    out.write( new String(bytes) );
		    out.flush( );
		    // Closing the writer gives cmd2 end-of-input so it can finish.
		    out.close( );
		    // コマンド実行2結果は標準出力へ。:
			in = p2.getInputStream();
			byte[] reads = new byte[1024];
			// The output is read to its end and printed.
			String s = new String(IOUtil.readStreamByte(in));
			System.out.println("'" + s+ "'");
			// This prints the character count of the decoded output.
			System.out.println(s.length());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Both processes are destroyed once the method is done with them, whether or not an
			// IOException occurred.
			if(p1 != null)
			{
				p1.destroy();
			}
			if(p2 != null)
			{
				p2.destroy();
			}
			try
			{
				if(in != null) { in.close(); }
			}
			catch (Exception ignore) { }
			try
			{
				if(bout != null) { bout.close(); }
			}
			catch (Exception ignore) { }
			try
			{
				if(br != null) { br.close(); }
			}
			catch (Exception ignore) { }
		}
	}

	//------------------------------------------------------------------------
	/**
	 * Class.forName() でクラスを取得する。<br>
	 * ClassNotFoundException は NoClassDefFoundError に包んで投げる。<br>
	 * @throws NoClassDefFoundError クラスが見つからない場合。
	 */
	static Class classForName(String className) {
	  try {
	    try {
	      return Class.forName(className);
	    } catch (ClassNotFoundException e) {
	      // The original ClassNotFoundException is kept as the cause of the NoClassDefFoundError.
	      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
	    }
	  } catch (Throwable x) {
	    throw rethrow(x);
	  }
	}
	/**
	 * The cast to T is erased, so any Throwable is thrown without being declared; the return type
	 * lets callers write throw rethrow(e).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T { throw (T) x; }
	/**
	 * Filled lazily by readCommand and used only as the logger's source class.
	 */
	static Class processUtilClass;

}
