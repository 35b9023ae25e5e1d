package examples.misc;

import java.io.FileReader;
import java.io.IOException;
import java.io.PushbackReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.garletia.flatfile.lexical.parameter.recordparsing.validation.IRecordValidator;
import com.garletia.flatfile.lexical.parameter.recordparsing.validation.NoneValidatorImpl;
import com.garletia.flatfile.lexical.parameter.recordparsing.validation.binaries.LenientBinariesValidatorImpl;
import com.garletia.flatfile.lexical.parameter.recordparsing.validation.binaries.SingleBinariesValidatorImpl;
import com.garletia.flatfile.lexical.parameter.recordparsing.validation.binaries.StrictBinariesValidatorImpl;
import com.garletia.flatfile.lexical.parameter.recordparsing.validation.common.LenientCommonValidatorImpl;
import com.garletia.flatfile.lexical.parameter.recordparsing.validation.common.SingleCommonValidatorImpl;
import com.garletia.flatfile.lexical.parameter.recordparsing.validation.common.StrictCommonValidatorImpl;

/**
 * Reads fixed-width records from a text file and asks a record-length validator about each record's length: an element
 * cut short (by a CR or LF with the Common validators, by the end of input with all) goes to checkShort, where true
 * ends the record there; the character after a record's last element goes to checkLong, where true ends the record and
 * false lets the next record begin with that character. Prints each record with the verdict, or the validator's
 * message.
 * Usage: RecordLengthValidation widths validator file, e.g. 3,5,2 StrictCommon records.txt
 */
public class RecordLengthValidation {

  public static void main(String[] args) throws IOException {
    int[] widths = Arrays.stream(args[0].split(",")).mapToInt(Integer::parseInt).toArray();
    IRecordValidator validator = switch (args[1]) {
      case "None" -> new NoneValidatorImpl();
      case "LenientCommon" -> new LenientCommonValidatorImpl();
      case "SingleCommon" -> new SingleCommonValidatorImpl();
      case "StrictCommon" -> new StrictCommonValidatorImpl();
      case "LenientBinaries" -> new LenientBinariesValidatorImpl();
      case "SingleBinaries" -> new SingleBinariesValidatorImpl();
      case "StrictBinaries" -> new StrictBinariesValidatorImpl();
      default -> throw new IllegalArgumentException("No validator " + args[1]
          + " (None, LenientCommon, SingleCommon, StrictCommon, LenientBinaries, SingleBinaries, StrictBinaries)");
    };
    boolean lineBreaksEndRecords = args[1].endsWith("Common");
    PushbackReader in = new PushbackReader(new FileReader(args[2], StandardCharsets.UTF_8));
    try (in) {
      for (int record = 1, chr; (chr = in.read()) != -1; record++) {
        in.unread(chr);
        List<String> elements = new ArrayList<>();
        String verdict = null;
        for (int element = 1; element <= widths.length && verdict == null; element++) {
          StringBuilder text = new StringBuilder();
          int width = widths[element - 1];
          while (text.length() < width) {
            chr = in.read();
            if (chr == -1 || lineBreaksEndRecords && (chr == '\r' || chr == '\n')) {
              boolean complete = validator.checkShort(chr, text.length(), width, record, element);
              if (complete || chr == -1) {
                verdict = "checkShort(" + name(chr) + ", " + text.length() + " of " + width + ") -> " + complete;
                break;
              }
            }
            text.append((char) chr);
          }
          elements.add(text.toString().replace("\r", "\\r").replace("\n", "\\n"));
        }
        if (verdict == null) {
          chr = in.read();
          int width = widths[widths.length - 1];
          boolean ends = validator.checkLong(chr, width, width, record, widths.length);
          verdict = "checkLong(" + name(chr) + ") -> " + ends;
          if (!ends) {
            in.unread(chr);
          }
        }
        if (chr == '\r' && lineBreaksEndRecords && (chr = in.read()) != '\n' && chr != -1) {
          in.unread(chr);
        }
        System.out.println("record " + record + ": " + elements + "  " + verdict);
      }
    } catch (IOException e) {
      System.out.println("refused: " + e.getMessage());
    }
  }

  private static String name(int chr) {
    return chr == -1 ? "end of input" : chr == '\n' ? "LF" : chr == '\r' ? "CR" : "'" + (char) chr + "'";
  }
}
