package org.apache.spark.sql.bluspark

import org.apache.spark.sql.sources.PushDownSource
import org.apache.spark.sql.catalyst.rules._
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.types._
import org.apache.spark.sql.catalyst.util.DateTimeUtils
import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateExpression
import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateFunction
import org.apache.spark.sql.catalyst.expressions.aggregate.Count
import org.apache.spark.sql.catalyst.expressions.aggregate.Sum
import org.apache.spark.sql.catalyst.expressions.aggregate.Average
import org.apache.spark.sql.catalyst.expressions.aggregate.Max
import org.apache.spark.sql.catalyst.expressions.aggregate.Min
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.unsafe.types.CalendarInterval
import com.ibm.bluspark.datasource._

import scala.collection.mutable.ArrayBuffer
import scala.collection.mutable.ListBuffer

import com.ibm.bluspark.common.ConfigurationReader

/**
 * Rewrites supported subtrees bottom-up into SiQLSourceNode leaves. The id counter and degree are
 * mutable fields, so an instance must not be shared by concurrent callers.
 */
class GenerateSiQL extends Rule[LogicalPlan] with PredicateHelper {

  var nextId = 1 // for producing new names

  /**
   * Returns the current id and then bumps it, so two calls in one string give two different
   * numbers, e.g. 5 then 6.
   */
  def updateId(): Int = {
    val currId = nextId;
    nextId = nextId + 1
    return currId;
  }

  /**
   * Restarts numbering so the first table scan of each query is tsn_1.
   */
  def resetId() = {
    nextId = 1
  }

  /**
   * The default of -1 means no setDegree clause is emitted.
   */
  var parallelDegree = -1
  def setParallelDegree(degree: Int) = {
    parallelDegree = degree
  }
  /**
   * Example: degree 4 gives "\n{setDegree:4}\n". Zero or a negative degree gives an empty string.
   */
  def getParallelDegreeClause(): String = {
    // Custom degree is only valid if it's at least 1
    if (parallelDegree >= 1) "\n{setDegree:" + parallelDegree + "}\n" else ""
  }

  // Set this to true if we want the input/output columns inlined
  val addInlineCols: Boolean = true;

  /**
   * Only a plan whose root collapses into a single SiQLSourceNode yields query text; anything else
   * returns a single space.
   */
  def getSiQLString(plan: LogicalPlan, degree: Int): String = {

    // The id is reset before apply so the names in one query do not depend on earlier calls on
    // this instance.
    resetId()
    setParallelDegree(degree)

    val rootOfPlan = apply(plan) // call catalyst to get the root node

    // gets a string representation of the SiQL expression
    rootOfPlan match {
      case rootSiQLNode: SiQLSourceNode => {
        val siqlProperties = rootSiQLNode.siqlProperties
        val nameMap = siqlProperties.nameMap
        val innerPlan = rootSiQLNode.internalPlan
        val buildString = new StringBuilder
        // do a match on the internal plan and construct the siql string
        buildString.append(rootSiQLNode.partialSiQL)
        // if not adding the columns inline, then add it here - multiple times
        if (!addInlineCols) generateSiQLColumns(innerPlan.output, buildString, siqlProperties)
        buildString.append("{select ")
        // Passing false keeps bare attribute references, so every root output column is listed in
        // the select block.
        val newBuildString = generateSiQLExpressions(innerPlan.output, buildString, false, siqlProperties)
        newBuildString.append(" }")
        buildString.append("{end}")
        // Head text goes first because, when columns are not inlined, their definitions live in
        // the head and must come before any use.
        val outString = siqlProperties.getHeadString + buildString.toString
        if (ConfigurationReader.printSiQLQueryString) {
          println("Generated SiQL query:\n" + outString)
        }
        // This is logged even when the print flag is off.
        logInfo("Generated SiQL query:\n" + outString)
        outString
      }
      // A partly converted plan is not an error here; only GenerateSiQLException reaches the
      // companion's error text.
      case _ =>
        logDebug("Error found in GenerateSiQL")
        " "
    }
  }

  /**
   * transformUp rewrites children first. Every case except the scan needs its children to be
   * SiQLSourceNode already, so one unsupported operator stops pushdown for all of its ancestors.
   */
  def apply(plan: LogicalPlan): LogicalPlan = plan transformUp {
    // match the datasource with the PushDownSource trait
    // TODO: change this to match Blu Relations - that way this rule will only fire for BLU tables
    case l @ LogicalRelation(t: PushDownSource, _, _) => {
      // Update the SiQL partial string
      val siqlProperties = new GenerateSiQLProperties
      val nameMap = siqlProperties.nameMap
      // A PushDownSource that is not a BluRelation throws ClassCastException here.
      val bluRelation = t.asInstanceOf[BluRelation]
      val buildString = new StringBuilder
      // TODO: get column information through the catalog
      // TODO: need to handle multiple tsns 
      // TODO: Interim solution, need to add column info
      val tsnName = "tsn_" + updateId
      // Example: degree 4 and table T give "\n{setDegree:4}\n{ tsn_1!I4:= from:T } ". The degree
      // clause is repeated before every scan, including each side of a join.
      val tableGenSiQL = getParallelDegreeClause + "{ " + tsnName + "!I4:= from:%s } ".format(bluRelation.table)
      buildString.append(tableGenSiQL)

      // When columns are inlined, the scan text travels in partialSiQL. Otherwise it moves to the
      // head and partialSiQL stays empty.
      val genSiQL = if (addInlineCols) {
        // There is no requirement to re-produce the columns at the outermost level
        buildString.toString
      } else {
        siqlProperties.addToHead(buildString)
        ""
      }

      // register the columns with the table scan name
      l.output.foreach { col =>
        // The column name is left empty on purpose. The column definition is emitted only at the
        // first use, by generateSiQLColumns or generateSiQLAttributeReference.
        nameMap(col.exprId.id) = (tsnName, "") //generate a new variable when we know that we will use it
      }
      // we create our own node here to capture the information that we need
      SiQLSourceNode(t, genSiQL, siqlProperties, l)
    }
    // The child's properties object is reused, so bindings made while translating the condition
    // stay visible to later operators.
    case f @ Filter(condition, node @ SiQLSourceNode(pds, childSiQL, childSiqlProperties, internalPlan)) => {
      val childNameMap = childSiqlProperties.nameMap
      val buildString = new StringBuilder
      buildString.append(childSiQL)
      val filterGenSiQL = "{ filter " + generateSiQLPerExpression(condition, childSiqlProperties) + " }"
      buildString.append(filterGenSiQL)
      val genSiQL = buildString.toString
      // TODO: clean up names that are no longer needed
      SiQLSourceNode(pds, genSiQL, childSiqlProperties, f)
    }
    case p @ Project(projectList, node @ SiQLSourceNode(pds, childSiQL, childSiqlProperties, internalPlan)) => {
      val childNameMap = childSiqlProperties.nameMap
      val buildString = new StringBuilder
      buildString.append(childSiQL)
      // Passing true skips plain column references, which need no new tag; only computed
      // expressions such as aliases add text.
      val newBuildString = generateSiQLExpressions(projectList, buildString, true, childSiqlProperties) // we will ignore the projections that only pull out columns
      val genSiQL = newBuildString.toString
      // TODO: clean up names that are no longer needed
      SiQLSourceNode(pds, genSiQL, childSiqlProperties, p)
    }
    case j @ Join(left, right, joinType, condition) if ((left.isInstanceOf[SiQLSourceNode]) && ((right.isInstanceOf[SiQLSourceNode]))) => {
      // Option.get means a join without a condition throws here, so only joins with a condition
      // can be sent to this rule.
      val joinCondition = condition.get 
      val SiQLSourceNode(pds1, leftSiQL, leftSiqlProperties, leftInternalPlan) = left
      val SiQLSourceNode(pds2, rightSiQL, rightSiqlProperties, rightInternalPlan) = right
      val leftNameMap = leftSiqlProperties.nameMap
      val rightNameMap = rightSiqlProperties.nameMap
      // make sure we pull out all the join columns used by the left and right sides of the tree in the head string
      // TODO: this is a bit of a hack - this will bring in additional string that we may not need, but we will fix this later on with the pruning
      val leftBuildString = new StringBuilder
      leftBuildString.append(leftSiQL)
      // Every output column of each side gets a name here. generateSiQLForJoin later reads
      // nameMap(id) for these columns and would throw NoSuchElementException for an unnamed one.
      generateSiQLColumns(left.output, leftBuildString, leftSiqlProperties)
      val rightBuildString = new StringBuilder
      rightBuildString.append(rightSiQL)
      generateSiQLColumns(right.output, rightBuildString, rightSiqlProperties)
      // Update to the left and right siql
      val newLeftStr = leftSiqlProperties.getHeadString + leftBuildString.toString
      val newRightStr = rightSiqlProperties.getHeadString + rightBuildString.toString
      leftBuildString.clear
      rightBuildString.clear
      leftSiqlProperties.clearStrings
      rightSiqlProperties.clearStrings

      // choose to add columns to head block - or inline - make this code switch later on..
      if (addInlineCols) {
        leftBuildString.append(newLeftStr)
        rightBuildString.append(newRightStr)
      } else {
        leftSiqlProperties.addToHead(newLeftStr)
        rightSiqlProperties.addToHead(newRightStr)
      }

      // the sides are passed swapped: the hash table is built on the right input
      val genSiQL = generateSiQLForJoin(j, joinCondition, right, left, rightBuildString, leftBuildString, rightSiqlProperties, leftSiqlProperties)
      // clean up - TODO: need to clean this up later after we give enough time for the spark side to construct its strings for debugging
      leftSiqlProperties.addToNameMapAndClearStrings(rightNameMap)
      // should construct a new leftSiqlProperties - hash join builds on the right
      SiQLSourceNode(pds1, genSiQL, leftSiqlProperties, j)
    }

    // Child columns are defined before the group block so that grouping keys and aggregate
    // arguments already have tags.
    case a @ Aggregate(groupingExpressions: Seq[Expression], aggregateExpressions: Seq[NamedExpression], node @ SiQLSourceNode(pds, childSiQL, childSiqlProperties, internalPlan)) => {
      val childNameMap = childSiqlProperties.nameMap
      val buildString = new StringBuilder
      buildString.append(childSiQL)
      generateSiQLColumns(node.output, buildString, childSiqlProperties)
      // Head first, for the same ordering reason as in the join case.
      val newChildStr = childSiqlProperties.getHeadString + buildString.toString
      buildString.clear
      childSiqlProperties.clearStrings

      if (addInlineCols) {
        buildString.append(newChildStr)
      } else {
        childSiqlProperties.addToHead(newChildStr)
      }

      val newBuildString = generateSiQLPushedDownAggregate(a, buildString, false, childSiqlProperties) // we will ignore the projections that only pull out columns
      val genSiQL = newBuildString.toString
      SiQLSourceNode(pds, genSiQL, childSiqlProperties, a)
    }

    // TODO: this is just a hack to get simple union statements pushed down without push down of the projections and filters <- fix in future
    case u @ Union(SiQLSourceNode(pds1, leftSiQL, leftSiqlProperties, leftInternalPlan) :: SiQLSourceNode(pds2, rightSiQL, rightSiqlProperties, rightInternalPlan) :: Nil) =>
      val leftNameMap = leftSiqlProperties.nameMap
      val rightNameMap = rightSiqlProperties.nameMap
      leftSiqlProperties.addToNameMapAndClearStrings(rightNameMap)
      // TODO: may need to add the right side to the left node as well
      SiQLSourceNode(pds1, leftSiQL + rightSiQL, leftSiqlProperties, u)

    // TODO: this is just a hack to get simple intersect statements pushed down without push down of the projections and filters <- fix in future
    case i @ Intersect(left, right) if (left.isInstanceOf[SiQLSourceNode] && right.isInstanceOf[SiQLSourceNode]) =>
      val SiQLSourceNode(pds1, leftSiQL, leftSiqlProperties, leftInternalPlan) = left
      val SiQLSourceNode(pds2, rightSiQL, rightSiqlProperties, rightInternalPlan) = right
      val leftNameMap = leftSiqlProperties.nameMap
      val rightNameMap = rightSiqlProperties.nameMap
      leftSiqlProperties.addToNameMapAndClearStrings(rightNameMap)
      // TODO: may need to add the right side to the left node as well
      SiQLSourceNode(pds1, leftSiQL + rightSiQL, leftSiqlProperties, i)

    // TODO: this is just a hack to get simple except statements pushed down without push down of the projections and filters <- fix in future
    case e @ Except(left, right) if (left.isInstanceOf[SiQLSourceNode] && right.isInstanceOf[SiQLSourceNode]) =>
      val SiQLSourceNode(pds1, leftSiQL, leftSiqlProperties, leftInternalPlan) = left
      val SiQLSourceNode(pds2, rightSiQL, rightSiqlProperties, rightInternalPlan) = right
      val leftNameMap = leftSiqlProperties.nameMap
      val rightNameMap = rightSiqlProperties.nameMap
      leftSiqlProperties.addToNameMapAndClearStrings(rightNameMap)
      // TODO: may need to add the right side to the left node as well
      SiQLSourceNode(pds1, leftSiQL + rightSiQL, leftSiqlProperties, e)

    // TODO: this is just a hack to get simple limit/sort statements pushed down without push down of the projections and filters <- fix in future
    case sl @ LocalLimit(limitExpr: Expression, node @ SiQLSourceNode(pds, childSiQL, childSiqlProperties, internalPlan)) => {
      val childNameMap = childSiqlProperties.nameMap
      SiQLSourceNode(pds, childSiQL, childSiqlProperties, sl)
    }

    case sort @ Sort(order: Seq[SortOrder], global: Boolean, node @ SiQLSourceNode(pds, childSiQL, childSiqlProperties, internalPlan)) => {
      val childNameMap = childSiqlProperties.nameMap
      SiQLSourceNode(pds, childSiQL, childSiqlProperties, sort)
    }

    case w @ Window(windowExpressions: Seq[NamedExpression], partitionSpec: Seq[Expression], orderSpec: Seq[SortOrder], node @ SiQLSourceNode(pds, childSiQL, childSiqlProperties, internalPlan)) => {
      val childNameMap = childSiqlProperties.nameMap
      SiQLSourceNode(pds, childSiQL, childSiqlProperties, w)
    }

  }

