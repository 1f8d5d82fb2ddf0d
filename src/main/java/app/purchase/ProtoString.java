package app.purchase;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** An immutable run of bytes, as the crash report's protobuf fields hold them (text as UTF-8). */
public final class ProtoString {
  private final byte[] bytes;

  private ProtoString(byte[] bytes) {
    this.bytes = bytes;
  }

  public static ProtoString copyFromUtf8(String text) {
    return new ProtoString(text.getBytes(StandardCharsets.UTF_8));
  }

  public static ProtoString copyFrom(byte[] bytes) {
    return new ProtoString(Arrays.copyOf(bytes, bytes.length));
  }

  public int size() {
    return bytes.length;
  }

  byte[] toByteArray() {
    return Arrays.copyOf(bytes, bytes.length);
  }
}
