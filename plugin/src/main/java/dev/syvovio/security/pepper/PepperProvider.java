package dev.syvovio.security.pepper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.EnumSet;
import java.util.logging.Logger;

/**
 * Loads the server pepper from a file, generating a fresh one on first start. The file holds Base64-encoded raw
 * bytes and is restricted to its owner.
 */
public final class PepperProvider {

  /**
   * 32 bytes is 256 bits, stored in the file as a 44-character Base64 string.
   */
  private static final int PEPPER_BYTES = 32;

  /**
   * Returns the pepper stored in {@code file}, generating and persisting a new one if the file is missing or
   * empty. Throws if an existing file cannot be read or decoded.
   */
  public Pepper loadOrCreate(File file, Logger logger) {
    try {
      // A missing or zero-byte file leads to generation instead of a read failure.
      if (!file.exists() || file.length() == 0) {
        return create(file, logger);
      }
      String encoded = Files.readString(file.toPath(), StandardCharsets.UTF_8).trim();
      // A file holding only whitespace also counts as empty and is regenerated.
      if (encoded.isEmpty()) {
        return create(file, logger);
      }
      return Pepper.of(Base64.getDecoder().decode(encoded));
    } catch (IOException | IllegalArgumentException failure) {
      // Malformed Base64 raises IllegalArgumentException. Both failures are wrapped, so startup
      // fails instead of silently replacing the existing pepper.
      throw new IllegalStateException("Failed to read the server pepper (" + file.getName() + ")", failure);
    }
  }

  private Pepper create(File file, Logger logger) throws IOException {
    byte[] secret = new byte[PEPPER_BYTES];
    new SecureRandom().nextBytes(secret);

    File parent = file.getParentFile();
    if (parent != null) {
      // The result is ignored; if the parent is still missing, the write below throws IOException.
      parent.mkdirs();
    }
    Files.writeString(file.toPath(), Base64.getEncoder().encodeToString(secret), StandardCharsets.UTF_8);
    harden(file);

    logger.info("Generated a new 256-bit server pepper (" + file.getName()
        + "). Back it up and keep it secret — losing it locks every account out.");
    // Returns the in-memory bytes rather than re-reading the file just written.
    return Pepper.of(secret);
  }

  /**
   * Restricts the file to its owner. Uses POSIX permissions where available, otherwise falls back to the
   * {@link File} permission setters.
   */
  private void harden(File file) {
    Path path = file.toPath();
    PosixFileAttributeView posix = Files.getFileAttributeView(path, PosixFileAttributeView.class);
    // Null on file systems without POSIX attributes, such as Windows.
    if (posix != null) {
      try {
        // Owner read and write only, the equivalent of 0600.
        posix.setPermissions(EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
        return;
      } catch (IOException | UnsupportedOperationException ignored) {
        // fall through to the portable approach below
      }
    }
    // Order matters: each permission is first cleared for everyone, then granted back to the owner
    // alone.
    file.setReadable(false, false);
    file.setReadable(true, true);
    file.setWritable(false, false);
    file.setWritable(true, true);
  }
}
