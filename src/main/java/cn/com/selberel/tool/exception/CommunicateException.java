/*
 * A command that found no answer or failed on the line.
 */
package cn.com.selberel.tool.exception;

public class CommunicateException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommunicateException(String message) {
		super(message);
	}

}
