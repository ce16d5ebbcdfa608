/*
 * Translates column types between type-name strings and Spark SQL DataTypes. One method reads
 * plain schema names into DataTypes. Two others write DataTypes as text: a long form with
 * [Null]/[NotNull] markers, and a two-letter form with [NN] for non-nullable types. Both writers
 * recurse into array elements and into map keys and values. Every method throws on a name or type
 * it doesn't list.
 */
package com.ibm.bluspark.catalog

import org.apache.spark.sql.types._

object TypeMapping {
  /**
   * Takes a bare name without a nullability marker. FixLenString, VarString and String all give
   * StringType, so those names don't come back unchanged from getBluSparkTypeForSchema.
   */
  def getSimpleSparkTypeForSchema(t: String) : DataType = {
    t match {
      case "Int8" => LongType
      case "Int4" => IntegerType
      case "Int2" => ShortType
      case "Int1" => ByteType
      case "String" => StringType
      case "Double" => DoubleType
      case "Real" => FloatType
      case "Date" => DateType
      case "Boolean" => BooleanType
      case "TimeStamp" => TimestampType
      case "FixLenString" => StringType
      case "VarString" => StringType
      case _ => throw new Exception("Unrecognized BluSpark type: " + t)
    }
  }

  def getBluSparkTypeForSchema(t: DataType, nullable: Boolean) : String = {
    val nullCode = if(nullable) "[Null]" else "[NotNull]"

    t match {
      case t if t.equals(ByteType) => "Int1" + nullCode
      case t if t.equals(ShortType) => "Int2" + nullCode
      case t if t.equals(IntegerType) => "Int4" + nullCode
      case t if t.equals(LongType) => "Int8" + nullCode
      case t if t.equals(StringType) => "String" + nullCode
      case t if t.equals(DoubleType) => "Double" + nullCode
      case t if t.equals(DateType) => "Date" + nullCode
      case t if t.equals(TimestampType) => "TimeStamp" + nullCode
      case t if t.equals(FloatType) => "Real" + nullCode
      case t if t.equals(BooleanType) => "Boolean" + nullCode
      // Element nullability comes from containsNull, so ArrayType(IntegerType, true) with nullable
      // false gives Array[NotNull](Int4[Null]).
      case ArrayType(elementType, containsNull) =>
        "Array" + nullCode + "(" + getBluSparkTypeForSchema(elementType, containsNull) + ")"
      // Keys are always encoded as not-nullable; only the value takes its nullability from
      // valueContainsNull.
      case MapType(keyType, valueType, valueContainsNull) =>
        "Map" + nullCode + "(" + getBluSparkTypeForSchema(keyType, false) + "," + getBluSparkTypeForSchema(valueType, valueContainsNull) + ")"
      case _ =>
        throw new RuntimeException("Unsupported Spark Type: " + t.typeName)
    }
  }

  def getBluSparkTypeForSiql(t: DataType, nullable: Boolean) : String = {
    // Nullable types get no marker, so a nullable IntegerType is I4 and a non-nullable one is
    // I4[NN].
    val nullCode = if(nullable) "" else "[NN]"

    t match {
      case t if t.equals(ByteType) => "I1"+ nullCode
      case t if t.equals(ShortType) => "I2"+ nullCode
      case t if t.equals(IntegerType) => "I4"+ nullCode
      case t if t.equals(LongType) => "I8"+ nullCode
      case t if t.equals(DoubleType) => "DO"+ nullCode
      case t if t.equals(DateType) => "DA"+ nullCode
      case t if t.equals(TimestampType) => "TS"+ nullCode
      case t if t.equals(FloatType) => "RE"+ nullCode
      case t if t.equals(BooleanType) => "BO"+ nullCode
      case t if t.equals(StringType) => "VS"+ nullCode
      // ArrayType(LongType, false) with nullable true gives AR(I8[NN]).
      case ArrayType(elementType, containsNull) =>
        "AR" + nullCode + "(" + getBluSparkTypeForSiql(elementType, containsNull) + ")"
      case MapType(keyType, valueType, valueContainsNull) =>
        "MA" + nullCode + "(" + getBluSparkTypeForSiql(keyType, false) + "," + getBluSparkTypeForSiql(valueType, valueContainsNull) + ")"
      case _ =>
        throw new RuntimeException("Unsupported Spark Type: " + t.typeName)
    }
  }

  /**
   * Accepts only long and integer.
   */
  def getSparkTypeForScala(t: String) : DataType = {
    t match {
      case "long" => LongType
      case "integer" => IntegerType
      case _ => throw new Exception("Unrecognized BluSpark type: " + t)
    }
  }

}
