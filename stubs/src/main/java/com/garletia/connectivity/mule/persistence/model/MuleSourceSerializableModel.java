// Stand-in for the interpreter's persistence model: one source.
package com.garletia.connectivity.mule.persistence.model;

public class MuleSourceSerializableModel extends MuleExecutableSerializableModel {

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder extends MuleExecutableSerializableModel.Builder<MuleSourceSerializableModel, Builder> {

    Builder() {
      super(new MuleSourceSerializableModel());
    }
  }
}
