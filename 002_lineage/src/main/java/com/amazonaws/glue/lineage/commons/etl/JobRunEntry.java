/*
 * Immutable value for one job run (account, region, job name, run id, Spark version); Lombok
 * generates getters, equality and a copying builder.
 */
package com.amazonaws.glue.lineage.commons.etl;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor
@NoArgsConstructor(force = true, access = AccessLevel.PRIVATE)
@Builder(toBuilder = true)
public final class JobRunEntry {
    String awsAccountId;
    String region;
    String jobName;
    String jobRunId;
    String sparkVersion;
}
