/*
 * Declares the write side of the stream: paired start and end calls bracket the document, objects,
 * arrays and schemas, typed methods emit keys and scalar values, and getResult returns the written
 * output as an InputStream.
 */
package org.mule.weave.v2.module.dwb;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import javax.xml.namespace.QName;

/**
 * Extending AutoCloseable lets a writer be opened in try-with-resources so it is closed after
 * writing.
 */
public interface WeaveStreamWriter extends AutoCloseable {


  void flush();

  InputStream getResult();

  void writeStartDocument();

  void writeEndDocument();

  void writeStartObject();

  void writeEndObject();

  void writeStartArray();

  void writeEndArray();

  void writeKey(String key);

  void writeKey(QName key);

  void writeStartSchema();

  void writeEndSchema();

  void writeBoolean(boolean value);

  void writeInt(int value);

  void writeLong(long value);

  void writeBigInt(BigInteger value);

  void writeDouble(double value);

  void writeBigDecimal(BigDecimal value);

  void writeString(String value);

  void writeDateTime(ZonedDateTime value);

  void writeLocalDate(LocalDate value);

  void writePeriod(Period value);

  void writeLocalDateTime(LocalDateTime value);

  void writeTime(OffsetTime value);

  void writeLocalTime(LocalTime value);

  void writeTimeZone(ZoneId value);

  void writeBinary(byte[] value);

  /**
   * Binary content can be given either as a byte array or as an InputStream to read from.
   */
  void writeBinary(InputStream value);

  void writeRegex(String value);

  void writeRange(int offset, int length);

  void writeNull();

  void beginTransaction();

  void endTransaction();

  void commit();

  void rollback();

  void mergeStream(InputStream data);
}
