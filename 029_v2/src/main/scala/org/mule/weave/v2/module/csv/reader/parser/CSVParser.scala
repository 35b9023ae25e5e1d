package org.mule.weave.v2.module.csv.reader.parser

import org.mule.weave.v2.module.csv.exception.CSVParsingException
import org.mule.weave.v2.module.reader.SourceReader
import org.mule.weave.v2.parser.location.SimpleLocation

import scala.collection.mutable.ArrayBuffer

/**
 * Reads CSV records from a source: fields split by the separator, quoted fields (a doubled quote
 * is a quote; separators and line breaks inside are kept), the escape character taking the next
 * character as it is, CRLF or LF line ends, and empty lines skipped.
 */
class CSVTokenizer(reader: SourceReader, settings: CSVReaderSettings, name: String) {

  private val EOI = '\uFFFF'
  private var started = false
  private var cursor: Char = EOI
  private var offset: Long = 0
  private var line = 1
  private var column = 1

  private def current: Char = {
    if (!started) {
      started = true
      offset = reader.position()
      cursor = reader.read()
    }
    cursor
  }

  private def advance(): Unit = {
    if (current == '\n') {
      line += 1
      column = 1
    } else {
      column += 1
    }
    offset = reader.position()
    cursor = reader.read()
  }

  private def atEnd: Boolean = current == EOI

  private def location(): SimpleLocation = SimpleLocation(s"$name@[$line:$column]")

  /** Skips empty lines; the offset and line where the next record starts, or None at the end. */
  def nextRecordStart(): Option[(Long, Int)] = {
    while (current == '\n' || current == '\r') advance()
    if (atEnd) None else Some((offset, line))
  }

  /** Moves to a record start found earlier by nextRecordStart. */
  def seek(recordOffset: Long, recordLine: Int): Unit = {
    reader.seek(recordOffset)
    started = true
    offset = recordOffset
    cursor = reader.read()
    line = recordLine
    column = 1
  }

  /** The next record's fields, or null at the end of the input. */
  def readRecord(): Array[CSVEntry] = {
    if (nextRecordStart().isEmpty) {
      null
    } else {
      val fields = new ArrayBuffer[CSVEntry]()
      var more = true
      while (more) {
        fields += readField()
        if (current == settings.separator) {
          advance()
        } else {
          more = false
          if (current == '\r') advance()
          if (current == '\n') advance()
        }
      }
      fields.toArray
    }
  }

  private def readField(): CSVEntry = {
    val start = location()
    val builder = new StringBuilder
    if (current == settings.quote) {
      advance()
      var closed = false
      while (!closed) {
        if (atEnd) {
          throw new CSVParsingException(s"Unterminated quoted value, expected `${settings.quote}` before the end of the input", start)
        } else if (current == settings.quote) {
          advance()
          if (current == settings.quote) {
            builder.append(settings.quote)
            advance()
          } else {
            closed = true
          }
        } else if (current == settings.escape) {
          advance()
          if (!atEnd) {
            builder.append(current)
            advance()
          }
        } else {
          builder.append(current)
          advance()
        }
      }
      if (!atEnd && current != settings.separator && current != '\n' && current != '\r') {
        throw new CSVParsingException(s"Unexpected character `$current` after a quoted value, expected `${settings.separator}` or the end of the line", location())
      }
    } else {
      while (!atEnd && current != settings.separator && current != '\n' && current != '\r') {
        if (current == settings.escape) {
          advance()
          if (!atEnd) {
            builder.append(current)
            advance()
          }
        } else {
          builder.append(current)
          advance()
        }
      }
    }
    new CSVEntry(builder.toString, start)
  }
}

/** Records read one after the other, each on demand. */
class StreamingCSVParser(reader: SourceReader, settings: CSVReaderSettings, name: String) extends Iterator[CSVRecord] {

  private val tokenizer = new CSVTokenizer(reader, settings, name)

  val header: CSVHeader = CSVParser.readHeader(tokenizer, settings)

  private var nextEntries: Array[CSVEntry] = _
  private var fetched = false

  override def hasNext: Boolean = {
    if (!fetched) {
      nextEntries = tokenizer.readRecord()
      fetched = true
    }
    nextEntries != null
  }

  override def next(): CSVRecord = {
    if (!hasNext) Iterator.empty.next()
    fetched = false
    new CSVRecord(header, nextEntries)
  }
}

/**
 * Records by position: the input is scanned once for where each record starts; a record is read
 * when asked for.
 */
class IndexedCSVParser(reader: SourceReader, settings: CSVReaderSettings, name: String) {

  private val tokenizer = new CSVTokenizer(reader, settings, name)

  private lazy val (header, starts) = {
    val header = CSVParser.readHeader(tokenizer, settings)
    val starts = new ArrayBuffer[(Long, Int)]()
    var start = tokenizer.nextRecordStart()
    while (start.isDefined) {
      starts += start.get
      tokenizer.readRecord()
      start = tokenizer.nextRecordStart()
    }
    (header, starts)
  }

  def contains(index: Long): Boolean = index >= 0 && index < starts.size

  def get(index: Long): CSVRecord = {
    if (!contains(index)) {
      throw new IndexOutOfBoundsException(s"Record $index of ${starts.size}")
    }
    val (offset, line) = starts(index.toInt)
    tokenizer.seek(offset, line)
    new CSVRecord(header, tokenizer.readRecord())
  }
}

object CSVParser {
  def readHeader(tokenizer: CSVTokenizer, settings: CSVReaderSettings): CSVHeader = {
    if (settings.header) {
      val names = tokenizer.readRecord()
      new CSVHeader(if (names == null) IndexedSeq() else names.map(_.value).toIndexedSeq)
    } else {
      new CSVHeader(IndexedSeq())
    }
  }
}
