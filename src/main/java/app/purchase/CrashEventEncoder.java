/*
 * Serializes a crash event and its context into a protobuf-style binary stream through a
 * ProtoWriter. Each nested message is framed the same way: a tag with wire type 2, a length from a
 * matching compute*Size method, then the fields. Each compute method must count exactly the fields
 * its write method emits, under the same null and empty checks, or the length prefix disagrees
 * with the bytes that follow. writeEvent is the main path: it descends through the application,
 * thread, frame and exception-chain writers, then the device state and optional log. The other
 * public writers emit separate sections, most framed the same way, and share only two constant
 * strings.
 */
package app.purchase;

import android.app.ActivityManager;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Stateless holder of static encoders; every size is computed from the arguments on each call, so
 * nothing is cached between writes.
 */
public class CrashEventEncoder {
  /**
   * Encoded once and reused by both computeFixedFieldsSize and writeThreads, so both paths see
   * identical bytes.
   */
  private static final ProtoString ZERO_VALUE = ProtoString.copyFromUtf8("0");
  /**
   * Emitted as field 8 of the build-info message only when a config version is present.
   */
  private static final ProtoString UNITY_FRAMEWORK = ProtoString.copyFromUtf8("Unity");

  /**
   * Must mirror writeDeviceState field for field: a null batteryLevel drops field 1 from both, and
   * every other field is counted unconditionally because it is always written.
   */
  private static int computeDeviceStateSize(
      Float batteryLevel,
      int batteryVelocity,
      boolean proximityOn,
      int orientation,
      long ramUsed,
      long diskUsed
  ) {
    int size = 0;
    if (batteryLevel != null) {
      size += ProtoWriter.computeFloatSize(1, batteryLevel);
    }
    size += ProtoWriter.computeSInt32Size(2, batteryVelocity)
        + ProtoWriter.computeBoolSize(3, proximityOn)
        + ProtoWriter.computeUInt32Size(4, orientation)
        + ProtoWriter.computeUInt64Size(5, ramUsed)
        + ProtoWriter.computeUInt64Size(6, diskUsed);
    return size;
  }

  private static void writeDeviceState(
      ProtoWriter writer,
      Float batteryLevel,
      int batteryVelocity,
      boolean proximityOn,
      int orientation,
      long ramUsed,
      long diskUsed
  ) throws IOException {
    // Field 5 of the event message, matching the tag counted in computeEventSize.
    writer.writeTag(5, 2);
    writer.writeRawVarint32(computeDeviceStateSize(
        batteryLevel,
        batteryVelocity,
        proximityOn,
        orientation,
        ramUsed,
        diskUsed
    ));
    if (batteryLevel != null) {
      writer.writeFloat(1, batteryLevel);
    }
    writer.writeSInt32(2, batteryVelocity);
    writer.writeBool(3, proximityOn);
    writer.writeUInt32(4, orientation);
    writer.writeUInt64(5, ramUsed);
    writer.writeUInt64(6, diskUsed);
  }

  /**
   * Recursive: each cause nested within the limit adds its own tag, length varint and body, so the
   * size of a chain is built from the innermost cause outward. Stack frames are sized with crashed
   * set to true, as writeExceptionChain writes them.
   */
  private static int computeExceptionSize(ThrowableInfo throwable, int currentDepth, int maxChainedExceptions) {
    int size = 0;
    size += ProtoWriter.computeBytesSize(1, ProtoString.copyFromUtf8(throwable.className));
    if (throwable.message != null) {
      size += ProtoWriter.computeBytesSize(3, ProtoString.copyFromUtf8(throwable.message));
    }
    for (StackTraceElement frame : throwable.stackTrace) {
      int frameSize = computeFrameSize(frame, true);
      size += ProtoWriter.computeTagSize(4)
          + ProtoWriter.computeRawVarint32Size(frameSize)
          + frameSize;
    }
    ThrowableInfo cause = throwable.cause;
    if (cause != null) {
      // With a limit of 2 and a chain A→B→C→D, A at depth 1 nests B at depth 2; at B, 2 is not
      // below 2, so C and D are counted and field 7 holds 2.
      if (currentDepth < maxChainedExceptions) {
        int causeSize = computeExceptionSize(cause, currentDepth + 1, maxChainedExceptions);
        size += ProtoWriter.computeTagSize(6)
            + ProtoWriter.computeRawVarint32Size(causeSize)
            + causeSize;
      } else {
        // Past the depth limit only the number of remaining causes is recorded.
        int overflow = 0;
        while (cause != null) {
          overflow++;
          cause = cause.cause;
        }
        size += ProtoWriter.computeUInt32Size(7, overflow);
      }
    }
    return size;
  }

