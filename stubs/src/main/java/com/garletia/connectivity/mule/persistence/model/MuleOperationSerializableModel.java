// Stand-in for the interpreter's persistence model: one operation.
package com.garletia.connectivity.mule.persistence.model;

public class MuleOperationSerializableModel extends MuleExecutableSerializableModel {

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder extends MuleExecutableSerializableModel.Builder<MuleOperationSerializableModel, Builder> {

    Builder() {
      super(new MuleOperationSerializableModel());
    }
  }
}
