package com.belvovio.ddna.timestamp.ui.timestamping;

/**
 * Dagger calls this to fill the activity's injected fields.
 */
public interface TimestampTypeSelectionActivity_GeneratedInjector {
  void injectTimestampTypeSelectionActivity(
      TimestampTypeSelectionActivity timestampTypeSelectionActivity);
}
