package tracing;

import android.webkit.TracingConfig;

/** Helpers for working with {@link TracingConfig.Builder} instances. */
public final class TracingConfigBuilders {

  /**
   * Constructs a new {@link TracingConfig.Builder} instance for configuration.
   *
   * @return builder instance
   */
  public static TracingConfig.Builder createBuilder() {
    // Each call returns a new builder, so settings never carry over between callers.
    return new TracingConfig.Builder();
  }
}
