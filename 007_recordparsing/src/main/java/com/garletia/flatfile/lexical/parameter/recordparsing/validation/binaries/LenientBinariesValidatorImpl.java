/*
 * Binary or packed schemas cannot detect line breaks. This lenient validator therefore never
 * throws on long input. checkShort throws only at end of stream and otherwise returns false, while
 * checkLong returns true only at end of stream. The message it builds reports the line and element
 * numbers.
 */
package com.garletia.flatfile.lexical.parameter.recordparsing.validation.binaries;

import com.garletia.flatfile.lexical.parameter.recordparsing.validation.IRecordValidator;

import java.io.IOException;

public class LenientBinariesValidatorImpl implements IRecordValidator
{

    @Override
    public boolean checkShort(int chr,int postion,int lineElemLen,int segmentNumber ,int elementNumber) throws IOException
    {
        if ( chr == -1 )
            throw new IOException(getDescription(chr,postion, lineElemLen, segmentNumber, elementNumber));

        // Unlike the Strict and Single binary validators, a character that is present yields
        // false, not true.
        return false;
    }

    @Override
    public boolean checkLong(int chr,int position,int lineElemLen,int segmentNumber ,int elementNumber)
    {
        // Never throws; any other character simply returns false.
        return (chr == -1);
    }

    @Override
    public String getDescription(int chr,int position,int lineElemLen,int segmentNumber ,int elementNumber )
    {
        StringBuilder descBuilder = new StringBuilder();

        descBuilder
            .append("Schemas with elements type Binary or Packed don\u2019t allow for line break detection, so ")
            .append("short records cannot be handled. At line "+segmentNumber+", the element " + elementNumber + " is");

        if ( position == 0 ) descBuilder.append(" not present.");
        else descBuilder.append(" shorter than expected.");

        return descBuilder.toString();
    }
    
}