  // this function updates the namemap only when the mapping does not exist in the namemap
  def generateSiQLColumns(outputSet: Seq[Attribute], buildString: StringBuilder, siqlProperties: GenerateSiQLProperties, makeReorder: Boolean = true): StringBuilder = {
    // Emits a definition only for a column whose scan tag is known and that has no name yet, so a
    // second call on the same columns adds nothing. A column missing from the map is stored as
    // ("", name) and produces no text.
    val nameMap = siqlProperties.nameMap
    var newOutputSet = outputSet
    if (makeReorder)
      // Sorting by exprId.id makes the emitted order independent of attribute order: ids 7 and 3
      // emit 3 first.
      newOutputSet = outputSet.sortWith(_.exprId.id < _.exprId.id) // make sure that the columns are generated in some order
    newOutputSet.foreach({ outputCol =>
     val exprId = outputCol.exprId.id
     // Example: qualifiedName "t.a" with id 5 gives "t.a_5", then "t_a_5".
     val newName = outputCol.qualifiedName + "_" + outputCol.exprId.id
     val newSiQLName = newName.replace('.', '_') // replace the dot with an underscore
      if (!nameMap.contains(exprId))
        nameMap(exprId) = ("", "") // do not know where this node is yet
      if (nameMap(exprId)._2 == "") {
        nameMap(exprId) = (nameMap(exprId)._1, newSiQLName)
        if (nameMap(exprId)._1 != "") { // do not add the SiQL column string if we do not have the tsn name
          val tsnName = nameMap(exprId)._1
          // Example: "{ t_a_5!I4:= col:a tsn_1 }".
          val genSiQL = "{ " + newSiQLName + "!" + getSiQLType(outputCol.dataType) + ":= col:" + outputCol.name + " " + tsnName + " }"
          if (addInlineCols)
            buildString.append(genSiQL)
          else
            siqlProperties.addToHead(genSiQL)
        }
      }
    })
    return buildString
  }

  /**
   * Decimal maps to DE with no precision or scale. Element and value types recurse, and [NN] marks
   * non-nullable contents: ArrayType(IntegerType, false) gives "AR(I4[NN])", MapType(StringType,
   * LongType, true) gives "MA(VS,I8)". Any other type throws and aborts the whole query.
   */
  def getSiQLType(dataType: DataType): String = {
    dataType match {
      case BooleanType => "BO"
      case ByteType => "I1"
      case ShortType => "I2"
      case IntegerType => "I4"
      case LongType => "I8"
      case DoubleType => "DO"
      case dec: DecimalType => "DE"
      case FloatType => "RE"
      case DateType => "DA"
      case TimestampType => "TS"
      case StringType => "VS"
      case ArrayType(elementType, nullable) =>
        val nullString = if (nullable) "" else "[NN]"
        "AR(" + (getSiQLType(elementType)) + (nullString) + ")"
      case MapType(keyType, elementType, nullable) =>
        val nullString = if (nullable) "" else "[NN]"
        "MA(" + (getSiQLType(keyType)) + "," + (getSiQLType(elementType)) + (nullString) + ")"
      case default => {
        throw new GenerateSiQLException("unsupported datatype type")
      }
    }
  }

  /**
   * Always rebinds the output column with an empty scan tag. I8 and DO columns, or any column when
   * recastString is null, keep their own type. Other types come out of the group block as I8 and
   * are cast back afterwards. Example: int column t.k with id 9 returns "t_k_9_temp!I8", appends
   * "{ t_k_9I4!I4:= cast t_k_9_temp }" and leaves the map at t_k_9I4.
   */
  def generateSiQLResultColRef(e: Expression, recastString: StringBuilder, siqlProperties: GenerateSiQLProperties): String = {
    val nameMap = siqlProperties.nameMap
    e match {
      case a @ AttributeReference(name, dataType, nullable, metadata) => {
        val newName = a.qualifiedName + "_" + a.exprId.id
        val exprId = a.exprId.id
        val newTempSiQLName = newName.replace('.', '_')
        // Need to check the valid range of values only if we have a shot of using the column in a partition by statement
        val typeStr = getSiQLType(a.dataType)
        // This I8/DO test must stay in step with the aggregate input casts, which pass only Long
        // and Double grouping keys through uncast.
        if ((typeStr == "I8" || typeStr == "DO") || (recastString == null))
          if (nameMap.contains(exprId) && nameMap(exprId)._2 != "")
            // The _gb suffix keeps the group output distinct from the tag the same exprId already
            // has as an input column.
            nameMap(exprId) = ("", newTempSiQLName + "_gb") // When we have a column ref that already has a mapping
          else
            nameMap(exprId) = ("", newTempSiQLName)
        else
          nameMap(exprId) = ("", newTempSiQLName + "_temp") // This is becuase we will partition only by long/double type columns
        val newSiQLName = nameMap(exprId)._2
        if ((typeStr == "I8" || typeStr == "DO") || (recastString == null))
          newSiQLName + "!" + typeStr
        else {
          val recastName = newTempSiQLName + typeStr
          nameMap(exprId) = ("", recastName)
          val castStr = "{ " + recastName + "!" + typeStr + ":= cast " + newSiQLName + " }"
          recastString.append(castStr)
          newSiQLName + "!I8"
        }
      }
      case default => throw new GenerateSiQLException("expects an attribute reference")
    }
  }

  /**
   * The letter case is significant: M is max and m is min. The distinct flag is not looked at
   * here; supportExpression rejects distinct aggregates beforehand.
   */
  def getSiQLFunctionSymbol(aggExpr: Expression): String = {
    aggExpr match {
      case a @ AggregateExpression(aggFn, mode, isDistinct, _) => {
        aggFn match {
          case s @ Sum(child) => "s"
          case avg @ Average(child) => "a"
          case c @ Count(e) => "c"
          case max @ Max(child) => "M"
          case min @ Min(child) => "m"
          case default => throw new GenerateSiQLException("expects an aggregate function clause and we did not have one that matches")
        }
      }
      case Alias(child, name) => getSiQLFunctionSymbol(child)
      case default => throw new GenerateSiQLException("expects an aggregate function clause")
    }
  }

