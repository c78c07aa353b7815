package dralelin;

import java.nio.file.FileSystemException;

/**
 * Helpers for creating {@link FileSystemException} instances.
 */
public final class FileSystemExceptions {

  /** Creates a FileSystemException with the supplied message. */
  public static FileSystemException create(String message) {
    // The single argument becomes the file; getMessage returns it while reason stays null.
    return new FileSystemException(message);
  }
}
