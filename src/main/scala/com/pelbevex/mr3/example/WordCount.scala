package com.pelbevex.mr3.example

import java.io.PrintWriter
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}
import java.util

import com.google.protobuf.ByteString
import com.pelbevex.mr3.DAGAPI
import com.pelbevex.mr3.api.client.MR3SessionClient
import com.pelbevex.mr3.api.common.{MR3Conf, MR3ConfBuilder}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.io.{IntWritable, Text}
import org.apache.tez.dag.api.UserPayload
import org.apache.tez.dag.app.dag.impl.ImmediateStartVertexManager
import org.apache.tez.runtime.api.{AbstractLogicalIOProcessor, Event, LogicalInput, LogicalOutput, ProcessorContext}
import org.apache.tez.runtime.library.api.{KeyValueWriter, KeyValuesReader}
import org.apache.tez.runtime.library.conf.OrderedPartitionedKVEdgeConfig
import org.apache.tez.runtime.library.partitioner.HashPartitioner
import org.apache.tez.dag.library.vertexmanager.ShuffleVertexManager

import scala.collection.JavaConverters._

/**
 * The library's example: counts the words of a file with a two-vertex DAG (Tokenizer -> Summation,
 * joined by a scatter-gather edge of Tez's ordered KV output and input) run in an MR3 session.
 *
 *   WordCount <input file> <output dir> [<num tokenizer tasks> [<num summation tasks>]]
 */
object WordCount {
  val TOKENIZER = "Tokenizer"
  val SUMMATION = "Summation"
  val CONTAINER_GROUP = "WordCount"

  def main(args: Array[String]): Unit = {
    // mr3-site.xml and -Dmr3.* system properties, e.g. -Dmr3.master.mode=local-thread (the default)
    val mr3Conf = new MR3ConfBuilder(true).setBoolean(MR3Conf.MR3_AM_SESSION_MODE, true).build
    val client = MR3SessionClient("WordCount", mr3Conf, None, Map.empty, None, Map.empty)
    client.start()
    try {
      val dagClient = client.submitDag(Map.empty, None,
        dag("WordCount", args(0), args(1), args.lift(2).fold(2)(_.toInt), args.lift(3).fold(2)(_.toInt)))
      val status = dagClient.waitForCompletion()
      println(s"DAG finished: ${status.map(_.state)}")
      status.foreach(s => println(s"Counters: ${s.counters}"))
      val parts = Files.list(Paths.get(args(1)))
      try parts.iterator.asScala.toSeq.sorted.foreach { part =>
        Files.readAllLines(part).asScala.foreach(println)
      } finally parts.close()
      dagClient.close()
    } finally {
      // the session ends with the example: its DAGAppMaster and ContainerWorkers, then the client
      try client.shutdownAppMasterToTerminateApplication() finally client.close()
    }
  }

  def descriptor(className: String, payload: Array[Byte] = Array.emptyByteArray, version: Int = 0)
      : DAGAPI.EntityDescriptorProto =
    DAGAPI.EntityDescriptorProto.newBuilder()
      .setClassName(className)
      .setUserPayload(DAGAPI.UserPayloadProto.newBuilder()
        .setPayload(ByteString.copyFrom(payload)).setVersion(version))
      .build()

  private def descriptor(className: String, payload: UserPayload): DAGAPI.EntityDescriptorProto =
    descriptor(className, payload.deepCopyAsArray(), payload.getVersion)

  def resource(memoryMb: Long, cores: Long): DAGAPI.ResourceProto =
    DAGAPI.ResourceProto.newBuilder().setMemoryMb(memoryMb).setVirtualCores(cores).setCoreDivisor(1).build()

  /** A vertex of the WordCount container group; consumers take higher priorities than their producers. */
  def vertex(name: String, processorClass: String, payload: String, numTasks: Int, priority: Int,
      vertexManager: DAGAPI.EntityDescriptorProto): DAGAPI.VertexProto.Builder =
    DAGAPI.VertexProto.newBuilder()
      .setName(name)
      .setProcessor(descriptor(processorClass, payload.getBytes(UTF_8)))
      .setVertexManagerPlugin(vertexManager)
      .setResource(resource(256, 1))
      .setNumTasks(numTasks)
      .setPriority(priority)
      .setContainerGroupName(CONTAINER_GROUP)

