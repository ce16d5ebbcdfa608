package com.ibm.bluspark.api;

/**
 * Encapsulated BluSpark response
 */
public class BluSparkResponse {
	private static final int DEFAULT_RETURN_CODE = 0;
	private static final int DEFAULT_HANDLE = 0;

	/** 0 is good */
	private final int returnCode;

	/** corresponds to the returnCode */
	private final String errorMessage;

	private final long transactionId;

	private final long handle;

	/** is the result of the query or command */
	private final byte[] payload;

	/**
	 * Constructor for BluSparkResponse class carrying only a payload
	 *
	 * @param payload
	 */
	public BluSparkResponse(byte[] payload) {
		this(DEFAULT_RETURN_CODE, null, -1, DEFAULT_HANDLE, payload);
	}

	/**
	 * Constructor for BluSparkResponse class
	 *
	 * @param returnCode
	 * @param errorMessage
	 * @param transactionId
	 * @param payload
	 */
	public BluSparkResponse(int returnCode, String errorMessage, long transactionId, byte[] payload) {
		this(returnCode, errorMessage, transactionId, DEFAULT_HANDLE, payload);
	}

	/**
	 * Constructor for BluSparkResponse class
	 *
	 * @param returnCode
	 * @param errorMessage
	 * @param transactionId
	 * @param handle
	 * @param payload
	 */
	public BluSparkResponse(int returnCode, String errorMessage, long transactionId, long handle, byte[] payload) {
		this.returnCode = returnCode;
		this.errorMessage = errorMessage;
		this.transactionId = transactionId;
		this.payload = new byte[payload.length];
		this.handle = handle;
		System.arraycopy(payload, 0, this.payload, 0, payload.length);
	}
	
	public int getReturnCode() {
		return returnCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public long getTransactionId() {
		return transactionId;
	}

	public long getHandle() {
		return handle;
	}

}
