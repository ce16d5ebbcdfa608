/*
 * Checks a BluSpark pushdown planner. Each SQL string in testArray is planned against tables
 * loaded into a BluSparkSQLContext. findBluPushDown then searches the optimized plan for
 * pushed-down fragments, and each fragment is rendered with GenerateSiQL.getSiQLString and
 * compared with the expected text at the same position. main works in a fixed order: it parses
 * options, starts Spark, opens the database, registers every table, and then calls testSQLtoSiQL
 * once per entry. main and testSQLtoSiQL take turns writing into one StringBuilder, which ends up
 * holding a complete testArray definition built from the actual output, while a counter and a
 * second builder collect the failures.
 */
package com.ibm.bluspark.example

import com.ibm.bluspark.api.ServerAddress
import com.ibm.bluspark.common.ConfigurationReader
import org.apache.commons.cli.BasicParser
import org.apache.commons.cli.CommandLineParser
import org.apache.commons.cli.Options
import org.apache.log4j.Level
import org.apache.log4j.LogManager
import org.apache.spark.SparkConf
import org.apache.spark.SparkContext
import org.apache.spark.sql.bluspark.BluSparkSQLContext
import org.apache.spark.sql.bluspark.GenerateSiQL
import org.apache.spark.sql.catalyst.optimizer.PushDownSourceNode
import org.apache.spark.sql.catalyst.plans.logical.Aggregate
import org.apache.spark.sql.catalyst.plans.logical.Except
import org.apache.spark.sql.catalyst.plans.logical.Filter
import org.apache.spark.sql.catalyst.plans.logical.GlobalLimit
import org.apache.spark.sql.catalyst.plans.logical.Intersect
import org.apache.spark.sql.catalyst.plans.logical.Join
import org.apache.spark.sql.catalyst.plans.logical.LocalLimit
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.plans.logical.Project
import org.apache.spark.sql.catalyst.plans.logical.Sort
import org.apache.spark.sql.catalyst.plans.logical.Union
import org.apache.spark.sql.catalyst.plans.logical.Window

/**
 * Checks that the plan fragments pushed down for each SQL string in testArray render to exactly
 * the expected SiQL text. It also prints a regenerated testArray built from the actual output, so
 * the expectations can be refreshed by pasting it back in.
 */
object GenerateSiQLTests {

