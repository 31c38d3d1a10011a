// Stand-in for the xUtils 2 class DbException, written for this app's callers.
package com.lidroid.xutils.exception;

/**
 * Extends Exception directly here, while in xUtils 2 DbException extends the library's
 * BaseException, so a catch of BaseException will not catch it.
 */
public class DbException extends Exception {

    private static final long serialVersionUID = 1L;

    public DbException() {
    }

    public DbException(String message) {
        super(message);
    }

    public DbException(String message, Throwable cause) {
        super(message, cause);
    }

    public DbException(Throwable cause) {
        super(cause);
    }
}
