/*
 * Holds the outcome of a batch insert: either a success with a row count and latency, or a list of
 * failed shards that keep their row buffers. retryFailed sends each failed shard's buffer back
 * through the context in parallel, with optional random fault injection. It then merges the shard
 * outcomes into a new InsertResult with the same context, statement, schema and fault probability.
 */
package com.ibm.bluspark.oltp

import com.ibm.bluspark.catalog.ResolvedTableSchema
import scala.concurrent._
import scala.util.Random
import ExecutionContext.Implicits.global

class InsertResult( result: Either[SuccessfulInsert, FailedInsert],
                    ctx: OLTPContext,
                    siql: String,
                    tableSchema: ResolvedTableSchema,
                    shardFailureProbability: Double = 0.0 ) {
  def successful = result isLeft

  def failed = result isRight

  def retryFailed(): Future[InsertResult] = {

    result match {

      // A successful result is returned as it is, without any shard calls.
      case Left(_) => Future.successful(this)

      case Right(insert) => {
        val shardFutures: Seq[Future[Either[SuccessfulInsert, FailedInsert]]] =
          for {
            failedShard <- insert.failedShards
          } yield Future {
            // Any exception, injected or thrown by the context, becomes a one-shard failure that
            // keeps the row count and buffer so it can be retried again, with the new message in
            // place of the old one.
            try {
              // Fault injection: fail the shard with the configured probability.
              if( shardFailureProbability > 0.0 && Random.nextDouble < shardFailureProbability )
                throw new RuntimeException( s"injected fault shard ${failedShard.shardId}" )
              ctx.insertRowsIntoShard( failedShard.shardId, siql, failedShard.numRows, failedShard.transcanBuffer, tableSchema )
            } catch {
              case e: Exception => Right(FailedInsert(List(FailedShard(failedShard.shardId, failedShard.numRows, failedShard.transcanBuffer, e.getMessage))))
            }
          }

        // Outcomes are reduced pairwise. Once one is a failure the result stays a failure, and
        // successes drop out, so only failed shards carry forward. For example, shards 1 ok, 2
        // failed, 3 ok gives Right with shard 2 alone. An empty collection makes the future fail
        // with NoSuchElementException.
        val composite: Future[Either[SuccessfulInsert, FailedInsert]] = Future.reduce(shardFutures)(
          (x0, x1) => (x0, x1) match {
            case (Left(insert1), Left(insert2)) => {
              // Successful shard insert in response to retry.
              Left(SuccessfulInsert(insert1.numRows + insert2.numRows, if (insert2.latencyMs > insert1.latencyMs) insert2.latencyMs else insert1.latencyMs))
            }

            case (Left(insert1), Right(insert2)) => {
              // Failed shard insert in response to retry.
              Right(FailedInsert(insert2.failedShards))
            }

            case (Right(insert1), Left(insert2)) => {
              // Successful shard insert in response to retry, but this doesn't change overall failure status.
              Right(FailedInsert(insert1.failedShards))
            }

            case (Right(insert1), Right(insert2)) => {
              // Failed shard insert in response to retry.
              Right(FailedInsert(insert1.failedShards ++ insert2.failedShards))
            }
          }
          )

        composite map { r => new InsertResult(r, ctx, siql, tableSchema, shardFailureProbability) }
      }
    }
  }

  override def toString(): String = result match {
    case Left(SuccessfulInsert(numRows, latencyMs)) => s"inserted $numRows rows with a latency of $latencyMs msecs"
    case Right(FailedInsert(failedShards)) => {
      val ids = failedShards map { _.shardId }
      // Each error message is wrapped in double quotes.
      val errors = failedShards map { fs => s""""${fs.errorMessage}"""" }
      s"insert batch failed for shards ${ids.mkString(", ")} with ${errors.mkString(", ")}"
    }
  }
}

case class SuccessfulInsert(numRows: Int, latencyMs: Int )

case class FailedShard( shardId: Int,
                        numRows: Int,
                        transcanBuffer: Array[Byte],
                        errorMessage: String )

case class FailedInsert(failedShards: List[FailedShard])
