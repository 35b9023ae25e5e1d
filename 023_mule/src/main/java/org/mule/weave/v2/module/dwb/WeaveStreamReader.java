/*
 * Reads a token stream one event at a time: hasNext and next advance through it, getEventType
 * reports the current event, and the typed getters return the current value.
 */
package org.mule.weave.v2.module.dwb;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetTime;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import javax.xml.namespace.QName;

public interface WeaveStreamReader {

  void close();

  boolean hasNext();

  int getEventType();

  int next();

  long getLength();

  /**
   * A name can be read whole as a QName or piece by piece as local name, prefix and namespace URI.
   */
  QName getQName();

  String getLocalName();

  String getPrefix();

  String getNamespaceURI();

  int getAttributeCount();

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


  TimeZone getTimeZone();

  byte[] getBinary();

}