  /**
   * Count's arguments are translated one by one and joined with ", ". Anything that is not an
   * aggregate, such as a grouping key, is translated as a plain expression.
   */
  def generateSiQLAggregateArg(e: Expression, siqlProperties: GenerateSiQLProperties): String = {
    val nameMap = siqlProperties.nameMap
    e match {
      case Alias(child, name) => generateSiQLAggregateArg(child, siqlProperties)
      case a @ AggregateExpression(aggFn, mode, isDistinct, _) => {
        aggFn match {
          case s @ Sum(child) => generateSiQLPerExpression(s.child, siqlProperties)
          case avg @ Average(child) => generateSiQLPerExpression(avg.child, siqlProperties)
          case c @ Count(e) =>
            val children = c.children
            val argStrings = new StringBuilder
            var i = 0
            for (arg <- children) {
              val argSiQL = generateSiQLPerExpression(arg, siqlProperties)
              argStrings.append(argSiQL)
              if (i < (children.length - 1))
                argStrings.append(", ")
              i = i + 1
            }
            argStrings.toString
          case max @ Max(child) => generateSiQLPerExpression(max.child, siqlProperties)
          case min @ Min(child) => generateSiQLPerExpression(min.child, siqlProperties)
          case default => throw new GenerateSiQLException("expects an aggregate function clause and we did not have one")
        }
      }
      case default =>
        generateSiQLPerExpression(default, siqlProperties)
    }
  }

  // TODO: may need to add the output name map into this function - or give back the name map to the calling function
  def generateSiQLPushedDownAggregate(bluPlan: LogicalPlan,
                                      buildString: StringBuilder,
    /* unused argument */ ignoreOnlyAttr: Boolean, siqlProperties: GenerateSiQLProperties): StringBuilder = {
    // Builds "{<outputs>:= group:P1|K<n>|A<symbols> <inputs>}" plus any cast-back blocks. The
    // first groupingExpressions.size aggregate expressions are taken to be the grouping keys, in
    // order; the code relies on that position and not on matching names.
    val nameMap = siqlProperties.nameMap
    val aggPlan = bluPlan.asInstanceOf[Aggregate]
    val aggArgs = new StringBuilder
    val lhsCols = new StringBuilder
    val inputCols = new StringBuilder
    val keyColumns = new StringBuilder
    
    var concatedKey = new StringBuilder
    var useConcat = false

    // TODO: check that the input data types are supported by the remote host
    // TODO: need to catch and throw an exception if there are more than X number of key columns

    // Walk the lists of output expressions and choose name bindings for scala-generated names
    // and generate and emit SiQL expressions for output to self-describing tags
    // based on all inputs, outputs and groupBy declarations

    assume(aggPlan.aggregateExpressions.size - aggPlan.groupingExpressions.size >= 0,
      "inconsistent number of input arguments")

    // Do a check for too many key columns across all group by columns
    var keyColumnCount = 1
    // With one key of type Long, Int, Short, Byte or Double, the key is grouped directly.
    // Two or more keys, or a single key of another type, are concatenated into one VS key.
    // Example: (a:Int) stays direct; (a:Int, b:Int), (s:String) or (f:Float) is concatenated
    // (a direct key other than Double is cast to I8, which would drop a Float's fraction).
    for (outputExp <- aggPlan.groupingExpressions) {
      if (keyColumnCount > 1) {
        useConcat = true
      } else {
        if (outputExp.dataType != LongType &&
          outputExp.dataType != IntegerType &&
          outputExp.dataType != ShortType &&
          outputExp.dataType != ByteType &&
          outputExp.dataType != DoubleType) {
          useConcat = true
        }
      }
      keyColumnCount = keyColumnCount + 1
    }
        
    // With no grouping keys the K part is left out, e.g. "group:P1|As". Concatenation always
    // declares K1, even for three keys.
    aggArgs.append(":= group:P1")
    if (aggPlan.groupingExpressions.size > 0)
      if (useConcat) {
        aggArgs.append("|K1") // always reduce to one key column if we have to concat the columns
      } else
        aggArgs.append("|K" + aggPlan.groupingExpressions.size)
    var aggColPosition: Int = 0
    for (outputExp <- aggPlan.aggregateExpressions) {
      if (aggColPosition < aggPlan.groupingExpressions.size) {
        
        if (useConcat) {
          keyColumns.append(generateSiQLAggregateArg(outputExp, siqlProperties))
          // The key name is built from the key ids: ids 4 and 7 give "ck_4_7" and the input "{
          // tmp_ck_4_7!VS:= <a><b> concat:tag_ck_4_7} ".
          if (concatedKey.size == 0) {
            concatedKey.append("ck")
          }
          concatedKey.append("_" + outputExp.exprId.id)
          if (aggColPosition + 1 == aggPlan.groupingExpressions.size) {
            //last key column
            assert(inputCols.isEmpty) // must be empty at this point
            //use a concat function here instead
            inputCols.append("{ tmp_" + concatedKey.toString +
              "!VS:= " + keyColumns.toString + " concat:tag_" + concatedKey.toString + "} ")            
          }
        } else {

          // Keys other than Long and Double are cast to I8 under tmp_<id>. This is what makes the
          // cast-back in generateSiQLResultColRef necessary.
          if (outputExp.dataType != LongType) {
            if (outputExp.dataType != DoubleType) {
              // all types that can be cast into a LongType will be cast here
              inputCols.append("{ tmp_" + outputExp.exprId.id + "!I8:= cast ")
              inputCols.append(generateSiQLAggregateArg(outputExp, siqlProperties))
              inputCols.append("}")
            } else
              inputCols.append(generateSiQLAggregateArg(outputExp, siqlProperties))
          } else
            inputCols.append(generateSiQLAggregateArg(outputExp, siqlProperties))
        }

      } else // aggPlan.aggregateExpression.size > aggPlan.groupingExpressions
      {
        // "|A" is written once before the first aggregate and the symbols follow with no
        // separator: sum then max gives "|AsM".
        if ((aggColPosition == aggPlan.groupingExpressions.size))
          aggArgs.append("|A")
        val aggsym = getSiQLFunctionSymbol(outputExp)
        aggArgs.append(aggsym)
        inputCols.append(generateSiQLAggregateArg(outputExp, siqlProperties))
      }
      aggColPosition = aggColPosition + 1
    }
    
    
    // Now generate the left hand sides of assignment
    if (useConcat) {
       if (concatedKey.isEmpty)
        lhsCols.append("{")
      else
        // The concatenated key opens the output list, e.g. "{ck_4_7!VS". The grouping outputs are
        // recovered later by unconcat.
        lhsCols.append("{" + concatedKey.toString + "!VS")
      //omit the key columns in the result set - will match against null column references
      //always include the aggregation output
      var LHScolPosition: Int = 0
      for (outputExp <- aggPlan.output) {
        if (LHScolPosition >= aggPlan.groupingExpressions.size) {
          // A comma goes before every aggregate output because the key already opened the list.
          if ((LHScolPosition > aggPlan.groupingExpressions.size) || (aggPlan.groupingExpressions.size > 0))
            lhsCols.append(",")
          lhsCols.append(generateSiQLResultColRef(outputExp, null, siqlProperties))
        }
        LHScolPosition = LHScolPosition + 1
      }
      var colPosition: Int = 0
      var unconcatedKey = new StringBuilder
      // Splits the key back into the grouping output names: "{ <k1>,<k2>:= ck_4_7
      // unconcat:tag_ck_4_7 }". A null recast keeps their types as they are.
      if (concatedKey.size > 0) {
        unconcatedKey.append("{ ")
        for (oc <- aggPlan.output) {
          // get the column mappings for the output
          if (colPosition < aggPlan.groupingExpressions.size) {
            if (colPosition > 0) unconcatedKey.append(",")
            unconcatedKey.append(generateSiQLResultColRef(oc, null, siqlProperties))
          }
          colPosition = colPosition + 1
        }
        //add the unconcat netezza unfunc call
        unconcatedKey.append(":= " + concatedKey.toString + " unconcat:tag_" + concatedKey.toString + " }")      
        
      }
      buildString.append(lhsCols)
      buildString.append(aggArgs.toString + " ")
      // The order is outputs, group arguments, inputs, the closing brace, and then the unconcat
      // block, which reads the group result.
      buildString.append(inputCols.toString + "}")
      buildString.append(unconcatedKey)
      
    } else {
      

      // Only grouping outputs get the recast builder. The casts are appended after the group block
      // so they operate on its results.
      val recastString = new StringBuilder;

      var LHScolPosition: Int = 0
      for (outputExp <- aggPlan.output)
        {
          if (!lhsCols.isEmpty)
            lhsCols.append(",")
          else lhsCols.append("{")
          if (LHScolPosition < aggPlan.groupingExpressions.size) {
            lhsCols.append(generateSiQLResultColRef(outputExp, recastString, siqlProperties)) // Weill do a recast on the group by columns
          } else
            lhsCols.append(generateSiQLResultColRef(outputExp, null, siqlProperties))
          LHScolPosition = LHScolPosition + 1
        }
      buildString.append(lhsCols)
      buildString.append(aggArgs.toString + " ")
      buildString.append(inputCols.toString + "}" + recastString.toString)
    }
    
    buildString
  }

  // Node location of output ignored if ignoreOnlyAttr is set, because otherwise we
  // should be able to use the tags assigned at the local expression level when we
  // invoke generateSiQLPerExpression on the top table
  def generateSiQLExpressions(outputSet: Seq[Expression],
                              buildString: StringBuilder,
                              ignoreOnlyAttr: Boolean, siqlProperties: GenerateSiQLProperties): StringBuilder = {
    val nameMap = siqlProperties.nameMap
    outputSet.foreach({ outputExp =>
      // With ignoreOnlyAttr true, bare column references are skipped; every other expression is
      // always translated.
      if (!(ignoreOnlyAttr && outputExp.isInstanceOf[AttributeReference]))
        buildString.append(generateSiQLPerExpression(outputExp, siqlProperties))
    })
    return buildString
  }

