/*
 * Push-style writer: callers emit a document as a sequence of calls, with start and end methods
 * for documents, objects, arrays, attributes and schemas, and with keys and scalar values written
 * between them. Every method except flush and getResult returns a WeaveStreamWriter, so calls can
 * be chained. getResult exposes the written data as an InputStream.
 */
package org.mule.runtime.weave.dwb.api;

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

public interface WeaveStreamWriter extends AutoCloseable
{

    public void flush();

    public InputStream getResult();

    public WeaveStreamWriter writeStartDocument();

    public WeaveStreamWriter writeEndDocument();

    public WeaveStreamWriter writeStartObject();

    public WeaveStreamWriter writeEndObject();

    public WeaveStreamWriter writeStartArray();

    public WeaveStreamWriter writeEndArray();

    /**
     * Two key overloads: a plain String, or a QName carrying a namespace URI and a local part.
     */
    public WeaveStreamWriter writeKey(String key);

    public WeaveStreamWriter writeKey(QName key);

    public WeaveStreamWriter writeStartAttribute();

    public WeaveStreamWriter writeEndAttribute();

    public WeaveStreamWriter writeStartSchema();

    public WeaveStreamWriter writeEndSchema();

    public WeaveStreamWriter writeBoolean(boolean value);

    public WeaveStreamWriter writeInt(int value);

    public WeaveStreamWriter writeLong(long value);

    public WeaveStreamWriter writeBigInt(BigInteger value);

    public WeaveStreamWriter writeDouble(double value);

    public WeaveStreamWriter writeBigDecimal(BigDecimal value);

    public WeaveStreamWriter writeString(String value);

    public WeaveStreamWriter writeDateTime(ZonedDateTime value);

    public WeaveStreamWriter writeLocalDate(LocalDate value);

    /**
     * Takes a java.time.Period, while IWeavePeriodValue evaluates to the wider TemporalAmount, so
     * a value read through the visitor may need a cast or conversion before it is written here.
     */
    public WeaveStreamWriter writePeriod(Period value);

    public WeaveStreamWriter writeLocalDateTime(LocalDateTime value);

    public WeaveStreamWriter writeTime(OffsetTime offsetTime);

    public WeaveStreamWriter writeLocalTime(LocalTime value);

    public WeaveStreamWriter writeTimeZone(ZoneId tz);

    /**
     * Binary content can be passed either whole as a byte array or as an InputStream.
     */
    public WeaveStreamWriter writeBinary(byte[] bytes);

    public WeaveStreamWriter writeBinary(InputStream stream);

    public WeaveStreamWriter writeRegex(String value);

    public WeaveStreamWriter writeRange(int start, int end);


    public WeaveStreamWriter writeNull();

    WeaveStreamWriter beginTransaction();

    WeaveStreamWriter endTransaction();

    WeaveStreamWriter commit();

    WeaveStreamWriter rollback();

    WeaveStreamWriter mergeStream(InputStream stream);
}
