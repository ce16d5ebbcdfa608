/*
 * Sets up an OLTP database with four tables, inserts sample rows through OLTPContext, then queries
 * the same tables through a BluSparkSQLContext and prints the results. The single optional
 * argument picks the path: "createTable" or "createDBandTable" drop and recreate the database and
 * the two indexedTab1 tables, "createDB" recreates the database and exits, and anything else
 * attaches to the existing database. Unless the program has exited, the two indexedTab2 tables are
 * then created and all four tables filled. Errors from OLTP calls are printed rather than stopping
 * the program. OLTPContext.cleanUp runs before the Spark part opens the database again by name.
 */
package com.ibm.bluspark.example

import com.ibm.bluspark.common.ConfigurationReader
import com.ibm.bluspark.oltp.OLTPContext
import com.ibm.bluspark.catalog.TableSchema

import com.ibm.bluspark.oltp.OLTPError

import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.IntegerType
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.types.StructField
import org.apache.spark.sql.types.LongType
import org.apache.spark.sql.types.BooleanType
import org.apache.spark.sql.types.ShortType
import org.apache.spark._
import org.apache.spark.sql.bluspark._

/**
 * Run with 
 * 		- no command line parameters or any other command line parameter for running the row inserts only
 * 	 	- 'createTable' or 'createDBandTable' for dropping and creating the database and the tables
 *    	- 'createDB' for only creating a new fresh database with table groups
 */
object Sprint31_pkFWW {

