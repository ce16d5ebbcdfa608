package com.ibm.bluspark.datasource

import java.nio.ByteBuffer
import java.util.Arrays
import com.ibm.bluspark.common.Logging
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.GenericInternalRow
import org.apache.spark.sql.catalyst.expressions.MutableBoolean
import org.apache.spark.sql.catalyst.expressions.MutableByte
import org.apache.spark.sql.catalyst.expressions.MutableDouble
import org.apache.spark.sql.catalyst.expressions.MutableFloat
import org.apache.spark.sql.catalyst.expressions.MutableInt
import org.apache.spark.sql.catalyst.expressions.MutableLong
import org.apache.spark.sql.catalyst.expressions.MutableShort
import org.apache.spark.sql.catalyst.expressions.MutableValue
import org.apache.spark.sql.types.BooleanType
import org.apache.spark.sql.types.ByteType
import org.apache.spark.sql.types.DateType
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.types.FloatType
import org.apache.spark.sql.types.IntegerType
import org.apache.spark.sql.types.LongType
import org.apache.spark.sql.types.ShortType
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.types.TimestampType
import org.apache.spark.sql.catalyst.expressions.BaseGenericInternalRow
import org.codehaus.janino.ClassBodyEvaluator

class BluMutableRow(val schema: StructType) extends InternalRow with BaseGenericInternalRow with Logging  {
  
  val values = new Array[MutableValue](schema.length)
  var recordSize:Int=0
  @transient var buffer:ByteBuffer=null
  var start=0;
  var limit=0;
  var variableFields=scala.collection.mutable.Seq[Int]()
  val allowNulls=true

  private def addOffsetForNullable(nullable: Boolean): Int = {
    if (nullable && allowNulls) 1 else 0
  }
  
    
  val addNullOffset =( 0 until schema.length).map(i=>{
    schema(i).dataType match {
      case IntegerType => addOffsetForNullable(schema(i).nullable)
      case ByteType => addOffsetForNullable(schema(i).nullable)
      case FloatType => addOffsetForNullable(schema(i).nullable)
      case ShortType => addOffsetForNullable(schema(i).nullable)
      case DoubleType => addOffsetForNullable(schema(i).nullable)
      case BooleanType => addOffsetForNullable(schema(i).nullable)
      case LongType => addOffsetForNullable(schema(i).nullable)
      case TimestampType => addOffsetForNullable(schema(i).nullable)
      case DateType => addOffsetForNullable(schema(i).nullable)
      case StringType => addOffsetForNullable(schema(i).nullable)
      case _ => 0
    }
  } ):+ 0

  var p=addNullOffset(0)

  val fixedOffsets = {    // Variable offset start after all fixed fields including the fixed width of the variable width fields
    ( addNullOffset(0) ) +: (0 until schema.length).map(i => {
      schema(i).dataType match {                                             // Offset is the aggregate in bytes of all fields up to the given ordinal in the schema plus the nullable. Aggregate is started from first fields.
        case IntegerType => p += 4 + addNullOffset(i+1); values(i) = new MutableInt; p
        case ByteType => p += 1 + addNullOffset(i+1); values(i) = new MutableByte; p
        case FloatType => p += 4 + addNullOffset(i+1); values(i) = new MutableFloat; p
        case ShortType => p += 2 + addNullOffset(i+1); values(i) = new MutableShort; p
        case DoubleType => p += 8+ addNullOffset(i+1); values(i) = new MutableDouble; p    // TODO FIXME alignment
        case BooleanType => p += 1 + addNullOffset(i+1); values(i) = new MutableBoolean; p
        case LongType => p += 8 + addNullOffset(i+1); values(i) = new MutableLong; p
        case TimestampType => p += 8 + addNullOffset(i+1); values(i) = new MutableLong; p
        case DateType => p += 4 + addNullOffset(i+1); values(i) = new MutableInt; p
        case _ =>  variableFields=variableFields:+i; values(i) = new MutableVarchar; p+=addNullOffset(i+1); p  
      }
    } ) 
  }
  
  variableFields=variableFields:+schema.length // add one at the end for wrapping
  @transient val generatedCode:GeneratedCodeBaseClass=janinoCompile(generateJavaCode())

