/*
 * Checks the short-record and long-record decisions of the validator implementations: the lenient,
 * single and strict variants for common and for binary data, plus the none variant. Each check
 * takes the last character read, the count of characters read, the expected count, the line and
 * the element, in that order. The error messages asserted below confirm this order. A check either
 * returns a boolean or throws an IOException whose message is compared where the text matters.
 */
package com.garletia.flatfile.lexical.parameter.recordparsing.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.flatfile.lexical.parameter.recordparsing.validation.binaries.LenientBinariesValidatorImpl;
import com.garletia.flatfile.lexical.parameter.recordparsing.validation.binaries.SingleBinariesValidatorImpl;
import com.garletia.flatfile.lexical.parameter.recordparsing.validation.binaries.StrictBinariesValidatorImpl;
import com.garletia.flatfile.lexical.parameter.recordparsing.validation.common.LenientCommonValidatorImpl;
import com.garletia.flatfile.lexical.parameter.recordparsing.validation.common.SingleCommonValidatorImpl;
import com.garletia.flatfile.lexical.parameter.recordparsing.validation.common.StrictCommonValidatorImpl;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class RecordValidatorsTest {

  /**
   * EOF is the -1 a stream read returns at end of input, LF is the line feed code 10, and DATA is
   * the ordinary character 'x', whose code 120 appears in the long-record message below.
   */
  private static final int EOF = -1, LF = 10, DATA = 'x';

  @Test
  void shortRecords() throws IOException {
    // Lenient common answers true for a short record ended by a line feed and false when the
    // character is plain data.
    assertTrue(new LenientCommonValidatorImpl().checkShort(LF, 2, 4, 1, 1));
    assertFalse(new LenientCommonValidatorImpl().checkShort(DATA, 2, 4, 1, 1));
    // Single common reverses the lenient case: data is accepted, and a line feed throws with a
    // message that names neither line nor element.
    assertTrue(new SingleCommonValidatorImpl().checkShort(DATA, 2, 4, 1, 1));
    assertEquals("Unexpected end of file, read 2 of expected 4 characters in last element. Last character read was '10'.",
                 assertThrows(IOException.class, () -> new SingleCommonValidatorImpl().checkShort(LF, 2, 4, 1, 1)).getMessage());
    assertEquals("Unexpected end of file at line 3. Read 2 of expected 4 characters in element 5. Last character read was '-1'.",
                 assertThrows(IOException.class, () -> new StrictCommonValidatorImpl().checkShort(EOF, 2, 4, 3, 5)).getMessage());
    // Binary data has no line breaks, so single and strict treat LF as an ordinary byte and accept
    // it, while lenient answers false.
    assertTrue(new SingleBinariesValidatorImpl().checkShort(LF, 2, 4, 1, 1));
    assertTrue(new StrictBinariesValidatorImpl().checkShort(LF, 2, 4, 1, 1));
    assertFalse(new LenientBinariesValidatorImpl().checkShort(LF, 2, 4, 1, 1));
    // With 0 of 4 read at end of file, lenient binaries reports the whole element as absent.
    assertEquals("Schemas with elements type Binary or Packed don\u2019t allow for line break detection, so short records cannot be "
        + "handled. At line 3, the element 5 is not present.",
                 assertThrows(IOException.class, () -> new LenientBinariesValidatorImpl().checkShort(EOF, 0, 4, 3, 5)).getMessage());
    assertThrows(IOException.class, () -> new SingleBinariesValidatorImpl().checkShort(EOF, 2, 4, 1, 1));
    assertThrows(IOException.class, () -> new StrictBinariesValidatorImpl().checkShort(EOF, 2, 4, 1, 1));
    // The none variant accepts a line feed in a short record but throws at end of file.
    assertTrue(new NoneValidatorImpl().checkShort(LF, 2, 4, 1, 1));
    assertThrows(IOException.class, () -> new NoneValidatorImpl().checkShort(EOF, 2, 4, 1, 1));
  }

  @Test
  void longRecords() throws IOException {
    // For long records, read and expected are both 4, so the record is full and the question is
    // what the next character is.
    assertTrue(new LenientCommonValidatorImpl().checkLong(LF, 4, 4, 1, 1));
    assertFalse(new LenientCommonValidatorImpl().checkLong(DATA, 4, 4, 1, 1));
    assertTrue(new SingleCommonValidatorImpl().checkLong(LF, 4, 4, 1, 1));
    assertThrows(IOException.class, () -> new SingleCommonValidatorImpl().checkLong(DATA, 4, 4, 1, 1));
    // '120' in the message is DATA's character code.
    assertEquals("Unexpected end of file. The input data overheads the metadata structure defined. Last character read was '120'.",
                 assertThrows(IOException.class, () -> new StrictCommonValidatorImpl().checkLong(DATA, 4, 4, 1, 1)).getMessage());
    // Lenient binaries answers false on more data and true when end of file follows the full
    // record.
    assertFalse(new LenientBinariesValidatorImpl().checkLong(DATA, 4, 4, 1, 1));
    assertTrue(new LenientBinariesValidatorImpl().checkLong(EOF, 4, 4, 1, 1));
    assertThrows(IOException.class, () -> new SingleBinariesValidatorImpl().checkLong(LF, 4, 4, 1, 1));
    assertThrows(IOException.class, () -> new StrictBinariesValidatorImpl().checkLong(LF, 4, 4, 1, 1));
    assertTrue(new StrictBinariesValidatorImpl().checkLong(EOF, 4, 4, 1, 1));
    // The none variant throws on a line feed even with 0 of 0 characters.
    assertEquals("Unexpected end of file, 'noTerminator' option do not allow for line separators, the input data overheads the "
        + "metadata structure defined. Last character read was '10'.",
                 assertThrows(IOException.class, () -> new NoneValidatorImpl().checkLong(LF, 0, 0, 1, 1)).getMessage());
    assertTrue(new NoneValidatorImpl().checkLong(EOF, 4, 4, 1, 1));
  }
}