  def main(args: Array[String]): Unit = {
      
    var createDB=true 
    var createDBandTable=false;
    var createDBOnly=false;
    // Only exactly one argument is inspected; no arguments, several arguments or an unrecognised
    // value all fall to the insert-only path.
    if(args.length==1) {
        args(0) match { 
        // createTable and createDBandTable end in the same state for the flags read below:
        // createDBandTable is true and createDBOnly is false, so both drop and recreate the
        // database with its tables.
        case "createTable" => { println( "Create table indexedTab1" ) 
        							   createDBandTable= true
                           createDB=false
        }
        case "createDBandTable" => { println( "Create DB and table indexedTab1" ) 
               createDBandTable= true
               createDBOnly=false
               createDB=false
        }
        // Setting createDBOnly is what matters here. The recreate branch is entered, and the exit
        // after createDatabase stops before the database is opened or any table is made.
        case "createDB" => { println( "Create only the DB" ) 
                           createDBOnly=true
                           createDBandTable=true
                           createDB=true
        }
        case _ => println( "Run row inserts only" )
      } 
    }
    else
      println( "Run row inserts only" )
    val onlyQuery=false

    /* 
     * create new database, tables etc
     */
    var context: OLTPContext = null
        
    var dbname: String = "FWWDB"
    val dbnamel: String = "FWWDB"
    val tbgroupconfig: String = "config/default_tablegroup.config"
        
    //Setup the connection
    ConfigurationReader.setBlusparkUser("admin")
    ConfigurationReader.setBlusparkPassword("admin")
    ConfigurationReader.setConnectionEndpoints("localhost:5555")
    
    // onlyQuery is fixed false, so the OLTP setup and inserts always run before the Spark queries.
    if(!onlyQuery) {
	    // With neither flag set, the existing database named dbname is attached through a
	    // transaction context, and nothing is dropped or created.
	    if(!createDBandTable && !createDBOnly) {
	      //Create a new OLTPContext for this database, which will connect all OLTP operations
	      context = new OLTPContext(OLTPContext.getTXContext(dbname))
	    }
	    else {
	      // Drop and recreate the database
	      try {
	    		// Any exception from the drop only prints a marker, so createDatabase below still
	    		// runs.
	    		OLTPContext.dropDatabase(dbname);
	    	} catch {
	    		case e:Exception => println("######### ERROR in drop DB ########"); 
	    	}
	        
	      //Create the Database
	      context = OLTPContext.createDatabase(dbname, dbnamel, tbgroupconfig)
	      println("\ndropped and created database " + dbname + " and established OLTP context")
	        
	      if(createDBOnly)
          // Exits before openDatabase, so the fresh database has the table groups from
          // tbgroupconfig but no tables.
          sys.exit()
	      
	      //Open the database
	      var error:Option[OLTPError] = context.openDatabase()
	      
	      // An open failure is only printed; table creation is still attempted with the same
	      // context.
	      if (error.isDefined){
	        println("error while opening database: " + error.get)
	      }
	      else{
	        println("database opened successfully")
	      }
	      
	      /* 
	       * create new tables using the TableSchema object
	       */ 
	      println("Creating indexedTab1a table...")
	      // Column indexes point into the StructType. Sharding on 5 is userId, and key columns 5,
	      // 0, 4 are userId, categoryId and seqId, the order the later query selects.
	      val idxTab1a : TableSchema = TableSchema(
	          //tableName
	          "indexedTab1a",
	          //tableSchema
	          StructType(Array(
	              StructField("categoryId", IntegerType, false),
	              StructField("productName", StringType, false),
	              StructField("boolfield", BooleanType, false),
	              StructField("duration", IntegerType, false),
	              StructField("seqId", LongType, false),
	              StructField("userId", LongType, false))
	          ),
	          //shardingColumns
	          Array(5),
	          //pkColumns
	          Array(5,0,4)
	      )
	      println(idxTab1a)
	    	      
	      // createTable reports failure as Some(OLTPError) rather than throwing, so the program
	      // continues after a failed table.
	      val res : Option[OLTPError] = context.createTable(idxTab1a)
	    		  
	      if(res.isDefined)
	    	  println(s"Error while creating table ${idxTab1a.tableName}\n: "+res.get)
	      else
	    	  println(s"Table ${idxTab1a.tableName} successfully created.")
	    	  
	      
	      println("\nCreating indexedTab1b table...")
	      // Same columns as indexedTab1a, but the key is only userId and categoryId, so rows that
	      // differ only in seqId share a key value here.
	      val idxTab1b : TableSchema = TableSchema(
	          //tableName
	          "indexedTab1b",
	          //tableSchema
	          StructType(Array(
	              StructField("categoryId", IntegerType, false),
	              StructField("productName", StringType, false),
	              StructField("boolfield", BooleanType, false),
	              StructField("duration", IntegerType, false),
	              StructField("seqId", LongType, false),
	              StructField("userId", LongType, false))
	          ),
	          //shardingColumns
	          Array(5),
	          //pkColumns
	          Array(5,0)
	      )
	      println(idxTab1b)
	      
	      val res2 : Option[OLTPError] = context.createTable(idxTab1b)
	    
	      if(res2.isDefined)
	    	  println(s"Error while creating table ${idxTab1b.tableName}\n: "+res2.get)
	      else
	    	  println(s"Table ${idxTab1b.tableName} successfully created.")  
	    }
	    	  
	    // Same tables but with a boolean categoryId and a short userId
	   
	    val idxTab1a = context.getTable("indexedTab1a")
	    // These lookups run on every path, so on the insert-only path they resolve tables made on
	    // an earlier run. Their tableName is what the insert loop uses.
	    val idxTab1b = context.getTable("indexedTab1b")
	      
	    println("Creating indexedTab2a table...")
	    // Created on every run that gets here, including insert-only runs against an existing
	    // database; a returned error is printed and the inserts still go ahead. Key columns 5, 0,
	    // 4 are userId, categoryId and seqId, with userId now Short and categoryId Boolean.
	    var idxTab2a : TableSchema = TableSchema(
	        //tableName
	        "indexedTab2a",
	        //tableSchema
	        StructType(Array(
	            StructField("categoryId", BooleanType, false),
	            StructField("productName", StringType, false),
	            StructField("boolfield", BooleanType, false),
	            StructField("duration", IntegerType, false),
	            StructField("seqId", LongType, false),
	            StructField("userId", ShortType, false))
	        ),
	        //shardingColumns
	        Array(5),
	        //pkColumns
	        Array(5,0,4)
	    )
	    println(idxTab2a)
	    
	    val res : Option[OLTPError] = context.createTable(idxTab2a)
	    		  
	    if(res.isDefined)
	    	println(s"Error while creating table ${idxTab2a.tableName}\n: "+res.get)
	    else
	    	println(s"Table ${idxTab2a.tableName} successfully created.")  
	    	  
	    	
	    println("\nCreating indexedTab2b table...")
	    // The key is columns 5 and 0, userId and categoryId, so as with indexedTab1b the three
	    // rows for each uid share one key value.
	    var idxTab2b : TableSchema = TableSchema(
	        //tableName
	        "indexedTab2b",
	        //tableSchema
	        StructType(Array(
	            StructField("categoryId", BooleanType, false),
	            StructField("productName", StringType, false),
	            StructField("boolfield", BooleanType, false),
	            StructField("duration", IntegerType, false),
	            StructField("seqId", LongType, false),
	            StructField("userId", ShortType, false))
	        ),
	        //shardingColumns
	        Array(5),
	        //pkColumns
	        Array(5,0)
	    )
	    println(idxTab2b)
	    
	    val res2 : Option[OLTPError] = context.createTable(idxTab2b)
	  
	    if(res2.isDefined)
	    	println(s"Error while creating table ${idxTab2b.tableName}\n: "+res2.get)
	    else
	    	println(s"Table ${idxTab2b.tableName} successfully created.")  
	    	  
	        
	    /*
	     * Insert some sample data into the OLTP table
	     */
	    println("row[categoryId, productName, boolfield, duration, seqId, userId]")
	  
	    // Nine iterations (i from 1 to 3, uid from 99 to 101), each inserting one row into each of
	    // the four tables, 36 inserts in all. For i=2, uid=100 the first row is (765, "shoe",
	    // false, 200, 2, 100); duration is i*uid.
	    for(i <- 1 to 3) {
	 	   for(uid <- 99 to 101) { 
	        var row = Row()
	
	      	// Value types follow the indexedTab1 schemas in order: Int, String, Boolean, Int,
	      	// Long, Long, hence the toLong conversions.
	      	row = Row(765, "shoe", false, i*uid, i.toLong, uid.toLong)
	
	        println(s"Insert row " + i + " which contains: " + row)
	          
	        //insert a single row
	        var result = context.insert(context.getTable(idxTab1a.tableName), row)
	          
	        // A failed insert is printed, and the loop continues with the next table.
	        if(result.failed){
	          println("single row insert failed: " + result)
	        }
	        else{
	          println(s"Row " + i + s" successfully inserted into ${idxTab1a.tableName}")
	        }  
	
	        // The same row goes to indexedTab1b, whose key (userId, categoryId) is (100, 765) for
	        // all three values of i when uid is 100.
	        result = context.insert(context.getTable(idxTab1b.tableName), row)
	          
	        if(result.failed){
	          println("single row insert failed: " + result)
	        }
	        else{
	          println(s"Row " + i + s" successfully inserted into ${idxTab1b.tableName}")
	        }  
	
	      	// The second row matches the indexedTab2 schemas: a Boolean categoryId and uid.toShort
	      	// for the ShortType userId. Values 99 to 101 fit in a Short.
	      	row = Row(true, "shoe", false, i*uid, i.toLong, uid.toShort)
	
	        println(s"Insert row " + i + " which contains: " + row)
	          
	        //insert a single row
	        var result3 = context.insert(context.getTable(idxTab2a.tableName), row)
	          
	        if(result3.failed){
	          println("single row insert failed: " + result3)
	        }
	        else{
	          println(s"Row " + i + s" successfully inserted into ${idxTab2a.tableName}")
	        }  
	
	        // Same key repetition as indexedTab1b: for uid 100 the key (100, true) recurs for i =
	        // 1, 2 and 3.
	        result3 = context.insert(context.getTable(idxTab2b.tableName), row)
	          
	        if(result3.failed){
	          println("single row insert failed: " + result3)
	        }
	        else{
	          println(s"Row " + i + s" successfully inserted into ${idxTab2b.tableName}")
	        }   
	      }      
	    }  
	    
	    // cleanup the OLTP Context
	    OLTPContext.cleanUp();   
    }
    // 
		// Now switch over to the Spark Context and do the Spark SQL part
		// 

	  val sparkConf = new SparkConf()
			.setAppName("Sprint31pkFWW")
			.setMaster(Option(System.getenv("MASTER")).getOrElse("local[3]"));
		
		/**
		 * The master comes from the MASTER environment variable, else a local master with three
		 * threads.
		 */
		val sc = new SparkContext(sparkConf)
		
    val partitionsPerNode: Int = 1
    // Opens the same database name through Spark SQL with one partition per node, after the OLTP
    // context was cleaned up.
    val sqlContext = new BluSparkSQLContext(sc, dbname, partitionsPerNode)
    println("After the sparkcontext setup")
    sqlContext.openDatabase()
    
    
    // Each table is loaded and then registered under its own name, so the SQL string can refer to
    // it.
    val table = sqlContext.loadBluTable("indexedTab1a")

    table.registerTempTable("indexedTab1a")

    println("Querying SELECT userId,categoryId,seqId  FROM indexedTab1a");
    println("PK of indexedTab1a(userId,categoryId,seqId)") 
    
  	
    val results = sqlContext.sql("select userId,categoryId,seqId from indexedTab1a")
    // show(1000) prints up to 1000 rows instead of Spark's default of 20.
    results.show(1000)

    
    val table2 = sqlContext.loadBluTable("indexedTab1b")

    table2.registerTempTable("indexedTab1b")

    println("Querying SELECT userId,categoryId,seqId FROM indexedTab1b");
    println("PK of indexedTab1b(userId,categoryId)") 


    val results2 = sqlContext.sql("select userId,categoryId,seqId from indexedTab1b")
    results2.show(1000)

    
    val table3 = sqlContext.loadBluTable("indexedTab2a")

    table3.registerTempTable("indexedTab2a")

    println("Querying SELECT userId,categoryId,seqId FROM indexedTab2a");
    println("PK of indexedTab2a(userId,categoryId,seqId)") 


    val results3 = sqlContext.sql("select userId,categoryId,seqId from indexedTab2a")
    results3.show(1000)


    val table4 = sqlContext.loadBluTable("indexedTab2b")

    table4.registerTempTable("indexedTab2b")

    println("Querying SELECT userId,categoryId,seqId FROM indexedTab2b");
    println("PK of indexedTab2b(userId,categoryId,seqId)") 

    val results4 = sqlContext.sql("select userId,categoryId,seqId from indexedTab2b")
    results4.show(1000)

    // Exits the JVM explicitly once all four result sets are printed.
    sys.exit()

  }

}
