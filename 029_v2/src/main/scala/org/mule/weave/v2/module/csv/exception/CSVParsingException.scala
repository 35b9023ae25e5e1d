/*
 * Unchecked reader exception that pairs an error message with the input location where the error
 * arose.
 */
package org.mule.weave.v2.module.csv.exception

import org.mule.weave.v2.exception.ReaderException
import org.mule.weave.v2.parser.location.Location

class CSVParsingException(val message: String, val location: Location) extends RuntimeException with ReaderException
