/*
 * Lexer for records that have no line terminators. It extends FlatFileLexer and installs
 * NoneValidatorImpl. nextLine starts each record and must run first: it consumes the record's
 * first character and hands it to startLine. readToken then reads one element per call until the
 * inherited lineEnd flag is set.
 */
package com.garletia.flatfile.lexical.parameter.recordparsing;

import com.garletia.flatfile.lexical.EdiConstants;
import com.garletia.flatfile.lexical.FlatFileLexer;
import com.garletia.flatfile.lexical.LexicalException;
import com.garletia.flatfile.lexical.parameter.recordparsing.validation.NoneValidatorImpl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import scala.Char;
import scala.collection.immutable.Map;

public class RecordParsingNone extends FlatFileLexer
{
    public RecordParsingNone( InputStream stream, Charset mapping, boolean recTrim, int paddChar, boolean depOn, Map<Char, Char> implicitPos, Map<Char,Char> implicitNeg )
    {
        // Three lexer options are fixed to false for this variant; every other option is passed
        // through unchanged.
        super(stream,mapping,recTrim,false,false,false, paddChar, depOn,implicitPos,implicitNeg);

        // nextLine below uses this validator's description when a record starts with CR or LF.
        validator = new NoneValidatorImpl();
    }

    @Override
    public boolean readToken(final int nodeType, final int isMultiValue, final boolean lastToken) throws IOException
    {
        // Once the record has ended, no further element is parsed and false means no data.
        if ( lineEnd ) return false;

        // The method returns whatever parseToken leaves in hasData, so the flag is cleared first.
        hasData = false;

        elementNumber++;

        try {
            // Counts repeated items inside the current record; nextLine resets the count to zero.
            if ( isMultiValue > 1 ) dependingOnAccumulator++;
            parseToken(nodeType);
        }
        catch ( IOException ex ) {
            // Only the message is carried over; the original exception is not attached as the
            // cause.
            throw new LexicalException(ex.getMessage());
        }

        return hasData;
    }

    @Override
    public boolean nextLine() throws IOException
    {
        lastElement = false;

        dependingOnAccumulator = 0;

        // This character is consumed here, so startLine must receive it or the record would lose
        // its first character.
        int firstChar = typedReader.read();

        //line start
        if (firstChar == 10 || firstChar == 13)
        {
            // With position 0 and length 0, the text takes the overheads branch, e.g. "Unexpected
            // end of file, 'noTerminator' option do not allow for line separators, the input data
            // overheads the metadata structure defined. Last character read was '10'."
            throw new LexicalException(validator.getDescription(firstChar, 0, 0, segmentNumber, elementNumber));
        }
        else if (firstChar == -1 || (!fillDepending && truncationLimit))
        {
            currentType = EdiConstants.ItemType.END;

            return false;
        }
        else
        {
            startLine(firstChar);

            return true;
        }
    }
}
