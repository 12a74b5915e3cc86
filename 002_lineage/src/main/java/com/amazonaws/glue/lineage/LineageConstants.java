/*
 * Collects the shared string keys used in lineage graphs: property names, node type labels and
 * relation names. It also holds an enum that says whether a generated graph is complete or
 * partial. Every member is a static constant, so all code that builds or reads graph data uses the
 * same spellings.
 */
package com.amazonaws.glue.lineage;

public final class LineageConstants {
  /**
   * The private constructor stops instances from being created; only the static members are meant
   * to be used.
   */
  private LineageConstants() {}

  /**
   * Marks whether a lineage graph covers every component or is stuck short of that.
   */
  public enum LineageGraphStatus {
    // Exhaustive lineage graph is generated without omitting any components or nodes.
    COMPLETE,
    // Lineage graph is stuck in a partial state due to various conditions e.g. missing schemas, source JDBC table etc.
    PARTIAL
  }
  // property names
  public static final String REGION = "region";
  public static final String AWS_ACCOUNT_ID = "aws_account_id";
  public static final String PATH = "path";
  public static final String CRAWLER_NAME = "crawler_name";
  public static final String CRAWLER_ID = "crawler_id";
  public static final String CRAWL_ID = "crawl_id";
  public static final String JOB_NAME = "job_name";
  public static final String JOB_RUN_ID = "job_run_id";
  public static final String TRANSFORM_NAME = "transform_name";
  public static final String TRANSFORM_ID = "transform_id";
  public static final String FRAME_ID = "frame_id";
  public static final String DATABASE_NAME = "database_name";
  /**
   * The stored key is "connection", without the "_name" ending that the other name keys use, so
   * refer to the constant rather than building the string by hand.
   */
  public static final String CONNECTION_NAME = "connection";
  public static final String TABLE_NAME = "table_name";
  public static final String BUCKET_NAME = "bucket_name";
  public static final String START_TIMESTAMP = "start_timestamp";
  public static final String END_TIMESTAMP = "end_timestamp";
  public static final String TIMESTAMP = "timestamp";
  public static final String CRAWL_GRAPH_STATUS = "crawl_graph_status";
  /**
   * Four partition counters with one key each for added, updated, deleted and unchanged.
   */
  public static final String NUM_PARTITIONS_ADDED = "num_partitions_added";
  public static final String NUM_PARTITIONS_UPDATED = "num_partitions_updated";
  public static final String NUM_PARTITIONS_DELETED = "num_partitions_deleted";
  public static final String NUM_PARTITIONS_UNCHANGED = "num_partitions_unchanged";
  public static final String JOB_RUN_GRAPH_STATUS = "job_run_graph_status";
  public static final String CUSTOM_PRIMARY_KEY = "primary_key";

  // node names
  public static final String CRAWLER_NODE = "GLUE_CRAWLER";
  public static final String CRAWL_NODE = "GLUE_CRAWL";
  public static final String S3_PREFIX = "S3_PREFIX";
  public static final String CATALOG_DATABASE_NODE = "GLUE_CATALOG_DATABASE";
  public static final String S3_BUCKET = "S3_BUCKET";
  public static final String JDBC_DATABASE_NODE = "JDBC_DATABASE";
  public static final String JDBC_TABLE_NODE = "JDBC_TABLE";
  public static final String CATALOG_TABLE_NODE = "GLUE_CATALOG_TABLE";
  public static final String DYNAMO_DB_TABLE = "DYNAMODB_TABLE";
  public static final String GLUE_JOB_NODE = "GLUE_JOB";
  public static final String GLUE_JOB_RUN_NODE = "GLUE_JOB_RUN";
  public static final String GLUE_ETL_TRANSFORM_NODE = "GLUE_ETL_TRANSFORM";
  public static final String GLUE_ETL_FRAME_NODE = "GLUE_ETL_FRAME";
  public static final String GLUE_CUSTOM_TYPE_DATA_NODE = "GLUE_CUSTOM_TYPE_DATA";
  public static final String GLUE_CUSTOM_TYPE_PROCESS_NODE = "GLUE_CUSTOM_TYPE_PROCESS";

  // relation names
  public static final String CRAWL_CRAWLER_RELATION_NAME = "instance_of";
  /**
   * This has the same value, "instance_of", as the crawl-to-crawler relation above, so the
   * relation string alone cannot tell these two edge kinds apart.
   */
  public static final String JOB_RUN_TO_JOB_RELATION_NAME = "instance_of";
  public static final String S3PREFIX_S3BUCKET_RELATION_NAME = "child_of";
  /**
   * Used for table-to-database edges; the same string serves JDBC and catalog tables alike, since
   * it names no source.
   */
  public static final String TABLE_DATABASE_RELATION_NAME = "belongs_to";
}
