/*
 * Carries a message plus an optional related exception, and prints both stack traces together. The
 * related exception is kept in its own field rather than passed to the Throwable constructor as a
 * cause, so the overridden printStackTrace methods print it after this exception's own trace. For
 * an SQLException they also walk its chain of next exceptions.
 */
package net.torterex.selfservice.exceptions;

import java.io.PrintWriter;
import java.sql.SQLException;

public class WrappedException extends Exception {
	
    private static final long serialVersionUID = 1L;
	
	/**
	 * Null when built with the message-only constructor; printing then shows only this exception's
	 * own trace.
	 */
	private Exception exception;
    
    public WrappedException(String message, Exception relatedException) {
        super(message);
        this.exception = relatedException;
    }

    public WrappedException(String message) {
        super(message);
    }
    
    /**
     * The message is read from the related exception, so a null argument throws
     * NullPointerException here.
     */
    public WrappedException(Exception relatedException) {
        super(relatedException.getMessage());
        this.exception = relatedException;
    }
    
    private static final void printStackTraceEx(Exception e, PrintWriter out) {
        if (out == null)
            e.printStackTrace();
        else
            e.printStackTrace(out);
    }
    
    private final void printStackTraceEx(PrintWriter out) {
        // A null writer selects the no-argument Throwable printStackTrace, which writes to
        // System.err.
        if (out == null)
            super.printStackTrace();
        else
            super.printStackTrace(out);
        
        if (exception != null) {
            printStackTraceEx(exception, out);
            if (exception instanceof SQLException) {
                SQLException s = (SQLException) exception;
                // Starts from the second link, because the first SQLException was already printed
                // just above.
                s = s.getNextException();
                
                while (s != null) {
                    printStackTraceEx(s, out);
                    s = s.getNextException();
                }
            }
        }
    }
    
    public final void printStackTrace() {
        printStackTraceEx((PrintWriter) null);
    }
    
    public final void printStackTrace(PrintWriter out) {
        printStackTraceEx(out);
    }

}
