/*
 * Checked exception for server responses that can't be parsed; each constructor hands its message,
 * its cause or both straight to Exception.
 */
package com.torvalix.xlapp.exception;

/**
 * 解析异常：服务器返回的数据无法解析
 */
public class ParserException extends Exception {

    private static final long serialVersionUID = 3412837648104476352L;

    public ParserException(String msg) {
        super(msg);
    }

    public ParserException(Throwable throwable) {
        super(throwable);
    }

    public ParserException(String msg, Throwable throwable) {
        super(msg, throwable);
    }
}
