/*
 * Validator for binary or packed schemas in which only end of stream (-1) marks a boundary.
 * checkShort throws when input runs out inside an element, and checkLong throws when anything
 * follows where the input should end. Both checks use getDescription, whose message gives read and
 * expected counts but no line or element number.
 */
package com.garletia.flatfile.lexical.parameter.recordparsing.validation.binaries;

import com.garletia.flatfile.lexical.parameter.recordparsing.validation.IRecordValidator;

import java.io.IOException;

public class SingleBinariesValidatorImpl implements IRecordValidator
{
    @Override
    public boolean checkShort(int chr,int postion,int lineElemLen,int segmentNumber ,int elementNumber) throws IOException {

        if ( chr == -1 ) {

            throw new IOException(getDescription(chr,postion,lineElemLen, segmentNumber, elementNumber));

        }
        else {
            // Any real character, CR and LF included, counts as element content because binary
            // data has no line breaks.
            return true;
        }
    }

    @Override
    public boolean checkLong(int chr,int position,int lineElemLen,int segmentNumber ,int elementNumber) throws IOException
    {

        if ( chr == -1) {
            return true;
        } else {
            // Data left over past the expected end is reported with the overheads text, because
            // position is not below lineElemLen then.
            throw new IOException(getDescription(chr,position,lineElemLen, segmentNumber, elementNumber));
        }

    }

    @Override
    public String getDescription(int chr,int position,int lineElemLen,int segmentNumber ,int elementNumber )
    {
        StringBuilder builder = new StringBuilder();

        builder.append("Unexpected end of file, ");
        
        if( position < lineElemLen )
        {
            // Example: position 5, lineElemLen 12 and chr -1 give "Unexpected end of file, read 5
            // of expected 12 characters in last element. Last character read was '-1'."
            builder.append("read " + position + " of expected " + lineElemLen + " characters in last element");
        }
        else {
            builder.append("the input data overheads the metadata structure defined");
        }

        builder.append(". Last character read was '" + chr +"'.");

        return builder.toString();
    }
}
