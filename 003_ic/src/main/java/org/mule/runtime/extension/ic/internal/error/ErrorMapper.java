package org.mule.runtime.extension.ic.internal.error;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.error.MuleErrors;
import org.mule.runtime.extension.ic.internal.utils.LogConstants;
import org.mule.runtime.http.api.HttpConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorMapper {

  private static final Logger LOGGER = LoggerFactory.getLogger(ErrorMapper.class);

  // Private constants for HTTP status code ranges
  private static final int HTTP_CLIENT_ERROR_START = 400;
  private static final int HTTP_CLIENT_ERROR_END = 500;
  private static final int HTTP_SERVER_ERROR_START = 500;
  private static final int HTTP_SERVER_ERROR_END = 600;

  private ErrorMapper() {}

  /**
   * Extracts the HTTP status name from an error kind.
   * For example, from "404" it returns "NOT_FOUND".
   * 
   * @param errorKind The error kind (may contain a numeric HTTP status code)
   * @return The HTTP status name or null if not a valid HTTP status
   */
  public static String getHttpStatusName(String errorKind) {
    // Only parse failures are caught; a number with no matching HttpStatus returns null without
    // logging.
    try {
      int statusCode = getStatusCode(errorKind);
      HttpConstants.HttpStatus httpStatus = HttpConstants.HttpStatus.getStatusByCode(statusCode);
      return httpStatus != null ? httpStatus.name() : null;
    } catch (NumberFormatException e) {
      LOGGER.debug(LogConstants.LOG_FORMAT_ERROR_DETAIL,
                   "",
                   String.format("Invalid error kind for HTTP status name: %s - %s",
                                 errorKind, e.getMessage()));
      return null;
    }
  }

  /**
   * Parses and returns the HTTP status code as an integer.
   *
   * @param statusCode the status code string to parse
   * @return the integer value of the status code
   * @throws NumberFormatException if the status code is not a valid number
   */
  public static int getStatusCode(String statusCode) {
    // Throws NumberFormatException for null, blank, or non-integer input such as "4xx".
    return Integer.parseInt(statusCode);
  }

  /**
   * Checks if the given string is a valid numeric status code.
   *
   * @param statusCode the string to check
   * @return true if the string is a valid numeric status code, false otherwise
   */
  public static boolean isStatusCode(String statusCode) {
    try {
      Integer.parseInt(statusCode);
      return true;
    } catch (NumberFormatException e) {
      LOGGER.debug(LogConstants.LOG_FORMAT_ERROR_DETAIL,
                   "",
                   String.format("Status code is not a valid numeric value: %s - %s",
                                 statusCode, e.getMessage()));
      return false;
    }
  }

  /**
   * Codes outside 400 to 599, including informational, success and redirect codes, map to
   * MULE:ANY.
   */
  public static ErrorTypeDefinition<?> mapStatusCodeToErrorType(int statusCode) {
    if (isClientError(statusCode)) {
      return ConnectivityError.CLIENT_ERROR;
    } else if (isServerError(statusCode)) {
      return ConnectivityError.SERVER_ERROR;
    } else {
      // Fallback for codes outside the 4xx and 5xx ranges
      return MuleErrors.ANY;
    }
  }

  /**
   * Determines if the HTTP status code represents a client error (4xx range).
   *
   * @param statusCode the HTTP status code
   * @return true if the status code is in the 4xx range, false otherwise
   */
  private static boolean isClientError(int statusCode) {
    return statusCode >= HTTP_CLIENT_ERROR_START && statusCode < HTTP_CLIENT_ERROR_END;
  }

  /**
   * Determines if the HTTP status code represents a server error (5xx range).
   *
   * @param statusCode the HTTP status code
   * @return true if the status code is in the 5xx range, false otherwise
   */
  private static boolean isServerError(int statusCode) {
    return statusCode >= HTTP_SERVER_ERROR_START && statusCode < HTTP_SERVER_ERROR_END;
  }
}