  private def generateSiQLAttributeReference(attrRef: AttributeReference, name: String, dataType: DataType, nullable: Boolean,
                                             siqlProperties: GenerateSiQLProperties): String = {
    // The first use of a column whose scan tag is known returns its full definition inline, or
    // pushes it to the head and returns the name. Later uses return " name ". A column missing
    // from the map is bound with no scan tag and returned as a bare name without a definition.
    val nameMap = siqlProperties.nameMap
    val newName = attrRef.qualifiedName + "_" + attrRef.exprId.id
    val exprId = attrRef.exprId.id
    val newSiQLName = newName.replace('.', '_') // replace the dot with an underscore
    if (!nameMap.contains(exprId))
      nameMap(exprId) = ("", newSiQLName) // do not know where this node is yet
    if (nameMap(exprId)._2 == "") {
      nameMap(exprId) = (nameMap(exprId)._1, newSiQLName)
      if (nameMap(exprId)._1 == "") { // we do not have the tsn name
        return " " + newSiQLName + " " // we will build this SiQL expression later
      } else {
        val tsnName = nameMap(exprId)._1
        val genSiQL =
          "{ " + newSiQLName + "!" + getSiQLType(dataType) + ":= col:" + name + " " + tsnName + " }"
        if (addInlineCols) {
          return genSiQL
        } else {
          siqlProperties.addToHead(genSiQL)
          return " " + newSiQLName + " "
        }
      }
    } else { // we previously mapped this column
      val newMappedName = nameMap(exprId)._2
      return " " + newMappedName + " "
    }
  }

  //TODO: for unsupported expressions used within aggregates, we need to differentiate between the cases when a column is
  // used in a pushed down expression and a column is used for a java/scala udf - potentially using a special function to
  // ship off blocked data back to spark and then reconstructing the tuples (for java/scala udfs) and columns (for pushed down udfs)
  private def generateSiQLPerExpression(e: Expression, siqlProperties: GenerateSiQLProperties): String = {
    // Each supported expression becomes a SiQL fragment, and every fresh temporary calls updateId.
    // Unsupported expressions throw, which the companion turns into its error text.
    val nameMap = siqlProperties.nameMap
    // Case-match on expression to identify SiQL feature to map it to if any
    e match {
      //    {tag!TY:= cast tag}
      //    {tag!TY:= value}
      //    {tag!TY:= from:TAG}
      //    {tag!TY:= col:COLNAME TABLETAG}
      //    | abs
      //    | acos
      //    | add
      //    | add_days
      //    | add_months
      //    | add_seconds
      //    | aggcount
      //    | aggfirst
      //    | aggintersect
      //    | aggkurtosis
      //    | aggmax
      //    | aggmin
      //    | aggskew
      //    | aggstddev
      //    | aggstddevp
      //    | aggsum
      //    | aggunion
      //    | aggvariance
      //    | aggvariancep
      //   {CASEPRED CASETREE} -- CASEPRED is optional on surface syntax
      //    | ceil
      //    | concat
      //    | cosh
      //    | coth
      //    | count
      //    | date
      //    | datediff_days
      //    | datediff_months
      //    | datediff_years
      //   {offset! := denserank over(partition by P order by O)}
      //    | div
      //    | exists
      //    | expr
      //    | extract_day
      //    | extract_dayofweek
      //    | extract_hour
      //    | extract_minute
      //    | extract_month
      //    | extract_second
      //    | extract_week
      //    | extract_year
      //    | floor
      //    | from_unixtime
      //    | func_day
      //    | func_dayofweek
      //    | func_dayofyear
      //    | func_hour
      //    | func_minute
      //    | func_month
      //    | func_second
      //    | func_week
      //    | func_year
      //    | in
      //    | isnull
      //    | leading
      //    | left
      //    | length
      //    | listagg
      //    | ln
      //    | log
      //    | lookupDV
      //    | lookupHT
      //   {ROWLABEL OUT := rowNum over(partition by P order by O)}
      //    | lower
      //    | lpad
      //    | ltrim
      //    | madlib
      //    | matchCoord
      //    | mod
      //    | monthsBetween
      //    | mul
      //    | nestLoop
      //   {ROWLABEL OUT := denserank over(partition by P order by O)}
      //   {OFFSET OUT := rowNum over(partition by P order by O)}
      //    | pmod
      //    | power
      //    | regex
      //    | regexAny
      //    | regexFirst
      //    | replace
      //    | reverse
      //    | right
      //    | round
      //    | rows
      //    | rpad
      //    | rtrim
      //    | scalarMax
      //    | scalarMin
      //    | sign
      //    | sinh
      //    | sqrt
      //    | stdrandom
      //    | string
      //    | sub
      //    | sub_days
      //    | sub_months
      //    | sub_seconds
      //    | substring
      //    | tagnest
      //   {tag! := table!column over(partition by P order by O)}
      //    | tanh
      //    | to_date
      //    | to_time
      //    | to_timestamp
      //    | top
      //    | translate
      //    | trailing
      //    | trim
      //    | trunc
      //    | upper
      //    | uuid
      //    | writeTS
      //                                                    --(Expression)
      //    + Unary Arithmetic Expressions                  --> sign function
      //    + Binary Arithmetic Expressions                 --> basic binary operations
      //    + Time/Date Expressions                         --> time interval additions/subtractions, etc
      //    + Unary Logical Expressions                     --> NOT
      //    + Binary Logical Expressions                    --> AND, OR
      //    + Aggregate Expressions                         --> COUNT, AVG, SUM, STDDEV, ...etc
      //    + BinaryComparison Expressions                  --> LT, LTE, EQ, NEQ, GT, GTE
      //    + StringRegexExpression Expressions             --> regular expressions
      //    + String Expressions                            --> SUBSTRING
      //    + CASE Expressions                              --> CASEPRED CASETREE
      //    + Cast Expression                               --> cast:TYPE
      //    + Literals                                      --> value:CONSTANT
      //    + NamedExpression                               --> An attribute that is named
      //    + Scalar Functions                              --> scalarMin, scalarMax
      //    + Multiple Argument Functions                   --> MADLIB external call, UUID
      //    + Aggregation Functions -- added separately?
      //    + ROLLUP/CUBE Expressions -- need to add separately
      //    + Ranking/Window Expressions: {OFF := OP over (partition by P order by O) } --> window_expression (rank, dense_rank, row_number), agg_window_frame (over col...)
      //    

      case And(leftExp, rightExp) => {
        val leftSiQL = generateSiQLPerExpression(leftExp, siqlProperties)
        val rightSiQL = generateSiQLPerExpression(rightExp, siqlProperties)
        "{ " + leftSiQL + " and " + rightSiQL + " } "
      }

      case Or(leftExp, rightExp) => {
        val leftSiQL = generateSiQLPerExpression(leftExp, siqlProperties)
        val rightSiQL = generateSiQLPerExpression(rightExp, siqlProperties)
        "{ " + leftSiQL + " or " + rightSiQL + " } "
      }

      case EqualTo(leftExp, rightExp) => {
        val leftSiQL = generateSiQLPerExpression(leftExp, siqlProperties)
        val rightSiQL = generateSiQLPerExpression(rightExp, siqlProperties)
        "{ " + leftSiQL + " == " + rightSiQL + " } "
      }

      // Pmod is written with "%", the same symbol Remainder gets from op.symbol.
      case Pmod(leftExp, rightExp) => {
        val leftSiQL = generateSiQLPerExpression(leftExp, siqlProperties)
        val rightSiQL = generateSiQLPerExpression(rightExp, siqlProperties)
        "{ " + leftSiQL + " % " + rightSiQL + " } "
      }

      // The interval operand is a calendar interval literal rendered as "<n>|months " or
      // "<n>|microseconds ", e.g. "duration:3|months <start>". TimeSub puts "-" in front of the
      // count.
      case TimeAdd(start, interval) => {
        val childSiQL = generateSiQLPerExpression(start, siqlProperties)
        val intervalSiQL = generateSiQLPerExpression(interval, siqlProperties)
        "{ " + "_temp_" + updateId + "!" + getSiQLType(e.dataType) + ":= duration:" + (intervalSiQL) + " " + (childSiQL) + " } "
      }

      case TimeSub(start, interval) => {
        val childSiQL = generateSiQLPerExpression(start, siqlProperties)
        val intervalSiQL = generateSiQLPerExpression(interval, siqlProperties)
        "{ " + "_temp_" + updateId + "!" + getSiQLType(e.dataType) + ":= duration:-" + (intervalSiQL) + " " + (childSiQL) + " } "
      }

      // The day count must be a literal, otherwise createDurationExpression throws: date_add(d, 7)
      // gives "{ _temp_N!DA:= duration:7|days <d> } ".
      case DateAdd(startDate, days) => {
        val returnTuple = createDurationExpression(e, "", false, startDate, days, siqlProperties, siqlProperties)
        returnTuple._2
      }

      case DateSub(startDate, days) => {
        val returnTuple = createDurationExpression(e, "-", false, startDate, days, siqlProperties, siqlProperties)
        returnTuple._2
      }

      case Substring(str, pos, len) => {
        val children = Seq(str, pos, len)
        // The function name takes its temp id before the children are translated, so the result
        // tag always has a lower number than any temp inside the arguments.
        val returnTuple = createMultiArgumentFunction("_temp_" + updateId + "!VS:= substring ", children, false, true, siqlProperties, siqlProperties)
        returnTuple._2

      }

      // Nested two-argument calls: a, b, c give "{ scalarMax a { scalarMax b c }}", and one child
      // gives just "a ".
      case Greatest(children) => {
        val returnTuple = createMultiArgumentFunction("scalarMax", children, false, false, siqlProperties, siqlProperties)
        returnTuple._2
      }

      case Least(children) => {
        val returnTuple = createMultiArgumentFunction("scalarMin", children, false, false, siqlProperties, siqlProperties)
        returnTuple._2
      }

      // And, Or, EqualTo and Pmod are binary operators too and must stay above this case. Any
      // other binary operator yields " " here instead of throwing.
      case op @ BinaryOperator(left, right) => op match {
        case LessThan(_, _) | LessThanOrEqual(_, _) |
          GreaterThan(_, _) | GreaterThanOrEqual(_, _) |
          Add(_, _) | Subtract(_, _) |
          Multiply(_, _) | Divide(_, _) |
          Remainder(_, _) =>
          val leftSiQL = generateSiQLPerExpression(left, siqlProperties)
          val rightSiQL = generateSiQLPerExpression(right, siqlProperties)
          "{ " + leftSiQL + op.symbol + rightSiQL + " } "
        case default => " "
        // TODO: Add support for the other binary comparisons
      }

      // The children are WHEN/THEN pairs followed by ELSE, so their count must be odd; no key
      // expression is used here.
      case c: CaseWhen => {
        val branches = c.children
        val tuple = createCASEStatement(branches, false, false, branches(0), siqlProperties, siqlProperties)
        tuple._2
      }

      case Not(child) => {
        val childSiQL = generateSiQLPerExpression(child, siqlProperties)
        " { not " + childSiQL + " } "
      }

      // The null test is an equality against a null literal of the child's type, e.g. "{
      // temp_N!I4:= literal:null }" for an int column.
      case IsNotNull(child) => {
        val childSiQL = generateSiQLPerExpression(child, siqlProperties)
        " { not { " + childSiQL + " == " + "{ temp_" + updateId + "!" + getSiQLType(child.dataType) + ":= literal:null } } }"
      }

      case IsNull(child) => {
        val childSiQL = generateSiQLPerExpression(child, siqlProperties)
        " { " + childSiQL + " == " + "{ temp_" + updateId + "!" + getSiQLType(child.dataType) + ":= literal:null } }"
      }

      case UnaryMinus(child) => {
        val childSiQL = generateSiQLPerExpression(child, siqlProperties)
        " { - " + childSiQL + " } "
      }

      case UnaryPositive(child) => {
        generateSiQLPerExpression(child, siqlProperties)
      }

      // A literal value.
      case l @ Literal(value, dataType) => {
        createLiteralExpression(e)
      }

      // The timestamp-to-int path calls updateId twice, and the outer tag gets the lower number:
      // "{ _temp_5!I4:= cast { _temp_6!I8:= cast <ts> } }".
      case c @ Cast(child, dataType) => {
        val childSiQL = generateSiQLPerExpression(child, siqlProperties)
        // an array or a map cast into a string
        if ((child.dataType.isInstanceOf[ArrayType] || child.dataType.isInstanceOf[MapType]) && dataType == StringType) {
          "{ " + "_temp_" + updateId + "!" + getSiQLType(dataType) + ":= toString " + (childSiQL) + " }"
        }
        // a timestamp cast into an int or float goes through a long first
        else if ((dataType == IntegerType || dataType == FloatType) && child.dataType == TimestampType) {
          "{ " + "_temp_" + updateId + "!" + getSiQLType(dataType) + ":= cast { " + "_temp_" + updateId + "!I8:= cast " + (childSiQL) + " } }"
        } else {
          "{ " + "_temp_" + updateId + "!" + getSiQLType(dataType) + ":= cast " + (childSiQL) + " }"
        }
      }

      //{ofafj! := cast myvs}
      case a @ Alias(child, name) => {
        createAliasExpression(e, siqlProperties)
      }

      case a @ AttributeReference(name, dataType, nullable, metadata) => {
        generateSiQLAttributeReference(a, name, dataType, nullable, siqlProperties)
      }

      // For Aggregate expressions:
      case Sum(arg) => {
        val newName = generateSiQLPerExpression(arg, siqlProperties)
        newName.replace('.', '_')
      }

      // Used to generate seconds since the epoch to a particular date format
      case FromUnixTime(sec, format) => {
        val children = Seq(sec, format)
        val returnTuple = createMultiArgumentFunction("_temp_" + updateId + "!" + getSiQLType(e.dataType) + ":=  from_unixtime ", children, false, true, siqlProperties, siqlProperties)
        returnTuple._2
      }

      // Used to time expressions to seconds since UNIX epoch
      case UnixTimestamp(time, format) => {
        val children = Seq(time, format)
        val returnTuple = createMultiArgumentFunction("_temp_" + updateId + "!" + getSiQLType(e.dataType) + ":=  unix_timestamp ", children, false, true, siqlProperties, siqlProperties)
        returnTuple._2
      }

      case Year(child) => {
        val children = Seq(child)
        val returnTuple = createMultiArgumentFunction("_temp_" + updateId + "!" + getSiQLType(e.dataType) + ":=  func_year ", children, false, true, siqlProperties, siqlProperties)
        returnTuple._2
      }

      case Month(child) => {
        val children = Seq(child)
        val returnTuple = createMultiArgumentFunction("_temp_" + updateId + "!" + getSiQLType(e.dataType) + ":=  func_month ", children, false, true, siqlProperties, siqlProperties)
        returnTuple._2
      }

      case DayOfMonth(child) => {
        val children = Seq(child)
        val returnTuple = createMultiArgumentFunction("_temp_" + updateId + "!" + getSiQLType(e.dataType) + ":=  func_day ", children, false, true, siqlProperties, siqlProperties)
        returnTuple._2
      }

      case Hour(child) => {
        val children = Seq(child)
        val returnTuple = createMultiArgumentFunction("_temp_" + updateId + "!" + getSiQLType(e.dataType) + ":=  func_hour ", children, false, true, siqlProperties, siqlProperties)
        returnTuple._2
      }

      case Minute(child) => {
        val children = Seq(child)
        val returnTuple = createMultiArgumentFunction("_temp_" + updateId + "!" + getSiQLType(e.dataType) + ":=  func_minute ", children, false, true, siqlProperties, siqlProperties)
        returnTuple._2
      }

      case Second(child) => {
        val children = Seq(child)
        val returnTuple = createMultiArgumentFunction("_temp_" + updateId + "!" + getSiQLType(e.dataType) + ":=  func_second ", children, false, true, siqlProperties, siqlProperties)
        returnTuple._2
      }

      // Note that there are some expressions that have not been addressed - as they will be called by the planLater function.
      // If there are new expressions being added, then we can then add them to here

      // TODO: if the expression is not a match, then we may want to just place a place holder string here
      // and defer the creation by doing something smarter with the attribute reference node. we can walk the 
      // operators when we generate the string at each stage in the operator tree
      case default => throw new GenerateSiQLException("this Expression is not supported yet")
    }

  }