  /**
   * A null value is sized as an empty string, matching the substitution in writeCustomAttributes;
   * the key is used as given.
   */
  private static int computeKeyValueSize(String key, String value) {
    int size = 0;
    size += ProtoWriter.computeBytesSize(1, ProtoString.copyFromUtf8(key));
    size += ProtoWriter.computeBytesSize(
        2,
        ProtoString.copyFromUtf8(value != null ? value : "")
    );
    return size;
  }

  /**
   * Field 1 is a fixed enum value of 3, the same constant writeOsInfo writes.
   */
  private static int computeOsInfoFieldsSize(
      ProtoString osVersion,
      ProtoString buildVersion,
      boolean rooted
  ) {
    int size = 0;
    size += ProtoWriter.computeEnumSize(1, 3);
    size += ProtoWriter.computeBytesSize(2, osVersion);
    size += ProtoWriter.computeBytesSize(3, buildVersion);
    size += ProtoWriter.computeBoolSize(4, rooted);
    return size;
  }

  /**
   * fieldNumber is 2 for the top exception (from writeThreads) and 6 for each nested cause. The
   * length prefix recomputes the size of the whole remaining chain at every level, so each nested
   * cause is sized again by every ancestor.
   */
  private static void writeExceptionChain(
      ProtoWriter writer,
      ThrowableInfo throwable,
      int currentDepth,
      int maxChainedExceptions,
      int fieldNumber
  ) throws IOException {
    writer.writeTag(fieldNumber, 2);
    writer.writeRawVarint32(computeExceptionSize(throwable, currentDepth, maxChainedExceptions));
    writer.writeBytes(1, ProtoString.copyFromUtf8(throwable.className));
    if (throwable.message != null) {
      writer.writeBytes(3, ProtoString.copyFromUtf8(throwable.message));
    }
    for (StackTraceElement frame : throwable.stackTrace) {
      writeFrame(writer, 4, frame, true);
    }
    ThrowableInfo cause = throwable.cause;
    if (cause != null) {
      if (currentDepth < maxChainedExceptions) {
        writeExceptionChain(writer, cause, currentDepth + 1, maxChainedExceptions, 6);
      } else {
        int overflow = 0;
        while (cause != null) {
          overflow++;
          cause = cause.cause;
        }
        writer.writeUInt32(7, overflow);
      }
    }
  }

  /**
   * Each entry becomes its own repeated field 2 inside the application message, framed like a
   * nested message. Map iteration order sets the output order; the total size does not depend on
   * it.
   */
  private static void writeCustomAttributes(ProtoWriter writer, Map<String, String> attributes) throws IOException {
    for (Map.Entry<String, String> entry : attributes.entrySet()) {
      writer.writeTag(2, 2);
      writer.writeRawVarint32(computeKeyValueSize(entry.getKey(), entry.getValue()));
      writer.writeBytes(1, ProtoString.copyFromUtf8(entry.getKey()));
      String value = entry.getValue();
      writer.writeBytes(
          2,
          ProtoString.copyFromUtf8(value != null ? value : "")
      );
    }
  }

  /**
   * Field 6 of the event, holding the log bytes as field 1; a null value writes nothing, matching
   * the null check in computeEventSize.
   */
  private static void writeOptionalString(ProtoWriter writer, ProtoString value) throws IOException {
    if (value != null) {
      writer.writeTag(6, 2);
      writer.writeRawVarint32(computeStringSize(value));
      writer.writeBytes(1, value);
    }
  }

