package com.amazonaws.glue.lineage.commons.etl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class GlueEtlLineageEventTest {

  private final JobRunEntry entry = JobRunEntry.builder().awsAccountId("123456789012").region("us-east-1")
      .jobName("orders-etl").jobRunId("jr_1").sparkVersion("3.3").build();

  @Test
  void describesAJobRunWithItsOperationsAndSchemas() {
    UUID frame = UUID.randomUUID();
    List<UUID> outputs = new ArrayList<>(Arrays.asList(frame));
    GlueEtlOperation read = GlueEtlOperation.builder().nodeId(UUID.randomUUID()).operationName("ReadFromCatalog")
        .databaseName("sales").tableName("orders").type("source").dynamicFrameOutput(outputs).build();
    GlueEtlOperation write = GlueEtlOperation.builder().nodeId(UUID.randomUUID()).operationName("WriteToS3")
        .dynamicFrameInput(Arrays.asList(frame)).build();
    List<GlueEtlOperation> operations = new ArrayList<>(Arrays.asList(read, write));
    GlueEtlSchema schema = GlueEtlSchema.builder().dataFrameId(frame).schema("{\"id\":\"int\"}").build();

    GlueEtlLineageEvent event = GlueEtlLineageEvent.builder().jobRunEntry(entry).operationNodes(operations)
        .schemas(Arrays.asList(schema)).build();
    operations.clear();
    outputs.clear();

    assertEquals(entry, event.getJobRunEntry());
    assertEquals(Arrays.asList(read, write), event.getOperationNodes());
    assertEquals(Arrays.asList(frame), read.getDynamicFrameOutput());
    assertEquals(Arrays.asList(schema), event.getSchemas());
    assertTrue(write.getDynamicFrameOutput().isEmpty());
    assertThrows(UnsupportedOperationException.class, () -> event.getOperationNodes().clear());
    assertThrows(UnsupportedOperationException.class, () -> read.getDynamicFrameOutput().clear());
    String text = event.toString();
    assertTrue(text.contains("jobRunEntry : " + entry) && text.contains("operationName : WriteToS3")
        && text.contains("dataFrameId : " + frame), text);
  }

  @Test
  void missingListsBecomeEmptyAndAJobRunEntryIsRequired() {
    GlueEtlLineageEvent event = GlueEtlLineageEvent.builder().jobRunEntry(entry).build();
    assertTrue(event.getOperationNodes().isEmpty() && event.getSchemas().isEmpty());
    assertThrows(NullPointerException.class, () -> GlueEtlLineageEvent.builder().build());
    assertThrows(NullPointerException.class, () -> GlueEtlOperation.builder().nodeId(UUID.randomUUID()).build());
  }
}