  // this will determine the child flag when we have a function that takes in multiple children
  private def determineJoinSiQLChildFlags(flagArray: Seq[SiQLJoinSide.SiQLJoinSide]): SiQLJoinSide.SiQLJoinSide = {
    // Unknown takes the first flag; Any gives way to a concrete side; Left together with Right
    // throws. Example: (Any, Left, Any) gives Left, (Any, Any) gives Any. An empty list, e.g.
    // Greatest with no arguments, throws.
    var outFlag = SiQLJoinSide.Unknown
    for (flagElem <- flagArray) {
      if (outFlag == SiQLJoinSide.Unknown) {
        outFlag = flagElem
      } else {
        if (outFlag == flagElem) {
          outFlag = flagElem
        } else if (outFlag == SiQLJoinSide.Any) {
          outFlag = flagElem
        } else if (flagElem == SiQLJoinSide.Any) {
          outFlag = outFlag
        } else {
          throw new GenerateSiQLException("Mix of tables use in join predicate operand array")
        }
      }
    }
    if (outFlag == SiQLJoinSide.Unknown) throw new GenerateSiQLException("No operands in checking operand types")
    outFlag
  }

  /**
   * Returns the side flag with the text. Outside a join every child is marked Left, so the flags
   * always agree.
   */
  private def createMultiArgumentFunction(functionName: String, children: Seq[Expression], forJoin: Boolean, oneFunctionOutput: Boolean,
                                          leftSiqlProperties: GenerateSiQLProperties,
                                          rightSiqlProperties: GenerateSiQLProperties): (SiQLJoinSide.SiQLJoinSide, String) = {
    //    { outCol := substring str pos len }
    //    { outCol := substring { str } { pos } { len } }

    val buildSiQLString = new StringBuilder
    var endSiQLString = new StringBuilder
    var startSiQLString = new StringBuilder
    var childFlag = SiQLJoinSide.Unknown
    val flagArray = new Array[SiQLJoinSide.Value](children.length)
    var childSiQL = ""
    var position = 0

    for (child <- children) {
      if (forJoin) {
        val tuple = analyzeSiQLJoinPredOperand(child, leftSiqlProperties, rightSiqlProperties)
        childFlag = tuple._1
        childSiQL = tuple._2
      } else {
        childSiQL = generateSiQLPerExpression(child, leftSiqlProperties)
        childFlag = SiQLJoinSide.Left // set it to the left so we do not have to deal with this outside this code block
      }

      if (position < (children.length - 1) && (oneFunctionOutput == false)) {
        buildSiQLString.append("{ " + functionName + " ")
        endSiQLString.append("}")
      }

      buildSiQLString.append(childSiQL + " ")
      flagArray(position) = childFlag
      position = position + 1
    }
    // A single wrapping block: Substring gives "{ _temp_N!VS:= substring  s p l  }" with one
    // output tag.
    if (oneFunctionOutput) {
      startSiQLString.append("{ " + functionName + " ")
      endSiQLString.append(" }")
    }
    val genSiQL = startSiQLString.toString + buildSiQLString.toString + endSiQLString.toString
    val outFlag = determineJoinSiQLChildFlags(flagArray.toSeq)
    return (outFlag, genSiQL)
  } // end createMultiArgumentFunction

