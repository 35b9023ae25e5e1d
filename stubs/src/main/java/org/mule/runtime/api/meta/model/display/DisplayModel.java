// Stand-in for the host extension model: display name and summary of a model.
package org.mule.runtime.api.meta.model.display;

public class DisplayModel {

  private String displayName;
  private String summary;

  public static DisplayModelBuilder builder() {
    return new DisplayModelBuilder();
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getSummary() {
    return summary;
  }

  public static class DisplayModelBuilder {

    private final DisplayModel product = new DisplayModel();

    public DisplayModelBuilder displayName(String displayName) {
      product.displayName = displayName;
      return this;
    }

    public DisplayModelBuilder summary(String summary) {
      product.summary = summary;
      return this;
    }

    public DisplayModel build() {
      return product;
    }
  }
}
