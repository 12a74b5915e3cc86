/*
 * Names the table, attributes and serialization version under which lineage capture settings are
 * stored, and defines a three-valued capture state that maps onto a single enabled flag.
 */
package com.amazonaws.glue.lineage;

public class DynamoControlPlaneMetadataStoreConstants {
  public static class LineageCaptureSettingsNamespace {
    public static final String LINEAGE_CAPTURE_SETTINGS_DDB_TABLE = "LineageCaptureSettings";

    public static final String ATTR_SERIALIZATION_VERSION = "ser_version";
    public static final String CURRENT_SERIALIZATION_VERSION = "1";

    public static final String ATTR_CAPTURE_SETTINGS = "capture_settings";
    public static final String ATTR_CONFLICT_DETECTION_VERSION = "version";

    /**
     * There are three states for lineage capture
     */
    public enum LineageCaptureState {
      ENABLED(true),
      DISABLED(false),
      /**
       * NEVER_ON reports isEnabled() as false, the same as DISABLED, so code that must tell these
       * two apart has to compare the enum values themselves.
       */
      NEVER_ON(false);

      private final boolean isEnabled;

      LineageCaptureState(boolean isEnabled) {
        this.isEnabled = isEnabled;
      }

      public boolean isEnabled() {
        return isEnabled;
      }
    }
  }
}
