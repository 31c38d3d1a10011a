/*
 * Checked exception, so callers must catch or declare it; it can be built from a message, a
 * wrapped cause, or both, and it also exposes a fixed code string.
 */
package com.torvalix.xlapp.exception;

/**
 * 连接异常
 */
public class NoConnectException extends Exception{

	private static final long serialVersionUID = -519638538214334215L;

	public static final String NO_CONNECTION_EXCEPTION_CODE = "1985732875.234asdgw2351664643d";

	public NoConnectException(String msg){
		super(msg);
	}

	public NoConnectException(Throwable throwable){
		super(throwable);
	}

	public NoConnectException(String msg, Throwable throwable){
		super(msg, throwable);
	}


}
