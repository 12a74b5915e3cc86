/*
 * Holds one ETL graph operation as an immutable value: its id, its name, an optional database,
 * table and type, and the ids of the frames it reads and writes. Callers create instances through
 * the generated builder, which feeds the public constructor. That constructor copies the frame
 * lists, and the getters hand back read-only views of those copies. Lombok also generates a
 * private no-argument constructor that leaves every field at its default.
 */
package com.amazonaws.glue.lineage.commons.etl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lombok.NonNull;

@lombok.Value
@lombok.NoArgsConstructor(force = true, access = lombok.AccessLevel.PRIVATE)
public class GlueEtlOperation {
  // Unique identifier for an etl node
  private UUID nodeId;

  // Name of the operation
  private String operationName;

  // Database name
  private String databaseName;

  // Table name
  private String tableName;

  // Type of the operation node
  private String type;

  private List<UUID> dynamicFrameOutput;

  private List<UUID> dynamicFrameInput;

  @lombok.Builder(builderClassName = "GlueEtlOperationBuilder", toBuilder = true)
  public GlueEtlOperation(@NonNull UUID nodeId, @NonNull String operationName, String databaseName,
      String tableName, String type, List<UUID> dynamicFrameOutput, List<UUID> dynamicFrameInput) {
    this.nodeId = nodeId;
    this.operationName = operationName;
    this.databaseName = databaseName;
    this.tableName = tableName;
    this.type = type;
    // Missing lists become empty; given lists are copied
    this.dynamicFrameOutput = dynamicFrameOutput == null ? Collections.emptyList()
        : new ArrayList<>(dynamicFrameOutput);
    this.dynamicFrameInput = dynamicFrameInput == null ? Collections.emptyList()
        : new ArrayList<>(dynamicFrameInput);
  }

  /**
   * This returns a read-only view of the internal copy, so callers cannot add or remove frame ids
   * through it.
   */
  public List<UUID> getDynamicFrameOutput() {
    return Collections.unmodifiableList(dynamicFrameOutput);
  }

  public List<UUID> getDynamicFrameInput() {
    return Collections.unmodifiableList(dynamicFrameInput);
  }

  @Override
  public String toString() {
    // Prints one "label : value" line per field. Lists appear in List.toString form, such as
    // "[id1, id2]", and a null database, table or type prints as "null".
    StringBuilder sb = new StringBuilder();
    sb.append("nodeId : ").append(nodeId).append("\n");
    sb.append("operationName : ").append(operationName).append("\n");
    sb.append("databaseName : ").append(databaseName).append("\n");
    sb.append("tableName : ").append(tableName).append("\n");
    sb.append("type : ").append(type).append("\n");
    sb.append("dynamicFrameOutput : ").append(dynamicFrameOutput.toString()).append("\n");
    sb.append("dynamicFrameInput : ").append(dynamicFrameInput.toString()).append("\n");
    return sb.toString();
  }
}
