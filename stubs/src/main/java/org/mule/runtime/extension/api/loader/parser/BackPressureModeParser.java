// Stand-in for the host extension API: the back-pressure modes of a source.
package org.mule.runtime.extension.api.loader.parser;

import java.util.Set;

import org.mule.runtime.extension.api.runtime.source.BackPressureMode;

public interface BackPressureModeParser {

  BackPressureMode getDefaultMode();

  Set<BackPressureMode> getSupportedModes();
}
