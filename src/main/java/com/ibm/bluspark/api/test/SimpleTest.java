/*
 * Runs queries against a BluSpark server from the command line and prints what comes back. main
 * reads -s and -p (defaulting to localhost and ServerAddress.DEFAULT_PORT), connects one client,
 * then sends each positional argument as a query. It prints each result's error code and message
 * and drains its ResponseQueue, hex-dumping the stride bytes of query replies. With no arguments a
 * built-in script runs instead. The TestNG method starts a BluSparkServer around a no-argument
 * call to main.
 */
package com.ibm.bluspark.api.test;

import com.ibm.bluspark.api.BluSparkClient;
import com.ibm.bluspark.api.BluSparkResult;
import com.ibm.bluspark.api.ResponseQueue;
import com.ibm.bluspark.api.ServerAddress;
import com.ibm.bluspark.api.message.BluSparkMessage;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.testng.annotations.Test;

public class SimpleTest {

    /**
     * Writes two rows: the hex of each byte, then each byte as a character or a dot, every entry
     * three characters wide so the rows line up; for example 0x41 gives "41 " above " A ". Reads
     * use absolute get(i), which leaves the buffer's position unchanged.
     */
    public static void appendPrettyHexDump(StringBuilder stringBuilder, ByteBuffer buffer) {
        int pos = buffer.position();

        //first the hex
        for (int i = 0; i < buffer.remaining(); i++) {
            Byte bite = buffer.get(i);
            stringBuilder.append(String.format("%02x ", bite));
        }
        stringBuilder.append("\n");
        //now the chars
        buffer.position(pos);
        for (int i = 0; i < buffer.remaining(); i++) {
            Byte bite = buffer.get(i);
            // Only 33 to 126 print as characters, so a space shows as a dot. Byte is signed, so
            // bytes of 0x80 and up are negative and also show as dots.
            if (bite > 32 && bite < 127) {
                stringBuilder.append(" " + (char) (bite & 0xFF) + " ");
            } else {
                stringBuilder.append(" . ");
            }
        }
    }

    /**
     * Returns the buffer's toString, the remaining byte count with "B", a newline, then the
     * two-row hex dump. An empty buffer returns just "<toString>, 0B" with no dump.
     */
    public static String  print(ByteBuffer buffer) {
        String bufferString = buffer.toString();
        int amount = buffer.remaining();
        if (amount == 0) {
            StringBuilder stringBuilder = new StringBuilder( bufferString.length() + 4 );
            stringBuilder.append(bufferString);
            stringBuilder.append( ", 0B" );
            return stringBuilder.toString();
        }

        // lines only sizes the StringBuilder's initial capacity and does not change the output.
        // For 32 bytes: 32 / 16 = 2, and 32 % 15 = 2 is non-zero, so lines becomes 3.
        int lines = amount / 16;
        if ((amount % 15) != 0) {
            lines++;
        }
        // Allocate roughly 80 bytes a line; 2 for ", " between the bufferString and hex dump, plus prettyhexdump 2 lines per 16 bytes
        StringBuilder stringBuilder = new StringBuilder(bufferString.length() + 2 + 10 + 1 + 2 + (lines + 4) * 80);
        stringBuilder.append(bufferString).append(", ").append(amount).append('B').append("\n");

        appendPrettyHexDump(stringBuilder, buffer);
        return stringBuilder.toString();

    }


