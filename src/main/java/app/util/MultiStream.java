/*
 * Copies each overridden print, println, write, flush and close call to every PrintStream in its
 * list, in the order they were added, so that one output reaches several targets. The
 * constructor's stream becomes the first entry, and addStream appends more. The main method shows
 * the intended use: standard error is mirrored into a log file and installed as System.err.
 */
package app.util;

import app.common.ErrorHandler;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MultiStream extends PrintStream {
	/**
	 * Raw list whose entries are all cast to PrintStream by every forwarding method, so it must
	 * hold only PrintStreams.
	 */
	private List streams = new ArrayList();
	/**
	 * Writes to the real standard error and to the file, then passes an exception to
	 * ErrorHandler.dispose once System.err is replaced.
	 */
	public static void main(String[] args){
		MultiStream stream = new MultiStream(System.err);
		try {
			stream.addStream(new PrintStream(new FileOutputStream("aaa.log")));
		} catch (FileNotFoundException e) {
			ErrorHandler.dispose(e);
		}
		// Only from here on does code writing to System.err reach both targets.
		System.setErr(stream);
		try{
			throw new Exception();
		}catch(Exception e){
			ErrorHandler.dispose(e);
		}
	}
	public MultiStream(OutputStream out) {
		// Autoflush is off, so nothing is flushed until flush or close runs.
		super(out, false);
		// The constructor's stream is both the superclass target and, as a PrintStream, the first list entry.
		streams.add(out instanceof PrintStream ? out : new PrintStream(out));
	}
	/**
	 * Nothing checks for duplicates, so adding the same stream twice makes each output appear
	 * twice in it.
	 */
	public void addStream(PrintStream out){
		streams.add(out);
	}
	/* (非 Javadoc)
	 * @see java.io.PrintStream#close()
	 */
	public void close() {
		// Closes the entries in list order instead of calling super.close; the first entry is the
		// same object as the superclass target, so that target is closed as well.
		Iterator itr = streams.iterator();
		while(itr.hasNext()){
			PrintStream p = (PrintStream)itr.next();
			p.close();
		}
	}
	
	/* (非 Javadoc)
	 * @see java.io.PrintStream#flush()
	 */
	public void flush() {
		Iterator itr = streams.iterator();
		while(itr.hasNext()){
			PrintStream p = (PrintStream)itr.next();
			p.flush();
		}
	}
	
	/* (非 Javadoc)
	 * @see java.io.PrintStream#print(java.lang.Object)
	 */
	public void print(Object obj) {
		Iterator itr = streams.iterator();
		while(itr.hasNext()){
			PrintStream p = (PrintStream)itr.next();
			p.print(obj);
		}
	}
	
	/* (非 Javadoc)
	 * @see java.io.PrintStream#print(java.lang.String)
	 */
	public void print(String s) {
		Iterator itr = streams.iterator();
		while(itr.hasNext()){
			PrintStream p = (PrintStream)itr.next();
			p.print(s);
		}
	}
	
	/* (非 Javadoc)
	 * @see java.io.PrintStream#println()
	 */
	public void println() {
		Iterator itr = streams.iterator();
		while(itr.hasNext()){
			PrintStream p = (PrintStream)itr.next();
			p.println();
		}
	}
	
	/* (非 Javadoc)
	 * @see java.io.PrintStream#println(java.lang.Object)
	 */
	public void println(Object x) {
		Iterator itr = streams.iterator();
		while(itr.hasNext()){
			PrintStream p = (PrintStream)itr.next();
			p.println(x);
		}
	}
	
	/* (非 Javadoc)
	 * @see java.io.PrintStream#println(java.lang.String)
	 */
	public void println(String x) {
		Iterator itr = streams.iterator();
		while(itr.hasNext()){
			PrintStream p = (PrintStream)itr.next();
			p.println(x);
		}
	}
	
	/* (非 Javadoc)
	 * @see java.io.PrintStream#write(byte[], int, int)
	 */
	public void write(byte[] buf, int off, int len) {
		// Each entry receives the same off and len slice of buf.
		Iterator itr = streams.iterator();
		while(itr.hasNext()){
			PrintStream p = (PrintStream)itr.next();
			p.write(buf,off,len);
		}
	}
	
	/* (非 Javadoc)
	 * @see java.io.PrintStream#write(int)
	 */
	public void write(int b) {
		Iterator itr = streams.iterator();
		while(itr.hasNext()){
			PrintStream p = (PrintStream)itr.next();
			p.write(b);
		}
	}


}
