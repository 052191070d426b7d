/*
 * Turns Hadoop objects into YARN and configuration records: a localizable file resource,
 * configuration messages copied from a Hadoop Configuration or an MR3Conf, and an ApplicationId
 * parsed from its string form. distributeStats assigns partitions to reducers by size and returns
 * both the partition-to-reducer mapping and the reverse routing table. The methods share only the
 * logger, so they can be called in any order.
 */
package com.pelbevex.mr3.api.common

import java.io.IOException

import com.pelbevex.mr3.DAGAPI.{ConfigurationProto, KeyValueProto}
import org.apache.hadoop.fs.{FileStatus, FileSystem, Path}
import org.apache.hadoop.yarn.api.records._
import org.apache.hadoop.yarn.util.Records

import scala.collection.mutable
object Utils {
  val LOG = Logger(org.slf4j.LoggerFactory.getLogger("api.common." + Utils.getClass.getSimpleName))

  @throws[IOException]
  def createLocalResource(fs: FileSystem, path: Path,
                          lrType: LocalResourceType, lrVisibility: LocalResourceVisibility): LocalResource = {
    val resource: LocalResource = Records.newRecord(classOf[LocalResource])
    val fileStatus: FileStatus = fs.getFileStatus(path)
    // resolvePath gives a fully qualified path, so the URL names the same file when read on
    // another node.
    resource.setResource(URL.fromPath(fs.resolvePath(fileStatus.getPath)))
    resource.setSize(fileStatus.getLen)
    // Size and timestamp come from the file's status at this moment, and YARN checks them when it
    // localizes the file.
    resource.setTimestamp(fileStatus.getModificationTime)
    resource.setType(lrType)
    resource.setVisibility(lrVisibility)
    resource
  }

  import scala.collection.JavaConverters._
  def createConfProto(conf: org.apache.hadoop.conf.Configuration): ConfigurationProto = {
    val protoBuilder: ConfigurationProto.Builder = ConfigurationProto.newBuilder

    for (kvPair <- conf.asScala) {
      val key = kvPair.getKey
      // The value is read again with get instead of being taken from the entry, so Hadoop variable
      // expansion applies. Keys for which get returns null are skipped.
      val value = conf.get(key)
      if (value != null) {
        val kvProto: KeyValueProto.Builder = KeyValueProto.newBuilder.setKey(key).setValue(value)
        protoBuilder.addConfKeyValues(kvProto)
      }
    }
    protoBuilder.build
  }

  def createMr3ConfProto(mr3Conf: MR3Conf): ConfigurationProto = {
    val protoBuilder = ConfigurationProto.newBuilder()
    for ((key, value) <- mr3Conf.keyValues) {
      val kvProto: KeyValueProto.Builder = KeyValueProto.newBuilder.setKey(key).setValue(value)
      protoBuilder.addConfKeyValues(kvProto)
    }
    protoBuilder.build
  }

  /** Distribute statistics of partitions into multiple groups.
   *
   * A long-tail of very small partitions can be merged together into a single group.
   *
   * Partition p should be distributed to reducer mapping[p].
   * Each reducer r should fetch from input partitions routingTable[r][]
   */

  def distributeStats(stats: Array[Int], parallelism: Int): (Array[Int], Array[Array[Int]]) = {
    // The checks below require more partitions than reducers, at least one reducer, no negative
    // sizes and a positive total.
    var currentSum: Int = stats.sum

    require(stats.length > parallelism && parallelism > 0, s"parallelism = $parallelism, stats[] = ${stats.toSeq}")

    require(stats.forall(_ >= 0), s"negative element in stats[] = ${stats.toSeq}")

    require(currentSum > 0, s"currentSum = $currentSum, stats[] = ${stats.toSeq}")

    LOG.debug(s"distributeStats(): stats[] = " + stats.toSeq)

    val statIndexes: Array[(Int,Int)] = Array.tabulate(stats.length) { i => (stats(i), i) }

    // sort indexes by stats in the descending order
    scala.util.Sorting.quickSort(statIndexes)(Ordering.by[(Int, Int), Int](-_._1))
    val indexSets = Array.tabulate(parallelism) { r => mutable.Set.empty[Int] }
    // While the largest remaining partition exceeds the average over the remaining reducers, it
    // gets a reducer to itself. With stats [10, 1, 1, 1] and parallelism 2: 10 > 13 / 2 = 6, so
    // partition 0 goes to reducer 0. Then 1 > 3 / 1 is false, and the loop stops.
    var currentRead = 0
    var currentWrite = 0

    // allocate partition separately if stats[i] is large
    while (statIndexes(currentRead)._1 > currentSum / (indexSets.length - currentWrite)) {
      val (stat, index) = statIndexes(currentRead)
      LOG.info(s"allocating partition $index of statInMB $stat to reducer $currentRead")
      indexSets(currentWrite) += index
      currentRead += 1
      currentWrite += 1
      currentSum -= stat
    }

    assert(currentRead < stats.length)
    assert(currentWrite < indexSets.length)
    assert(stats.length - currentRead > indexSets.length - currentWrite)

    // Ordering on the negated load makes dequeue return the least-loaded reducer, so the remaining
    // partitions are placed greedily, largest first.
    val queue = mutable.PriorityQueue.empty(Ordering.by[(Int, Int), Int](-_._2))
    queue ++= Range(currentWrite, indexSets.length).map { i => (i, 0) }

    while (currentRead < stats.length) {
      val (stat, index) = statIndexes(currentRead)
      val (minIndex, minStatSum) = queue.dequeue()
      indexSets(minIndex) += index
      // The extra 1 per partition makes a reducer that receives a zero-sized partition still move
      // up in load.
      queue += ((minIndex, minStatSum + stat + 1))
      currentRead += 1
    }

    /** build the mapping from each partition to the reducer that fetches it */
    val indexes: Array[Array[Int]] = indexSets.map(_.toArray)
    // For the example above, mapping becomes [0, 1, 1, 1] and the routing table [[0], [1, 2, 3]],
    // with each row in set iteration order.
    val mapping = Array.ofDim[Int](stats.length)
    var write = 0
    while (write < indexes.length) {
      indexes(write).foreach { i => mapping(i) = write }
      write += 1
    }

    assert(Range(0, stats.length).forall { i => indexes(mapping(i)).contains(i) })

    /** testing that indexes is a permutation of 0..(stats.length - 1) */
    assert{
      val a = indexes.flatten.sorted
      a.length == stats.length && Range(0, stats.length).forall { i => a(i) == i }
    }

    LOG.debug(s"indexes[][] = " +
      s"${(0 until parallelism).map(i => indexes(i).toSeq + ", " + indexes(i).map(stats(_)).sum)}")
    val routingTable = indexes
    (mapping, routingTable)
  }

  /**
   * Expects three underscore-separated parts. For example, "application_1234_5" gives cluster
   * timestamp 1234 and id 5. The first part is never checked, and non-numeric parts make toLong or
   * toInt throw.
   */
  def getAppId(appId: String): ApplicationId = {
    val appIdSplits = appId.split('_')
    require(appIdSplits.length == 3, s"AppId $appId is ill-formed.")

    val clusterTimestamp = appIdSplits(1).toLong
    val id = appIdSplits(2).toInt
    ApplicationId.newInstance(clusterTimestamp, id)
  }

}
