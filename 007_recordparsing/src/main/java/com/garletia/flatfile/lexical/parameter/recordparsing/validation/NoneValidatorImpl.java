/*
 * Validator for terminator-less records. Only end of stream (-1) counts as a boundary, so a short
 * element is an error while an overlong record is accepted only at end of stream. Both checks
 * throw IOException with the getDescription text; getDescription also mentions line separators
 * when the character is CR or LF.
 */
package com.garletia.flatfile.lexical.parameter.recordparsing.validation;

import java.io.IOException;

public class NoneValidatorImpl implements IRecordValidator
{
    @Override
    public boolean checkShort(int chr,int postion,int lineElemLen,int segmentNumber ,int elementNumber) throws IOException {

        // Running out of input before the element is complete is an error; any other character
        // returns true.
        if ( chr == -1 ) {

            throw new IOException(getDescription(chr,postion,lineElemLen, segmentNumber, elementNumber));

        }
        else {
            return true;
        }
    }

    @Override
    public boolean checkLong(int chr,int position,int lineElemLen,int segmentNumber ,int elementNumber) throws IOException
    {

        // Only end of stream may follow; any extra character, CR and LF included, is rejected.
        if ( chr == -1) {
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

        // chr is an int, so the message prints its code, for example '13', not the character
        // itself.
        if ( chr == 13 || chr == 10 ){
            builder.append("'noTerminator' option do not allow for line separators, ");
        }

        // Example: position 3 and lineElemLen 8 give "read 3 of expected 8 characters in last
        // element"; when position is equal or larger, the overheads text is used.
        if( position < lineElemLen )
        {
            builder.append("read " + position + " of expected " + lineElemLen + " characters in last element");
        }
        else {
            builder.append("the input data overheads the metadata structure defined");
        }

        builder.append(". Last character read was '" + chr +"'.");

        return builder.toString();
    }
}
