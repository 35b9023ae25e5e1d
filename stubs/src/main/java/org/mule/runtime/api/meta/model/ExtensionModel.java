// Stand-in for the host extension model: a loaded extension.
package org.mule.runtime.api.meta.model;

import java.util.List;
import java.util.Set;

import org.mule.runtime.api.meta.Category;
import org.mule.runtime.api.meta.model.config.ConfigurationModel;
import org.mule.runtime.api.meta.model.error.ErrorModel;

public interface ExtensionModel extends EnrichableModel {

  String getName();

  String getDescription();

  String getVendor();

  Category getCategory();

  XmlDslModel getXmlDslModel();

  List<ConfigurationModel> getConfigurationModels();

  Set<ErrorModel> getErrorModels();

  Set<String> getSupportedJavaVersions();
}