  /**
   * Writes only the bare fields with no tag or length prefix, so any framing around them is up to
   * the caller.
   */
  public static void writeBinaryImage(
      ProtoWriter writer,
      String uuid,
      String imagePath,
      long size
  ) throws IOException {
    writer.writeBytes(1, ProtoString.copyFromUtf8(imagePath));
    writer.writeBytes(2, ProtoString.copyFromUtf8(uuid));
    writer.writeUInt64(3, size);
  }

  private static int computeStringSize(ProtoString value) {
    int size = 0;
    size += ProtoWriter.computeBytesSize(1, value);
    return size;
  }

  /**
   * Field 1 of the threads message. The crashed flag is passed down to every frame, where it sets
   * field 5.
   */
  private static void writeThread(ProtoWriter writer, Thread thread, StackTraceElement[] trace, int importance, boolean crashed) throws IOException {
    writer.writeTag(1, 2);
    writer.writeRawVarint32(computeThreadSize(thread, trace, importance, crashed));
    writer.writeBytes(1, ProtoString.copyFromUtf8(thread.getName()));
    writer.writeUInt32(2, importance);
    for (StackTraceElement frame : trace) {
      writeFrame(writer, 3, frame, crashed);
    }
  }

  /**
   * Two levels of nesting sized inline: the outer length counts the inner tag, its length varint
   * and the bytes field. For an inner body of 38 bytes the outer length is 1 + 1 + 38 = 40.
   */
  public static void writeIdentifier(ProtoWriter writer, String identifier) throws IOException {
    ProtoString installationId = ProtoString.copyFromUtf8(identifier);
    writer.writeTag(7, 2);
    int innerSize = ProtoWriter.computeBytesSize(2, installationId);
    writer.writeRawVarint32(ProtoWriter.computeTagSize(5) + ProtoWriter.computeRawVarint32Size(innerSize) + innerSize);
    writer.writeTag(5, 2);
    writer.writeRawVarint32(innerSize);
    writer.writeBytes(2, installationId);
  }

