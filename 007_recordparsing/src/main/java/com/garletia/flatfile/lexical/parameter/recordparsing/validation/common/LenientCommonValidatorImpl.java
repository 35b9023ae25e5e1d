/*
 * Lenient validator for text records. CR, LF and end of stream all count as a boundary, and
 * neither check ever throws. Short and long records are therefore tolerated, and each check just
 * reports whether the character ends the record.
 */
package com.garletia.flatfile.lexical.parameter.recordparsing.validation.common;

import com.garletia.flatfile.lexical.parameter.recordparsing.validation.IRecordValidator;

import java.io.IOException;

public class LenientCommonValidatorImpl implements IRecordValidator
{
    @Override
    public boolean checkShort(int chr,int postion,int lineElemLen,int segmentNumber ,int elementNumber) throws IOException {

        // True means the element stopped early at a line break or end of input; false means
        // reading goes on.
        if ( chr == 13 || chr == 10 || chr == -1 ) {
            return true;
        }
        else return false;
    }

    @Override
    public boolean checkLong(int chr,int position,int lineElemLen,int segmentNumber ,int elementNumber)
    {
        // Same test as checkShort, so extra characters before the line break return false instead
        // of failing.
        return ( chr == 13 || chr == 10 || chr == -1 );
    }

    @Override
    public String getDescription(int chr,int position,int lineElemLen,int segmentNumber ,int elementNumber )
    {
        // Neither check throws, so this class never needs to build a message.
        return "";
    }


}
