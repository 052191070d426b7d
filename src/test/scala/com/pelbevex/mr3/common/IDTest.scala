/*
 * Checks that IDs from application down to task attempt are interned. newInstance and decode hand
 * back the same cached objects for equal values, and DAGID.clearCacheWithDagId evicts one DAG's
 * IDs while leaving other DAGs cached.
 */
package com.pelbevex.mr3.common

import org.apache.hadoop.yarn.api.records.ApplicationId
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class IDTest {

  private def attempt(appId: Int, dag: Int) = TaskAttemptID.newInstance(
    TaskID.newInstance(VertexID.newInstance(DAGID.newInstance(ApplicationId.newInstance(4242L, appId), dag), 3), 17), 2)

  @Test
  def decodeGivesBackTheCachedInstance(): Unit = {
    val a = attempt(11, 1)
    val proto = TaskAttemptID.encode(a)
    // Application 11 with cluster timestamp 4242 formats as application_4242_0011, with the
    // sequence number zero-padded to four digits.
    assertEquals(("application_4242_0011", 1, 3, 17, 2),
      (proto.getAppIdStr, proto.getDagId, proto.getVertexId, proto.getTaskId, proto.getTaskAttemptId))
    assertSame(a, TaskAttemptID.decode(com.pelbevex.mr3.MessageAPI.IDProto.parseFrom(proto.toByteArray)))
    assertEquals("attempt_4242_0011_1_03_000017_2", a.toString)
    assertSame(a.dagId, DAGID.fromString(a.dagId.toString))
  }

  @Test
  def clearCacheWithDagIdDropsOnlyThatDag(): Unit = {
    val (a, other, sameApp) = (attempt(12, 1), attempt(13, 1), attempt(12, 2))
    // After clearing, decoding gives equal but new objects at every level. attempt(13, 1) from
    // another application and attempt(12, 2) from another DAG of the same application still come
    // from the cache.
    DAGID.clearCacheWithDagId(a.dagId)
    val again = TaskAttemptID.decode(TaskAttemptID.encode(a))
    assertEquals(a, again)
    assertNotSame(a, again)
    assertNotSame(a.taskId, again.taskId)
    assertNotSame(a.vertexId, again.vertexId)
    assertNotSame(a.dagId, again.dagId)
    assertSame(other, attempt(13, 1))
    assertSame(sameApp, attempt(12, 2))
  }
}
