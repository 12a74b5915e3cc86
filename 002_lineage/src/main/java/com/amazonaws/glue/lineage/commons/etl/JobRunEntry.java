package com.amazonaws.glue.lineage.commons.etl;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Value
@AllArgsConstructor
@Builder(toBuilder = true)
public final class JobRunEntry {
    String awsAccountId;
    String region;
    String jobName;
    String jobRunId;
    String sparkVersion;

    private JobRunEntry() {
        this.awsAccountId = null;
        this.region = null;
        this.jobName = null;
        this.jobRunId = null;
        this.sparkVersion = null;
    }
}