  private def generateJavaCode():String={    
      var from=0
      val loop=variableFields.flatMap( j => {
      (from to j).map { i => {
        val fixedOffset=fixedOffsets(i)
        if(i<j) {
          schema(i).dataType match {
          case IntegerType => {
            var str=s"""offset=addedOffset+${fixedOffset}+start;"""
              if(schema(i).nullable && allowNulls)
                str+=s"""
              if(buffer.get(offset-1) == 0)
                values[${i}].update(buffer.getInt(offset));
              """
              else str+=s"""
              values[$i].update(buffer.getInt(offset));
              """  
              str
          }
          case ByteType => {
            var str=s"""offset=addedOffset+${fixedOffset}+start;"""
              if(schema(i).nullable && allowNulls)
                str+=s"""
              if(buffer.get(offset-1) == 0)
                values[${i}].update(buffer.get(offset));
              """
              else str+=s"""
              values[$i].update(buffer.get(offset));
              """  
              str
          }
          case FloatType => {
            var str=s"""offset=addedOffset+${fixedOffset}+start;"""
              if(schema(i).nullable && allowNulls)
                str+=s"""
              if(buffer.get(offset-1) == 0)
                values[${i}].update(buffer.getFloat(offset));
              """
              else str+=s"""
              values[$i].update(buffer.getFloat(offset));
              """  
              str
          }
          case ShortType => {
            var str=s"""offset=addedOffset+${fixedOffset}+start;"""
              if(schema(i).nullable && allowNulls)
                str+=s"""
              if(buffer.get(offset-1) == 0)
                values[${i}].update(buffer.getShort(offset));
              """
              else str+=s"""
              values[$i].update(buffer.getShort(offset));
              """  
              str
          }
          case DoubleType => {
            var str=s"""offset=addedOffset+${fixedOffset}+start;"""         // TODO FIXME need to align for Double and Longs (on a word boundary)
              if(schema(i).nullable && allowNulls)
                str+=s"""
              if(buffer.get(offset-1) == 0)
                values[${i}].update(buffer.getDouble(offset));
              """
              else str+=s"""
              values[$i].update(buffer.getDouble(offset));
              """  
              str
          }
          case BooleanType => {
            var str=s"""offset=addedOffset+${fixedOffset}+start;"""
              if(schema(i).nullable && allowNulls)
                str+=s"""
              if(buffer.get(offset-1) == 0)
                values[${i}].update((buffer.get(offset)==0)? false: true);
              """
              else str+=s"""
              values[$i].update((buffer.get(offset)==0)? false: true);
              """  
              str
          }
          case LongType => {
            var str=s"""offset=addedOffset+${fixedOffset}+start;"""
              if(schema(i).nullable && allowNulls)
                str+=s"""
              if(buffer.get(offset-1) == 0)
                values[${i}].update(buffer.getLong(offset));
              """
              else str+=s"""
              values[$i].update(buffer.getLong(offset));
              """  
              str
          }
          case TimestampType => {
            var str=s"""offset=addedOffset+${fixedOffset}+start;"""
              if(schema(i).nullable && allowNulls)
                str+=s"""
              if(buffer.get(offset-1) == 0)
                values[${i}].update(buffer.getLong(offset)*1000L);
              """
              else str+=s"""
              values[$i].update(buffer.getLong(offset)*1000L);
              """  
              str
          }
          case DateType => {
            var str=s"""offset=addedOffset+${fixedOffset}+start;"""
              if(schema(i).nullable && allowNulls)
                str+=s"""
              if(buffer.get(offset-1) == 0)
                values[${i}].update(buffer.getInt(offset));
              """
              else str+=s"""
              values[$i].update(buffer.getInt(offset));
              """  
              str
          }                                          
          }
        }
        else {
          if(i<schema.length){  // TODO verify the size
        	from=j+1
        	schema(i).dataType match {
        	case StringType => {
        	  var str=s"""offset=addedOffset+${fixedOffset}+start;"""
              if(schema(i).nullable && allowNulls)
                str+=s"""
              if(buffer.get(offset-1) == 0 ){
                len=buffer.getInt(offset);
                bytes=java.util.Arrays.copyOfRange(buffer.array(), offset+java.lang.Integer.SIZE/8, offset+java.lang.Integer.SIZE/8+len);
                values[$i].update(bytes);
                addedOffset+=len+java.lang.Integer.SIZE/8;
              } else {
                addedOffset+=java.lang.Integer.SIZE/8;
              }
              """
              else str+=s"""
              len=buffer.getInt(offset);
              bytes=java.util.Arrays.copyOfRange(buffer.array(), offset+java.lang.Integer.SIZE/8, offset+java.lang.Integer.SIZE/8+len);
              values[$i].update(bytes);
              addedOffset+=len+java.lang.Integer.SIZE/8;
              """  
              str
        	}
        	}
        } 
        else 
          s"""offset=addedOffset+${fixedOffset}+start;"""       // this will be the last item, just to update the offset
        }                 
      } }
    }).mkString("\n")
    
  s"""
     public int parse(MutableValue[] values, ByteBuffer buffer, int start)
     {
      int addedOffset=0;
      int offset=0;
      int  len=0;
      byte[] bytes=null;
      $loop
      return offset-start;
     }"""
  }

