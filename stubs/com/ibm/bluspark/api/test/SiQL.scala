/*
 * Part of the STAND-IN for the BluSpark engine daemon (blusparkd), which cannot be had
 * here; see BluSparkServer. Reads SiQL text into statements; it evaluates nothing.
 */
package com.ibm.bluspark.api.test

/**
 * One SiQL statement, `{outputs:= words}`: `outputs` are the columns it defines
 * (`name!TYPE`), `words` the operator with its argument (`op:arg`), the columns it reads
 * and nested statements.
 */
case class Statement(outputs: Seq[String], words: Seq[Either[String, Statement]]) {
  private def plain = words.collect { case Left(w) => w }

  /** the operator: the word holding `op:arg`, else `select`, else the first word */
  val op: String = plain.find(_.contains(':')).map(_.takeWhile(_ != ':'))
    .orElse(plain.find(_ == "select")).orElse(plain.headOption).getOrElse("")

  /** the operator's argument, without quotes */
  def arg: String = plain.find(_.startsWith(op + ":")).map(_.drop(op.length + 1).stripPrefix("\"").stripSuffix("\"")).getOrElse("")

  /** the columns the statement reads */
  def inputs: Seq[String] = plain.filterNot(w => w == op || w.startsWith(op + ":"))

  def nested: Seq[Statement] = words.collect { case Right(s) => s }

  def outputNames: Seq[String] = outputs.map(_.takeWhile(_ != '!'))
}

object SiQL {

  /** Statements of a SiQL text; a line outside braces (`setLiteralParam:k|v`) is one too. */
  def parse(text: String): Seq[Statement] = new Reader(text).statements()

  private class Reader(text: String) {
    private var pos = 0

    private def peek = if (pos < text.length) text.charAt(pos) else '\u0000'

    def statements(): Seq[Statement] = {
      val out = Seq.newBuilder[Statement]
      while (pos < text.length) {
        if (peek == '{') { pos += 1; out += statement() }
        else if (peek.isWhitespace) pos += 1
        else {
          val word = readWord()
          if (word.nonEmpty) out += Statement(Nil, Seq(Left(word)))
        }
      }
      out.result()
    }

    private def statement(): Statement = {
      val words = Seq.newBuilder[Either[String, Statement]]
      var outputs: Seq[String] = Nil
      while (pos < text.length && peek != '}') {
        if (peek.isWhitespace) pos += 1
        else if (peek == '{') { pos += 1; words += Right(statement()) }
        else {
          val word = readWord()
          val define = word.indexOf(":=")
          if (define >= 0) {
            outputs = word.take(define).split(",").toSeq.filter(_.nonEmpty)
            if (word.length > define + 2) words += Left(word.drop(define + 2))
          } else if (word.nonEmpty) words += Left(word)
        }
      }
      pos += 1
      Statement(outputs, words.result())
    }

    /** a word ends at white space or a brace outside quotes */
    private def readWord(): String = {
      val start = pos
      var quoted = false
      while (pos < text.length && (quoted || !(peek.isWhitespace || peek == '{' || peek == '}'))) {
        if (peek == '"') quoted = !quoted
        pos += 1
      }
      text.substring(start, pos)
    }
  }
}