  /**
   * Example: WHEN c1 THEN v1 ELSE v2 gives children [c1, v1, v2] and "{ case c1v1v2 }". An even
   * count has no ELSE and throws. With a key expression, each WHEN predicate becomes "{ key ==
   * pred }".
   */
  private def createCASEStatement(children: Seq[Expression], forJoin: Boolean, addKeyExpression: Boolean, keyExpression: Expression,
                                  leftSiqlProperties: GenerateSiQLProperties,
                                  rightSiqlProperties: GenerateSiQLProperties): (SiQLJoinSide.SiQLJoinSide, String) = {
    //    { outCol := case casepred casetree}

    // check if the number of children is even - otherwise, we have an error
    if (children.length % 2 == 0)
      throw new GenerateSiQLException("CASE must have an ELSE")

    val buildSiQLString = new StringBuilder
    var childFlag = SiQLJoinSide.Unknown
    // The extra slot holds the key's flag. Without a key it copies the first child's flag so that
    // no null entry reaches determineJoinSiQLChildFlags.
    val flagArray = new Array[SiQLJoinSide.Value](children.length + 1) // we have an extra key expression
    var childSiQL = ""
    var position = 0
    var keyExpressionSiQL = ""
    var keyExpressionFlag = SiQLJoinSide.Unknown
    var realKeyExpression = ""

    if (addKeyExpression) {
      if (forJoin) {
        val tuple = analyzeSiQLJoinPredOperand(keyExpression, leftSiqlProperties, rightSiqlProperties)
        keyExpressionFlag = tuple._1
        keyExpressionSiQL = tuple._2
      } else {
        keyExpressionSiQL = generateSiQLPerExpression(keyExpression, leftSiqlProperties)
        keyExpressionFlag = SiQLJoinSide.Left // set it to the left so we do not have to deal with this outside this code block
      }

      val keyVariable = "_temp_" + updateId
      val newVariableSiQL = "{ " + keyVariable + "!" + getSiQLType(keyExpression.dataType) + ":= cast " + keyExpressionSiQL + " }"
      if (!addInlineCols) {
        if (keyExpressionFlag == SiQLJoinSide.Left) {
          leftSiqlProperties.addToHead(newVariableSiQL)
        } else if (keyExpressionFlag == SiQLJoinSide.Right) {
          rightSiqlProperties.addToHead(newVariableSiQL)
        } else {
          leftSiqlProperties.addToHead(newVariableSiQL)
          rightSiqlProperties.addToHead(newVariableSiQL)
        }
      }
      realKeyExpression = newVariableSiQL
      keyExpressionSiQL = keyVariable
      flagArray(children.length) = keyExpressionFlag
    }

    var firstKey = true

    buildSiQLString.append("{ case ")

    for (child <- children) {
      if (forJoin) {
        val tuple = analyzeSiQLJoinPredOperand(child, leftSiqlProperties, rightSiqlProperties)
        childFlag = tuple._1
        childSiQL = tuple._2
      } else {
        childSiQL = generateSiQLPerExpression(child, leftSiqlProperties)
        childFlag = SiQLJoinSide.Left // set it to the left so we do not have to deal with this outside this code block
      }
      // if we are at the predicate position
      if (position % 2 == 0 && position != (children.length - 1)) {
        // check if we are using a key expression for all the predicates
        if (addKeyExpression) {
          // When inlined, the first predicate carries the key's defining block and later ones use
          // only its tag. Otherwise the definition has already gone to the head.
          if (addInlineCols && firstKey) {
            buildSiQLString.append("{ " + realKeyExpression + " == ")
            firstKey = false
          } else buildSiQLString.append("{ " + keyExpressionSiQL + " == ")
          buildSiQLString.append(childSiQL + " }")
        } else {
          buildSiQLString.append(childSiQL)
        }
      } else {
        buildSiQLString.append(childSiQL)
      }
      flagArray(position) = childFlag
      position = position + 1
    }

    buildSiQLString.append(" }")
    val genSiQL = buildSiQLString.toString
    if (!addKeyExpression)
      flagArray(children.length) = flagArray(0)
    val outFlag = determineJoinSiQLChildFlags(flagArray.toSeq)
    return (outFlag, genSiQL)
  }

  /**
   * Strings are quoted with inner quotes doubled: a"b gives "a""b". In timestamps, spaces become
   * '-' and colons become '.'. An interval returns a bare "<n>|<unit> " with no tag, usable only
   * as a duration operand. A non-literal gives "".
   */
  private def createLiteralExpression(literalExpr: Expression): String = {
    //    { outCol := literal value:datatype }
    literalExpr match {
      case l @ Literal(value, dataType) =>
        var literalValue = l.toString
        l.dataType match {
          case DateType =>
            val dateVal = value.asInstanceOf[Int]
            literalValue = DateTimeUtils.dateToString(dateVal)
          case TimestampType =>
            val timestampVal = value.asInstanceOf[Long]
            literalValue = DateTimeUtils.timestampToString(timestampVal).replace(' ', '-').replace(":", ".")
          case StringType => literalValue = "\"" + literalValue.replace("\"", "\"\"") + "\""
          case CalendarIntervalType =>
            val intervalValue = value.asInstanceOf[CalendarInterval]
            // Only one unit is emitted: months when the months count is nonzero, otherwise
            // microseconds. Example: 2 months gives "2|months ".
            if (intervalValue.months != 0) {
              return intervalValue.months + "|" + "months "
            } else {
              return intervalValue.microseconds + "|" + "microseconds "
            }
          case default =>
        }
        "{ temp_" + updateId + "!" + getSiQLType(l.dataType) + ":= literal:" + (literalValue) + " }"
      case default => ""
    }
  }

  /**
   * Every character outside ASCII letters and digits becomes '_': "total sum" gives "total_sum".
   */
  private def normalizeName(name: String): String = {
    name.map { c =>
      if (('a' <= c && c <= 'z') ||
        ('A' <= c && c <= 'Z') ||
        ('0' <= c && c <= '9')) c
      else '_'
    }
  }

  /**
   * The binding is added only if the alias id is not yet mapped. Example: alias s with id 12 over
   * an int gives "{ s_12!I4:= cast <child> }"; the toString and timestamp paths use fresh _temp
   * tags.
   */
  private def createAliasExpression(aliasExpr: Expression,
                                    siqlProperties: GenerateSiQLProperties): String = {
    val nameMap = siqlProperties.nameMap
    aliasExpr match {
      case a @ Alias(child, name) =>
        val childSiQL = generateSiQLPerExpression(child, siqlProperties)
        val newName = normalizeName(name) + "_" + a.exprId.id
        val newSiQLName = newName.replace('.', '_')
        if (!nameMap.contains(a.exprId.id))
          nameMap(a.exprId.id) = ("", newSiQLName) // TODO: fix me
        if ((child.dataType.isInstanceOf[ArrayType] || child.dataType.isInstanceOf[MapType]) && a.dataType == StringType) {
          "{ " + "_temp_" + updateId + "!" + getSiQLType(a.dataType) + ":= toString " + (childSiQL) + " }"
        }
        // a timestamp cast into an int or float goes through a long first
        else if ((a.dataType == IntegerType || a.dataType == FloatType) && child.dataType == TimestampType) {
          "{ " + "_temp_" + updateId + "!" + getSiQLType(a.dataType) + ":= cast { " + "_temp_" + updateId + "!I8:= cast " + (childSiQL) + " } }"
        } else {
          "{ " + newSiQLName + "!" + getSiQLType(a.dataType) + ":= cast " + (childSiQL) + " }"
        }
      case default => ""
    }

  }

  /**
   * The interval must be a Literal, and its value is printed as is with "|days": 7 with sign "-"
   * gives "duration:-7|days".
   */
  private def createDurationExpression(binOp: Expression, signString: String, forJoin: Boolean, child: Expression, interval: Expression,
                                       leftSiqlProperties: GenerateSiQLProperties,
                                       rightSiqlProperties: GenerateSiQLProperties): (SiQLJoinSide.SiQLJoinSide, String) =
    {
      var childFlag = SiQLJoinSide.Unknown
      var childSiQL = ""
      if (forJoin) {
        val tuple = analyzeSiQLJoinPredOperand(child, leftSiqlProperties, rightSiqlProperties)
        childFlag = tuple._1
        childSiQL = tuple._2
      } else {
        childSiQL = generateSiQLPerExpression(child, leftSiqlProperties)
        childFlag = SiQLJoinSide.Left // set it to the left so we do not have to deal with this outside this code block
      }
      interval match {
        case Literal(value, dataType) =>
          val intervalSiQL = value.toString
          val genSiQL = "{ " + "_temp_" + updateId + "!" + getSiQLType(binOp.dataType) + ":= duration:" + signString + intervalSiQL + "|" + "days " + (childSiQL) + " } "
          return (childFlag, genSiQL)
        case default =>
          throw new GenerateSiQLException("Non-literal value for the duration clause")
      }
    }

  //rightSiQL and leftSiQL are used as iteslf if makeOrder is set to false - if set to true, then the columns are ordered wrt to each other within each table - do this only for debugging
  private def generateSiQLForJoin(join: LogicalPlan, condition: Expression, left: LogicalPlan, right: LogicalPlan,
                                  leftBuildString: StringBuilder, rightBuildString: StringBuilder,
                                  leftSiqlProperties: GenerateSiQLProperties, rightSiqlProperties: GenerateSiQLProperties,
                                  makeOrder: Boolean = true): String = {

    // Inside this method "left" is the build side. Each equality adds exactly one entry to
    // leftCols and one to rightCols, so zip pairs them by position: a = x AND b = y gives (a, x)
    // and (b, y).
    val leftCols = ArrayBuffer[String]()
    val rightCols = ArrayBuffer[String]()
    val leftNameMap = leftSiqlProperties.nameMap
    val rightNameMap = rightSiqlProperties.nameMap

    // joins with attributes that are in the LHS need to be first determined
    val retFlag = analyzeSiQLJoinCondition(condition, leftCols, rightCols, leftSiqlProperties, rightSiqlProperties)
    if (retFlag == SiQLJoinSide.Both) {
      // Everything seems to check out - they are all column references to both sides of the tree
      if (leftCols.length != rightCols.length)
        throw new GenerateSiQLException("Number of left and right join columns do not match")

      // Pair off left and right join columns
      val joinColumnPairs = leftCols.zip(rightCols)
      // This label is used to match buildHT with lookupHT
      val hashTableLabel = "HT_Table_" + updateId

      // Build side made into operator on left hand side
      leftBuildString.append("{buildHT:" + hashTableLabel + "|" + joinColumnPairs.length + " ")
      rightBuildString.append("{matches_" + updateId + "!I4")
      val recastStr = new StringBuilder
      recastStr.append(" ")
      // add the columns selected on the LHS
      // add left output columns to rhs head

      // sort the LHS columns ???
      var newLeftOutput = left.output
      if (makeOrder) {
        //TODO: Remove this later used for debugging purposes only
        newLeftOutput = newLeftOutput.sortWith(_.exprId.id < _.exprId.id) // debugging purposes - to match catalyst and our columns prior to optimization
      }
      // Only columns the join outputs travel through the hash table. I8 and VS pass unchanged;
      // other types travel as I8 and recastStr casts them back after the lookup. Example: int
      // column a_3 becomes "temp_8!I8" with "{a_3!I4:= cast temp_8} ".
      for (lcol <- newLeftOutput) {
        // specify only the reference columns we actually project - trace back to table node output and filter
        if (join.output.contains(lcol)) {
          val typeStr = getSiQLType(lcol.dataType)
          if ((typeStr == "I8" || typeStr == "VS")) {
            rightBuildString.append("," + leftNameMap(lcol.exprId.id)._2 + "!" + typeStr)
          } else {
            // do the recast
            val tempName = "temp_" + updateId
            rightBuildString.append("," + tempName + "!I8")
            recastStr.append("{" + leftNameMap(lcol.exprId.id)._2 + "!" + typeStr + ":= cast " + tempName + "} ")
          }
        }

      }

      rightBuildString.append(":= lookupHT:" + hashTableLabel + " ")

      // join condition(s)
      for ((leftCol, rightCol) <- joinColumnPairs) {
        leftBuildString.append(leftCol + " ")
        rightBuildString.append(rightCol + " ")
      }

      // place these columns at the left hand side so we can do the recast there
      for (lcol <- newLeftOutput) {
        if (join.output.contains(lcol)) {
          val typeStr = getSiQLType(lcol.dataType)
          if ((typeStr == "I8" || typeStr == "VS")) {
            leftBuildString.append(leftNameMap(lcol.exprId.id)._2 + " ")
          } else {
            // do the recast
            leftBuildString.append("{temp_" + updateId + "!I8:= cast " + leftNameMap(lcol.exprId.id)._2 + "} ")
          }
        }
      }

      // Left side does not do anything else - in particular, there's no output expression buidling
      leftBuildString.append("} {end} ")
      val leftStr = leftSiqlProperties.getHeadString + leftBuildString.toString
      // Finish off right side (attached to the bottom of left side here)
      rightBuildString.append("} ")
      // Order: build-side head and text, then lookup-side head and text, then the cast-backs.
      leftStr + rightSiqlProperties.getHeadString + rightBuildString.toString + recastStr.toString
    } // end if(retFlag == SiQLJoinSide.Both)
    else { // not everyone is agreeing that this is both
      throw new GenerateSiQLException("Bad join column construction")
    }

  }

