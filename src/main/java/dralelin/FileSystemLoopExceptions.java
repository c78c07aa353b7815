package dralelin;

import java.nio.file.FileSystemLoopException;

/**
 * Creates {@link FileSystemLoopException} instances for symbolic loops.
 */
public final class FileSystemLoopExceptions {

  /** Creates a FileSystemLoopException for the supplied path. */
  public static FileSystemLoopException create(String file) {
    // Only the file is set; getOtherFile and getReason both return null.
    return new FileSystemLoopException(file);
  }
}