  /**
   * When false, the SQL is never executed. Only the optimized plans are built and rendered, so a
   * test's outcome depends on plan generation alone.
   */
  def runSiQL = false
  /**
   * Each entry is (test name, SQL, expected SiQL strings). The list holds one string per
   * pushed-down fragment, in the order findBluPushDown returns them: the left join side before the
   * right, and union children in plan order. Queries whose joins are not pushed (JoinTest12,
   * JoinTest13, SelfJoinTestNoPushdown2) therefore list one plain per-table fragment each instead
   * of a buildHT/lookupHT chain.
   */
  def testArray : Array[(String, String,List[String])]= Array(
    ("SimpleTableTest1",
    "SELECT categoryId, adId FROM Ads",
      List("{ tsn_1!I4:= from:Ads } {select { ads_categoryId_2!I4:= col:categoryId tsn_1 }{ ads_adId_1!I8:= col:adId tsn_1 } }{end}"
      )
    ),
    ("SimpleTableTest2",
    "SELECT categoryId as A, adId as B FROM Ads as C",
      List("{ tsn_1!I4:= from:Ads } { A_117!I4:= cast { C_categoryId_2!I4:= col:categoryId tsn_1 } }{ B_118!I8:= cast { C_adId_1!I8:= col:adId tsn_1 } }{select  A_117  B_118  }{end}"
      )
    ),
    ("SimpleTableTest3",
    "SELECT categoryId as A, adId as B FROM Ads as C where categoryId > " + 39,
      List("{ tsn_1!I4:= from:Ads } { filter {  { not { { C_categoryId_2!I4:= col:categoryId tsn_1 } == { temp_2!I4:= literal:null } } } and {  C_categoryId_2 >{ temp_3!I4:= literal:" + 39 + " } }  }  }{ A_122!I4:= cast  C_categoryId_2  }{ B_123!I8:= cast { C_adId_1!I8:= col:adId tsn_1 } }{select  A_122  B_123  }{end}"
      )
    ),
    ("SimpleTableTest4",
    "SELECT categoryId as A, adId as B FROM Ads as C where categoryId > " + 39 + " and (adId > 6000 or adId < 3000)",
      List("{ tsn_1!I4:= from:Ads } { filter { {  { not { { C_categoryId_2!I4:= col:categoryId tsn_1 } == { temp_2!I4:= literal:null } } } and {  C_categoryId_2 >{ temp_3!I4:= literal:" + 39 + " } }  }  and { { { C_adId_1!I8:= col:adId tsn_1 }>{ temp_4!I8:= literal:" + 6000 + " } }  or {  C_adId_1 <{ temp_5!I8:= literal:" + 3000 + " } }  }  }  }{ A_127!I4:= cast  C_categoryId_2  }{ B_128!I8:= cast  C_adId_1  }{select  A_127  B_128  }{end}"
      )
    ),
    ("SimpleTableTest5",
    "SELECT count(*) FROM Ads as C where categoryId > " + 39 + " and (adId > 6000 or adId < 3000)",
      List("{ tsn_1!I4:= from:Ads } { filter { {  { not { { C_categoryId_2!I4:= col:categoryId tsn_1 } == { temp_2!I4:= literal:null } } } and {  C_categoryId_2 >{ temp_3!I4:= literal:" + 39 + " } }  }  and { { { C_adId_1!I8:= col:adId tsn_1 }>{ temp_4!I8:= literal:" + 6000 + " } }  or {  C_adId_1 <{ temp_5!I8:= literal:" + 3000 + " } }  }  }  }{PartialCount_137!I8:= group:P1|Ac { temp_6!I4:= literal:1 }}{select  PartialCount_137  }{end}"
      )
    ),
    ("SimpleTableTest6",
    "SELECT sum(adId) FROM Ads as C where categoryId > " + 39 + " and (adId > 6000 or adId < 3000)",
      List("{ tsn_1!I4:= from:Ads } { filter { {  { not { { C_categoryId_2!I4:= col:categoryId tsn_1 } == { temp_2!I4:= literal:null } } } and {  C_categoryId_2 >{ temp_3!I4:= literal:" + 39 + " } }  }  and { { { C_adId_1!I8:= col:adId tsn_1 }>{ temp_4!I8:= literal:" + 6000 + " } }  or {  C_adId_1 <{ temp_5!I8:= literal:" + 3000 + " } }  }  }  }{PartialSum_149!I8:= group:P1|As  C_adId_1 }{select  PartialSum_149  }{end}"
      )
    ),
    ("SimpleTableTest7",
      "SELECT categoryId, adId, case when categoryId = 20 then 5 when categoryId = 30 then 6 else 7 end, "  +
        "case categoryId when 20 then 5 when 30 then 6 else 7 end " +
        "FROM Ads",
      List("{ tsn_1!I4:= from:Ads } {select { ads_categoryId_2!I4:= col:categoryId tsn_1 }{ ads_adId_1!I8:= col:adId tsn_1 } }{end}")
    ),
    ("SimpleGBTest1",  "SELECT categoryId, SUM(budget) FROM Ads GROUP BY categoryId",
      List("{ tsn_1!I4:= from:Ads } { categoryId_2!I4:= col:categoryId tsn_1 }{ budget_4!I8:= col:budget tsn_1 }{ads_categoryId_2_temp!I8,PartialSum_169!I8:= group:P1|K1|As { tmp_2!I8:= cast  categoryId_2 } budget_4 }{ ads_categoryId_2I4!I4:= cast ads_categoryId_2_temp }{select  ads_categoryId_2I4  PartialSum_169  }{end}"
      )
    ),
    ("SimpleGBTest2",  "SELECT categoryId, adId, SUM(budget) FROM Ads A GROUP BY categoryId, adId",
      List("{ tsn_1!I4:= from:Ads } { adId_1!I8:= col:adId tsn_1 }{ categoryId_2!I4:= col:categoryId tsn_1 }{ budget_4!I8:= col:budget tsn_1 }{ck_2_1!VS,PartialSum_183!I8:= group:P1|K1|As { tmp_ck_2_1!VS:=  categoryId_2  adId_1  concat:tag_ck_2_1}  budget_4 }{ A_categoryId_2_gb!I4,A_adId_1_gb!I8:= ck_2_1 unconcat:tag_ck_2_1 }{select  A_categoryId_2_gb  A_adId_1_gb  PartialSum_183  }{end}"
      )
    ),
    ("MultipleGBFunctions1", "SELECT categoryId+ categoryId as zzz, SUM(budget+adId), Min(adId), max(budget) FROM Ads GROUP BY categoryId+categoryId",
      List("{ tsn_1!I4:= from:Ads } { adId_1!I8:= col:adId tsn_1 }{ categoryId_2!I4:= col:categoryId tsn_1 }{ budget_4!I8:= col:budget tsn_1 }{PartialGroup_211_temp!I8,PartialSum_203!I8,PartialMin_206!I8,PartialMax_209!I8:= group:P1|K1|AsmM { tmp_211!I8:= cast {  categoryId_2 + categoryId_2  } }{  budget_4 + adId_1  }  adId_1  budget_4 }{ PartialGroup_211I4!I4:= cast PartialGroup_211_temp }{select  PartialGroup_211I4  PartialSum_203  PartialMin_206  PartialMax_209  }{end}")),
    ("MultipleGBFunctions2", "SELECT storeId, adId, categoryId, max(budget), SUM(budget) FROM Ads GROUP BY storeId, adId, categoryId",
      List("{ tsn_1!I4:= from:Ads } { storeId_0!I8:= col:storeId tsn_1 }{ adId_1!I8:= col:adId tsn_1 }{ categoryId_2!I4:= col:categoryId tsn_1 }{ budget_4!I8:= col:budget tsn_1 }{ck_0_1_2!VS,PartialMax_233!I8,PartialSum_237!I8:= group:P1|K1|AMs { tmp_ck_0_1_2!VS:=  storeId_0  adId_1  categoryId_2  concat:tag_ck_0_1_2}  budget_4  budget_4 }{ ads_storeId_0_gb!I8,ads_adId_1_gb!I8,ads_categoryId_2_gb!I4:= ck_0_1_2 unconcat:tag_ck_0_1_2 }{select  ads_storeId_0_gb  ads_adId_1_gb  ads_categoryId_2_gb  PartialMax_233  PartialSum_237  }{end}"
      )
    ),
    ("JoinTest1", "SELECT userId, ageBucket, categoryId from Ads A, Users B where userId = adId",
      List("{ tsn_3!I4:= from:Users } { filter  { not { { B_userId_14!I8:= col:userId tsn_3 } == { temp_4!I8:= literal:null } } } }{ ageBucket_15!I4:= col:ageBucket tsn_3 }{buildHT:HT_Table_5|1  B_userId_14  B_userId_14 {temp_8!I8:= cast ageBucket_15} } {end} { tsn_1!I4:= from:Ads } { filter  { not { { A_adId_1!I8:= col:adId tsn_1 } == { temp_2!I8:= literal:null } } } }{ categoryId_2!I4:= col:categoryId tsn_1 }{matches_6!I4,B_userId_14!I8,temp_7!I8:= lookupHT:HT_Table_5  A_adId_1  }  {ageBucket_15!I4:= cast temp_7} {select  B_userId_14  ageBucket_15  categoryId_2  }{end}"
      )
    ),
    ("JoinTest2", "SELECT userId, ageBucket, categoryId, SUM(adId) from Ads A, Users B where userId = adId group by userId, ageBucket, categoryId",
      List("{ tsn_3!I4:= from:Users } { filter  { not { { B_userId_14!I8:= col:userId tsn_3 } == { temp_4!I8:= literal:null } } } }{ ageBucket_15!I4:= col:ageBucket tsn_3 }{buildHT:HT_Table_5|1  B_userId_14  B_userId_14 {temp_8!I8:= cast ageBucket_15} } {end} { tsn_1!I4:= from:Ads } { filter  { not { { A_adId_1!I8:= col:adId tsn_1 } == { temp_2!I8:= literal:null } } } }{ categoryId_2!I4:= col:categoryId tsn_1 }{matches_6!I4,B_userId_14!I8,temp_7!I8:= lookupHT:HT_Table_5  A_adId_1  }  {ageBucket_15!I4:= cast temp_7} {ck_14_15_2!VS,PartialSum_259!I8:= group:P1|K1|As { tmp_ck_14_15_2!VS:=  B_userId_14  ageBucket_15  categoryId_2  concat:tag_ck_14_15_2}  A_adId_1 }{ B_userId_14_gb!I8,B_ageBucket_15_gb!I4,A_categoryId_2_gb!I4:= ck_14_15_2 unconcat:tag_ck_14_15_2 }{select  B_userId_14_gb  B_ageBucket_15_gb  A_categoryId_2_gb  PartialSum_259  }{end}"
      )
    ),
    ("JoinTest3", "SELECT userId, ageBucket, categoryId from Ads A, Users B where categoryId = userId",
      List("{ tsn_3!I4:= from:Users } { filter  { not { { B_userId_14!I8:= col:userId tsn_3 } == { temp_4!I8:= literal:null } } } }{ ageBucket_15!I4:= col:ageBucket tsn_3 }{buildHT:HT_Table_6|1  B_userId_14  B_userId_14 {temp_9!I8:= cast ageBucket_15} } {end} { tsn_1!I4:= from:Ads } { filter  { not { { A_categoryId_2!I4:= col:categoryId tsn_1 } == { temp_2!I4:= literal:null } } } }{matches_7!I4,B_userId_14!I8,temp_8!I8:= lookupHT:HT_Table_6 { _temp_5!I8:= cast  A_categoryId_2  } }  {ageBucket_15!I4:= cast temp_8} {select  B_userId_14  ageBucket_15  A_categoryId_2  }{end}"
      )
    ),
    ("JoinTest4", "SELECT userId, ageBucket, categoryId from Users B, Ads A where categoryId = userId",
      List("{ tsn_3!I4:= from:Ads } { filter  { not { { A_categoryId_2!I4:= col:categoryId tsn_3 } == { temp_4!I4:= literal:null } } } }{buildHT:HT_Table_6|1 { _temp_5!I8:= cast  A_categoryId_2  } {temp_9!I8:= cast A_categoryId_2} } {end} { tsn_1!I4:= from:Users } { filter  { not { { B_userId_14!I8:= col:userId tsn_1 } == { temp_2!I8:= literal:null } } } }{ ageBucket_15!I4:= col:ageBucket tsn_1 }{matches_7!I4,temp_8!I8:= lookupHT:HT_Table_6  B_userId_14  }  {A_categoryId_2!I4:= cast temp_8} {select  B_userId_14  ageBucket_15  A_categoryId_2  }{end}"
      )
    ),
    ("JoinTest5", "SELECT userId, ageBucket, categoryId from Users B, Ads A where categoryId + 1 = userId + ageBucket + 3",
      List("{ tsn_4!I4:= from:Ads } { filter  { not { { A_categoryId_2!I4:= col:categoryId tsn_4 } == { temp_5!I4:= literal:null } } } }{buildHT:HT_Table_10|1 { _temp_7!I8:= cast {  A_categoryId_2 +{ temp_6!I4:= literal:1 } }  } {temp_13!I8:= cast A_categoryId_2} } {end} { tsn_1!I4:= from:Users } { filter {  { not { { B_userId_14!I8:= col:userId tsn_1 } == { temp_2!I8:= literal:null } } } and  { not { { B_ageBucket_15!I4:= col:ageBucket tsn_1 } == { temp_3!I4:= literal:null } } } }  }{matches_11!I4,temp_12!I8:= lookupHT:HT_Table_10 { {  B_userId_14 +{ _temp_8!I8:= cast  B_ageBucket_15  } } +{ temp_9!I8:= literal:3 } }  }  {A_categoryId_2!I4:= cast temp_12} {select  B_userId_14  B_ageBucket_15  A_categoryId_2  }{end}"
      )
    ),
    ("JoinTest6", "SELECT userId, ageBucket, categoryId from Users B, Ads A where categoryId + 1 = ageBucket and categoryId = ageBucket -1",
      List("{ tsn_3!I4:= from:Ads } { filter  { not { { A_categoryId_2!I4:= col:categoryId tsn_3 } == { temp_4!I4:= literal:null } } } }{buildHT:HT_Table_7|2 {  A_categoryId_2 +{ temp_5!I4:= literal:1 } }   A_categoryId_2  {temp_10!I8:= cast A_categoryId_2} } {end} { tsn_1!I4:= from:Users } { filter  { not { { B_ageBucket_15!I4:= col:ageBucket tsn_1 } == { temp_2!I4:= literal:null } } } }{ userId_14!I8:= col:userId tsn_1 }{matches_8!I4,temp_9!I8:= lookupHT:HT_Table_7  B_ageBucket_15  {  B_ageBucket_15 -{ temp_6!I4:= literal:1 } }  }  {A_categoryId_2!I4:= cast temp_9} {select  userId_14  B_ageBucket_15  A_categoryId_2  }{end}"
      )
    ),
    ("JoinTest7", "SELECT userId, ageBucket, categoryId from Users B, Ads A where adId + categoryId + 1 = ageBucket",
      List("{ tsn_3!I4:= from:Ads } { filter {  { not { { A_adId_1!I8:= col:adId tsn_3 } == { temp_4!I8:= literal:null } } } and  { not { { A_categoryId_2!I4:= col:categoryId tsn_3 } == { temp_5!I4:= literal:null } } } }  }{buildHT:HT_Table_9|1 { {  A_adId_1 +{ _temp_6!I8:= cast  A_categoryId_2  } } +{ temp_7!I8:= literal:1 } }  A_adId_1 {temp_12!I8:= cast A_categoryId_2} } {end} { tsn_1!I4:= from:Users } { filter  { not { { B_ageBucket_15!I4:= col:ageBucket tsn_1 } == { temp_2!I4:= literal:null } } } }{ userId_14!I8:= col:userId tsn_1 }{matches_10!I4,A_adId_1!I8,temp_11!I8:= lookupHT:HT_Table_9 { _temp_8!I8:= cast  B_ageBucket_15  } }  {A_categoryId_2!I4:= cast temp_11} {select  userId_14  B_ageBucket_15  A_categoryId_2  }{end}"
      )
    ),
    ("JoinTest8", "SELECT B.userId, B.ageBucket, A.categoryId, ASh.cost from Ads A, Users B, AdsShown ASh where ASh.adId = A.adId and A.categoryId = B.userId",
      List("{ tsn_11!I4:= from:AdsShown } { filter  { not { { ASh_adId_22!I8:= col:adId tsn_11 } == { temp_12!I8:= literal:null } } } }{ cost_25!I8:= col:cost tsn_11 }{buildHT:HT_Table_13|1  ASh_adId_22  ASh_adId_22 cost_25 } {end} { tsn_4!I4:= from:Users } { filter  { not { { B_userId_14!I8:= col:userId tsn_4 } == { temp_5!I8:= literal:null } } } }{ ageBucket_15!I4:= col:ageBucket tsn_4 }{buildHT:HT_Table_7|1  B_userId_14  B_userId_14 {temp_10!I8:= cast ageBucket_15} } {end} { tsn_1!I4:= from:Ads } { filter {  { not { { A_adId_1!I8:= col:adId tsn_1 } == { temp_2!I8:= literal:null } } } and  { not { { A_categoryId_2!I4:= col:categoryId tsn_1 } == { temp_3!I4:= literal:null } } } }  }{matches_8!I4,B_userId_14!I8,temp_9!I8:= lookupHT:HT_Table_7 { _temp_6!I8:= cast  A_categoryId_2  } }  {ageBucket_15!I4:= cast temp_9} {matches_14!I4,ASh_adId_22!I8,cost_25!I8:= lookupHT:HT_Table_13  A_adId_1  }  {select  B_userId_14  ageBucket_15  A_categoryId_2  cost_25  }{end}"
      )
    ),
    ("JoinTest9", "SELECT B.userId, B.ageBucket, A.categoryId, SUM(ASh.cost) from Ads A, Users B, AdsShown ASh where ASh.adId = A.adId and A.categoryId = B.userId group by B.userId, B.ageBucket, A.categoryId",
      List("{ tsn_11!I4:= from:AdsShown } { filter  { not { { ASh_adId_22!I8:= col:adId tsn_11 } == { temp_12!I8:= literal:null } } } }{ cost_25!I8:= col:cost tsn_11 }{buildHT:HT_Table_13|1  ASh_adId_22  ASh_adId_22 cost_25 } {end} { tsn_4!I4:= from:Users } { filter  { not { { B_userId_14!I8:= col:userId tsn_4 } == { temp_5!I8:= literal:null } } } }{ ageBucket_15!I4:= col:ageBucket tsn_4 }{buildHT:HT_Table_7|1  B_userId_14  B_userId_14 {temp_10!I8:= cast ageBucket_15} } {end} { tsn_1!I4:= from:Ads } { filter {  { not { { A_adId_1!I8:= col:adId tsn_1 } == { temp_2!I8:= literal:null } } } and  { not { { A_categoryId_2!I4:= col:categoryId tsn_1 } == { temp_3!I4:= literal:null } } } }  }{matches_8!I4,B_userId_14!I8,temp_9!I8:= lookupHT:HT_Table_7 { _temp_6!I8:= cast  A_categoryId_2  } }  {ageBucket_15!I4:= cast temp_9} {matches_14!I4,ASh_adId_22!I8,cost_25!I8:= lookupHT:HT_Table_13  A_adId_1  }  {ck_14_15_2!VS,PartialSum_299!I8:= group:P1|K1|As { tmp_ck_14_15_2!VS:=  B_userId_14  ageBucket_15  A_categoryId_2  concat:tag_ck_14_15_2}  cost_25 }{ B_userId_14_gb!I8,B_ageBucket_15_gb!I4,A_categoryId_2_gb!I4:= ck_14_15_2 unconcat:tag_ck_14_15_2 }{select  B_userId_14_gb  B_ageBucket_15_gb  A_categoryId_2_gb  PartialSum_299  }{end}"
      )
    ),
    ("JoinTest10", "SELECT B.userId, B.ageBucket, A.categoryId, SUM(ASh.cost) from Ads A, Users B, AdsShown ASh where B.userId > 39 and ASh.adId = A.adId and A.categoryId = B.userId group by B.userId, B.ageBucket, A.categoryId",
      List("{ tsn_12!I4:= from:AdsShown } { filter  { not { { ASh_adId_22!I8:= col:adId tsn_12 } == { temp_13!I8:= literal:null } } } }{ cost_25!I8:= col:cost tsn_12 }{buildHT:HT_Table_14|1  ASh_adId_22  ASh_adId_22 cost_25 } {end} { tsn_4!I4:= from:Users } { filter {  { not { { B_userId_14!I8:= col:userId tsn_4 } == { temp_5!I8:= literal:null } } } and {  B_userId_14 >{ temp_6!I8:= literal:39 } }  }  }{ ageBucket_15!I4:= col:ageBucket tsn_4 }{buildHT:HT_Table_8|1  B_userId_14  B_userId_14 {temp_11!I8:= cast ageBucket_15} } {end} { tsn_1!I4:= from:Ads } { filter {  { not { { A_adId_1!I8:= col:adId tsn_1 } == { temp_2!I8:= literal:null } } } and  { not { { A_categoryId_2!I4:= col:categoryId tsn_1 } == { temp_3!I4:= literal:null } } } }  }{matches_9!I4,B_userId_14!I8,temp_10!I8:= lookupHT:HT_Table_8 { _temp_7!I8:= cast  A_categoryId_2  } }  {ageBucket_15!I4:= cast temp_10} {matches_15!I4,ASh_adId_22!I8,cost_25!I8:= lookupHT:HT_Table_14  A_adId_1  }  {ck_14_15_2!VS,PartialSum_314!I8:= group:P1|K1|As { tmp_ck_14_15_2!VS:=  B_userId_14  ageBucket_15  A_categoryId_2  concat:tag_ck_14_15_2}  cost_25 }{ B_userId_14_gb!I8,B_ageBucket_15_gb!I4,A_categoryId_2_gb!I4:= ck_14_15_2 unconcat:tag_ck_14_15_2 }{select  B_userId_14_gb  B_ageBucket_15_gb  A_categoryId_2_gb  PartialSum_314  }{end}"
      )
    ),
    ("JoinTest11", "SELECT count(*) FROM T1 A, T2 B WHERE greatest(A.c7,'dd') = least(B.c7,'aa') and least(A.c7,'dd', 'bb') > 'aa' and greatest(B.c7,'dd', 'bb') > 'aa'",
      List("{ tsn_5!I4:= from:T2 } { filter { { scalarMax { B_c7_100!VS:= col:c7 tsn_5 } { scalarMax { temp_6!VS:= literal:\"dd\" } { temp_7!VS:= literal:\"bb\" } }}>{ temp_8!VS:= literal:\"aa\" } }  }{buildHT:HT_Table_11|1 { scalarMin  B_c7_100  { temp_10!VS:= literal:\"aa\" } } B_c7_100 } {end} { tsn_1!I4:= from:T1 } { filter { { scalarMin { A_c7_80!VS:= col:c7 tsn_1 } { scalarMin { temp_2!VS:= literal:\"dd\" } { temp_3!VS:= literal:\"bb\" } }}>{ temp_4!VS:= literal:\"aa\" } }  }{matches_12!I4,B_c7_100!VS:= lookupHT:HT_Table_11 { scalarMax  A_c7_80  { temp_9!VS:= literal:\"dd\" } } }  {PartialCount_325!I8:= group:P1|Ac { temp_13!I4:= literal:1 }}{select  PartialCount_325  }{end}"
      )
    ),
    ("JoinTest12",
      "SELECT B.userId, B.ageBucket, A.categoryId, max(case A.categoryId when 20 then A.categoryId when 30 then 20 else A.categoryId end), SUM(ASh.cost) " +
        "from Ads A, Users B, AdsShown ASh " +
        "where B.userId % 2 = 0 and " +
        "case A.categoryId when 20 then A.categoryId when 30 then 20 else A.categoryId end " +
        "= B.ageBucket and ASh.adId = A.adId and A.categoryId = B.userId group by B.userId, B.ageBucket, A.categoryId",
    List("{ tsn_1!I4:= from:Ads } { filter {  { not { { A_adId_1!I8:= col:adId tsn_1 } == { temp_2!I8:= literal:null } } } and  { not { { A_categoryId_2!I4:= col:categoryId tsn_1 } == { temp_3!I4:= literal:null } } } }  }{select  A_adId_1  A_categoryId_2  }{end}",
        "{ tsn_1!I4:= from:Users } { filter { {  { not { { B_userId_14!I8:= col:userId tsn_1 } == { temp_2!I8:= literal:null } } } and { {  B_userId_14 %{ temp_3!I8:= literal:2 } }  == { temp_4!I8:= literal:0 } }  }  and  { not { { B_ageBucket_15!I4:= col:ageBucket tsn_1 } == { temp_5!I4:= literal:null } } } }  }{select  B_userId_14  B_ageBucket_15  }{end}",
        "{ tsn_1!I4:= from:AdsShown } { filter  { not { { ASh_adId_22!I8:= col:adId tsn_1 } == { temp_2!I8:= literal:null } } } }{select  ASh_adId_22 { cost_25!I8:= col:cost tsn_1 } }{end}")
    ),
    ("JoinTest13",  "SELECT count(*) FROM T1 A, T2 B WHERE least(A.c7,A.c7,A.c7) = substring(B.c7,1,2) and case A.c1 when 1 then 1 else A.c1 end = A.c1 " +
      "and case A.c7 when A.c7 then A.c7 else A.c7 end = A.c7 and greatest(B.c7,B.c7,B.c7) = B.c7",
      List("{ tsn_1!I4:= from:T1 } { filter {  { not { { A_c1_75!I2:= col:c1 tsn_1 } == { temp_2!I2:= literal:null } } } and  { not { { A_c7_80!VS:= col:c7 tsn_1 } == { temp_3!VS:= literal:null } } } }  }{select { c0_74!I1:= col:c0 tsn_1 } A_c1_75 { c2_76!I4:= col:c2 tsn_1 }{ c3_77!I8:= col:c3 tsn_1 }{ c4_78!RE:= col:c4 tsn_1 }{ c5_79!DO:= col:c5 tsn_1 } A_c7_80 { c8_81!DA:= col:c8 tsn_1 }{ c10_82!TS:= col:c10 tsn_1 } }{end}",
        "{ tsn_1!I4:= from:T2 } { filter {  { not { { B_c7_100!VS:= col:c7 tsn_1 } == { temp_2!VS:= literal:null } } } and { { scalarMax  B_c7_100  { scalarMax  B_c7_100   B_c7_100  }} ==  B_c7_100  }  }  }{select  B_c7_100  }{end}"
      )
    ),
    ("SimpleUnionTest1",  "SELECT categoryId, SUM(budget) FROM Ads GROUP BY categoryId  UNION SELECT categoryId, SUM(budget) FROM Ads GROUP BY categoryId",
      List("{ tsn_1!I4:= from:Ads } { categoryId_2!I4:= col:categoryId tsn_1 }{ budget_4!I8:= col:budget tsn_1 }{ads_categoryId_2_temp!I8,PartialSum_374!I8:= group:P1|K1|As { tmp_2!I8:= cast  categoryId_2 } budget_4 }{ ads_categoryId_2I4!I4:= cast ads_categoryId_2_temp }{select  ads_categoryId_2I4  PartialSum_374  }{end}",
        "{ tsn_1!I4:= from:Ads } { categoryId_2!I4:= col:categoryId tsn_1 }{ budget_4!I8:= col:budget tsn_1 }{ads_categoryId_2_temp!I8,PartialSum_378!I8:= group:P1|K1|As { tmp_2!I8:= cast  categoryId_2 } budget_4 }{ ads_categoryId_2I4!I4:= cast ads_categoryId_2_temp }{select  ads_categoryId_2I4  PartialSum_378  }{end}")
    ),
    ("DateTimeTest1",  "SELECT c2, year(c8) FROM T1",
      List("{ tsn_1!I4:= from:T1 } { year_c8__388!I4:= cast { _temp_2!I4:=  func_year  { t1_c8_81!DA:= col:c8 tsn_1 }  } }{select { t1_c2_76!I4:= col:c2 tsn_1 } year_c8__388  }{end}"
      )
    ),
    ("DateTimeTest2",  "SELECT c2,year(c8), month(c8), day(c8), hour(c10), minute(c10), second(c10) FROM T1 where year(c8) > 0 and month(c8) >0 and day(c8) > 0 " +
      "and hour(c10) > 1 and minute(c10) > 1 and second(c10) > 1",
      List("{ tsn_1!I4:= from:T1 } { filter { { { { { { { _temp_2!I4:=  func_year  { t1_c8_81!DA:= col:c8 tsn_1 }  }>{ temp_3!I4:= literal:0 } }  and { { _temp_4!I4:=  func_month   t1_c8_81   }>{ temp_5!I4:= literal:0 } }  }  and { { _temp_6!I4:=  func_day   t1_c8_81   }>{ temp_7!I4:= literal:0 } }  }  and { { _temp_8!I4:=  func_hour  { t1_c10_82!TS:= col:c10 tsn_1 }  }>{ temp_9!I4:= literal:1 } }  }  and { { _temp_10!I4:=  func_minute   t1_c10_82   }>{ temp_11!I4:= literal:1 } }  }  and { { _temp_12!I4:=  func_second   t1_c10_82   }>{ temp_13!I4:= literal:1 } }  }  }{ year_c8__392!I4:= cast { _temp_14!I4:=  func_year   t1_c8_81   } }{ month_c8__393!I4:= cast { _temp_15!I4:=  func_month   t1_c8_81   } }{ dayofmonth_c8__394!I4:= cast { _temp_16!I4:=  func_day   t1_c8_81   } }{ hour_c10__395!I4:= cast { _temp_17!I4:=  func_hour   t1_c10_82   } }{ minute_c10__396!I4:= cast { _temp_18!I4:=  func_minute   t1_c10_82   } }{ second_c10__397!I4:= cast { _temp_19!I4:=  func_second   t1_c10_82   } }{select { t1_c2_76!I4:= col:c2 tsn_1 } year_c8__392  month_c8__393  dayofmonth_c8__394  hour_c10__395  minute_c10__396  second_c10__397  }{end}"
      )
    ),
    ("DateTimeTest3",  "SELECT count(c8) FROM T1 group by( year(c8) )",
      List("{ tsn_1!I4:= from:T1 } { c8_81!DA:= col:c8 tsn_1 }{PartialGroup_413_temp!I8,PartialCount_411!I8:= group:P1|K1|Ac { tmp_413!I8:= cast { _temp_2!I4:=  func_year   c8_81   }} c8_81 }{ PartialGroup_413I4!I4:= cast PartialGroup_413_temp }{select  PartialGroup_413I4  PartialCount_411  }{end}"
      )
    ),
    ("DateTimeTest4",  "SELECT year(c8), count(c8) FROM T1 group by( year(c8) )",
      List("{ tsn_1!I4:= from:T1 } { c8_81!DA:= col:c8 tsn_1 }{PartialGroup_427_temp!I8,PartialCount_425!I8:= group:P1|K1|Ac { tmp_427!I8:= cast { _temp_2!I4:=  func_year   c8_81   }} c8_81 }{ PartialGroup_427I4!I4:= cast PartialGroup_427_temp }{select  PartialGroup_427I4  PartialCount_425  }{end}"
      )
    ),
    ("DateTimeTest5",  "SELECT T1.c2, T2.c2 FROM T1 as T1, T1 as T2 where (T1.c2 = T2.c2) and year(T2.c8) > 2011",
      List("{ tsn_3!I4:= from:T1 } { filter { { { _temp_4!I4:=  func_year  { T2_c8_439!DA:= col:c8 tsn_3 }  }>{ temp_5!I4:= literal:2011 } }  and  { not { { T2_c2_434!I4:= col:c2 tsn_3 } == { temp_6!I4:= literal:null } } } }  }{buildHT:HT_Table_7|1  T2_c2_434  {temp_10!I8:= cast T2_c2_434} } {end} { tsn_1!I4:= from:T1 } { filter  { not { { T1_c2_76!I4:= col:c2 tsn_1 } == { temp_2!I4:= literal:null } } } }{matches_8!I4,temp_9!I8:= lookupHT:HT_Table_7  T1_c2_76  }  {T2_c2_434!I4:= cast temp_9} {select  T1_c2_76  T2_c2_434  }{end}"
      )
    ),
    ("DateTimeTest6", "SELECT c2, year(c8), c10, TO_DATE('2000-01-01') FROM T1 where c8 > CAST('2001-01-01' as DATE) and c10 > CAST('2001-01-01 01:01:01' as TIMESTAMP)",
      List("{ tsn_1!I4:= from:T1 } { filter { { {  { not { { t1_c8_81!DA:= col:c8 tsn_1 } == { temp_2!DA:= literal:null } } } and  { not { { t1_c10_82!TS:= col:c10 tsn_1 } == { temp_3!TS:= literal:null } } } }  and {  t1_c8_81 >{ temp_4!DA:= literal:2001-01-01 } }  }  and {  t1_c10_82 >{ temp_5!TS:= literal:2001-01-01-01.01.01 } }  }  }{ year_c8__444!I4:= cast { _temp_6!I4:=  func_year   t1_c8_81   } }{ to_date_CAST_2000_01_01_AS_DATE___445!DA:= cast { temp_7!DA:= literal:2000-01-01 } }{select { t1_c2_76!I4:= col:c2 tsn_1 } year_c8__444  t1_c10_82  to_date_CAST_2000_01_01_AS_DATE___445  }{end}"
      )
    ),
    ("DateTimeTest7", "SELECT c2, c8, c10 FROM T1 where c10 > CAST('2000-01-01' as TIMESTAMP) and c10 <= c10 + INTERVAL 10 hours and c10 >= c10 - INTERVAL 10 minutes",
      List("{ tsn_1!I4:= from:T1 } { filter { { {  { not { { t1_c10_82!TS:= col:c10 tsn_1 } == { temp_2!TS:= literal:null } } } and {  t1_c10_82 >{ temp_3!TS:= literal:2000-01-01-00.00.00 } }  }  and {  t1_c10_82 <={ _temp_4!TS:= duration:36000000000|microseconds   t1_c10_82  }  }  }  and {  t1_c10_82 >={ _temp_5!TS:= duration:-600000000|microseconds   t1_c10_82  }  }  }  }{select { t1_c2_76!I4:= col:c2 tsn_1 }{ t1_c8_81!DA:= col:c8 tsn_1 } t1_c10_82  }{end}"
      )
    ),
    ("DateTimeTest8", "SELECT c8 FROM T1 WHERE date_add(c8,10) > TO_DATE('2000-01-01') and date_sub(date_add(c8,30),30) < TO_DATE('2016-12-31')",
      List("{ tsn_1!I4:= from:T1 } { filter { { { _temp_2!DA:= duration:10|days { t1_c8_81!DA:= col:c8 tsn_1 } } >{ temp_3!DA:= literal:2000-01-01 } }  and { { _temp_5!DA:= duration:-30|days { _temp_4!DA:= duration:30|days  t1_c8_81  }  } <{ temp_6!DA:= literal:2016-12-31 } }  }  }{select  t1_c8_81  }{end}"
      )
    ),
    ("DateTimeTest9",  "SELECT c2, year(c8), c10 FROM T1 where c10 > CAST('2000-08-30T01:01:01' as TIMESTAMP)",
      List("{ tsn_1!I4:= from:T1 } { filter {  { not { { t1_c10_82!TS:= col:c10 tsn_1 } == { temp_2!TS:= literal:null } } } and {  t1_c10_82 >{ temp_3!TS:= literal:2000-08-30-01.01.01 } }  }  }{ year_c8__457!I4:= cast { _temp_4!I4:=  func_year  { t1_c8_81!DA:= col:c8 tsn_1 }  } }{select { t1_c2_76!I4:= col:c2 tsn_1 } year_c8__457  t1_c10_82  }{end}"
      )
    ),

    ("InsightDemoTest1",  "Select * from UserLocations",
      List("{ tsn_1!I4:= from:UserLocations } {select { userId_32!I8:= col:userId tsn_1 }{ currentLocX_33!I8:= col:currentLocX tsn_1 }{ currentLocY_34!I8:= col:currentLocY tsn_1 }{ time_35!I8:= col:time tsn_1 } }{end}"
      )
    ),
    ("InsightDemoTest2",  "SELECT count(*) FROM UserLocations  WHERE 1050 - time < 1000",
      List("{ tsn_1!I4:= from:UserLocations } { filter {  { not { { userlocations_time_35!I8:= col:time tsn_1 } == { temp_2!I8:= literal:null } } } and { { { temp_3!I8:= literal:1050 }- userlocations_time_35  } <{ temp_4!I8:= literal:1000 } }  }  }{PartialCount_472!I8:= group:P1|Ac { temp_5!I4:= literal:1 }}{select  PartialCount_472  }{end}"
      )
    ),
    ("InsightDemoTest4q5",  "SELECT A.categoryId, SUM(ASH.cost), COUNT(*) FROM AdsShown ASH, Ads A WHERE ASH.adId = A.adId GROUP BY A.categoryId",
      List("{ tsn_3!I4:= from:Ads } { filter  { not { { A_adId_1!I8:= col:adId tsn_3 } == { temp_4!I8:= literal:null } } } }{ categoryId_2!I4:= col:categoryId tsn_3 }{buildHT:HT_Table_5|1  A_adId_1  A_adId_1 {temp_8!I8:= cast categoryId_2} } {end} { tsn_1!I4:= from:AdsShown } { filter  { not { { ASH_adId_22!I8:= col:adId tsn_1 } == { temp_2!I8:= literal:null } } } }{ cost_25!I8:= col:cost tsn_1 }{matches_6!I4,A_adId_1!I8,temp_7!I8:= lookupHT:HT_Table_5  ASH_adId_22  }  {categoryId_2!I4:= cast temp_7} {A_categoryId_2_temp!I8,PartialSum_488!I8,PartialCount_491!I8:= group:P1|K1|Asc { tmp_2!I8:= cast  categoryId_2 } cost_25 { temp_9!I4:= literal:1 }}{ A_categoryId_2I4!I4:= cast A_categoryId_2_temp }{select  A_categoryId_2I4  PartialSum_488  PartialCount_491  }{end}"
      )
    ),
    ("InsightDemoTest6",  "SELECT A.adId, 10, 10000 - SUM(ASH.cost) FROM AdsShown ASH, Ads A WHERE ASH.adId = A.adId  AND A.categoryId = 20 GROUP BY A.adId",
      List("{ tsn_3!I4:= from:Ads } { filter { {  { not { { A_categoryId_2!I4:= col:categoryId tsn_3 } == { temp_4!I4:= literal:null } } } and {  A_categoryId_2  == { temp_5!I4:= literal:20 } }  }  and  { not { { A_adId_1!I8:= col:adId tsn_3 } == { temp_6!I8:= literal:null } } } }  }{buildHT:HT_Table_7|1  A_adId_1  A_adId_1 } {end} { tsn_1!I4:= from:AdsShown } { filter  { not { { ASH_adId_22!I8:= col:adId tsn_1 } == { temp_2!I8:= literal:null } } } }{ cost_25!I8:= col:cost tsn_1 }{matches_8!I4,A_adId_1!I8:= lookupHT:HT_Table_7  ASH_adId_22  }  {A_adId_1_gb!I8,PartialSum_510!I8:= group:P1|K1|As  A_adId_1  cost_25 }{select  A_adId_1_gb  PartialSum_510  }{end}"
      )
    ),
    ("InsightDemoTest7",  "SELECT A.adId, A.productName, COUNT(*) FROM AdsShown ASH, Ads A WHERE ASH.adId = A.adId AND A.categoryId = 20 GROUP BY A.adId, A.productName",
      List("{ tsn_3!I4:= from:Ads } { filter { {  { not { { A_categoryId_2!I4:= col:categoryId tsn_3 } == { temp_4!I4:= literal:null } } } and {  A_categoryId_2  == { temp_5!I4:= literal:20 } }  }  and  { not { { A_adId_1!I8:= col:adId tsn_3 } == { temp_6!I8:= literal:null } } } }  }{ productName_3!I8:= col:productName tsn_3 }{buildHT:HT_Table_7|1  A_adId_1  A_adId_1 productName_3 } {end} { tsn_1!I4:= from:AdsShown } { filter  { not { { ASH_adId_22!I8:= col:adId tsn_1 } == { temp_2!I8:= literal:null } } } }{matches_8!I4,A_adId_1!I8,productName_3!I8:= lookupHT:HT_Table_7  ASH_adId_22  }  {ck_1_3!VS,PartialCount_523!I8:= group:P1|K1|Ac { tmp_ck_1_3!VS:=  A_adId_1  productName_3  concat:tag_ck_1_3} { temp_9!I4:= literal:1 }}{ A_adId_1_gb!I8,A_productName_3_gb!I8:= ck_1_3 unconcat:tag_ck_1_3 }{select  A_adId_1_gb  A_productName_3_gb  PartialCount_523  }{end}"
      )
    ),
    ("InsightDemoTest8",  "SELECT 20 CategoryID, NumPurchases / NumShown " +
      "FROM    (SELECT COUNT(*) AS NumShown " +
      "    FROM AdsShown ASH, Ads A " +
      "    WHERE ASH.adId = A.adId " +
      "    AND   A.categoryId = 20) X " +
      "CROSS JOIN    (SELECT COUNT(*) AS NumPurchases " +
      "    FROM AdsShown ASH, Ads A, Purchases P " +
      "    WHERE ASH.adId = A.adId AND ASH.adId = P.adId " +
      "    AND   A.categoryId = 20) Y ",
      List("{ tsn_3!I4:= from:Ads } { filter { {  { not { { A_categoryId_2!I4:= col:categoryId tsn_3 } == { temp_4!I4:= literal:null } } } and {  A_categoryId_2  == { temp_5!I4:= literal:20 } }  }  and  { not { { A_adId_1!I8:= col:adId tsn_3 } == { temp_6!I8:= literal:null } } } }  }{buildHT:HT_Table_7|1  A_adId_1  A_adId_1 } {end} { tsn_1!I4:= from:AdsShown } { filter  { not { { ASH_adId_22!I8:= col:adId tsn_1 } == { temp_2!I8:= literal:null } } } }{matches_8!I4,A_adId_1!I8:= lookupHT:HT_Table_7  ASH_adId_22  }  {PartialCount_539!I8:= group:P1|Ac { temp_9!I4:= literal:1 }}{select  PartialCount_539  }{end}",
        "{ tsn_9!I4:= from:Purchases } { filter  { not { { P_adId_50!I8:= col:adId tsn_9 } == { temp_10!I8:= literal:null } } } }{buildHT:HT_Table_11|1  P_adId_50  P_adId_50 } {end} { tsn_3!I4:= from:Ads } { filter { {  { not { { A_categoryId_2!I4:= col:categoryId tsn_3 } == { temp_4!I4:= literal:null } } } and {  A_categoryId_2  == { temp_5!I4:= literal:20 } }  }  and  { not { { A_adId_1!I8:= col:adId tsn_3 } == { temp_6!I8:= literal:null } } } }  }{buildHT:HT_Table_7|1  A_adId_1  A_adId_1 } {end} { tsn_1!I4:= from:AdsShown } { filter  { not { { ASH_adId_22!I8:= col:adId tsn_1 } == { temp_2!I8:= literal:null } } } }{matches_8!I4,A_adId_1!I8:= lookupHT:HT_Table_7  ASH_adId_22  }  {matches_12!I4,P_adId_50!I8:= lookupHT:HT_Table_11  ASH_adId_22  }  {PartialCount_542!I8:= group:P1|Ac { temp_13!I4:= literal:1 }}{select  PartialCount_542  }{end}"
      )
    ),
    ("InsightDemoTest9q10", "SELECT A.categoryId, SUM(P.price), COUNT(*) " +
      "FROM AdsShown ASH, Ads A, Purchases P " +
      "WHERE ASH.adId = A.adId AND ASH.adId = P.adId " +
      "GROUP BY A.categoryId",
      List("{ tsn_9!I4:= from:Purchases } { filter  { not { { P_adId_50!I8:= col:adId tsn_9 } == { temp_10!I8:= literal:null } } } }{ price_53!I8:= col:price tsn_9 }{buildHT:HT_Table_11|1  P_adId_50  P_adId_50 price_53 } {end} { tsn_3!I4:= from:Ads } { filter  { not { { A_adId_1!I8:= col:adId tsn_3 } == { temp_4!I8:= literal:null } } } }{ categoryId_2!I4:= col:categoryId tsn_3 }{buildHT:HT_Table_5|1  A_adId_1  A_adId_1 {temp_8!I8:= cast categoryId_2} } {end} { tsn_1!I4:= from:AdsShown } { filter  { not { { ASH_adId_22!I8:= col:adId tsn_1 } == { temp_2!I8:= literal:null } } } }{matches_6!I4,A_adId_1!I8,temp_7!I8:= lookupHT:HT_Table_5  ASH_adId_22  }  {categoryId_2!I4:= cast temp_7} {matches_12!I4,P_adId_50!I8,price_53!I8:= lookupHT:HT_Table_11  ASH_adId_22  }  {A_categoryId_2_temp!I8,PartialSum_562!I8,PartialCount_565!I8:= group:P1|K1|Asc { tmp_2!I8:= cast  categoryId_2 } price_53 { temp_13!I4:= literal:1 }}{ A_categoryId_2I4!I4:= cast A_categoryId_2_temp }{select  A_categoryId_2I4  PartialSum_562  PartialCount_565  }{end}"
      )
    ),

    ("InsightDemoTest11q12",  "SELECT TP.categoryId, totPurch / totCost, numPurch / numShown " +
      "FROM " +
      "(SELECT A.categoryId, SUM(ASH.cost) AS totCost, Count(*) AS numShown " +
      "   FROM AdsShown ASH, Ads A " +
      "   WHERE ASH.adId = A.adId " +
      "   GROUP BY A.categoryId) AS TASH, " +
      "  (SELECT A.categoryId, SUM(P.price) AS totPurch, Count(*) AS numPurch " +
      "   FROM Ads A, Purchases P " +
      "   WHERE A.adId = P.adId " +
      "   GROUP BY A.categoryId) AS TP " +
      "WHERE TP.categoryId = TASH.categoryId",
      List("{ tsn_3!I4:= from:Ads } { filter {  { not { { A_adId_1!I8:= col:adId tsn_3 } == { temp_4!I8:= literal:null } } } and  { not { { TASH_categoryId_2!I4:= col:categoryId tsn_3 } == { temp_5!I4:= literal:null } } } }  }{buildHT:HT_Table_6|1  A_adId_1  A_adId_1 {temp_9!I8:= cast TASH_categoryId_2} } {end} { tsn_1!I4:= from:AdsShown } { filter  { not { { ASH_adId_22!I8:= col:adId tsn_1 } == { temp_2!I8:= literal:null } } } }{ cost_25!I8:= col:cost tsn_1 }{matches_7!I4,A_adId_1!I8,temp_8!I8:= lookupHT:HT_Table_6  ASH_adId_22  }  {TASH_categoryId_2!I4:= cast temp_8} {A_categoryId_2_temp!I8,PartialSum_597!I8,PartialCount_600!I8:= group:P1|K1|Asc { tmp_2!I8:= cast  TASH_categoryId_2 } cost_25 { temp_10!I4:= literal:1 }}{ A_categoryId_2I4!I4:= cast A_categoryId_2_temp }{select  A_categoryId_2I4  PartialSum_597  PartialCount_600  }{end}",
        "{ tsn_4!I4:= from:Purchases } { filter  { not { { P_adId_50!I8:= col:adId tsn_4 } == { temp_5!I8:= literal:null } } } }{ price_53!I8:= col:price tsn_4 }{buildHT:HT_Table_6|1  P_adId_50  P_adId_50 price_53 } {end} { tsn_1!I4:= from:Ads } { filter {  { not { { A_adId_584!I8:= col:adId tsn_1 } == { temp_2!I8:= literal:null } } } and  { not { { TP_categoryId_585!I4:= col:categoryId tsn_1 } == { temp_3!I4:= literal:null } } } }  }{matches_7!I4,P_adId_50!I8,price_53!I8:= lookupHT:HT_Table_6  A_adId_584  }  {A_categoryId_585_temp!I8,PartialSum_604!I8,PartialCount_607!I8:= group:P1|K1|Asc { tmp_585!I8:= cast  TP_categoryId_585 } price_53 { temp_8!I4:= literal:1 }}{ A_categoryId_585I4!I4:= cast A_categoryId_585_temp }{select  A_categoryId_585I4  PartialSum_604  PartialCount_607  }{end}"
      )
    ),

    ("InsightDemoTest13q14",  "SELECT A.adId, A.productName, SUM(P.price), COUNT(*) " +
      "FROM Purchases P, Ads A " +
      "WHERE P.adId = A.adId AND A.categoryId = 20 " +
      "GROUP BY A.adId, A.productName",
      List("{ tsn_3!I4:= from:Ads } { filter { {  { not { { A_categoryId_2!I4:= col:categoryId tsn_3 } == { temp_4!I4:= literal:null } } } and {  A_categoryId_2  == { temp_5!I4:= literal:20 } }  }  and  { not { { A_adId_1!I8:= col:adId tsn_3 } == { temp_6!I8:= literal:null } } } }  }{ productName_3!I8:= col:productName tsn_3 }{buildHT:HT_Table_7|1  A_adId_1  A_adId_1 productName_3 } {end} { tsn_1!I4:= from:Purchases } { filter  { not { { P_adId_50!I8:= col:adId tsn_1 } == { temp_2!I8:= literal:null } } } }{ price_53!I8:= col:price tsn_1 }{matches_8!I4,A_adId_1!I8,productName_3!I8:= lookupHT:HT_Table_7  P_adId_50  }  {ck_1_3!VS,PartialSum_636!I8,PartialCount_639!I8:= group:P1|K1|Asc { tmp_ck_1_3!VS:=  A_adId_1  productName_3  concat:tag_ck_1_3}  price_53 { temp_9!I4:= literal:1 }}{ A_adId_1_gb!I8,A_productName_3_gb!I8:= ck_1_3 unconcat:tag_ck_1_3 }{select  A_adId_1_gb  A_productName_3_gb  PartialSum_636  PartialCount_639  }{end}"
      )
    ),

    ("InsightDemoTest15",  "SELECT 20 categoryId, NumPurchases / NumShown " +
      "  FROM " +
      "   ( SELECT COUNT(*) AS NumShown " +
      "     FROM AdsShown ASH, Ads A " +
      "     WHERE ASH.adId = A.adId " +
      "     AND       A.categoryId = 20 ) X " +
      "CROSS JOIN    ( SELECT COUNT(*) AS NumPurchases " +
      "     FROM AdsShown ASH, Ads A, Purchases P " +
      "     WHERE ASH.adId = A.adId AND ASH.adId = P.adId " +
      "     AND      A.categoryId = 20) Y ",
      List("{ tsn_3!I4:= from:Ads } { filter { {  { not { { A_categoryId_2!I4:= col:categoryId tsn_3 } == { temp_4!I4:= literal:null } } } and {  A_categoryId_2  == { temp_5!I4:= literal:20 } }  }  and  { not { { A_adId_1!I8:= col:adId tsn_3 } == { temp_6!I8:= literal:null } } } }  }{buildHT:HT_Table_7|1  A_adId_1  A_adId_1 } {end} { tsn_1!I4:= from:AdsShown } { filter  { not { { ASH_adId_22!I8:= col:adId tsn_1 } == { temp_2!I8:= literal:null } } } }{matches_8!I4,A_adId_1!I8:= lookupHT:HT_Table_7  ASH_adId_22  }  {PartialCount_659!I8:= group:P1|Ac { temp_9!I4:= literal:1 }}{select  PartialCount_659  }{end}",
        "{ tsn_9!I4:= from:Purchases } { filter  { not { { P_adId_50!I8:= col:adId tsn_9 } == { temp_10!I8:= literal:null } } } }{buildHT:HT_Table_11|1  P_adId_50  P_adId_50 } {end} { tsn_3!I4:= from:Ads } { filter { {  { not { { A_categoryId_2!I4:= col:categoryId tsn_3 } == { temp_4!I4:= literal:null } } } and {  A_categoryId_2  == { temp_5!I4:= literal:20 } }  }  and  { not { { A_adId_1!I8:= col:adId tsn_3 } == { temp_6!I8:= literal:null } } } }  }{buildHT:HT_Table_7|1  A_adId_1  A_adId_1 } {end} { tsn_1!I4:= from:AdsShown } { filter  { not { { ASH_adId_22!I8:= col:adId tsn_1 } == { temp_2!I8:= literal:null } } } }{matches_8!I4,A_adId_1!I8:= lookupHT:HT_Table_7  ASH_adId_22  }  {matches_12!I4,P_adId_50!I8:= lookupHT:HT_Table_11  ASH_adId_22  }  {PartialCount_662!I8:= group:P1|Ac { temp_13!I4:= literal:1 }}{select  PartialCount_662  }{end}"
      )
    ),
    ("InsightDemoTest16",  "SELECT S.storeId, S.corpName, S.storeName, Count(*), SUM(ASH.cost) " +
      "FROM AdsShown ASH, Ads A, Stores S " +
      "WHERE ASH.adId = A.adId AND A.storeId = S.storeId AND S.corpName = 20 " +
      "GROUP BY S.storeId, S.corpName, S.storeName",
      List("{ tsn_8!I4:= from:Stores } { filter { {  { not { { S_corpName_64!I8:= col:corpName tsn_8 } == { temp_9!I8:= literal:null } } } and {  S_corpName_64  == { temp_10!I8:= literal:20 } }  }  and  { not { { S_storeId_60!I8:= col:storeId tsn_8 } == { temp_11!I8:= literal:null } } } }  }{ storeName_63!I8:= col:storeName tsn_8 }{buildHT:HT_Table_12|1  S_storeId_60  S_storeId_60 storeName_63 S_corpName_64 } {end} { tsn_3!I4:= from:Ads } { filter {  { not { { A_adId_1!I8:= col:adId tsn_3 } == { temp_4!I8:= literal:null } } } and  { not { { A_storeId_0!I8:= col:storeId tsn_3 } == { temp_5!I8:= literal:null } } } }  }{buildHT:HT_Table_6|1  A_adId_1  A_storeId_0 A_adId_1 } {end} { tsn_1!I4:= from:AdsShown } { filter  { not { { ASH_adId_22!I8:= col:adId tsn_1 } == { temp_2!I8:= literal:null } } } }{ cost_25!I8:= col:cost tsn_1 }{matches_7!I4,A_storeId_0!I8,A_adId_1!I8:= lookupHT:HT_Table_6  ASH_adId_22  }  {matches_13!I4,S_storeId_60!I8,storeName_63!I8,S_corpName_64!I8:= lookupHT:HT_Table_12  A_storeId_0  }  {ck_60_64_63!VS,PartialCount_683!I8,PartialSum_687!I8:= group:P1|K1|Acs { tmp_ck_60_64_63!VS:=  S_storeId_60  S_corpName_64  storeName_63  concat:tag_ck_60_64_63} { temp_14!I4:= literal:1 } cost_25 }{ S_storeId_60_gb!I8,S_corpName_64_gb!I8,S_storeName_63_gb!I8:= ck_60_64_63 unconcat:tag_ck_60_64_63 }{select  S_storeId_60_gb  S_corpName_64_gb  S_storeName_63_gb  PartialCount_683  PartialSum_687  }{end}"
      )
    ),
    ("InsightDemoTest17",  "SELECT S.storeId, S.corpName, S.storeName, Count(*), SUM(P.price) " +
      "FROM Purchases P, Ads A, Stores S " +
      "WHERE P.adId = A.adId AND A.storeId = S.storeId AND S.corpName = 20 " +
      "GROUP BY S.storeId, S.corpName, S.storeName",
      List("{ tsn_8!I4:= from:Stores } { filter { {  { not { { S_corpName_64!I8:= col:corpName tsn_8 } == { temp_9!I8:= literal:null } } } and {  S_corpName_64  == { temp_10!I8:= literal:20 } }  }  and  { not { { S_storeId_60!I8:= col:storeId tsn_8 } == { temp_11!I8:= literal:null } } } }  }{ storeName_63!I8:= col:storeName tsn_8 }{buildHT:HT_Table_12|1  S_storeId_60  S_storeId_60 storeName_63 S_corpName_64 } {end} { tsn_3!I4:= from:Ads } { filter {  { not { { A_adId_1!I8:= col:adId tsn_3 } == { temp_4!I8:= literal:null } } } and  { not { { A_storeId_0!I8:= col:storeId tsn_3 } == { temp_5!I8:= literal:null } } } }  }{buildHT:HT_Table_6|1  A_adId_1  A_storeId_0 A_adId_1 } {end} { tsn_1!I4:= from:Purchases } { filter  { not { { P_adId_50!I8:= col:adId tsn_1 } == { temp_2!I8:= literal:null } } } }{ price_53!I8:= col:price tsn_1 }{matches_7!I4,A_storeId_0!I8,A_adId_1!I8:= lookupHT:HT_Table_6  P_adId_50  }  {matches_13!I4,S_storeId_60!I8,storeName_63!I8,S_corpName_64!I8:= lookupHT:HT_Table_12  A_storeId_0  }  {ck_60_64_63!VS,PartialCount_708!I8,PartialSum_712!I8:= group:P1|K1|Acs { tmp_ck_60_64_63!VS:=  S_storeId_60  S_corpName_64  storeName_63  concat:tag_ck_60_64_63} { temp_14!I4:= literal:1 } price_53 }{ S_storeId_60_gb!I8,S_corpName_64_gb!I8,S_storeName_63_gb!I8:= ck_60_64_63 unconcat:tag_ck_60_64_63 }{select  S_storeId_60_gb  S_corpName_64_gb  S_storeName_63_gb  PartialCount_708  PartialSum_712  }{end}"
      )
    ),
    ("InsightDemoTest18",  "SELECT NAS.storeId, NAS.corpName, NAS.storeName, NumPurchases/NumShown " +
      "FROM (SELECT S.storeId, S.corpName, S.storeName, Count(*) as NumShown " +
      "   FROM AdsShown ASH, Ads A, Stores S " +
      "   WHERE ASH.adId = A.adId AND A.storeId = S.storeId AND S.corpName = 20 " +
      "   GROUP BY S.storeId, S.corpName, S.storeName) AS NAS,  " +
      " (SELECT A.storeId, COUNT(*) AS NumPurchases " +
      "   FROM Ads A, Purchases P " +
      "   WHERE P.adId = A.adId " +
      "   GROUP BY A.storeId) AS NS " +
      "WHERE NS.storeId = NAS.storeId",
      List("{ tsn_8!I4:= from:Stores } { filter { {  { not { { S_corpName_64!I8:= col:corpName tsn_8 } == { temp_9!I8:= literal:null } } } and {  S_corpName_64  == { temp_10!I8:= literal:20 } }  }  and  { not { { S_storeId_60!I8:= col:storeId tsn_8 } == { temp_11!I8:= literal:null } } } }  }{ storeName_63!I8:= col:storeName tsn_8 }{buildHT:HT_Table_12|1  S_storeId_60  S_storeId_60 storeName_63 S_corpName_64 } {end} { tsn_3!I4:= from:Ads } { filter {  { not { { A_adId_1!I8:= col:adId tsn_3 } == { temp_4!I8:= literal:null } } } and  { not { { A_storeId_0!I8:= col:storeId tsn_3 } == { temp_5!I8:= literal:null } } } }  }{buildHT:HT_Table_6|1  A_adId_1  A_storeId_0 A_adId_1 } {end} { tsn_1!I4:= from:AdsShown } { filter  { not { { ASH_adId_22!I8:= col:adId tsn_1 } == { temp_2!I8:= literal:null } } } }{matches_7!I4,A_storeId_0!I8,A_adId_1!I8:= lookupHT:HT_Table_6  ASH_adId_22  }  {matches_13!I4,S_storeId_60!I8,storeName_63!I8,S_corpName_64!I8:= lookupHT:HT_Table_12  A_storeId_0  }  {ck_60_64_63!VS,PartialCount_733!I8:= group:P1|K1|Ac { tmp_ck_60_64_63!VS:=  S_storeId_60  S_corpName_64  storeName_63  concat:tag_ck_60_64_63} { temp_14!I4:= literal:1 }}{ S_storeId_60_gb!I8,S_corpName_64_gb!I8,S_storeName_63_gb!I8:= ck_60_64_63 unconcat:tag_ck_60_64_63 }{select  S_storeId_60_gb  S_corpName_64_gb  S_storeName_63_gb  PartialCount_733  }{end}",
        "{ tsn_4!I4:= from:Purchases } { filter  { not { { P_adId_50!I8:= col:adId tsn_4 } == { temp_5!I8:= literal:null } } } }{buildHT:HT_Table_6|1  P_adId_50  P_adId_50 } {end} { tsn_1!I4:= from:Ads } { filter {  { not { { A_adId_1!I8:= col:adId tsn_1 } == { temp_2!I8:= literal:null } } } and  { not { { NS_storeId_0!I8:= col:storeId tsn_1 } == { temp_3!I8:= literal:null } } } }  }{matches_7!I4,P_adId_50!I8:= lookupHT:HT_Table_6  A_adId_1  }  {A_storeId_0_gb!I8,PartialCount_736!I8:= group:P1|K1|Ac  NS_storeId_0 { temp_8!I4:= literal:1 }}{select  A_storeId_0_gb  PartialCount_736  }{end}"
      )
    ),
    ("InsightDemoTestCards",  "select card_UserLocations, card_AdsShown, card_Purchases, card_Users, card_Ads, card_Stores, card_UserInterests " +
      "FROM (select count(*) as card_UserLocations from UserLocations) A " +
      "CROSS JOIN (select count(*) as card_AdsShown from AdsShown) B " +
      "CROSS JOIN (select count(*) as card_Purchases from Purchases) C " +
      "CROSS JOIN (select count(*) as card_Users from Users) D " +
      "CROSS JOIN (select count(*) as card_Ads from Ads) E " +
      "CROSS JOIN (select count(*) as card_Stores from Stores) F " +
      "CROSS JOIN (select count(*) as card_UserInterests from UserInterests) G",
    List("{ tsn_1!I4:= from:UserLocations } {PartialCount_769!I8:= group:P1|Ac { temp_2!I4:= literal:1 }}{select  PartialCount_769  }{end}",
      "{ tsn_1!I4:= from:AdsShown } {PartialCount_772!I8:= group:P1|Ac { temp_2!I4:= literal:1 }}{select  PartialCount_772  }{end}",
      "{ tsn_1!I4:= from:Purchases } {PartialCount_775!I8:= group:P1|Ac { temp_2!I4:= literal:1 }}{select  PartialCount_775  }{end}",
      "{ tsn_1!I4:= from:Users } {PartialCount_778!I8:= group:P1|Ac { temp_2!I4:= literal:1 }}{select  PartialCount_778  }{end}",
      "{ tsn_1!I4:= from:Ads } {PartialCount_781!I8:= group:P1|Ac { temp_2!I4:= literal:1 }}{select  PartialCount_781  }{end}",
      "{ tsn_1!I4:= from:Stores } {PartialCount_784!I8:= group:P1|Ac { temp_2!I4:= literal:1 }}{select  PartialCount_784  }{end}",
      "{ tsn_1!I4:= from:UserInterests } {PartialCount_787!I8:= group:P1|Ac { temp_2!I4:= literal:1 }}{select  PartialCount_787  }{end}"
    )
    ),
    ("TypeInt1Test1",  "select T1.c0, max(T1.c0+T2.c0), sum(T2.c0) from T1, T2 where T2.c0 = greatest(T1.c0,T1.c0) group by T1.c0",
      List("{ tsn_2!I4:= from:T2 } { filter  { not { { t2_c0_94!I1:= col:c0 tsn_2 } == { temp_3!I1:= literal:null } } } }{buildHT:HT_Table_4|1  t2_c0_94  {temp_7!I8:= cast t2_c0_94} } {end} { tsn_1!I4:= from:T1 } { c0_74!I1:= col:c0 tsn_1 }{matches_5!I4,temp_6!I8:= lookupHT:HT_Table_4 { scalarMax  c0_74   c0_74  } }  {t2_c0_94!I1:= cast temp_6} {t1_c0_74_temp!I8,PartialMax_826!I1,PartialSum_830!I8:= group:P1|K1|AMs { tmp_74!I8:= cast  c0_74 }{  c0_74 + t2_c0_94  } { _temp_8!I8:= cast  t2_c0_94  }}{ t1_c0_74I1!I1:= cast t1_c0_74_temp }{select  t1_c0_74I1  PartialMax_826  PartialSum_830  }{end}"
      )
    ),
    ("TypeInt1Test2",
    "select T1.c0, max(T1.c0+T2.c0), sum(T2.c0) from T2, T1 where T1.c0+T1.c0 = T2.c0+T2.c0 " +
      "and case 8 when 5 then 7 when 6 then 8 else T1.c0 end = T2.c0 and T1.c0 > 5  group by T1.c0",
      List("{ tsn_3!I4:= from:T1 } { filter {  { not { { t1_c0_74!I1:= col:c0 tsn_3 } == { temp_4!I1:= literal:null } } } and { { _temp_5!I4:= cast  t1_c0_74  }>{ temp_6!I4:= literal:5 } }  }  }{buildHT:HT_Table_9|2 {  t1_c0_74 + t1_c0_74  }  { _temp_7!I4:= cast  t1_c0_74  } {temp_12!I8:= cast t1_c0_74} } {end} { tsn_1!I4:= from:T2 } { filter  { not { { t2_c0_94!I1:= col:c0 tsn_1 } == { temp_2!I1:= literal:null } } } }{matches_10!I4,temp_11!I8:= lookupHT:HT_Table_9 {  t2_c0_94 + t2_c0_94  }  { _temp_8!I4:= cast  t2_c0_94  } }  {t1_c0_74!I1:= cast temp_11} {t1_c0_74_temp!I8,PartialMax_848!I1,PartialSum_852!I8:= group:P1|K1|AMs { tmp_74!I8:= cast  t1_c0_74 }{  t1_c0_74 + t2_c0_94  } { _temp_13!I8:= cast  t2_c0_94  }}{ t1_c0_74I1!I1:= cast t1_c0_74_temp }{select  t1_c0_74I1  PartialMax_848  PartialSum_852  }{end}"
      )
    ),
    ("TypeInt1Test3", "select c0, max(c0+c0) from T1 where c0 > cast(5 as tinyint) and case when c2+c4 = 5 then 7 when c2+c4 = 6 then 8 else c0 end > 5 " +
      "and case c0 when 5 then 7 when 6 then 8 else c0 end > 5 and c0 + c0 > 2 and greatest(c0,c0) > 4 group by c0",
      List("{ tsn_1!I4:= from:T1 } { filter { { {  { not { { t1_c0_74!I1:= col:c0 tsn_1 } == { temp_2!I1:= literal:null } } } and {  t1_c0_74 >{ temp_3!I1:= literal:5 } }  }  and { { _temp_4!I4:= cast {  t1_c0_74 + t1_c0_74  }  }>{ temp_5!I4:= literal:2 } }  }  and { { _temp_6!I4:= cast { scalarMax  t1_c0_74   t1_c0_74  } }>{ temp_7!I4:= literal:4 } }  }  }{select  t1_c0_74 { c1_75!I2:= col:c1 tsn_1 }{ c2_76!I4:= col:c2 tsn_1 }{ c3_77!I8:= col:c3 tsn_1 }{ c4_78!RE:= col:c4 tsn_1 }{ c5_79!DO:= col:c5 tsn_1 }{ c7_80!VS:= col:c7 tsn_1 }{ c8_81!DA:= col:c8 tsn_1 }{ c10_82!TS:= col:c10 tsn_1 } }{end}"
      )
    ),

    ("TypeTest4",  "SELECT cast(T1.c10 as int) from T1, T1 as T2 WHERE cast(T1.c10 as int) = cast(T2.c10 as int)",
      List("{ tsn_3!I4:= from:T1 } { filter  { not { { T2_c10_880!TS:= col:c10 tsn_3 } == { temp_4!TS:= literal:null } } } }{buildHT:HT_Table_9|1 { _temp_7!I4:= cast { _temp_8!I8:= cast  T2_c10_880  } } {temp_12!I8:= cast T2_c10_880} } {end} { tsn_1!I4:= from:T1 } { filter  { not { { t1_c10_82!TS:= col:c10 tsn_1 } == { temp_2!TS:= literal:null } } } }{matches_10!I4,temp_11!I8:= lookupHT:HT_Table_9 { _temp_5!I4:= cast { _temp_6!I8:= cast  t1_c10_82  } } }  {T2_c10_880!TS:= cast temp_11} { c10_881!I4:= cast { _temp_13!I4:= cast { _temp_14!I8:= cast  t1_c10_82  } } }{select  c10_881  }{end}")
    ),
    ("TypeTest5",
      "SELECT cast(c10 as date), cast(c8 as timestamp), c8 as D10, c10 as T10, c8 + INTERVAL 1 hour from T1 A",
      List("{ tsn_1!I4:= from:T1 } { c10_886!DA:= cast { _temp_2!DA:= cast { A_c10_82!TS:= col:c10 tsn_1 } } }{ c8_887!TS:= cast { _temp_3!TS:= cast { A_c8_81!DA:= col:c8 tsn_1 } } }{ D10_884!DA:= cast  A_c8_81  }{ T10_885!TS:= cast  A_c10_82  }{ CAST_CAST_c8_AS_TIMESTAMP____interval_1_hours_AS_DATE__888!DA:= cast { _temp_6!DA:= cast { _temp_5!TS:= duration:3600000000|microseconds  { _temp_4!TS:= cast  A_c8_81  } }  } }{select  c10_886  c8_887  D10_884  T10_885  CAST_CAST_c8_AS_TIMESTAMP____interval_1_hours_AS_DATE__888  }{end}"
      )
    ),
    ("TypeTest6",  "SELECT cast(T1.c10 as float) from T1, T1 as T2 WHERE cast(T1.c10 as float) = cast(T2.c10 as float)",
      List("{ tsn_3!I4:= from:T1 } { filter  { not { { T2_c10_903!TS:= col:c10 tsn_3 } == { temp_4!TS:= literal:null } } } }{buildHT:HT_Table_9|1 { _temp_7!RE:= cast { _temp_8!I8:= cast  T2_c10_903  } } {temp_12!I8:= cast T2_c10_903} } {end} { tsn_1!I4:= from:T1 } { filter  { not { { t1_c10_82!TS:= col:c10 tsn_1 } == { temp_2!TS:= literal:null } } } }{matches_10!I4,temp_11!I8:= lookupHT:HT_Table_9 { _temp_5!RE:= cast { _temp_6!I8:= cast  t1_c10_82  } } }  {T2_c10_903!TS:= cast temp_11} { c10_904!RE:= cast { _temp_13!RE:= cast { _temp_14!I8:= cast  t1_c10_82  } } }{select  c10_904  }{end}"
      )
    ),
    ("TypeTestString7",  "SELECT c1, sum(c3) FROM T1 A WHERE least(c7,'dd\"ff', 'bb', 'cc' ) > 'aa' group by c1 having max(c2) > 5",
      List("{ tsn_1!I4:= from:T1 } { filter { { scalarMin { A_c7_80!VS:= col:c7 tsn_1 } { scalarMin { temp_2!VS:= literal:\"dd\"\"ff\" } { scalarMin { temp_3!VS:= literal:\"bb\" } { temp_4!VS:= literal:\"cc\" } }}}>{ temp_5!VS:= literal:\"aa\" } }  }{ c1_75!I2:= col:c1 tsn_1 }{ c2_76!I4:= col:c2 tsn_1 }{ c3_77!I8:= col:c3 tsn_1 }{A_c1_75_temp!I8,PartialSum_918!I8,PartialMax_921!I4:= group:P1|K1|AsM { tmp_75!I8:= cast  c1_75 } c3_77  c2_76 }{ A_c1_75I2!I2:= cast A_c1_75_temp }{select  A_c1_75I2  PartialSum_918  PartialMax_921  }{end}"
      )
    ),
    ("SelfJoinTest1",  "SELECT A.categoryId, SUM(ASh.cost) FROM AdsShown ASh, Ads A WHERE ASh.adId + 1 = A.adId + 1 GROUP BY A.categoryId",
      List("{ tsn_3!I4:= from:Ads } { filter  { not { { A_adId_1!I8:= col:adId tsn_3 } == { temp_4!I8:= literal:null } } } }{ categoryId_2!I4:= col:categoryId tsn_3 }{buildHT:HT_Table_7|1 {  A_adId_1 +{ temp_6!I8:= literal:1 } }  A_adId_1 {temp_10!I8:= cast categoryId_2} } {end} { tsn_1!I4:= from:AdsShown } { filter  { not { { ASh_adId_22!I8:= col:adId tsn_1 } == { temp_2!I8:= literal:null } } } }{ cost_25!I8:= col:cost tsn_1 }{matches_8!I4,A_adId_1!I8,temp_9!I8:= lookupHT:HT_Table_7 {  ASh_adId_22 +{ temp_5!I8:= literal:1 } }  }  {categoryId_2!I4:= cast temp_9} {A_categoryId_2_temp!I8,PartialSum_937!I8:= group:P1|K1|As { tmp_2!I8:= cast  categoryId_2 } cost_25 }{ A_categoryId_2I4!I4:= cast A_categoryId_2_temp }{select  A_categoryId_2I4  PartialSum_937  }{end}"
      )
    ),
    ("SelfJoinTestNoPushdown2",  "SELECT A.categoryId, SUM(ASh.cost) FROM AdsShown ASh, Ads A WHERE ASh.adId + 1 - A.adId - 1 = 0 GROUP BY A.categoryId",
      List("{ tsn_1!I4:= from:AdsShown } { filter  { not { { ASh_adId_22!I8:= col:adId tsn_1 } == { temp_2!I8:= literal:null } } } }{select  ASh_adId_22 { cost_25!I8:= col:cost tsn_1 } }{end}",
        "{ tsn_1!I4:= from:Ads } { filter  { not { { A_adId_1!I8:= col:adId tsn_1 } == { temp_2!I8:= literal:null } } } }{select  A_adId_1 { categoryId_2!I4:= col:categoryId tsn_1 } }{end}"
      )
    ),

    ("TypeTestString1", "SELECT c7, day(c8), hour(c10), c4, c5, c2/c1 FROM T1 A where c4 > -10.0 and c5 > -10.0",
      List("{ tsn_1!I4:= from:T1 } { filter { { {  { not { { A_c4_78!RE:= col:c4 tsn_1 } == { temp_2!RE:= literal:null } } } and  { not { { A_c5_79!DO:= col:c5 tsn_1 } == { temp_3!DO:= literal:null } } } }  and { { _temp_4!DO:= cast  A_c4_78  }>{ temp_5!DO:= literal:-10.0 } }  }  and {  A_c5_79 >{ temp_6!DO:= literal:-10.0 } }  }  }{ dayofmonth_c8__956!I4:= cast { _temp_7!I4:=  func_day  { A_c8_81!DA:= col:c8 tsn_1 }  } }{ hour_c10__957!I4:= cast { _temp_8!I4:=  func_hour  { A_c10_82!TS:= col:c10 tsn_1 }  } }{ _CAST_c2_AS_DOUBLE____CAST_c1_AS_DOUBLE___958!DO:= cast { { _temp_9!DO:= cast { A_c2_76!I4:= col:c2 tsn_1 } }/{ _temp_10!DO:= cast { A_c1_75!I2:= col:c1 tsn_1 } } }  }{select { A_c7_80!VS:= col:c7 tsn_1 } dayofmonth_c8__956  hour_c10__957  A_c4_78  A_c5_79  _CAST_c2_AS_DOUBLE____CAST_c1_AS_DOUBLE___958  }{end}")
    ),
    ("GroupbyConcatSprint19TWCequiv",
      "select from_unixtime(c3/1000) as time, count(c7) as keycount from T1 group by from_unixtime(c3/1000),c7 having keycount > 0 order by time, keycount",
      List("{ tsn_1!I4:= from:T1 } { c3_77!I8:= col:c3 tsn_1 }{ c7_80!VS:= col:c7 tsn_1 }{ck_978_80!VS,PartialCount_976!I8:= group:P1|K1|Ac { tmp_ck_978_80!VS:= { _temp_2!VS:=  from_unixtime  { _temp_5!I8:= cast { { _temp_3!DO:= cast  c3_77  }/{ temp_4!DO:= literal:1000.0 } }  } { temp_6!VS:= literal:\"yyyy-MM-dd HH:mm:ss\" }  } c7_80  concat:tag_ck_978_80}  c7_80 }{ PartialGroup_978!VS,t1_c7_80_gb!VS:= ck_978_80 unconcat:tag_ck_978_80 }{select  PartialGroup_978  t1_c7_80_gb  PartialCount_976  }{end}"
      )
    ),
    ("GroupbyConcat1a",
      "SELECT c0, c1, c2, c3, count(*)/3 FROM T1 Group by c0, c1,c2,c3 order by c0,c1,c2,c3",
      List("{ tsn_1!I4:= from:T1 } { c0_74!I1:= col:c0 tsn_1 }{ c1_75!I2:= col:c1 tsn_1 }{ c2_76!I4:= col:c2 tsn_1 }{ c3_77!I8:= col:c3 tsn_1 }{ck_74_75_76_77!VS,PartialCount_996!I8:= group:P1|K1|Ac { tmp_ck_74_75_76_77!VS:=  c0_74  c1_75  c2_76  c3_77  concat:tag_ck_74_75_76_77} { temp_2!I4:= literal:1 }}{ t1_c0_74_gb!I1,t1_c1_75_gb!I2,t1_c2_76_gb!I4,t1_c3_77_gb!I8:= ck_74_75_76_77 unconcat:tag_ck_74_75_76_77 }{select  t1_c0_74_gb  t1_c1_75_gb  t1_c2_76_gb  t1_c3_77_gb  PartialCount_996  }{end}"
      )
    ),
    ("GroupbyConcat1bSameResultAs1a",
      "SELECT c0, c1, c2, c3, count(*)/3 FROM T1 Group by c3,c2,c1,c0 order by c0,c1,c2,c3",
      List("{ tsn_1!I4:= from:T1 } { c0_74!I1:= col:c0 tsn_1 }{ c1_75!I2:= col:c1 tsn_1 }{ c2_76!I4:= col:c2 tsn_1 }{ c3_77!I8:= col:c3 tsn_1 }{ck_77_76_75_74!VS,PartialCount_1015!I8:= group:P1|K1|Ac { tmp_ck_77_76_75_74!VS:=  c3_77  c2_76  c1_75  c0_74  concat:tag_ck_77_76_75_74} { temp_2!I4:= literal:1 }}{ t1_c3_77_gb!I8,t1_c2_76_gb!I4,t1_c1_75_gb!I2,t1_c0_74_gb!I1:= ck_77_76_75_74 unconcat:tag_ck_77_76_75_74 }{select  t1_c3_77_gb  t1_c2_76_gb  t1_c1_75_gb  t1_c0_74_gb  PartialCount_1015  }{end}"
      )
    ),
    ("GroupbyConcat2a",
      "SELECT c0, c4, c5, c8, c10, count(*)/3 FROM T1 Group by c0, c4,c5,c8,c10 order by c0,c4,c5,c8,c10",
      List("{ tsn_1!I4:= from:T1 } { c0_74!I1:= col:c0 tsn_1 }{ c4_78!RE:= col:c4 tsn_1 }{ c5_79!DO:= col:c5 tsn_1 }{ c8_81!DA:= col:c8 tsn_1 }{ c10_82!TS:= col:c10 tsn_1 }{ck_74_78_79_81_82!VS,PartialCount_1036!I8:= group:P1|K1|Ac { tmp_ck_74_78_79_81_82!VS:=  c0_74  c4_78  c5_79  c8_81  c10_82  concat:tag_ck_74_78_79_81_82} { temp_2!I4:= literal:1 }}{ t1_c0_74_gb!I1,t1_c4_78_gb!RE,t1_c5_79_gb!DO,t1_c8_81_gb!DA,t1_c10_82_gb!TS:= ck_74_78_79_81_82 unconcat:tag_ck_74_78_79_81_82 }{select  t1_c0_74_gb  t1_c4_78_gb  t1_c5_79_gb  t1_c8_81_gb  t1_c10_82_gb  PartialCount_1036  }{end}"
      )
    ),
    ("GroupbyConcat2bSameResultAs2a",
      "SELECT c0, c4, c5, c8, c10, count(*)/3 FROM T1 Group by c10, c8,c5,c4,c0 order by c0,c4,c5,c8,c10",
      List("{ tsn_1!I4:= from:T1 } { c0_74!I1:= col:c0 tsn_1 }{ c4_78!RE:= col:c4 tsn_1 }{ c5_79!DO:= col:c5 tsn_1 }{ c8_81!DA:= col:c8 tsn_1 }{ c10_82!TS:= col:c10 tsn_1 }{ck_82_81_79_78_74!VS,PartialCount_1057!I8:= group:P1|K1|Ac { tmp_ck_82_81_79_78_74!VS:=  c10_82  c8_81  c5_79  c4_78  c0_74  concat:tag_ck_82_81_79_78_74} { temp_2!I4:= literal:1 }}{ t1_c10_82_gb!TS,t1_c8_81_gb!DA,t1_c5_79_gb!DO,t1_c4_78_gb!RE,t1_c0_74_gb!I1:= ck_82_81_79_78_74 unconcat:tag_ck_82_81_79_78_74 }{select  t1_c10_82_gb  t1_c8_81_gb  t1_c5_79_gb  t1_c4_78_gb  t1_c0_74_gb  PartialCount_1057  }{end}"
      )
    ),
    ("GroupbyConcat3a",
      "SELECT year(c8) as yr, month(c10) as mth, count(*)/3 FROM T1 group by year(c8),month(c10) order by yr,mth",
      List("{ tsn_1!I4:= from:T1 } { c8_81!DA:= col:c8 tsn_1 }{ c10_82!TS:= col:c10 tsn_1 }{ck_1076_1077!VS,PartialCount_1074!I8:= group:P1|K1|Ac { tmp_ck_1076_1077!VS:= { _temp_2!I4:=  func_year   c8_81   }{ _temp_3!I4:=  func_month  { _temp_4!DA:= cast  c10_82  }  } concat:tag_ck_1076_1077} { temp_5!I4:= literal:1 }}{ PartialGroup_1076!I4,PartialGroup_1077!I4:= ck_1076_1077 unconcat:tag_ck_1076_1077 }{select  PartialGroup_1076  PartialGroup_1077  PartialCount_1074  }{end}"
      )
    ),
    ("GroupbyConcat3bSameResultAs3a",
      "SELECT year(c8) as yr, month(c10) as mth, count(*)/3 FROM T1 group by month(c10),year(c8) order by yr,mth",
      List("{ tsn_1!I4:= from:T1 } { c8_81!DA:= col:c8 tsn_1 }{ c10_82!TS:= col:c10 tsn_1 }{ck_1095_1096!VS,PartialCount_1093!I8:= group:P1|K1|Ac { tmp_ck_1095_1096!VS:= { _temp_2!I4:=  func_month  { _temp_3!DA:= cast  c10_82  }  }{ _temp_4!I4:=  func_year   c8_81   } concat:tag_ck_1095_1096} { temp_5!I4:= literal:1 }}{ PartialGroup_1095!I4,PartialGroup_1096!I4:= ck_1095_1096 unconcat:tag_ck_1095_1096 }{select  PartialGroup_1095  PartialGroup_1096  PartialCount_1093  }{end}"
      )
    ),
    ("GroupbyConcat4a",
      "SELECT year(c8) as yr, month(c8) as mth, count(*)/3 FROM T1 group by year(c8), month(c8) order by yr,mth",
      List("{ tsn_1!I4:= from:T1 } { c8_81!DA:= col:c8 tsn_1 }{ck_1114_1115!VS,PartialCount_1112!I8:= group:P1|K1|Ac { tmp_ck_1114_1115!VS:= { _temp_2!I4:=  func_year   c8_81   }{ _temp_3!I4:=  func_month   c8_81   } concat:tag_ck_1114_1115} { temp_4!I4:= literal:1 }}{ PartialGroup_1114!I4,PartialGroup_1115!I4:= ck_1114_1115 unconcat:tag_ck_1114_1115 }{select  PartialGroup_1114  PartialGroup_1115  PartialCount_1112  }{end}"
      )
    ),
    ("GroupbyConcat4bSameResultAs4a",
      "SELECT year(c8) as yr, month(c8) as mth, count(*)/3 FROM T1 group by month(c8),year(c8) order by yr,mth",
      List("{ tsn_1!I4:= from:T1 } { c8_81!DA:= col:c8 tsn_1 }{ck_1133_1134!VS,PartialCount_1131!I8:= group:P1|K1|Ac { tmp_ck_1133_1134!VS:= { _temp_2!I4:=  func_month   c8_81   }{ _temp_3!I4:=  func_year   c8_81   } concat:tag_ck_1133_1134} { temp_4!I4:= literal:1 }}{ PartialGroup_1133!I4,PartialGroup_1134!I4:= ck_1133_1134 unconcat:tag_ck_1133_1134 }{select  PartialGroup_1133  PartialGroup_1134  PartialCount_1131  }{end}"
      )
    ),
    ("GroupbyConcat5a",
      "SELECT year(c10) as yr, month(c10) as mth, count(*)/3 FROM T1 group by year(c10), month(c10) order by yr,mth",
      List("{ tsn_1!I4:= from:T1 } { c10_82!TS:= col:c10 tsn_1 }{ck_1152_1153!VS,PartialCount_1150!I8:= group:P1|K1|Ac { tmp_ck_1152_1153!VS:= { _temp_2!I4:=  func_year  { _temp_3!DA:= cast  c10_82  }  }{ _temp_4!I4:=  func_month  { _temp_5!DA:= cast  c10_82  }  } concat:tag_ck_1152_1153} { temp_6!I4:= literal:1 }}{ PartialGroup_1152!I4,PartialGroup_1153!I4:= ck_1152_1153 unconcat:tag_ck_1152_1153 }{select  PartialGroup_1152  PartialGroup_1153  PartialCount_1150  }{end}"
      )
    ),

    ("DateTimeJoinTest1",  "SELECT X.c8, Y.c8 FROM T1 as X, T1 as Y WHERE date_sub(date_add(X.c8,10),10) = date_sub(date_add(Y.c8,30),30) and X.c1=Y.c1",
      List("{ tsn_3!I4:= from:T1 } { filter  { not { { Y_c1_1159!I2:= col:c1 tsn_3 } == { temp_4!I2:= literal:null } } } }{ c8_1165!DA:= col:c8 tsn_3 }{buildHT:HT_Table_9|2 { _temp_8!DA:= duration:-30|days { _temp_7!DA:= duration:30|days  c8_1165  }  }   Y_c1_1159  {temp_13!I8:= cast Y_c1_1159} {temp_14!I8:= cast c8_1165} } {end} { tsn_1!I4:= from:T1 } { filter  { not { { X_c1_75!I2:= col:c1 tsn_1 } == { temp_2!I2:= literal:null } } } }{ c8_81!DA:= col:c8 tsn_1 }{matches_10!I4,temp_11!I8,temp_12!I8:= lookupHT:HT_Table_9 { _temp_6!DA:= duration:-10|days { _temp_5!DA:= duration:10|days  c8_81  }  }   X_c1_75  }  {Y_c1_1159!I2:= cast temp_11} {c8_1165!DA:= cast temp_12} {select  c8_81  c8_1165  }{end}"
      )
    ),
    ("JoinPaylodTest1", "SELECT * FROM T1 A, T2 B WHERE A.c7 = B.c7",
      List("{ tsn_3!I4:= from:T2 } { filter  { not { { B_c7_100!VS:= col:c7 tsn_3 } == { temp_4!VS:= literal:null } } } }{ c0_94!I1:= col:c0 tsn_3 }{ c1_95!I2:= col:c1 tsn_3 }{ c2_96!I4:= col:c2 tsn_3 }{ c3_97!I8:= col:c3 tsn_3 }{ c4_98!RE:= col:c4 tsn_3 }{ c5_99!DO:= col:c5 tsn_3 }{ c8_101!DA:= col:c8 tsn_3 }{ c10_102!TS:= col:c10 tsn_3 }{buildHT:HT_Table_5|1  B_c7_100  {temp_14!I8:= cast c0_94} {temp_15!I8:= cast c1_95} {temp_16!I8:= cast c2_96} c3_97 {temp_17!I8:= cast c4_98} {temp_18!I8:= cast c5_99} B_c7_100 {temp_19!I8:= cast c8_101} {temp_20!I8:= cast c10_102} } {end} { tsn_1!I4:= from:T1 } { filter  { not { { A_c7_80!VS:= col:c7 tsn_1 } == { temp_2!VS:= literal:null } } } }{ c0_74!I1:= col:c0 tsn_1 }{ c1_75!I2:= col:c1 tsn_1 }{ c2_76!I4:= col:c2 tsn_1 }{ c3_77!I8:= col:c3 tsn_1 }{ c4_78!RE:= col:c4 tsn_1 }{ c5_79!DO:= col:c5 tsn_1 }{ c8_81!DA:= col:c8 tsn_1 }{ c10_82!TS:= col:c10 tsn_1 }{matches_6!I4,temp_7!I8,temp_8!I8,temp_9!I8,c3_97!I8,temp_10!I8,temp_11!I8,B_c7_100!VS,temp_12!I8,temp_13!I8:= lookupHT:HT_Table_5  A_c7_80  }  {c0_94!I1:= cast temp_7} {c1_95!I2:= cast temp_8} {c2_96!I4:= cast temp_9} {c4_98!RE:= cast temp_10} {c5_99!DO:= cast temp_11} {c8_101!DA:= cast temp_12} {c10_102!TS:= cast temp_13} {select  c0_74  c1_75  c2_76  c3_77  c4_78  c5_79  A_c7_80  c8_81  c10_82  c0_94  c1_95  c2_96  c3_97  c4_98  c5_99  B_c7_100  c8_101  c10_102  }{end}")
    )
  )

