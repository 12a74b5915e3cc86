/*
 * Pairs a data frame id with its schema text as an immutable value. The id is required, because
 * Lombok adds a null check for it, while the schema may be null.
 */
package com.amazonaws.glue.lineage.commons.etl;

import java.util.UUID;

import lombok.NonNull;

@lombok.Value
@lombok.NoArgsConstructor(force = true, access = lombok.AccessLevel.PRIVATE)
public class GlueEtlSchema {
  // Represents the identifier for the dataframe
  private UUID dataFrameId;

  private String schema;

  @lombok.Builder(builderClassName = "GlueEtlSchemaBuilder", toBuilder = true)
  public GlueEtlSchema(@NonNull UUID dataFrameId, String schema) {
    this.dataFrameId = dataFrameId;
    this.schema = schema;
  }

  @Override
  public String toString() {
    // Uses the same one-line-per-field layout as the operation class, and a null schema prints as
    // "null".
    StringBuilder sb = new StringBuilder();
    sb.append("dataFrameId : ").append(dataFrameId).append("\n");
    sb.append("schema : ").append(schema).append("\n");
    return sb.toString();
  }
}
