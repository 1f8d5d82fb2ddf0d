package app.purchase;

/** A throwable as the crash report records it: class name, message, stack frames and its cause chain. */
public final class ThrowableInfo {
  public final String className;
  public final String message;
  public final StackTraceElement[] stackTrace;
  public final ThrowableInfo cause;

  public ThrowableInfo(Throwable exception) {
    className = exception.getClass().getName();
    message = exception.getLocalizedMessage();
    stackTrace = exception.getStackTrace();
    Throwable next = exception.getCause();
    cause = next != null ? new ThrowableInfo(next) : null;
  }
}