  /**
   * Collects the internal plans of every PushDownSourceNode reachable through the listed operator
   * types, left to right. The search stops at a PushDownSourceNode and does not look below it. Any
   * other operator ends its branch with an empty list, so a pushed node under an unlisted operator
   * is not found and the test fails on the length check.
   */
  def findBluPushDown(plan: LogicalPlan): List[LogicalPlan] = {
    // Each listed case either returns a pushed internal plan or recurses into children, so the
    // result lists the fragments in a depth-first, left-to-right walk. Example:
    // InsightDemoTestCards cross-joins seven single-table counts, and its expected list holds
    // seven strings, one per table, in the order the tables appear in the query. To pass, the walk
    // must produce exactly that order.
    plan match {
      // Returning without recursing means one pushed node gives exactly one list element, however
      // many tables its internal plan covers. JoinTest1, for example, joins Ads and Users yet
      // expects a single string holding both the buildHT part and the lookupHT part.
      case p: PushDownSourceNode => {
        // The node's internalPlan, not the node itself, is what gets rendered and compared.
        List[LogicalPlan](p.internalPlan)
      }
      // A Filter left above the pushed node is looked through. Its condition is never rendered,
      // because only internal plans of pushed nodes reach getSiQLString.
      case f: Filter => findBluPushDown(f.child)
      // Projects are looked through in the same way. Whatever a Project above the pushed node
      // computes, such as a final division of two counts, is not part of any compared string.
      case p: Project => findBluPushDown(p.child)
      // Left before right, matching the order of the expected strings in each test entry.
      case j: Join => findBluPushDown(j.left) ++ findBluPushDown(j.right)
      // Whatever this Aggregate computes is not rendered. The expected strings carry only the
      // partial results inside the pushed fragment, such as PartialSum_169 or PartialCount_137.
      case a: Aggregate => findBluPushDown(a.child)
      // A Union can have more than two children, so all of them are walked instead of a left/right
      // pair. Example: SimpleUnionTest1 unions two identical grouped queries over Ads and expects
      // two strings, one per branch in listed order, that differ only in the PartialSum number.
      case u: Union => {
        // Children are appended in plan order, so the first union branch's fragments come first.
        var planList = List[LogicalPlan]()
        // Each child's fragments are added after those of earlier children. A child that yields
        // nothing leaves the list unchanged, and later children still contribute.
        u.children.foreach {
          child => {
            // The ++ builds a new list rather than changing the old one, which is why planList is
            // a var reassigned here. The final value equals u.children.flatMap(findBluPushDown).
            planList = planList ++ findBluPushDown(child)
          }
        }
        // For a Union whose children hold no pushed nodes, this is the empty list. That list then
        // fails the length check in testSQLtoSiQL, because every entry in testArray expects at
        // least one string.
        planList
      }
      // Intersect follows the Join rule: fragments from the left side first, then from the right.
      // No SQL string in testArray uses INTERSECT or EXCEPT, so the order for these two cases is
      // fixed only by this code.
      case i: Intersect => findBluPushDown(i.left) ++ findBluPushDown(i.right)
      // The right side of Except is the subtracted query, but its fragments are still collected,
      // placed after the left side's, and compared like any others.
      case e: Except => findBluPushDown(e.left) ++ findBluPushDown(e.right)
      // A LIMIT usually appears as a GlobalLimit above a LocalLimit. Each of the two cases passes
      // the walk down to its child, so the pushed node below both is still found.
      case l:LocalLimit => findBluPushDown(l.child)
      // Handled apart from LocalLimit because the two are separate classes; a GlobalLimit with no
      // matching case would fall to the catch-all and hide everything below it.
      case gl:GlobalLimit => findBluPushDown(gl.child)
      // ORDER BY puts a Sort over the rest of the plan. The GroupbyConcat tests, which all order
      // their output, rely on this case; without it, the walk would hit the catch-all at the top
      // and return no fragments.
      case s:Sort => findBluPushDown(s.child)
      // Window operators are looked through too. None of the SQL strings in testArray uses an OVER
      // clause, so this case is not reached by the current tests.
      case w: Window => findBluPushDown(w.child)
      // Leaf relations that were not pushed, and any operator type missing above, end their branch
      // here with an empty list. In JoinTest12 the join itself is not pushed, so the three
      // per-table fragments are reached through the Join case instead.
      case any => List[LogicalPlan]()
    }
  }

