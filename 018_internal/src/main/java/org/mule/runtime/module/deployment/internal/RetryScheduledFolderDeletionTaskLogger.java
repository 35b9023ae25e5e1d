package org.mule.runtime.module.deployment.internal;

/**
 * Logger interface for scheduled folder deletion retry tasks.
 */
public interface RetryScheduledFolderDeletionTaskLogger {

  /**
   * The logger object should delegate this invocation to the debug method of the underlying platform logger instance
   *
   * @param message the message that will be logged by the logger's implementation
   * @param args    the arguments to be used for the interpolation of the message above if necessary.
   */
  public void debug(String message, Object... args);

  /**
   * The logger object should delegate this invocation to the info method of the underlying platform logger instance
   *
   * @param message the message that will be logged by the logger's implementation
   * @param args    the arguments to be used for the interpolation of the message above if necessary.
   */
  public void info(String message, Object... args);

  /**
   * The logger object should delegate this invocation to the error method of the underlying platform logger instance
   *
   * @param message the message that will be logged by the logger's implementation
   * @param args    the arguments to be used for the interpolation of the message above if necessary.
   */
  public void error(String message, Object... args);

  /**
   * The logger object should delegate this invocation to the warn method of the underlying platform logger instance
   *
   * @param message the message that will be logged by the logger's implementation
   * @param args    the arguments to be used for the interpolation of the message above if necessary.
   */
  public void warn(String message, Object... args);


}
