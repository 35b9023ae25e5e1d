/*
 * Strict validator for text records. CR, LF and end of stream (-1) are boundaries: checkShort
 * throws on them inside an element, and checkLong throws on anything else after the expected end.
 * Its checks are the same as the Single common validator's. Its messages also name the line
 * (segment) and the element, so the failing field can be found in the input.
 */
package com.garletia.flatfile.lexical.parameter.recordparsing.validation.common;

import com.garletia.flatfile.lexical.parameter.recordparsing.validation.IRecordValidator;

import java.io.IOException;

public class StrictCommonValidatorImpl implements IRecordValidator
{
    @Override
    public boolean checkShort(int chr,int postion,int lineElemLen,int segmentNumber ,int elementNumber) throws IOException {

        if ( chr == 13 || chr == 10 || chr == -1 ) {

            throw new IOException(getDescription(chr, postion, lineElemLen, segmentNumber, elementNumber));

        }
        else {
            // Any other character is element content, so reading continues.
            return true;
        }
    }

    @Override
    public boolean checkLong(int chr,int position,int lineElemLen,int segmentNumber ,int elementNumber) throws IOException
    {

        // The record may end with either line-break character or at end of stream.
        if ( chr == 13 || chr == 10 || chr == -1 ) {
            return true;
        } else {
            throw new IOException(getDescription(chr, position, lineElemLen, segmentNumber, elementNumber));
        }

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
            // Used when position is not below lineElemLen, which is the case for checkLong's
            // overlong records.
            builder.append(". The input data overheads the metadata structure defined");
        }

        builder.append(". Last character read was '" + chr +"'.");

        return builder.toString();
    }


}
