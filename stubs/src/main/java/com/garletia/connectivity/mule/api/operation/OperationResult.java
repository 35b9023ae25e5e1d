// Stand-in for the interpreter API: either a value or an error.
package com.garletia.connectivity.mule.api.operation;

import java.util.function.Function;

public class OperationResult<T> {

  private final T value;
  private final ResultError error;

  private OperationResult(T value, ResultError error) {
    this.value = value;
    this.error = error;
  }

  public static <T> OperationResult<T> success(T value) {
    return new OperationResult<>(value, null);
  }

  public static <T> OperationResult<T> failure(ResultError error) {
    return new OperationResult<>(null, error);
  }

  public boolean isSuccess() {
    return error == null;
  }

  public T getValue() {
    if (!isSuccess()) {
      throw new IllegalStateException("A failed result has no value: " + error);
    }
    return value;
  }

  public ResultError getErrorValue() {
    if (isSuccess()) {
      throw new IllegalStateException("A successful result has no error");
    }
    return error;
  }

  public <R> OperationResult<R> map(Function<? super T, ? extends R> mapper) {
    return isSuccess() ? success(mapper.apply(value)) : failure(error);
  }
}
