/*
 * Encodes protobuf wire format onto an OutputStream. Each write method emits a tag followed by the
 * value. The tag is the field number shifted left three bits, ORed with the wire type. Each static
 * compute method returns the byte count its matching write method produces, so a caller can size a
 * message or a length prefix before writing it. Varints go out seven bits per byte, low group
 * first, with the high bit marking that more bytes follow. The only state is the stream, and an
 * IOException from it passes straight to the caller.
 */
package app.purchase;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes protobuf wire format to a stream (CrashEventEncoder): tags, varints, fixed32 floats and
 * length-delimited bytes, with the compute methods that give each field's encoded size.
 */
public final class ProtoWriter {
  private final OutputStream out;

  public ProtoWriter(OutputStream out) {
    this.out = out;
  }

  public static int computeTagSize(int fieldNumber) {
    // The wire type fills only the low three bits, so the tag's size is the same for every wire
    // type. Field 16 gives 128, which takes two bytes.
    return computeRawVarint32Size(fieldNumber << 3);
  }

  public static int computeRawVarint32Size(int value) {
    // Each test checks for any set bit above the low 7, 14, 21 or 28. A negative value has its
    // sign bit set and takes all five bytes, which matches the unsigned shifts of
    // writeRawVarint32.
    if ((value & (~0 << 7)) == 0) return 1;
    if ((value & (~0 << 14)) == 0) return 2;
    if ((value & (~0 << 21)) == 0) return 3;
    if ((value & (~0 << 28)) == 0) return 4;
    return 5;
  }

  public static int computeRawVarint64Size(long value) {
    // Counts seven-bit groups until only the low seven bits remain. The unsigned shift makes a
    // negative value end after ten groups, so -1 gives 10.
    int size = 1;
    while ((value & ~0x7FL) != 0) {
      size++;
      value >>>= 7;
    }
    return size;
  }

  public static int computeFloatSize(int fieldNumber, float value) {
    // A fixed32 float always takes four bytes after its tag, whatever the value.
    return computeTagSize(fieldNumber) + 4;
  }

  public static int computeBoolSize(int fieldNumber, boolean value) {
    return computeTagSize(fieldNumber) + 1;
  }

  public static int computeUInt32Size(int fieldNumber, int value) {
    return computeTagSize(fieldNumber) + computeRawVarint32Size(value);
  }

  public static int computeSInt32Size(int fieldNumber, int value) {
    // ZigZag keeps small negatives short: -1 becomes 1, so it takes one byte instead of five.
    return computeTagSize(fieldNumber) + computeRawVarint32Size(encodeZigZag32(value));
  }

  /** Enums are int32: a negative value takes ten bytes, as a sign-extended 64-bit varint. */
  public static int computeEnumSize(int fieldNumber, int value) {
    return computeTagSize(fieldNumber) + (value >= 0 ? computeRawVarint32Size(value) : 10);
  }

  public static int computeUInt64Size(int fieldNumber, long value) {
    return computeTagSize(fieldNumber) + computeRawVarint64Size(value);
  }

  public static int computeBytesSize(int fieldNumber, ProtoString value) {
    // The size is the tag, then the length varint, then the bytes themselves. 200 bytes at field 1
    // take 1 + 2 + 200 = 203.
    return computeTagSize(fieldNumber) + computeRawVarint32Size(value.size()) + value.size();
  }

  private static int encodeZigZag32(int n) {
    // n >> 31 is all ones for a negative n and zero otherwise. So 3 gives 6, and -3 gives -6 ^ -1
    // = 5.
    return (n << 1) ^ (n >> 31);
  }

  public void writeTag(int fieldNumber, int wireType) throws IOException {
    writeRawVarint32((fieldNumber << 3) | wireType);
  }

  public void writeRawVarint32(int value) throws IOException {
    // Emits the low seven bits with the continuation bit set while higher bits remain. 300 is
    // written as 0xAC 0x02.
    while ((value & ~0x7F) != 0) {
      out.write((value & 0x7F) | 0x80);
      value >>>= 7;
    }
    out.write(value);
  }

  private void writeRawVarint64(long value) throws IOException {
    while ((value & ~0x7FL) != 0) {
      out.write((int) ((value & 0x7F) | 0x80));
      value >>>= 7;
    }
    out.write((int) value);
  }

  public void writeFloat(int fieldNumber, float value) throws IOException {
    writeTag(fieldNumber, 5);
    // The raw bits are written low byte first, which is the little-endian order that wire type 5
    // uses.
    int bits = Float.floatToRawIntBits(value);
    out.write(bits & 0xFF);
    out.write((bits >> 8) & 0xFF);
    out.write((bits >> 16) & 0xFF);
    out.write((bits >> 24) & 0xFF);
  }

  public void writeBool(int fieldNumber, boolean value) throws IOException {
    writeTag(fieldNumber, 0);
    out.write(value ? 1 : 0);
  }

  public void writeUInt32(int fieldNumber, int value) throws IOException {
    writeTag(fieldNumber, 0);
    writeRawVarint32(value);
  }

  public void writeSInt32(int fieldNumber, int value) throws IOException {
    writeTag(fieldNumber, 0);
    writeRawVarint32(encodeZigZag32(value));
  }

  public void writeEnum(int fieldNumber, int value) throws IOException {
    writeTag(fieldNumber, 0);
    // A negative enum is widened to long with its sign extended, so it takes ten bytes.
    // computeEnumSize counts it the same way.
    if (value >= 0) {
      writeRawVarint32(value);
    } else {
      writeRawVarint64(value);
    }
  }

  public void writeUInt64(int fieldNumber, long value) throws IOException {
    writeTag(fieldNumber, 0);
    writeRawVarint64(value);
  }

  public void writeBytes(int fieldNumber, ProtoString value) throws IOException {
    writeTag(fieldNumber, 2);
    // The length prefix is the byte count, not a character count. toByteArray returns a copy of
    // the stored bytes.
    writeRawVarint32(value.size());
    out.write(value.toByteArray());
  }
}
