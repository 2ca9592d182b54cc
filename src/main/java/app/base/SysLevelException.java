/*
 * Runtime exception that keeps its cause in its own field instead of handing it to the superclass,
 * and overrides all three printStackTrace methods to print that cause itself. When a cause is set,
 * the no-argument form writes both traces to System.out. The stream and writer forms instead print
 * the class name, a "Caused by: " line and the cause's trace in place of this exception's own
 * frames.
 */
package app.base;

import app.util.StringUtil;

import java.io.CharArrayWriter;
import java.io.PrintStream;
import java.io.PrintWriter;

public class SysLevelException extends RuntimeException {

    /**
     * Null unless set by a constructor that takes a Throwable; every override branches on it.
     */
    private Throwable cause;

    public SysLevelException(String msg, Throwable th) {
        super(msg);
        this.cause = th;
    }
    public SysLevelException() {
    }
    public SysLevelException(String msg) {
        super(msg);
    }
    public SysLevelException(Throwable th) {
        this.cause = th;
    }


    @Override
	public void printStackTrace() {
       StringBuffer buff = new StringBuffer();
       CharArrayWriter ca = new CharArrayWriter();
       super.printStackTrace(new PrintWriter(ca));
       buff.append(ca.toString());

       if (cause != null) {
           try {
               ca = new CharArrayWriter();
               cause.printStackTrace(new PrintWriter(ca));
               buff.append("Caused by: \n");
               buff.append(ca.toString());
               System.out.println(buff);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Throwable's no-argument form calls printStackTrace(PrintStream) below with
            // System.err, which then takes its null-cause branch.
            super.printStackTrace();
        }
    }

    @Override
	public void printStackTrace(PrintStream s) {
        if (cause != null) {
            s.print(this.getClass().getName() + "\n" + "Caused by: ");
            cause.printStackTrace(s);
        } else {
            super.printStackTrace(s);
        }
    }

    @Override
	public void printStackTrace(PrintWriter s) {
        if (cause != null) {
            String errorMsg = this.getMessage();
            if (StringUtil.isExist(errorMsg)){
                s.print(errorMsg);
            }
            s.print(this.getClass().getName() + "\n" + "Caused by: ");
            cause.printStackTrace(s);
        } else {
            super.printStackTrace(s);
        }
    }
}