    /**
     * @param argv  positional args: file1 file2 ...
     */
    public static void main(String [ ] argv) throws Exception
    {
        BluSparkClient client = null;
        Options options;// Input arg type definitions
        BluSparkResult bluSparkResult;
        BluSparkMessage.Message message;
        String address, portStr;
        int iPort;

        try {
            options = new Options();
            options.addOption("s", true, "Server name/ip");
            options.addOption("p", true, "Server port");

            //  Build a command line parser object for this app.

            CommandLineParser parser = new BasicParser();
            CommandLine cmd = parser.parse(options, argv);

            String[] args = cmd.getArgs();
            address = cmd.getOptionValue("s", "localhost");
            portStr = cmd.getOptionValue("p");
            // A non-numeric -p value makes parseInt throw, which ends main after the finally
            // block.
            if (cmd.hasOption('p')) {
                iPort = Integer.parseInt(portStr);
            }
            else {
                iPort = ServerAddress.DEFAULT_PORT;
            }

            ServerAddress serverAddress = new ServerAddress( address, iPort );

            // Connect to the BluSpark Server
            client = BluSparkClient.connect(serverAddress);

            String query;

            //  IF no input files are specified, add hardcoded BluSpark commands
            if (args.length == 0) {
                // Built-in script, one brace-delimited command per line and ending with {end},
                // sent as a single query.
                query = "{card!I8:= spout:8192}\n{a0!I8:= sequence:0|15}\n{a1!I8:= sequence:1|16}\n{a2!I8:= sequence:2|17}\n{a0 a1 a2 print:1|Grouping_Input}\n{a0 printCard:Before_GB}\n{a3!I8,a4!I8,a5!I8:= a0 a1 group:P1|K1|AsC}\n{a3 printCard:After_GB}\n{a3 a4 a5 print:1|Grouping_Result}\n{select a3 a4 a5}\n{end}\n ";

                args = new String[]{query};
            }

            // Run each query string or query file in turn.
            for (int nIdx = 0; nIdx < args.length; nIdx++) {
                // IF the query string passed into this method has a filename specified, use the contents of the file instead.
                String queryArg = args[nIdx];
                // if this looks like a bluspark query not a file
                if (queryArg.startsWith("{")) {
                    // An argument beginning with "{" is sent as an inline query; anything else is
                    // read as a file path.
                    query = queryArg;
                } else {
                    // A missing or unreadable file throws here, which ends the whole run rather
                    // than skipping to the next argument.
                    byte[] bytes = Files.readAllBytes(Paths.get(queryArg));
                    query = new String(bytes, StandardCharsets.US_ASCII);
                }

                // now execute the query
                bluSparkResult = client.request(query);

                System.out.println("Result Errorcode = " + bluSparkResult.errorCode());
                System.out.println("Result Message = " + bluSparkResult.errMsg());


                ResponseQueue q = bluSparkResult.iterator();

                try {
                    // Both catches below stop draining only this query's queue, so the loop goes
                    // on to the next argument.
                    while (q.hasNext()) {
                        message = q.next();

                        if ( message.getType() == BluSparkMessage.Message.Type.QUERY_REPLY ) {
                            final BluSparkMessage.QueryReplyMessage queryReply = message.getQueryReply();
                            System.out.println();
                            System.out.printf("returnCode = %d\n", message.getReturnCode());
                            System.out.printf("errorMessage = %s\n", message.getErrorMessage());
                            System.out.printf("handle = %d\n", queryReply.getHandle());
                            System.out.printf("Recieved reply.  Transactionid = %d\n", queryReply.getTransactionId());
                            System.out.printf("Stridebuffer len = %d\n", queryReply.getStride().size());
                            System.out.printf("Data string = %s\n", print( queryReply.getStride().asReadOnlyByteBuffer() ));
                        } else {
                            // printf adds no newline here, so the following "Waiting for message"
                            // ends up on the same line.
                            System.out.printf( "Message type = %s", message.getType() );
                        }
                        System.out.println("Waiting for message");
                    }
                } catch (InterruptedException e) {
                    System.err.println("Interrupted or timed out: " + e.toString());
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // Report a non-zero error again; the queue is closed either way.
                if (bluSparkResult.errorCode() != 0)  {
                    System.out.println("Result Errorcode = " + bluSparkResult.errorCode());
                    System.out.println("Result Message = " + bluSparkResult.errMsg());
                }
                q.close();
            }

            System.out.println("\nFinished Processing Queries\n\n");

        }  catch (Throwable throwable) {
            // thrown, not System.exit: a failure ends the program with status 1, and fails a test that calls main
            throw throwable;
        } finally {
            // client stays null when option parsing or connecting fails, so there is nothing to
            // close.
            if ( client != null ) {client.close();}
        }
    }

    @Test
    public void foo() throws Exception {
        BluSparkServer server = null;
        try {
            server = new BluSparkServer();
            server.start();
            // An empty argument array runs the built-in script through a client that connects to
            // localhost on ServerAddress.DEFAULT_PORT.
            main(new String[]{});
        } finally {
            // server is still null only if the BluSparkServer constructor threw.
            if (server != null) server.stop();
        }
    }

}