  /** The scatter-gather edge from src to dest: (Text, IntWritable) pairs, hash-partitioned and sorted. */
  def scatterGatherEdge(id: String, src: String, dest: String): DAGAPI.EdgeProto = {
    val edgeConf = OrderedPartitionedKVEdgeConfig
      .newBuilder(classOf[Text].getName, classOf[IntWritable].getName, classOf[HashPartitioner].getName)
      .build()
    DAGAPI.EdgeProto.newBuilder()
      .setId(id)
      .setInputVertexName(src)
      .setOutputVertexName(dest)
      .setDataMovementType(DAGAPI.EdgeDataMovementTypeProto.SCATTER_GATHER)
      .setSrcLogicalOutput(descriptor(edgeConf.getOutputClassName, edgeConf.getOutputPayload))
      .setDestLogicalInput(descriptor(edgeConf.getInputClassName, edgeConf.getInputPayload))
      .build()
  }

  /** Tez's vertex managers: all tasks at once for a source vertex, shuffle-driven for a consumer. */
  def immediateStart: DAGAPI.EntityDescriptorProto = descriptor(classOf[ImmediateStartVertexManager].getName)
  def shuffle: DAGAPI.EntityDescriptorProto = descriptor(classOf[ShuffleVertexManager].getName,
    ShuffleVertexManager.createConfigBuilder(new Configuration(false)).build().getUserPayload)

  def containerGroup(): DAGAPI.ContainerGroupProto =
    DAGAPI.ContainerGroupProto.newBuilder()
      .setName(CONTAINER_GROUP)
      .setContainerConfig(DAGAPI.ContainerConfigurationProto.newBuilder().setResource(resource(1024, 2)))
      .build()

  /** The word-count DAG over inputFile, writing one part file per Summation task into outputDir. */
  def dag(name: String, inputFile: String, outputDir: String, numTokenizers: Int, numSummations: Int)
      : DAGAPI.DAGProto =
    DAGAPI.DAGProto.newBuilder()
      .setName(name)
      .addVertices(vertex(TOKENIZER, classOf[TokenProcessor].getName, inputFile, numTokenizers, 0, immediateStart)
        .addOutEdgeIds("e"))
      .addVertices(vertex(SUMMATION, classOf[SumProcessor].getName, outputDir, numSummations, 1, shuffle)
        .addInEdgeIds("e"))
      .addEdges(scatterGatherEdge("e", TOKENIZER, SUMMATION))
      .addContainerGroups(containerGroup())
      .build()
}

/** Emits (word, 1) for every word of its share of the lines of the file named in its payload. */
class TokenProcessor(context: ProcessorContext) extends AbstractLogicalIOProcessor(context) {
  override def initialize(): Unit = {}
  override def handleEvents(events: util.List[Event]): Unit = {}
  override def close(): Unit = {}

  override def run(inputs: util.Map[String, LogicalInput], outputs: util.Map[String, LogicalOutput]): Unit = {
    val context = getContext
    val file = new String(context.getUserPayload.deepCopyAsArray(), UTF_8)
    val output = outputs.values.iterator.next
    output.start()
    val writer = output.getWriter.asInstanceOf[KeyValueWriter]
    val one = new IntWritable(1)
    Files.readAllLines(Paths.get(file)).asScala.zipWithIndex.foreach { case (line, index) =>
      if (index % context.getVertexParallelism == context.getTaskIndex) {
        line.split("\\W+").filter(_.nonEmpty).foreach(word => writer.write(new Text(word.toLowerCase), one))
      }
    }
  }
}

/** Sums the counts of each word and writes "word<TAB>count" lines to part-<task index> in its payload's dir. */
class SumProcessor(context: ProcessorContext) extends AbstractLogicalIOProcessor(context) {
  override def initialize(): Unit = {}
  override def handleEvents(events: util.List[Event]): Unit = {}
  override def close(): Unit = {}

  override def run(inputs: util.Map[String, LogicalInput], outputs: util.Map[String, LogicalOutput]): Unit = {
    val context = getContext
    val dir = Paths.get(new String(context.getUserPayload.deepCopyAsArray(), UTF_8))
    val input = inputs.values.iterator.next
    input.start()
    val reader = input.getReader.asInstanceOf[KeyValuesReader]
    val words = context.getCounters.findCounter("WordCount", "DISTINCT_WORDS")
    Files.createDirectories(dir)
    val out = new PrintWriter(Files.newBufferedWriter(dir.resolve(f"part-${context.getTaskIndex}%05d"), UTF_8))
    try {
      while (reader.next()) {
        val count = reader.getCurrentValues.asScala.map(_.asInstanceOf[IntWritable].get).sum
        out.println(s"${reader.getCurrentKey}\t$count")
        words.increment(1)
      }
    } finally {
      out.close()
    }
  }
}