  /**
   * Accepts only equalities combined with And; each equality must have one Left and one Right
   * operand. Or and any other operator throw.
   */
  private def analyzeSiQLJoinCondition(e: Expression, leftCols: ArrayBuffer[String], rightCols: ArrayBuffer[String],
                                       leftSiqlProperties: GenerateSiQLProperties,
                                       rightSiqlProperties: GenerateSiQLProperties): SiQLJoinSide.SiQLJoinSide = {
    val leftNameMap = leftSiqlProperties.nameMap
    val rightNameMap = rightSiqlProperties.nameMap

    // Case-match on expression to identify SiQL feature to map it to if any
    e match {

      case And(leftExp, rightExp) => {
        // If we do not get two operands that have SiQL type both then we have a problem
        val leftFlag = analyzeSiQLJoinCondition(leftExp, leftCols, rightCols, leftSiqlProperties, rightSiqlProperties)
        val rightFlag = analyzeSiQLJoinCondition(rightExp, leftCols, rightCols, leftSiqlProperties, rightSiqlProperties)
        // Both halves of an And must themselves be complete join predicates: And(a = x, b = y)
        // gives Both.
        if (leftFlag == rightFlag) {
          if (leftFlag == SiQLJoinSide.Both) SiQLJoinSide.Both
          else throw new GenerateSiQLException("AND predicates do not make sense for the join")
        } else throw new GenerateSiQLException("AND predicates do not make sense for the join")
      }
      case EqualTo(leftExp, rightExp) => {
        val (leftFlag, leftSiQL) = analyzeSiQLJoinPredOperand(leftExp, leftSiqlProperties, rightSiqlProperties)
        val (rightFlag, rightSiQL) = analyzeSiQLJoinPredOperand(rightExp, leftSiqlProperties, rightSiqlProperties)

        // Note that we do not allow the following:
        //  - one expression with any operands from any side of the tree
        if (leftFlag == SiQLJoinSide.Left) {
          leftCols.append(leftSiQL)
        } else if (leftFlag == SiQLJoinSide.Right) {
          rightCols.append(leftSiQL)
        } else {
          throw new GenerateSiQLException("Mixed or unknown left join predicate operand")
        }

        if (rightFlag == SiQLJoinSide.Left) {
          leftCols.append(rightSiQL)
        } else if (rightFlag == SiQLJoinSide.Right) {
          rightCols.append(rightSiQL)
        } else {
          throw new GenerateSiQLException("Mixed or unknown right join predicate operand")
        }

        // According to above - we can have operands there are mixed - just don't let them be of the same type
        // This test is wrong - need to determine which are the ones used in the join also
        // note that the above code will fail if this is the case - so we will just bubble the exception up and either fall
        // back to spark or add this as an additional non-supported condition
        if (leftFlag == rightFlag) throw new GenerateSiQLException("Join predicate operands from the same table")

        // Here we would need to figure out which operand is aligned with which tuple for the join - don't do it now
        // as we will be joining the entire table as is

        return (SiQLJoinSide.Both)
      }
      case default =>
        throw new GenerateSiQLException("Boolean operator not supported for join condition")
    }
  }

  /**
   * The side is decided by which name map holds the exprId, with the left map checked first, so an
   * id present in both is treated as Left.
   */
  private def analyzeSiQLJoinPredOperand(e: Expression, leftSiqlProperties: GenerateSiQLProperties,
                                         rightSiqlProperties: GenerateSiQLProperties): (SiQLJoinSide.SiQLJoinSide, String) = {

    val leftNameMap = leftSiqlProperties.nameMap
    val rightNameMap = rightSiqlProperties.nameMap

    // Figure out the side for the column
    // Case-match on expression to identify SiQL feature to map it to if any
    e match {
      case TimeAdd(start, interval) => {
        val (childFlag, childSiQL) = analyzeSiQLJoinPredOperand(start, leftSiqlProperties, rightSiqlProperties)
        val (intervalFlag, intervalSiQL) = analyzeSiQLJoinPredOperand(interval, leftSiqlProperties, rightSiqlProperties)
        val genSiQL = "{ " + "_temp_" + updateId + "!" + getSiQLType(e.dataType) + ":= duration:" + (intervalSiQL) + " " + (childSiQL) + " } "
        val outFlag = determineJoinSiQLChildFlags(Seq(childFlag, intervalFlag))
        return (outFlag, genSiQL)
      }

      case TimeSub(start, interval) => {
        val (childFlag, childSiQL) = analyzeSiQLJoinPredOperand(start, leftSiqlProperties, rightSiqlProperties)
        val (intervalFlag, intervalSiQL) = analyzeSiQLJoinPredOperand(interval, leftSiqlProperties, rightSiqlProperties)
        val genSiQL = "{ " + "_temp_" + updateId + "!" + getSiQLType(e.dataType) + ":= duration:-" + (intervalSiQL) + " " + (childSiQL) + " } "
        val outFlag = determineJoinSiQLChildFlags(Seq(childFlag, intervalFlag))
        return (outFlag, genSiQL)
      }

      case DateAdd(startDate, days) =>
        return createDurationExpression(e, "", true, startDate, days, leftSiqlProperties, rightSiqlProperties)

      case DateSub(startDate, days) =>
        return createDurationExpression(e, "-", true, startDate, days, leftSiqlProperties, rightSiqlProperties)

      case Substring(str, pos, len) => {
        val children = Seq(str, pos, len)
        return createMultiArgumentFunction("_temp_" + updateId + "!VS:= substring ", children, true, true, leftSiqlProperties, rightSiqlProperties)
      }

      case Greatest(children) => {
        return createMultiArgumentFunction("scalarMax", children, true, false, leftSiqlProperties, rightSiqlProperties)
      }

      case Least(children) => {
        return createMultiArgumentFunction("scalarMin", children, true, false, leftSiqlProperties, rightSiqlProperties)
      }

      case c: CaseWhen => {
        val branches = c.children
        return createCASEStatement(branches, true, false, branches(0), leftSiqlProperties, rightSiqlProperties)
      }

      case op @ BinaryOperator(left, right) => op match {
        case Add(_, _) | Subtract(_, _) |
          Multiply(_, _) | Divide(_, _) |
          Remainder(_, _) | LessThan(_, _) |
          LessThanOrEqual(_, _) | GreaterThan(_, _) |
          GreaterThanOrEqual(_, _) =>
          val (leftFlag, leftSiQL) = analyzeSiQLJoinPredOperand(left, leftSiqlProperties, rightSiqlProperties)
          val (rightFlag, rightSiQL) = analyzeSiQLJoinPredOperand(right, leftSiqlProperties, rightSiqlProperties)
          val genSiQL = "{ " + leftSiQL + op.symbol + rightSiQL + " } "
          var outFlag = SiQLJoinSide.Unknown
          if (leftFlag == rightFlag) {
            outFlag = leftFlag
          } else if (leftFlag == SiQLJoinSide.Any) {
            outFlag = rightFlag
          } else if (rightFlag == SiQLJoinSide.Any) {
            outFlag = leftFlag
          } else {
            throw new GenerateSiQLException("Mixed of tables use in join predicate operand")
          }
          return (outFlag, genSiQL)

        case default =>
          throw new GenerateSiQLException("Unsupported binary join operation")
      }

      case UnaryMinus(child) => {
        val (outFlag, childSiQL) = analyzeSiQLJoinPredOperand(child, leftSiqlProperties, rightSiqlProperties)
        val genSiQL = " { - " + childSiQL + " } "
        return (outFlag, genSiQL)
      }
      case UnaryPositive(child) => {
        return analyzeSiQLJoinPredOperand(child, leftSiqlProperties, rightSiqlProperties)
      }

      // A literal value.
      case l @ Literal(value, dataType) => {
        // A literal is Any so it can combine with an operand from either side.
        return (SiQLJoinSide.Any, createLiteralExpression(l))
      }

      case c @ Cast(child, dataType) => {
        val (childFlag, childSiQL) = analyzeSiQLJoinPredOperand(child, leftSiqlProperties, rightSiqlProperties)
        // an array or a map cast into a string
        var genSiQL = ""
        if ((child.dataType.isInstanceOf[ArrayType] || child.dataType.isInstanceOf[MapType]) && dataType == StringType) {
          genSiQL = "{ " + "_temp_" + updateId + "!" + getSiQLType(dataType) + ":= toString " + (childSiQL) + " }"
        }
        // a timestamp cast into an int or float goes through a long first
        else if ((dataType == IntegerType || dataType == FloatType) && child.dataType == TimestampType) {
          genSiQL = "{ " + "_temp_" + updateId + "!" + getSiQLType(dataType) + ":= cast { " + "_temp_" + updateId + "!I8:= cast " + (childSiQL) + " } }"
        } else {
          genSiQL = "{ " + "_temp_" + updateId + "!" + getSiQLType(dataType) + ":= cast " + (childSiQL) + " }"
        }
        return (childFlag, genSiQL)
      }

      case reference @ AttributeReference(name, dataType, nullable, _) => {
        val exprId = reference.exprId.id
        if (leftNameMap.contains(exprId)) {
          val genSiQL = generateSiQLAttributeReference(reference, name, dataType, nullable, leftSiqlProperties)
          return (SiQLJoinSide.Left, genSiQL)
        } else if (rightNameMap.contains(exprId)) {
          val genSiQL = generateSiQLAttributeReference(reference, name, dataType, nullable, rightSiqlProperties)
          return (SiQLJoinSide.Right, genSiQL)
        } else {
          throw new GenerateSiQLException("Unknown join column")
        }
      }

      // Used to generate seconds since the epoch to a particular date format
      case FromUnixTime(sec, format) => {
        val children = Seq(sec, format)
        return createMultiArgumentFunction("_temp_" + updateId + "!" + getSiQLType(e.dataType) + ":=  from_unixtime ", children, true, true, leftSiqlProperties, rightSiqlProperties)
      }

      // Used to time expressions to seconds since UNIX epoch
      case UnixTimestamp(time, format) => {
        val children = Seq(time, format)
        return createMultiArgumentFunction("_temp_" + updateId + "!" + getSiQLType(e.dataType) + ":=  unix_timestamp ", children, true, true, leftSiqlProperties, rightSiqlProperties)
      }

      case Year(child) => {
        val children = Seq(child)
        return createMultiArgumentFunction("_temp_" + updateId + "!" + getSiQLType(e.dataType) + ":=  func_year ", children, true, true, leftSiqlProperties, rightSiqlProperties)
      }

      case Month(child) => {
        val children = Seq(child)
        return createMultiArgumentFunction("_temp_" + updateId + "!" + getSiQLType(e.dataType) + ":=  func_month ", children, true, true, leftSiqlProperties, rightSiqlProperties)
      }

      case DayOfMonth(child) => {
        val children = Seq(child)
        return createMultiArgumentFunction("_temp_" + updateId + "!" + getSiQLType(e.dataType) + ":=  func_day ", children, true, true, leftSiqlProperties, rightSiqlProperties)
      }

      case Hour(child) => {
        val children = Seq(child)
        return createMultiArgumentFunction("_temp_" + updateId + "!" + getSiQLType(e.dataType) + ":=  func_hour ", children, true, true, leftSiqlProperties, rightSiqlProperties)
      }

      case Minute(child) => {
        val children = Seq(child)
        return createMultiArgumentFunction("_temp_" + updateId + "!" + getSiQLType(e.dataType) + ":=  func_minute ", children, true, true, leftSiqlProperties, rightSiqlProperties)
      }

      case Second(child) => {
        val children = Seq(child)
        return createMultiArgumentFunction("_temp_" + updateId + "!" + getSiQLType(e.dataType) + ":=  func_second ", children, true, true, leftSiqlProperties, rightSiqlProperties)
      }

      case default =>
        throw new GenerateSiQLException("Unknown join condition")
    }
  }

}

