package com.ibm.bluspark.api;

/**
 * Exception to be thrown from the Blu server programmatically. This is purposefully
 * a runtime exception to avoid Catch Or Declare Specifications.
 *
 */
public class BluSparkException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final int errorCode;

	/**
	 * Constructor for BluSparkException class
	 *
	 * @param errorCode int to be stored as the errorCode
	 */
	public BluSparkException(int errorCode)
	{
		this.errorCode = errorCode;
	}

	/**
	 * Constructor for BluSparkException class
	 *
	 * @param errorCode int to be stored as the errorCode
	 * @param msg String to be stored as the msg
	 */
	public BluSparkException(int errorCode, String msg)
	{
		super(msg);
		this.errorCode = errorCode;
	}

	/**
	 * Constructor for BluSparkException class
	 *
	 * @param errorCode
	 * @param e
	 */
	public BluSparkException(int errorCode, Throwable e)
	{
		super(e);
		this.errorCode = errorCode;
	}

	/**
	 * Constructor for BluSparkException class
	 *
	 * @param errorCode
	 * @param msg
	 * @param e
	 */
	public BluSparkException(int errorCode, String msg, Throwable e)
	{
		super(msg, e);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return this.errorCode;
	}
}