  /** s as the text of a Scala string literal: its backslashes and double quotes escaped. */
  def escape(s: String): String = s.replace("\\", "\\\\").replace("\"", "\\\"")

  /**
   * Runs one test: plans sqlStr, renders each pushed fragment and compares it with the entry at
   * the same position in siQLStrList. Generated strings are appended to arrayCreateString as Scala
   * source. Returns true only if the fragment count and every string match; whether the SQL itself
   * runs never affects the result.
   */
  def testSQLtoSiQL(sqlContext : BluSparkSQLContext, testName : String, sqlStr : String, siQLStrList : List[String], arrayCreateString : StringBuilder) : Boolean = {

    // Starts true and is only ever set to false, so one failure anywhere in the test decides the
    // result; later matching strings cannot restore it.
    var overallGenFlag : Boolean = true
    println("Start of test: " + testName)
    println("==========================")
    // The SQL printed here is the evaluated string, so entries built with concatenation, such as
    // SimpleTableTest3, show the folded text with 39 already in place.
    println("Sql string: " + sqlStr)
    // The expected count is printed before planning. When the length check later fails, the log
    // shows both sides: this number and the strings written for the regenerated list.
    println("SiQL string list size: " + siQLStrList.length)

    // sqlContext.sql parses and analyzes the query at once. A syntax error or an unknown table
    // throws here and propagates out of testSQLtoSiQL and main, before the cleanup at the end of
    // this method is reached.
    val results = sqlContext.sql(sqlStr)
    // Reading optimizedPlan gives the plan after optimization without running the query.
    val plan = results.queryExecution.optimizedPlan
    // bluPlanList holds the internal plans in walk order, and its length must equal the number of
    // expected strings before any text is compared. Example: SelfJoinTestNoPushdown2 expects 2,
    // one per table, because its join condition is not pushed, while SelfJoinTest1, whose join is
    // pushed, expects 1.
    val bluPlanList = findBluPushDown(plan)
    // check if siQL and bluPlanList are of the same length
    if (bluPlanList.length != siQLStrList.length) {
      // A count mismatch fails the test without comparing any text, because the positions would no
      // longer line up. The runSiQL execution block further down belongs to the else branch, so it
      // is skipped in this case too.
      overallGenFlag = false
      // The message does not say which side is longer. The expected size printed at the start and
      // the number of strings written into the regenerated list give both counts.
      println("************ FAILED: Different SiQL and bluPlan list lengths ************")
      // the generated strings still go into the regenerated array
      arrayCreateString.append(bluPlanList.map(p => "        \""+escape(GenerateSiQL.getSiQLString(p,-1))+"\"").mkString("", ",\n", "\n"))
    }
    else {
      // Position of the current fragment, used to pick the expected string at the same index. It
      // is kept by hand because foreach supplies no index, and it starts at 0 for the first
      // fragment.
      var indexInSiQLList = 0
      // Fragments are processed in walk order, so fragment i is always compared with expected
      // string i; swapping two strings in an entry fails the test even if both texts are right.
      bluPlanList.foreach{
        bluPlan => {
          // Each fragment is rendered once, and that one string is printed, compared and written
          // into the regenerated array, so the three can never disagree with one another.
          val genSiQLStr = GenerateSiQL.getSiQLString(bluPlan,-1)
          println("siQLStrList elenent: " + indexInSiQLList)
          // Indexing the List walks from its head each time. It cannot go out of range here,
          // because the lengths were checked equal above.
          println("Expected  SiQL string: " + siQLStrList(indexInSiQLList))
          // Expected and generated lines are printed one under the other, so a difference can be
          // found by comparing the two lines character by character.
          println("Generated SiQL string: " + genSiQLStr)

          // A generated string without the {end} terminator fails even if it equals the expected
          // entry.
          if (!genSiQLStr.contains("{end}") || genSiQLStr != siQLStrList(indexInSiQLList)) {
            // A failure does not stop the loop. Every remaining fragment is still rendered,
            // printed and compared, so the log shows all mismatches of the test and not only the
            // first.
            overallGenFlag = false
            // The message is printed once per failing fragment, so a test with two wrong fragments
            // shows it twice.
            println("XXXXXXXXX FAILED: Different SiQL XXXXXXXXXXXX")
          }

          // The index is incremented before the comma check, so after fragment k (counting from 1)
          // it equals k. Example with two fragments: after the first, 1 < 2 and a comma is
          // written; after the second, 2 < 2 is false, and the list ends without a trailing comma.
          indexInSiQLList += 1
          // Appended whether or not this string matched, so the printed array always reflects the
          // current output.
          arrayCreateString.append("        \""+escape(genSiQLStr)+"\"")
          // A comma follows every string except the last, keeping the emitted list valid Scala.
          if (indexInSiQLList < bluPlanList.length) {
            // With a single fragment the check is 1 < 1, false on the first pass, so a one-string
            // entry gets no comma at all.
            arrayCreateString.append(",")
          }
          // Each generated string sits on its own line. main writes the closing parenthesis of the
          // List after this method returns, so that parenthesis starts on a fresh line.
          arrayCreateString.append("\n")

        }
      }

      // Only reached when the fragment count matched.
      if (runSiQL) {
        // This block runs only when runSiQL is true and the counts matched. Printing
        // queryExecution shows the plans, and show(50) is what actually runs the query, printing
        // at most 50 rows.
        try {
          println(results.queryExecution)
          results.show(50)
          // Printed only when both the plan printout and show returned without throwing.
          println("(((((((( Success in executing the SQL ))))))))")
        }
        catch {
          // A failing execution is only reported; overallGenFlag keeps the comparison result.
          case e: Exception => {
            // Only Exception subclasses are caught here. After a failed run the method goes on to
            // the end-of-test lines and the cleanup as usual, and the comparison result is left as
            // it was.
            println("######### ERROR in executing the SQL ########")
          }
        }
      }
      else {
        // With runSiQL false, this line is printed for every test whose counts matched. A test
        // with a count mismatch prints neither this line nor the execution messages.
        println("Not running the SQL")
      }
    }

    // Printed on every path that returns normally, including a count mismatch, so each start line
    // in the log has a matching end line.
    println("End of test: " + testName)
    // Each test's output in the log is enclosed between its start and end markers.
    println("==========================")
    // close the datasource
    sqlContext.sqlContext.clearCache()
    // The cleanup runs after the comparison and any execution, but it is not reached if
    // sqlContext.sql above throws, since nothing in this method catches that.
    sqlContext.close()

    // true only when the count and every string matched. main counts the false results and lists
    // their names in the summary.
    overallGenFlag
  }

