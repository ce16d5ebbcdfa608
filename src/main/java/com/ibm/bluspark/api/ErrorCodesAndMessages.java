/*
 * Pairs each error with a numeric code and a MessageFormat pattern, from which createException
 * builds a BluSparkException.
 */
package com.ibm.bluspark.api;

import java.text.MessageFormat;

/**
 * Generic BluSpark Error Codes and messages
 */
public enum ErrorCodesAndMessages {
	UNSUPPORTED_OP_CODE(-1, "Unsupported op code {0} specified");
	
	private final int code;
	private final String messageFormat;
	
	private ErrorCodesAndMessages(int code, String messageFormat) {
		this.code = code;
		this.messageFormat = messageFormat;
	}
	
	public int code() {
		return code;
	}
	
	public String messageFormat() {
		return messageFormat;
	}
	
	/**
	 * For example, createException(7) fills {0} to give "Unsupported op code 7 specified" with
	 * code -1.
	 */
	public BluSparkException createException(Object...messageArgs) {
		String msg = MessageFormat.format(messageFormat, messageArgs);
		return new BluSparkException(code, msg);
	}
}
