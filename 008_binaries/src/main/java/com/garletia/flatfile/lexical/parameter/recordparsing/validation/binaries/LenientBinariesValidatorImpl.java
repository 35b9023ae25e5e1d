/*
 * Checks record lengths for layouts with binary elements, where line breaks cannot mark record
 * ends, so end of input (chr -1) is the only signal; checkShort turns it into an IOException
 * worded by getDescription.
 */
package com.garletia.flatfile.lexical.parameter.recordparsing.validation.binaries;

import com.garletia.flatfile.lexical.parameter.recordparsing.validation.IRecordValidator;

import java.io.IOException;

/**
 * Return validation errors for binaries
 */

public class LenientBinariesValidatorImpl implements IRecordValidator
{
	
	@Override
	public boolean checkShort(int chr, int currentLength, int expected, int segment, int element) throws IOException {
		// Only end of stream is fatal; any other character lets the short element pass.
		if (chr == -1) {
			throw new IOException(getDescription(chr, currentLength, expected, segment, element));
		}else{
			return false;
		}
	}

	@Override
	public boolean checkLong(int chr, int currentLength, int expected, int segment, int element) {
		return chr == -1;
	}

	@Override
	public String getDescription(int chr, int currentLength, int expected, int segment, int element) {
		StringBuilder descBuilder = new StringBuilder();
		descBuilder
				.append("Schemas with elements type Binary or Packed don't allow for line break detection, so ")
				.append("short records cannot be handled. At line " + segment + ", the element " + element + " is");
		// A zero length means the element was never started, not truncated.
		if (currentLength == 0) {
			descBuilder.append(" not present.");
		} else {
			descBuilder.append(" shorter than expected.");
		}
		return descBuilder.toString();
	}

}