  /**
   * Loads the test tables, runs every entry of testArray, then prints the regenerated testArray
   * source and a failure summary.
   */
  def main(origargs: Array[String]): Unit = {

    //
    // Parse the command line arguments
    //
    val options = new Options()
    // Both options take a value. When absent, -s falls back to localhost and -p to
    // ServerAddress.DEFAULT_PORT.
    options.addOption("s", true, "Server name/ip")
    options.addOption("p", true, "Server port")
    // An option given twice, or a value that begins with a dash, is handled by commons-cli parsing
    // rules, not by this code.
    val parser: CommandLineParser = new BasicParser()
    // BasicParser rejects unknown options with a ParseException. Arguments without a flag are left
    // in getArgs.
    val cmd = parser.parse(options, origargs)
    val targs = cmd.getArgs
    val hostArg = cmd.getOptionValue("s","localhost")

    // Server port
    val cmdlinePort = cmd.getOptionValue("p")
    // A non-numeric -p value throws NumberFormatException here.
    val port = (if (cmd.hasOption('p')) cmdlinePort.toInt else ServerAddress.DEFAULT_PORT)

    // Silences all log4j output so the println trace is readable.
    LogManager.getRootLogger.setLevel(Level.OFF)
    // Create a Scala Spark Context.
    val sc = new SparkContext(new SparkConf().setAppName("GenerateSiQLTests Test")
      .setMaster(Option(System.getenv("MASTER")).getOrElse("local[3]")))
    // Create the BluSpark Context

    val dbname = "SiQLMobileAdsDB"
    // The database name doubles as its ID
    val dbID = dbname
    val partitionsPerNode = 1
    // The one context built here is passed into every call to testSQLtoSiQL, and all of the tables
    // are registered on it.
    val sqlContext = new BluSparkSQLContext(sc, dbID, partitionsPerNode)
    // The database is opened before any loadBluTable call. Every table below is loaded through
    // this same opened context.
    sqlContext.openDatabase()

    // Load the table and register it as a temporary table within the BluSparkSqlContext
    println("Start of run with runSiQL flag = " + runSiQL)

    // Each table is registered under the name the test SQL uses in FROM. A missing registration
    // makes sqlContext.sql throw during analysis. testSQLtoSiQL does not catch that, so the whole
    // run stops.
    val ads = sqlContext.loadBluTable("Ads")
    // Each schema is printed before registration, which puts in the log the column names and types
    // that the expected strings use, such as categoryId and adId for Ads.
    println(ads.schema)
    // Ads is the table used by the SimpleTable, SimpleGB, MultipleGB and most Join and InsightDemo
    // entries.
    ads.registerTempTable("Ads")

    // Users is the other table in JoinTest1 to JoinTest12 and appears again in
    // InsightDemoTestCards.
    val users = sqlContext.loadBluTable("Users")
    println(users.schema)
    // Registered under Users, the name that the FROM clauses of the join tests use with alias B.
    users.registerTempTable("Users")

    // AdsShown supplies cost in JoinTest8 to JoinTest12, SelfJoinTest1 and most of the InsightDemo
    // queries.
    val adsshown = sqlContext.loadBluTable("AdsShown")
    println(adsshown.schema)
    // The name matches AdsShown in those FROM clauses; the queries refer to it through the aliases
    // ASh and ASH.
    adsshown.registerTempTable("AdsShown")

    // UserLocations is read by InsightDemoTest1, InsightDemoTest2 and InsightDemoTestCards.
    val userloc = sqlContext.loadBluTable("UserLocations")
    println(userloc.schema)
    userloc.registerTempTable("UserLocations")

    // UserInterests appears only in InsightDemoTestCards, which counts its rows with one of seven
    // cross-joined subqueries.
    val userints = sqlContext.loadBluTable("UserInterests")
    println(userints.schema)
    userints.registerTempTable("UserInterests")

    // Purchases supplies price in InsightDemoTest9q10, 11q12, 13q14 and 17, and adId in several
    // other InsightDemo joins.
    val purch = sqlContext.loadBluTable("Purchases")
    println(purch.schema)
    purch.registerTempTable("Purchases")

    // Stores is joined through storeId in InsightDemoTest16 to 18 and is also counted in
    // InsightDemoTestCards.
    val stores = sqlContext.loadBluTable("Stores")
    println(stores.schema)
    stores.registerTempTable("Stores")

    // T1 and T2 supply the typed columns c0 to c10 (I1 to I8, RE, DO, VS, DA, TS in the expected
    // text) used by the Type, DateTime, JoinPaylod and GroupbyConcat tests.
    val tab1 = sqlContext.loadBluTable("T1")
    // T1 is also self-joined under aliases, such as T1 as T2 in DateTimeTest5 and TypeTest4. Those
    // aliases are not the registered T2, so they resolve here.
    println(tab1.schema)
    tab1.registerTempTable("T1")

    // The registered T2 is read only where a FROM clause names T2 itself: JoinTest11, JoinTest13,
    // TypeInt1Test1, TypeInt1Test2 and JoinPaylodTest1.
    val tab2 = sqlContext.loadBluTable("T2")
    println(tab2.schema)
    tab2.registerTempTable("T2")

    println("Table list:")
    // Both listings are only printed. Nothing later reads tabList or tabListAndSchema, and the
    // tests do not depend on them.
    val tabList = sqlContext.listTables()
    tabList.foreach{ t =>
      println(t)
    }

    println("Table list and schema:")
    // Each element is printed with its own toString, one per line.
    val tabListAndSchema = sqlContext.listTablesAndSchemas()
    tabListAndSchema.foreach{ t =>
      println(t)
    }

    println("Config roller information:")
    // These configuration values are printed for the log only; no test reads them.
    println("hiveMetastoreUris:" + ConfigurationReader.hiveMetastoreURIS)
    println("groomedDir:" + ConfigurationReader.dataGroomedDir)
    println("rollerFrequency:" + ConfigurationReader.rollerFrequency)

    // Accumulates Scala source for a new testArray. It is printed at the end so the current output
    // can replace the expected strings.
    val arrayCreateString = StringBuilder.newBuilder
    // The header repeats the signature of testArray exactly, so the printed block can replace the
    // existing definition as it stands.
    arrayCreateString.append("def testArray : Array[(String, String,List[String])]= Array(\n")
    // Holds the run summary. Its heading is added first, so with no failures it prints the heading
    // alone.
    val outputResults = StringBuilder.newBuilder
    // Failing test names are appended below this heading in run order, one per line.
    outputResults.append("Results of RUN\n===============\n")

    // call test
    var count = 0
    // Counts false results from testSQLtoSiQL. It is printed next to testArray.length, which
    // counts all entries.
    var failedTests = 0
    // count tracks position so the last entry gets no trailing comma.
    testArray.foreach { testTuple => {
      // Incremented first, so count runs from 1 to testArray.length and equals the length exactly
      // on the last entry. Because testArray is a def, each reference, including testArray.length
      // below, evaluates the whole Array expression again; since every entry is constant, the
      // length is the same each time.
      count += 1
        // Name and SQL are emitted as their evaluated text, so concatenations such as " + 39 + "
        // come out folded into one literal.
        arrayCreateString.append("  (\""+testTuple._1+"\",\n")
        // The SQL goes through escape, which doubles backslashes before escaping double quotes; in
        // the reverse order, the backslash added in front of each quote would itself be doubled.
        // Example: the evaluated SQL of TypeTestString7 contains 'dd"ff', which escape turns back
        // into 'dd\"ff' for the emitted literal. The name on the line above is written without
        // escape.
        arrayCreateString.append("    \""+escape(testTuple._2)+"\",\n")
        arrayCreateString.append("      List(\n")
        // testSQLtoSiQL appends the list's strings between the "List(" written above and the ")"
        // written below.
        val sameSiQL = testSQLtoSiQL(sqlContext, testTuple._1, testTuple._2, testTuple._3, arrayCreateString)
        // The call does planning, comparison, optional execution and cleanup for this entry, so
        // its own log lines appear just before this result line.
        println("For test name: " + testTuple._1 + " test of SiQL is the same was found to be " + sameSiQL+"\n\n")
        // Only a false result counts as a failure. An exception thrown from testSQLtoSiQL is not
        // caught here; it ends the loop, and no regenerated array or summary is printed.
        if (sameSiQL == false) {
          failedTests += 1
          // The name goes into the summary with a newline, so each failure is on its own line.
          outputResults.append("Failed test: " + testTuple._1+"\n")
        }
        // Closes the List after the strings from testSQLtoSiQL. Those strings already end with a
        // newline, so the parenthesis starts on its own line.
        arrayCreateString.append("      )\n")
        // Every entry except the last closes with "),"; the last closes with ")" so the emitted
        // Array(...) is valid Scala.
        if (count < testArray.length) {
          // Example with three entries: the first two close with "),", and the third closes with
          // ")" through the else branch.
          arrayCreateString.append("  ),\n")
        }
        else {
          // Reached only once, for the final entry, when count equals testArray.length.
          arrayCreateString.append("  )\n")
        }
      }
    }
    // Closes the Array, completing the definition that the header opened.
    arrayCreateString.append(")\n")

    println("New expected result:")
    println("====================")
    // The regenerated definition is printed even when every test passed. It then carries the same
    // strings as testArray, apart from layout and the folding of concatenated SQL noted above.
    println(arrayCreateString)
    // The summary follows the regenerated array, so the failing names appear after the long block
    // of Scala source.
    println("\n====================\n\n\n"+outputResults.toString)
    println("\n\n===================\n")
    println("Number of tests to run = " + testArray.length)
    // Passing tests are the difference between these two totals. A run that stopped on an
    // exception never reaches these lines.
    println("Number of failed tests = " + failedTests)
  }
}
