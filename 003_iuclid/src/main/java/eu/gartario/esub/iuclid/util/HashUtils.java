/*
 * Static helper that hashes a file's bytes with MD5 via Apache Commons Codec.
 */
package eu.gartario.esub.iuclid.util;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class HashUtils {

  private HashUtils() {
  }

  /** Lower-case hex MD5 of the file content. */
  public static String getMd5(Path file) throws IOException {
    // Try-with-resources closes the stream even when reading fails.
    try (InputStream is = Files.newInputStream(file)) {
      return DigestUtils.md5Hex(is);
    }
  }
}