  private def janinoCompile(code:String):GeneratedCodeBaseClass ={
    val evaluator = new ClassBodyEvaluator()
    evaluator.setParentClassLoader(this.getClass.getClassLoader)
    evaluator.setClassName("com.ibm.blu.datasource.GeneratedClass")
    evaluator.setDefaultImports(Array(classOf[MutableValue].getName,classOf[ByteBuffer].getName ))
    evaluator.setExtendedClass(classOf[GeneratedCodeBaseClass])
    try {
      evaluator.cook(code)
    } catch {
      case e: Exception =>
        val msg = s"failed to compile: $e" + "\n" + s"$code"
        logError(msg, e)
        throw new Exception(msg, e)
    }
    evaluator.getClazz().newInstance().asInstanceOf[GeneratedCodeBaseClass]
  }

  
  private def parse()
  {
    // reset every value to null; the generated parser fills in the non-null fields
    values.foreach(_.isNull=true)
    recordSize=generatedCode.parse(values, buffer, start)
  }
  private def parseSlow(): scala.collection.mutable.Seq[Unit] =
  {
    // the offsets of the fields change depending on the length of the variable values before the field
    var from=0
    var addedOffset=0
    variableFields.flatMap { j =>{       
      (from to j).map { i => {
        val offset=addedOffset+fixedOffsets(i)+start
        if( i < j) {
          
          schema(i).dataType match {
            case IntegerType => {
              if(!schema(i).nullable || !allowNulls || buffer.get(offset-1) == 0){        // TODO verify cost of nullable check 
                values(i).update(buffer.getInt(offset))
              }
            }
            case ByteType => {
              if(!schema(i).nullable || !allowNulls || buffer.get(offset-1) == 0)      // TODO verify cost of nullable check 
                values(i).update(buffer.get(offset))
            }
            case FloatType => {
              if(!schema(i).nullable || !allowNulls || buffer.get(offset-1) == 0)      // TODO verify cost of nullable check 
                values(i).update(buffer.getFloat(offset))
           }                                                                         // TODO align
            case ShortType => {
              if(!schema(i).nullable || !allowNulls || buffer.get(offset-1) == 0)      // TODO verify cost of nullable check 
                values(i).update(buffer.getShort(offset))
           }
            case DoubleType => {
             if(!schema(i).nullable || !allowNulls || buffer.get(offset-1) == 0)      // TODO verify cost of nullable check 
                values(i).update(buffer.getDouble(offset))
           }
            case BooleanType => {
              if(!schema(i).nullable || !allowNulls || buffer.get(offset-1) == 0)      // TODO verify cost of nullable check 
                values(i).update(if(buffer.get(offset)==0) false else true)
            }
            case LongType => {
              if(!schema(i).nullable || !allowNulls || buffer.get(offset-1) == 0)      // TODO verify cost of nullable check 
                values(i).update(buffer.getLong(offset))
            }              
            case TimestampType => {
              if(!schema(i).nullable || !allowNulls || buffer.get(offset-1) == 0)      // TODO verify cost of nullable check 
                values(i).update(buffer.getLong(offset)*1000L)
            }
            case DateType => {
              if(!schema(i).nullable || !allowNulls || buffer.get(offset-1) == 0)      // TODO verify cost of nullable check 
                values(i).update(buffer.getInt(offset))
            }             //  check if we need to *1000       
            case _ => throw new Exception("should be a fixed length type")       
          }
          println(values(i).boxed)
        } 
        else {
          if(i<schema.length){  // TODO verify the size  
          from=j+1                                           
          schema(i).dataType match {
            case StringType => {
              if(!schema(i).nullable || !allowNulls || buffer.get(offset-1) == 0){        // TODO verify cost of nullable check 
                val len=buffer.getInt(offset)
                
                val bytes=Arrays.copyOfRange(buffer.array(), offset+java.lang.Integer.SIZE/8, offset+java.lang.Integer.SIZE/8+len)
                values(i).update(bytes)
                addedOffset+=len+java.lang.Integer.SIZE/8
              } else {
                addedOffset+=java.lang.Integer.SIZE/8
              }
           }
          }
          }
          else {
          recordSize=offset-start  // just to update the record size;
          }
        }
        }
        }
      }
    }
  }
    
