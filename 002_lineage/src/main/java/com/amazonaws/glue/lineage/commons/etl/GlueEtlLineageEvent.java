package com.amazonaws.glue.lineage.commons.etl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.NonNull;

/**
 * To represent a Glue etl lineage event
 */
@lombok.Value
@lombok.NoArgsConstructor(force = true, access = lombok.AccessLevel.PRIVATE)
public class GlueEtlLineageEvent {
  // Represents the job run entry for which the lineage is generated
  private JobRunEntry jobRunEntry;

  // List of ETL operations performed in a given job run
  private List<GlueEtlOperation> operationNodes;

  // List of schemas associated with the dataframes
  private List<GlueEtlSchema> schemas;

  @lombok.Builder(builderClassName = "GlueEtlLineageEventBuilder", toBuilder = true)
  public GlueEtlLineageEvent(@NonNull JobRunEntry jobRunEntry, List<GlueEtlOperation> operationNodes,
      List<GlueEtlSchema> schemas) {
    this.jobRunEntry = jobRunEntry;
    // Missing lists become empty; given lists are copied
    this.operationNodes = operationNodes == null ? Collections.emptyList() : new ArrayList<>(operationNodes);
    this.schemas = schemas == null ? Collections.emptyList() : new ArrayList<>(schemas);
  }

  public List<GlueEtlOperation> getOperationNodes() {
    return Collections.unmodifiableList(operationNodes);
  }

  public List<GlueEtlSchema> getSchemas() {
    return Collections.unmodifiableList(schemas);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("jobRunEntry : ").append(jobRunEntry.toString()).append("\n");
    sb.append("operationNodes : ").append(operationNodes.toString()).append("\n");
    sb.append("schemas : ").append(schemas.toString()).append("\n");
    return sb.toString();
  }
}
