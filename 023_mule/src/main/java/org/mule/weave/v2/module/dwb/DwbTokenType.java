/*
 * Assigns each token kind of the binary format a distinct int code, from 0 through 28.
 */
package org.mule.weave.v2.module.dwb;

public interface DwbTokenType {
    int Null = 0;
    int ArrayStart = 1;
    int StructureEnd = 2;
    int ObjectStart = 3;
    /**
     * Four key codes cover a plain key and keys carrying a namespace, attributes, or both.
     */
    int Key = 4;
    int KeyWithNS = 5;
    int KeyWithAttr = 6;
    int KeyWithNSAttr = 7;
    int String32 = 8;

    int True = 9;
    int False = 10;
    int Int = 11;
    int Long = 12;
    int BigInt = 13;
    int Double = 14;
    int BigDecimal = 15;
    int DateTime = 16;
    int LocalDate = 17;
    int Period = 18;
    int LocalDateTime = 19;
    int Time = 20;
    int LocalTime = 21;
    int TimeZone = 22;
    int Binary = 23;
    int DeclareNS = 24;
    int DeclareName = 25;
    int Regex = 26;
    int Range = 27;
    int String8 = 28;
}
