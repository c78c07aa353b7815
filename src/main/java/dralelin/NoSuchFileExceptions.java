package dralelin;

import java.nio.file.NoSuchFileException;

/**
 * Helpers for constructing {@link NoSuchFileException} instances.
 */
public final class NoSuchFileExceptions {

  /** Creates a NoSuchFileException for the supplied path and reason. */
  public static NoSuchFileException create(
      String file,
      String other,
      String reason) {
    // Any argument may be null; getMessage shows only the non-null parts.
    return new NoSuchFileException(file, other, reason);
  }
}