  def setBuffer(bf:ByteBuffer, st:Int, len:Int): BluMutableRow={
    buffer=bf 
    start=st
    limit=st+len
    parse()
    this
  }
  
  def hasMoreRows: Boolean={
    (start+recordSize < limit)
  }
  
  def advanceCursorSuccessful(): Boolean = {
    start=start+recordSize
    if(start>=limit)  // we reached the end
      false
    else    
    {
      parse()
      true
    }
  }

  
    def numFields: Int = values.size

    protected def genericGet(i: Int): Any = values(i).boxed

    def toSeq: scala.collection.mutable.Seq[Any] = values.map(_.boxed)

    def setNullAt(i: Int): Unit = { values(i).isNull = true }

    def length: Int = values.length

    def apply(i: Int): Any = values(i).boxed

    override def isNullAt(i: Int): Boolean = values(i).isNull

    override def copy(): InternalRow = {
      val newValues = new Array[Any](values.length)
      var i = 0
      while (i < values.length) {
        newValues(i) = values(i).boxed
        i += 1
      }
      new GenericInternalRow(newValues)
    }
        
     def update(ordinal: Int, value: Any): Unit = {
    if (value == null) setNullAt(ordinal) else values(ordinal).update(value)
   }

     override def getString(ordinal: Int): String = Option(apply(ordinal)).map(_.toString).orNull

   def setString(ordinal: Int, value: String): Unit = {
    update(ordinal, value)
   }

   override def setInt(ordinal: Int, value: Int): Unit = {
    val currentValue = values(ordinal).asInstanceOf[MutableInt]
    currentValue.isNull = false
    currentValue.value = value
   }
   override def getInt(i: Int): Int = values(i).asInstanceOf[MutableInt].value
    
    override def setFloat(ordinal: Int, value: Float): Unit = {
    val currentValue = values(ordinal).asInstanceOf[MutableFloat]
    currentValue.isNull = false
    currentValue.value = value
   }
   override def getFloat(i: Int): Float = values(i).asInstanceOf[MutableFloat].value

   override def setBoolean(ordinal: Int, value: Boolean): Unit = {
    val currentValue = values(ordinal).asInstanceOf[MutableBoolean]
    currentValue.isNull = false
    currentValue.value = value
   }
   override def getBoolean(i: Int): Boolean = values(i).asInstanceOf[MutableBoolean].value

   override def setDouble(ordinal: Int, value: Double): Unit = {
    val currentValue = values(ordinal).asInstanceOf[MutableDouble]
    currentValue.isNull = false
    currentValue.value = value
   }
   override def getDouble(i: Int): Double = values(i).asInstanceOf[MutableDouble].value

   override def setShort(ordinal: Int, value: Short): Unit = {
    val currentValue = values(ordinal).asInstanceOf[MutableShort]
    currentValue.isNull = false
    currentValue.value = value
   }
   override def getShort(i: Int): Short = values(i).asInstanceOf[MutableShort].value
  
   override def setLong(ordinal: Int, value: Long): Unit = {
    val currentValue = values(ordinal).asInstanceOf[MutableLong]
    currentValue.isNull = false
    currentValue.value = value
   }
   override def getLong(i: Int): Long = values(i).asInstanceOf[MutableLong].value

   override def setByte(ordinal: Int, value: Byte): Unit = {
    val currentValue = values(ordinal).asInstanceOf[MutableByte]
    currentValue.isNull = false
    currentValue.value = value
   }
   override def getByte(i: Int): Byte = values(i).asInstanceOf[MutableByte].value

   def getAs[T](i: Int): T = values(i).boxed.asInstanceOf[T]
   def get(i: Int): Any = values(i).boxed

}
