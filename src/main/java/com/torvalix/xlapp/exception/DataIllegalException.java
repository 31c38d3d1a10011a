/*
 * Unchecked exception that carries only a message string to its caller.
 */
package com.torvalix.xlapp.exception;

public class DataIllegalException extends RuntimeException{

	private static final long serialVersionUID = 5727847851053503977L;

	public DataIllegalException(String msg){
		super(msg);
	}
}
