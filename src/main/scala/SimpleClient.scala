/*
 * Connects to the first server in the configured ensemble list, sends one request with a text
 * payload, drains the returned result queue, prints the final error code and message, and closes
 * the connection.
 */
import com.ibm.bluspark.api.ServerAddress
import com.ibm.bluspark.api.BluSparkClient
import com.ibm.bluspark.api.ResponseQueue
import com.ibm.bluspark.api.BluSparkResult
import com.ibm.bluspark.common.ConfigurationReader

object SimpleClient {
    def main(args: Array[String]) : Unit ={

        // Only the entry before the first comma of the comma-separated ensemble list is used.
        val serverAddress : ServerAddress = new ServerAddress(ConfigurationReader.ensembleServerList.split(",")(0))
        val client : BluSparkClient = BluSparkClient.connect(serverAddress)

        val payload  :String = new String("Wow, look at this data")
        val response : BluSparkResult = client.request("select foo from bar",
            0,payload.getBytes(), 0L)


        val iterator :ResponseQueue = response.iterator()
        response.hasStatus()
        response.errorCode()
        response.errMsg()
        // Elements are fetched and thrown away; only the iterator's error state after draining is
        // reported below.
        while ( iterator.hasNext ) {
            /* Fetch an element to get data from worker */
            iterator.next()
        }

        val finalError = iterator.errorCode()
        val finalmsg = iterator.errMsg()
        println(s"Error code = $finalError, ErrorMessage = $finalmsg")

        client.close()

    }
}
