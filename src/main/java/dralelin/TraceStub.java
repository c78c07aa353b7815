package dralelin;

/**
 * Has no state, so touch can be called any number of times.
 */
public final class TraceStub {

  /** Does nothing. */
  public static void touch() {}
}
