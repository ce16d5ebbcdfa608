/*
 * Command-line program that logs in to an OLTP store with a user and password, then drops and
 * recreates a fixed database. main checks the argument count, stores the credentials and endpoint
 * in ConfigurationReader, and uses the drop as a connection test. After a successful drop it
 * creates the database with a table-group config, calls OLTPContext.cleanUp and exits normally.
 */
package com.ibm.bluspark.example

import com.ibm.bluspark.common.ConfigurationReader
import com.ibm.bluspark.oltp._
import com.ibm.bluspark.api._

object PrivateCloudAuth {
  /**
   * The guard needs exactly two arguments, as the pattern below matches.
   */
  def main(args: Array[String]) = 
   // user and password are required
   if (args.length != 2) {
       System.err.println("Usage: <prog> <user> <password>")
       System.exit(1)
     }
     else{
         args match { case Array(user,passwd)=> 
                   // Both names are passed to createDatabase, but only dbName is dropped first.
                   val dbName ="privateAuthDB"
                   val dbNamel="privateAuthDBl"

                   // Table-group configuration file path, relative to the working directory,
                   // handed to createDatabase.
                   val  tbgroupconfig="config/default_tablegroup.config"

                   // The credentials go into ConfigurationReader before the first OLTPContext call
                   // below.
                   ConfigurationReader.setBlusparkUser(user)
                   ConfigurationReader.setBlusparkPassword(passwd)
                   //Optionally set Endpoints, username, and Password
                   ConfigurationReader.setConnectionEndpoints("localhost:5555")
                   println("Connecting with username="+user)
                   // The drop also checks the connection. Every failure prints a message and
                   // exits with status 1.
                   try{
                       OLTPContext.dropDatabase(dbName)
                   }
                   catch{
                    case e: Exception  =>
                         println("######### Not connected - received Exception ########")
                         sys.exit(1)
                    case e: BluSparkException =>
                         println("######### Not Connected - received BluSparkException ########") 
                         sys.exit(1)
                    // This is an Error, not an Exception, so the first case does not catch it.
                    // This case prints the error's own message and that of the exception it wraps.
                    case e: java.lang.ExceptionInInitializerError  =>
                         println("######## Not Connected - received java.lang.ExceptionInInitializerError#######")
                         if( e.getMessage != null ) println("Connection Error:"+e.getMessage)
                         if( e.getException.getMessage != null ) println("Connection Error:"+e.getException.getMessage)
                         if( e.getException.getCause != null ) println("Connection Error Cause:"+e.getException.getCause.getMessage)
                         sys.exit(1)
                    case e: java.lang.RuntimeException =>
                         println("######### Not Connected - received java.lang.RuntimeException ########")
                         sys.exit(1)
                    case e: Throwable =>
                         println("######### Not Connected - received Throwable ########")
                         sys.exit(1)
                }
              
                 // Reached only when the drop returned without throwing.
                 System.out.println("drop Database Successful")

                 // Now create the database
                 OLTPContext.createDatabase(dbName, dbNamel,tbgroupconfig)
                 println(s"""\ncreated database ${dbName} and established OLTP context""");

                 // A failure in createDatabase is not caught here and ends the program before
                 // cleanUp runs.
                 OLTPContext.cleanUp();
                 sys.exit()
         }
   }
}
