/*
 * Contract for judging the character read at an element's or record's boundary: checkShort and
 * checkLong test it, and getDescription builds the error text.
 */
package com.garletia.flatfile.lexical.parameter.recordparsing.validation;

import java.io.IOException;

public interface IRecordValidator
{
    boolean checkShort(int chr,int postion,int lineElemLen,int segmentNumber ,int elementNumber) throws IOException;
    boolean checkLong(int chr,int postion,int lineElemLen,int segmentNumber ,int elementNumber) throws IOException;
    String getDescription(int chr,int postion,int lineElemLen,int segmentNumber ,int elementNumber);
}
