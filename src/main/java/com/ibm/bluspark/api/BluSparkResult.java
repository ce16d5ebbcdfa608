package com.ibm.bluspark.api;

/**
 * Blu Spark Result object, allows the user to iterate through
 * result sets easily.
 *
 */

public class BluSparkResult
{
	ResponseQueue queue = null;
	Long requestId = null;

    /**
     * BluSparkResult constructor
     *
     * @param client reference to the actual client instance, needed to expose the queues at both ends to provide (de)multiplexing
     * @param requestId
     */
	BluSparkResult(BluSparkClient client, long requestId) {
		queue = new ResponseQueue(client, requestId);
		this.requestId = requestId;
	}

	public ResponseQueue iterator() {
		return queue;
	}
	
    /**
     * Returns the error code passed back from the server along with the
     * ResultSet
     *
     * @return int 
     */

	public int errorCode() {
		return iterator().errorCode();
	}

	public String errMsg() {
		return iterator().errMsg();
	}

	public boolean hasStatus() {
		return iterator().hasStatus();
	}

}
