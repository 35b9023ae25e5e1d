/*
 * Validator for text records that treats CR, LF and end of stream (-1) as the record boundary.
 * checkShort throws when a boundary arrives inside an element, and checkLong throws when anything
 * other than a boundary follows the expected end. Its message matches the Single binary
 * validator's, with counts but no line or element number.
 */
package com.garletia.flatfile.lexical.parameter.recordparsing.validation.common;

import com.garletia.flatfile.lexical.parameter.recordparsing.validation.IRecordValidator;

import java.io.IOException;

public class SingleCommonValidatorImpl implements IRecordValidator
{
    @Override
    public boolean checkShort(int chr,int postion,int lineElemLen,int segmentNumber ,int elementNumber) throws IOException {

        // Example: with lineElemLen 6, reading LF at position 2 throws, and the message reports
        // "read 2 of expected 6 characters in last element".
        if ( chr == 13 || chr == 10 || chr == -1 ) {

            throw new IOException(getDescription(chr,postion,lineElemLen, segmentNumber, elementNumber));

        }
        else {
            return true;
        }
    }

    @Override
    public boolean checkLong(int chr,int position,int lineElemLen,int segmentNumber ,int elementNumber) throws IOException
    {

        // CR, LF or end of stream close the record correctly; any other character means the record
        // is too long.
        if ( chr == 13 || chr == 10 || chr == -1) {
            return true;
        } else {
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
            builder.append("read " + position + " of expected " + lineElemLen + " characters in last element");
        }
        else {
            // Reached by checkLong failures, where position has typically reached lineElemLen.
            builder.append("the input data overheads the metadata structure defined");
        }

        builder.append(". Last character read was '" + chr +"'.");

        return builder.toString();
    }


}
