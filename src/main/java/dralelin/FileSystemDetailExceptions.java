package dralelin;

import java.nio.file.FileSystemException;

/**
 * Creates detail-rich {@link FileSystemException} instances.
 */
public final class FileSystemDetailExceptions {

  /** Creates a FileSystemException with file information and reasoning. */
  public static FileSystemException create(
      String file,
      String other,
      String reason) {
    // Any argument may be null; getMessage shows only the non-null file, other and reason.
    return new FileSystemException(file, other, reason);
  }
}