object GenerateSiQL {
  /**
   * A fresh instance per call keeps the id counter separate for each query. Only
   * GenerateSiQLException becomes the error text; other exceptions propagate to the caller.
   */
  def getSiQLString(plan: LogicalPlan, degree: Int): String = {
    val result = new StringBuilder()

    val genSiQLInstance = new GenerateSiQL()
    try {
      result.append(genSiQLInstance.getSiQLString(plan, degree)) // fill up the buildString with the SiQL Query
    } catch {
      case gse: GenerateSiQLException => { println(gse); result.append("GenerateSiQL returned with error"); }
    }
    result.toString
  }
  
  // we need to exclude any join expressions where the child operator is not in our supported operator list (for now, we will no do
  // plansLater on the children)
  
  def supportJoinExpression(condition: Expression): Boolean = {
    // Case-match on expression to identify SiQL feature to map it to if any
    condition match {
      // Mirrors analyzeSiQLJoinCondition: only equalities combined with And are accepted.
      case And(leftExp, rightExp) => {
        if (supportJoinExpression(leftExp) &&
          supportJoinExpression(rightExp))
          true
        else
          false
      }
      case EqualTo(leftExp, rightExp) => {
        if (supportJoinOperandExpression(leftExp) &&
          supportJoinOperandExpression(rightExp))
          true
        else
          false
      }
      case default =>
        false
    }
  }
  
  // an operand is supported when its column references come from at most one table
  private def supportJoinOperandExpression(condition: Expression): Boolean = {
    // Table qualifiers are compared as strings, so all unqualified columns count as one entry.
    val nonEmptyTableList = new ListBuffer[String]
    // collect the table qualifiers of the referenced attributes
    for { expr <- condition.references } {
      val newExpr = expr match {
        case a @ AttributeReference(name, dataType, nullable, metadata) => {
          val newName = a.qualifier.toString
          if (!nonEmptyTableList.contains(newName))
            nonEmptyTableList += newName
        }
      }
    }
    // An operand with no column references, such as a literal, also passes this check.
    return (nonEmptyTableList.size <= 1)
  }

  // used to check if the sequence of child operator is supported
  private def supportExpressionSequence(children: Seq[Expression]): Boolean = {
    // Stops checking after the first false; an empty sequence counts as supported.
    var supported: Boolean = true
    for (i <- 0 until children.size) {
      if (supported)
        supported = supportExpression(children(i))
    }
    supported
  }

  /**
   * Must stay in step with generateSiQLPerExpression: a case accepted here but missing there
   * throws during generation.
   */
  def supportExpression(e: Expression): Boolean = {
    e match {

      case And(leftExp, rightExp) =>
        supportExpressionSequence(Seq(leftExp, rightExp))

      case Or(leftExp, rightExp) =>
        supportExpressionSequence(Seq(leftExp, rightExp))

      case EqualTo(leftExp, rightExp) =>
        supportExpressionSequence(Seq(leftExp, rightExp))

      case Pmod(leftExp, rightExp) =>
        supportExpressionSequence(Seq(leftExp, rightExp))

      case TimeAdd(start, interval) =>
        supportExpressionSequence(Seq(start, interval))

      case TimeSub(start, interval) =>
        supportExpressionSequence(Seq(start, interval))

      case DateAdd(startDate, days) =>
        supportExpressionSequence(Seq(startDate, days))

      case DateSub(startDate, days) =>
        supportExpressionSequence(Seq(startDate, days))

      case Substring(str, pos, len) =>
        supportExpressionSequence(Seq(str, pos, len))

      case Greatest(children) =>
        supportExpressionSequence(children)

      case Least(children) =>
        supportExpressionSequence(children)

      // As in generation, And, Or, EqualTo and Pmod must be matched before this general binary
      // case.
      case op @ BinaryOperator(left, right) => op match {
        case LessThan(_, _) | LessThanOrEqual(_, _) |
          GreaterThan(_, _) | GreaterThanOrEqual(_, _) |
          Add(_, _) | Subtract(_, _) |
          Multiply(_, _) | Divide(_, _) |
          Remainder(_, _) =>
          supportExpressionSequence(Seq(left, right))
        case default => false
        // TODO: Add support for the other binary comparisons
      }

      // An even branch count means no ELSE, which createCASEStatement would reject.
      case c: CaseWhen =>
        val branches = c.children
        // check if the number of children is even - otherwise, we have an error
        if (branches.length % 2 == 0)
          false
        else
          supportExpressionSequence(branches)

      case Not(child) =>
        supportExpression(child)

      case IsNotNull(child) =>
        supportExpression(child)

      case IsNull(child) =>
        supportExpression(child)

      case UnaryMinus(child) =>
        supportExpression(child)

      case UnaryPositive(child) =>
        supportExpression(child)

      // A literal value.
      case Literal(value, dataType) =>
        true

      case Cast(child, dataType) =>
        supportExpression(child)

      case Alias(child, name) =>
        supportExpression(child)

      case a @ AttributeReference(name, dataType, nullable, metadata) =>
        true

      // For Aggregate expressions:
      case a @ AggregateExpression(aggFn, mode, isDistinct, _) =>
        // Distinct aggregates are never pushed down.
        if (!a.isDistinct) {
          aggFn match {
            case Sum(child) =>
              supportExpression(child)
            case Average(child) => {
              // we need to check that all the aggregate expressions are also pushable down...
              supportExpression(child)
            }
            case Count(child) => {
              // TODO: need a specialized count that goes here - to add support for filters and case statements here
              supportExpressionSequence(child)
            }
            case Max(child) =>
              supportExpression(child)

            case Min(child) =>
              supportExpression(child)

            case default => false
          }
        } else {
          false
        }

      // Used to generate seconds since the epoch to a particular date format
      case FromUnixTime(sec, format) =>
        supportExpressionSequence(Seq(sec, format))

      // Used to time expressions to seconds since UNIX epoch
      case UnixTimestamp(time, format) =>
        supportExpressionSequence(Seq(time, format))

      case Year(child) =>
        supportExpression(child)

      case Month(child) =>
        supportExpression(child)

      case DayOfMonth(child) =>
        supportExpression(child)

      case Hour(child) =>
        supportExpression(child)

      case Minute(child) =>
        supportExpression(child)

      case Second(child) =>
        supportExpression(child)

      // Note that there are some expressions that have not been addressed - as they will be called by the planLater function.
      // If there are new expressions being added, then we can then add them to here

      case default =>
        false
    }
  }

}