  /**
   * A null attribute map contributes nothing, and so does an empty one, since the loop never runs;
   * this matches writeApplication skipping empty maps.
   */
  private static int computeAppSize(
      ThrowableInfo exception,
      Thread thread,
      StackTraceElement[] trace,
      Thread[] otherThreads,
      List<StackTraceElement[]> otherTraces,
      int importance,
      ProtoString signalName,
      ProtoString signalCode,
      Map<String, String> attributes,
      ActivityManager.RunningAppProcessInfo processInfo,
      int orientation
  ) {
    int size = 0;
    int threadsNestedSize = computeThreadsSize(exception, thread, trace, otherThreads, otherTraces, importance, signalName, signalCode);
    size += ProtoWriter.computeTagSize(1) + ProtoWriter.computeRawVarint32Size(threadsNestedSize) + threadsNestedSize;
    if (attributes != null) {
      for (Map.Entry<String, String> entry : attributes.entrySet()) {
        int entrySize = computeKeyValueSize(entry.getKey(), entry.getValue());
        size += ProtoWriter.computeTagSize(2) + ProtoWriter.computeRawVarint32Size(entrySize) + entrySize;
      }
    }
    if (processInfo != null) {
      // True when the process is not in the foreground; the field is omitted from both size and
      // output when processInfo is null.
      size += ProtoWriter.computeBoolSize(3, processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    }
    size += ProtoWriter.computeUInt32Size(4, orientation);
    return size;
  }

  /**
   * Fields 8 and 9 are counted together only when configVersion is non-null, the same test
   * writeBuildInfo uses.
   */
  private static int computeBuildInfoSize(
      ProtoString applicationId,
      ProtoString version,
      ProtoString versionName,
      ProtoString installationUuid,
      int buildIdType,
      ProtoString configVersion
  ) {
    int size = 0;
      size += ProtoWriter.computeBytesSize(1, applicationId);
      size += ProtoWriter.computeBytesSize(2, version);
      size += ProtoWriter.computeBytesSize(3, versionName);

      size += ProtoWriter.computeBytesSize(6, installationUuid);
      if (configVersion != null) {
        size += ProtoWriter.computeBytesSize(8, UNITY_FRAMEWORK);
        size += ProtoWriter.computeBytesSize(9, configVersion);
      }
      size += ProtoWriter.computeEnumSize(10, buildIdType);
    return size;
  }

  /**
   * Entry point for one event, written as field 10: timestamp, session id, the application message
   * (threads, exception chain, attributes, process state), device state, and an optional log
   * section.
   */
  public static void writeEvent(
      ProtoWriter writer,
      long timestamp,
      String sessionId,
      ThrowableInfo exception,
      Thread thread,
      StackTraceElement[] trace,
      Thread[] otherThreads,
      List<StackTraceElement[]> otherTraces,
      int importance,
      Map<String, String> attributes,
      byte[] internalLog,
      ActivityManager.RunningAppProcessInfo processInfo,
      int orientation,
      String signalNameRaw,
      String signalCodeRaw,
      Float batteryLevel,
      int batteryVelocity,
      boolean proximityOn,
      long ramUsed,
      long diskUsed
  ) throws IOException {
    ProtoString signalName = ProtoString.copyFromUtf8(signalNameRaw);
    // Dashes are removed before encoding, so a code of "-11" is stored as "11"; a null code leaves
    // field 4 of the signal message out.
    ProtoString signalCode = signalCodeRaw != null
        ? ProtoString.copyFromUtf8(signalCodeRaw.replace("-", ""))
        : null;
    ProtoString internalLogString = null;
    // A null log is reported to CrashLogger, and field 6 is then left out of both the event size
    // and the output.
    if (internalLog != null) {
      internalLogString = ProtoString.copyFrom(internalLog);
    } else {
      CrashLogger.getLogger().log(
          "No log data to include with this event."
      );
    }

    // Nested messages are length-delimited: tag, precomputed size, then the fields.
    writer.writeTag(10, 2);
    writer.writeRawVarint32(computeEventSize(
        timestamp,
        sessionId,
        exception,
        thread,
        trace,
        otherThreads,
        otherTraces,
        importance,
        attributes,
        processInfo,
        orientation,
        signalName,
        signalCode,
        batteryLevel,
        batteryVelocity,
        proximityOn,
        ramUsed,
        diskUsed,
        internalLogString
    ));
    // Written in the same order the size was summed: 1, 2, 3, 5, then 6.
    writer.writeUInt64(1, timestamp);
    writer.writeBytes(2, ProtoString.copyFromUtf8(sessionId));
    writeApplication(
        writer,
        exception,
        thread,
        trace,
        otherThreads,
        otherTraces,
        importance,
        signalName,
        signalCode,
        attributes,
        processInfo,
        orientation
    );
    writeDeviceState(
        writer,
        batteryLevel,
        batteryVelocity,
        proximityOn,
        orientation,
        ramUsed,
        diskUsed
    );
    writeOptionalString(writer, internalLogString);
  }

  /**
   * Must be called with the same already-encoded signal and log values that writeEvent writes, so
   * the prefix matches the bytes that follow.
   */
  private static int computeEventSize(
      long timestamp,
      String sessionId,
      ThrowableInfo exception,
      Thread thread,
      StackTraceElement[] trace,
      Thread[] otherThreads,
      List<StackTraceElement[]> otherTraces,
      int importance,
      Map<String, String> attributes,
      ActivityManager.RunningAppProcessInfo processInfo,
      int orientation,
      ProtoString signalName,
      ProtoString signalCode,
      Float batteryLevel,
      int batteryVelocity,
      boolean proximityOn,
      long ramUsed,
      long diskUsed,
      ProtoString internalLog
  ) {
    int size = 0;
    size += ProtoWriter.computeUInt64Size(1, timestamp);
    size += ProtoWriter.computeBytesSize(2, ProtoString.copyFromUtf8(sessionId));
    int appSize = computeAppSize(
        exception,
        thread,
        trace,
        otherThreads,
        otherTraces,
        importance,
        signalName,
        signalCode,
        attributes,
        processInfo,
        orientation
    );
    size += ProtoWriter.computeTagSize(3) + ProtoWriter.computeRawVarint32Size(appSize) + appSize;
    int deviceStateSize = computeDeviceStateSize(
        batteryLevel,
        batteryVelocity,
        proximityOn,
        orientation,
        ramUsed,
        diskUsed
    );
    size += ProtoWriter.computeTagSize(5)
        + ProtoWriter.computeRawVarint32Size(deviceStateSize)
        + deviceStateSize;
    if (internalLog != null) {
      int internalLogSize = computeStringSize(internalLog);
      size += ProtoWriter.computeTagSize(6)
          + ProtoWriter.computeRawVarint32Size(internalLogSize)
          + internalLogSize;
    }
    return size;
  }

  /**
   * Field 9 section; the nullable strings are converted once so the size calculation and the
   * writes test the same null values.
   */
  public static void writeDeviceDetails(
      ProtoWriter writer,
      int cpuAbi,
      String cpuSoc,
      int cpuCoreCount,
      long memoryTotal,
      long diskTotal,
      boolean isEmulator,
      int deviceType,
      String manufacturer,
      String deviceModel
  ) throws IOException {
    ProtoString cpuSocString = toNullableProtoString(cpuSoc);
    ProtoString deviceModelString = toNullableProtoString(deviceModel);
    ProtoString manufacturerString = toNullableProtoString(manufacturer);

    writer.writeTag(9, 2);
    writer.writeRawVarint32(computeDeviceSize(
        cpuAbi,
        cpuSocString,
        cpuCoreCount,
        memoryTotal,
        diskTotal,
        isEmulator,
        deviceType,
        manufacturerString,
        deviceModelString
    ));
    writer.writeEnum(3, cpuAbi);
    if (cpuSocString != null) {
      writer.writeBytes(4, cpuSocString);
    }
    writer.writeUInt32(5, cpuCoreCount);
    writer.writeUInt64(6, memoryTotal);
    writer.writeUInt64(7, diskTotal);
    writer.writeBool(10, isEmulator);
    writer.writeUInt32(12, deviceType);
    if (manufacturerString != null) {
      writer.writeBytes(13, manufacturerString);
    }
    if (deviceModelString != null) {
      writer.writeBytes(14, deviceModelString);
    }
  }

  /**
   * A constant-size message of two "0" strings and a zero integer, written by writeThreads as
   * field 3.
   */
  private static int computeFixedFieldsSize() {
    int size = 0;
    size += ProtoWriter.computeBytesSize(1, ZERO_VALUE);
    size += ProtoWriter.computeBytesSize(2, ZERO_VALUE);
    size += ProtoWriter.computeUInt64Size(3, 0);
    return size;
  }

  /**
   * Field 8 section; field 1 is always the enum value 3, and both strings are encoded once and
   * shared by the size and the writes.
   */
  public static void writeOsInfo(
      ProtoWriter writer,
      String version,
      String build,
      boolean rooted
  ) throws IOException {
    ProtoString osVersion = ProtoString.copyFromUtf8(version);
    ProtoString buildVersion = ProtoString.copyFromUtf8(build);
    writer.writeTag(8, 2);
    writer.writeRawVarint32(computeOsInfoFieldsSize(osVersion, buildVersion, rooted));
    writer.writeEnum(1, 3);
    writer.writeBytes(2, osVersion);
    writer.writeBytes(3, buildVersion);
    writer.writeBool(4, rooted);
  }

  /**
   * Field 3 of the event. The size is recomputed here from the same inputs computeEventSize used,
   * so the outer and inner views of the application message agree.
   */
  private static void writeApplication(
      ProtoWriter writer,
      ThrowableInfo exception,
      Thread thread,
      StackTraceElement[] trace,
      Thread[] otherThreads,
      List<StackTraceElement[]> otherTraces,
      int importance,
      ProtoString signalName,
      ProtoString signalCode,
      Map<String, String> attributes,
      ActivityManager.RunningAppProcessInfo processInfo,
      int orientation
  ) throws IOException {
    writer.writeTag(3, 2);
    writer.writeRawVarint32(computeAppSize(
        exception,
        thread,
        trace,
        otherThreads,
        otherTraces,
        importance,
        signalName,
        signalCode,
        attributes,
        processInfo,
        orientation
    ));
    writeThreads(
        writer,
        exception,
        thread,
        trace,
        otherThreads,
        otherTraces,
        importance,
        signalName,
        signalCode
    );
    // An empty map writes nothing, which matches its zero contribution in computeAppSize.
    if (attributes != null && !attributes.isEmpty()) {
        writeCustomAttributes(writer, attributes);
    }
    if (processInfo != null) {
      writer.writeBool(3, processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    }
    writer.writeUInt32(4, orientation);
  }

  /**
   * Field 7 section; the framework constant and the config version travel together and are both
   * omitted when configVersion is null.
   */
  public static void writeBuildInfo(
      ProtoWriter writer,
      String applicationId,
      String version,
      String versionName,
      String installationUuid,
      int buildIdType,
      String configVersion
  ) throws IOException {
    ProtoString applicationIdString = ProtoString.copyFromUtf8(applicationId);
    ProtoString versionString = ProtoString.copyFromUtf8(version);
    ProtoString versionNameString = ProtoString.copyFromUtf8(versionName);
    ProtoString installationUuidString = ProtoString.copyFromUtf8(installationUuid);
      ProtoString configVersionString = configVersion != null
          ? ProtoString.copyFromUtf8(configVersion)
          : null;
      writer.writeTag(7, 2);
      writer.writeRawVarint32(computeBuildInfoSize(
          applicationIdString,
          versionString,
          versionNameString,
          installationUuidString,
          buildIdType,
          configVersionString
      ));
      writer.writeBytes(1, applicationIdString);
      writer.writeBytes(2, versionString);
      writer.writeBytes(3, versionNameString);
      writer.writeBytes(6, installationUuidString);
      if (configVersionString != null) {
        writer.writeBytes(8, UNITY_FRAMEWORK);
        writer.writeBytes(9, configVersionString);
      }
      writer.writeEnum(10, buildIdType);
  }

  /**
   * Threads message order: the crashed thread, every other thread, the exception chain, the fixed
   * message, then the signal message.
   */
  private static void writeThreads(
      ProtoWriter writer,
      ThrowableInfo exception,
      Thread thread,
      StackTraceElement[] trace,
      Thread[] otherThreads,
      List<StackTraceElement[]> otherTraces,
      int importance,
      ProtoString signalName,
      ProtoString signalCode
  ) throws IOException {
    writer.writeTag(1, 2);
    writer.writeRawVarint32(computeThreadsSize(
        exception,
        thread,
        trace,
        otherThreads,
        otherTraces,
        importance,
        signalName,
        signalCode
    ));

    // The crashed thread always gets importance 4 and its frames are flagged as crashed.
    writeThread(writer, thread, trace, 4, true);
    // otherTraces is read by index in step with otherThreads, so it needs at least as many entries
    // as otherThreads, or List.get throws.
    for (int i = 0, otherThreadsLength = otherThreads.length; i < otherThreadsLength; i++) {
      Thread otherThread = otherThreads[i];
      StackTraceElement[] otherTrace = otherTraces.get(i);
      writeThread(writer, otherThread, otherTrace, 0, false);
    }
    // The importance argument serves as the depth limit and counting starts at 1; with importance
    // 3 the top exception and two nested causes are written and any further causes are only
    // counted.
    writeExceptionChain(writer, exception, 1, importance, 2);

    // Field 3 holds the constant fixed-field message sized by computeFixedFieldsSize.
    writer.writeTag(3, 2);
    writer.writeRawVarint32(computeFixedFieldsSize());
    writer.writeBytes(1, ZERO_VALUE);
    writer.writeBytes(2, ZERO_VALUE);
    writer.writeUInt64(3, 0);

    // Field 4 holds two zero integers, the signal name and, when present, the signal code.
    writer.writeTag(4, 2);
    writer.writeRawVarint32(computeOsInfoSize(signalName, signalCode));
    writer.writeUInt64(1, 0);
    writer.writeUInt64(2, 0);
    writer.writeBytes(3, signalName);
    if (signalCode != null) {
      writer.writeBytes(4, signalCode);
    }
  }

  /**
   * Mirrors writeThreads item for item, using the same importances (4 and 0), the same starting
   * depth and the same depth limit.
   */
  private static int computeThreadsSize(
      ThrowableInfo exception,
      Thread thread,
      StackTraceElement[] trace,
      Thread[] otherThreads,
      List<StackTraceElement[]> otherTraces,
      int importance,
      ProtoString signalName,
      ProtoString signalCode
  ) {
    int size = 0;

    int threadSize = computeThreadSize(thread, trace, 4, true);
    size += ProtoWriter.computeTagSize(1) + ProtoWriter.computeRawVarint32Size(threadSize) + threadSize;

    for (int i = 0, otherThreadsLength = otherThreads.length; i < otherThreadsLength; i++) {
      Thread otherThread = otherThreads[i];
      StackTraceElement[] otherTrace = otherTraces.get(i);
      int otherThreadSize = computeThreadSize(otherThread, otherTrace, 0, false);
      size += ProtoWriter.computeTagSize(1) + ProtoWriter.computeRawVarint32Size(otherThreadSize) + otherThreadSize;
    }

    int exceptionSize = computeExceptionSize(exception, 1, importance);
    size += ProtoWriter.computeTagSize(2) + ProtoWriter.computeRawVarint32Size(exceptionSize) + exceptionSize;

    int signalSize = computeFixedFieldsSize();
    size += ProtoWriter.computeTagSize(3) + ProtoWriter.computeRawVarint32Size(signalSize) + signalSize;

    int osSize = computeOsInfoSize(signalName, signalCode);
    size += ProtoWriter.computeTagSize(3) + ProtoWriter.computeRawVarint32Size(osSize) + osSize;

    return size;
  }

  /**
   * Mirrors the field 4 message written at the end of writeThreads: two zero integers, the name,
   * then the code only when non-null.
   */
  private static int computeOsInfoSize(ProtoString signalName, ProtoString signalCode) {
    int size = 0;
    size += ProtoWriter.computeUInt64Size(1, 0);
    size += ProtoWriter.computeUInt64Size(2, 0);
    size += ProtoWriter.computeBytesSize(3, signalName);
    if (signalCode != null) {
      size += ProtoWriter.computeBytesSize(4, signalCode);
    }
    return size;
  }

  /**
   * The name, the importance and one framed field 3 entry per frame, each frame sized with the
   * same crashed flag writeThread passes on.
   */
  private static int computeThreadSize(Thread thread, StackTraceElement[] trace, int importance, boolean crashed) {
    int size = 0;
    size += ProtoWriter.computeBytesSize(1, ProtoString.copyFromUtf8(thread.getName()));
    size += ProtoWriter.computeUInt32Size(2, importance);
    for (StackTraceElement frame : trace) {
      int frameSize = computeFrameSize(frame, crashed);
      size += ProtoWriter.computeTagSize(3)
          + ProtoWriter.computeRawVarint32Size(frameSize)
          + frameSize;
    }
    return size;
  }

  private static int computeFrameSize(StackTraceElement frame, boolean crashed) {
    int size = 0;
    if (frame.isNativeMethod()) {
      size += ProtoWriter.computeUInt64Size(1, Math.max(frame.getLineNumber(), 0));
    } else {
      size += ProtoWriter.computeUInt64Size(1, 0);
    }
    size += ProtoWriter.computeBytesSize(
        2, ProtoString.copyFromUtf8(frame.getClassName() + "." + frame.getMethodName()));
    if (frame.getFileName() != null) {
      size += ProtoWriter.computeBytesSize(3, ProtoString.copyFromUtf8(frame.getFileName()));
    }
    if (!frame.isNativeMethod() && frame.getLineNumber() > 0) {
      size += ProtoWriter.computeUInt64Size(4, frame.getLineNumber());
    }
    size += ProtoWriter.computeUInt32Size(5, crashed ? 4 : 0);
    return size;
  }

  /**
   * num is 3 for thread frames and 4 for exception frames; each branch below repeats a condition
   * in computeFrameSize so the prefix matches.
   */
  private static void writeFrame(ProtoWriter writer, int num, StackTraceElement frame, boolean crashed) throws IOException {
    writer.writeTag(num, 2);
    writer.writeRawVarint32(computeFrameSize(frame, crashed));
    if (frame.isNativeMethod()) {
      writer.writeUInt64(1, Math.max(frame.getLineNumber(), 0));
    } else {
      writer.writeUInt64(1, 0);
    }
    writer.writeBytes(2, ProtoString.copyFromUtf8(
        frame.getClassName() + "." + frame.getMethodName()));
    if (frame.getFileName() != null) {
      writer.writeBytes(3, ProtoString.copyFromUtf8(frame.getFileName()));
    }
    if (!frame.isNativeMethod() && frame.getLineNumber() > 0) {
      writer.writeUInt64(4, frame.getLineNumber());
    }
    writer.writeUInt32(5, crashed ? 4 : 0);
  }


  /**
   * Each nullable string adds its field only when non-null, the same checks writeDeviceDetails
   * applies when writing.
   */
  private static int computeDeviceSize(
      int cpuAbi,
      ProtoString cpuSoc,
      int cpuCoreCount,
      long memoryTotal,
      long diskTotal,
      boolean isEmulator,
      int deviceType,
      ProtoString manufacturer,
      ProtoString deviceModel
  ) {
    int size = 0;
    size += ProtoWriter.computeEnumSize(3, cpuAbi);
    if (cpuSoc != null) {
      size += ProtoWriter.computeBytesSize(4, cpuSoc);
    }
    size += ProtoWriter.computeUInt32Size(5, cpuCoreCount);
    size += ProtoWriter.computeUInt64Size(6, memoryTotal);
    size += ProtoWriter.computeUInt64Size(7, diskTotal);
    size += ProtoWriter.computeBoolSize(10, isEmulator);
    size += ProtoWriter.computeUInt32Size(12, deviceType);
    if (manufacturer != null) {
      size += ProtoWriter.computeBytesSize(13, manufacturer);
    }
    if (deviceModel != null) {
      size += ProtoWriter.computeBytesSize(14, deviceModel);
    }
    return size;
  }

  /**
   * Keeps null as null so callers can skip the field instead of encoding an empty string.
   */
  private static ProtoString toNullableProtoString(String value) {
    return value == null ? null : ProtoString.copyFromUtf8(value);
  }

  /**
   * Field 6 section. A null user id is still written, as an empty string, while name and email are
   * counted and written only when non-null.
   */
  public static void writeIdentity(
      ProtoWriter writer,
      String userId,
      String userName,
      String userEmail
  ) throws IOException {
    ProtoString userIdString = ProtoString.copyFromUtf8(userId != null ? userId : "");
    ProtoString userNameString = toNullableProtoString(userName);
    ProtoString userEmailString = toNullableProtoString(userEmail);

    // Summed inline under the same conditions as the writes below, since this section has no
    // separate compute method.
    int size = 0;
    size += ProtoWriter.computeBytesSize(1, userIdString);
    if (userName != null) {
      size += ProtoWriter.computeBytesSize(2, userNameString);
    }
    if (userEmail != null) {
      size += ProtoWriter.computeBytesSize(3, userEmailString);
    }

    writer.writeTag(6, 2);
    writer.writeRawVarint32(size);

    writer.writeBytes(1, userIdString);
    if (userName != null) {
      writer.writeBytes(2, userNameString);
    }
    if (userEmail != null) {
      writer.writeBytes(3, userEmailString);
    }
  }
}
