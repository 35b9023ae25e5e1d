// Stand-in for the host extension model: where tooling shows a parameter (tab).
package org.mule.runtime.api.meta.model.display;

import java.util.Optional;

public class LayoutModel {

  private String tabName;

  public static LayoutModelBuilder builder() {
    return new LayoutModelBuilder();
  }

  public Optional<String> getTabName() {
    return Optional.ofNullable(tabName);
  }

  public static class LayoutModelBuilder {

    private final LayoutModel product = new LayoutModel();

    public LayoutModelBuilder tabName(String tabName) {
      product.tabName = tabName;
      return this;
    }

    public LayoutModel build() {
      return product;
    }
  }
}
