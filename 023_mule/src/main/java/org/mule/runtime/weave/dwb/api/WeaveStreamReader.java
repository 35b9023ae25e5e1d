/*
 * Pull-style reader that steps through events with hasNext and next and exposes the current
 * event's code, names and typed value through getters. Being AutoCloseable, it fits in a
 * try-with-resources block.
 */
package org.mule.runtime.weave.dwb.api;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import javax.xml.namespace.QName;

public interface WeaveStreamReader extends AutoCloseable {
  boolean hasNext();
  int getEventType();
  /**
   * Advances to the following event and returns its int code; the getter matching that code then
   * reads the value.
   */
  int next();
  long getLength();
  QName getQName();
  String getLocalName();
  String getPrefix();
  String getNamespaceURI();
  /**
   * Attribute indexes stay below this count; getAttributeValueType chooses between
   * getAttributeString and getAttributeInt.
   */
  int getAttributeCount();
  QName getAttributeQName(int index);
  String getAttributeLocalName(int index);
  String getAttributePrefix(int index);
  String getAttributeNamespace(int index);
  int getAttributeValueType(int index);
  String getAttributeString(int index);
  int getAttributeInt(int index);
  int getSchemaPropertyCount();
  String getSchemaPropertyName(int index);
  int getSchemaPropertyValueType(int index);
  String getSchemaPropertyString(int index);
  int getSchemaPropertyInt(int index);
  String getString();
  int getInt();
  long getLong();
  BigInteger getBigInt();
  double getDouble();
  BigDecimal getBigDecimal();
  ZonedDateTime getDateTime();
  LocalDate getLocalDate();
  LocalDateTime getLocalDateTime();
  OffsetTime getTime();
  LocalTime getLocalTime();
  ZoneId getTimeZone();
  /**
   * Binary content comes back as a stream instead of a byte array.
   */
  InputStream getBinary();
}
