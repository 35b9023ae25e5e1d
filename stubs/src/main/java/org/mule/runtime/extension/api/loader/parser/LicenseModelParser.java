// Stand-in for the host extension API: a parser part the host reads (LicenseModelParser); nothing here uses its members.
package org.mule.runtime.extension.api.loader.parser;

public interface LicenseModelParser {
}
