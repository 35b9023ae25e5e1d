/*
 * Strict validator for binary or packed schemas. Only end of stream (-1) is a boundary: checkShort
 * throws when it appears too early, and checkLong throws when any other character follows. Its
 * checks behave like the Single binary validator's, but the message adds the line (segment) and
 * element numbers.
 */
package com.garletia.flatfile.lexical.parameter.recordparsing.validation.binaries;

import com.garletia.flatfile.lexical.parameter.recordparsing.validation.IRecordValidator;

import java.io.IOException;

public class StrictBinariesValidatorImpl implements IRecordValidator
{

    @Override
    public boolean checkShort(int chr,int postion,int lineElemLen,int segmentNumber ,int elementNumber) throws IOException
    {
        if ( chr == -1 )
            throw new IOException(getDescription(chr,postion, lineElemLen, segmentNumber, elementNumber));

        // A present character, whatever its value, lets reading continue.
        return true;
    }

    @Override
    public boolean checkLong(int chr,int position,int lineElemLen,int segmentNumber ,int elementNumber) throws IOException
    {
        if ( chr == -1 )
            return true;

        // Any byte after the expected end, even CR or LF, is an error.
        throw new IOException(getDescription(chr,position, lineElemLen, segmentNumber, elementNumber));
    }

    @Override
    public String getDescription(int chr,int position,int lineElemLen,int segmentNumber ,int elementNumber )
    {
        StringBuilder builder = new StringBuilder();

        builder.append("Unexpected end of file");

        if( position < lineElemLen )
        {
            builder.append(" at line " + segmentNumber + ". Read " + position + " of expected " + lineElemLen + " characters in element "+ elementNumber);
        }
        else {
            builder.append(". The input data overheads the metadata structure defined");
        }

        builder.append(". Last character read was '" + chr +"'.");

        return builder.toString();
    }
}
