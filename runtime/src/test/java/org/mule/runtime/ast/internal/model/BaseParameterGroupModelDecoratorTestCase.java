/*
 * Unit tests checking that a parameter-group decorator forwards each queried property to the
 * wrapped group model, and that it bases equality and hash code on the group name. Before each
 * test a new Mockito mock is wrapped in a trivial subclass. Each test then stubs one getter on the
 * mock and asserts that the decorator returns the same answer. The equality tests wrap a second
 * mock that has its own stubbed name.
 */
package org.mule.runtime.ast.internal.model;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.sameInstance;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.api.meta.model.display.LayoutModel;
import org.mule.runtime.api.meta.model.parameter.ExclusiveParametersModel;
import org.mule.runtime.api.meta.model.parameter.ParameterGroupModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;

class BaseParameterGroupModelDecoratorTestCase {

  private ParameterGroupModel delegate;
  private BaseParameterGroupModelDecorator decorator;

  @BeforeEach
  void setUp() {
    // A new mock is made for every test, so a stub set in one test never leaks into another.
    delegate = mock(ParameterGroupModel.class);
    decorator = new ConcreteDecorator(delegate);
  }

  // Minimal subclass used to instantiate the decorator under test
  private static class ConcreteDecorator extends BaseParameterGroupModelDecorator {

    /**
     * This constructor only passes the group to the base constructor and overrides nothing, so
     * every behavior these tests check comes from the base class.
     */
    ConcreteDecorator(ParameterGroupModel decorated) {
      super(decorated);
    }
  }

  @Test
  void delegatesGetName() {
    when(delegate.getName()).thenReturn("General");

    assertThat(decorator.getName(), is("General"));
  }

  @Test
  void delegatesGetDescription() {
    when(delegate.getDescription()).thenReturn("desc");

    assertThat(decorator.getDescription(), is("desc"));
  }

  @Test
  void delegatesGetLayoutModel() {
    LayoutModel layout = mock(LayoutModel.class);
    when(delegate.getLayoutModel()).thenReturn(Optional.of(layout));

    // Optional results are compared with is, which uses Optional equality. A new Optional holding
    // the same layout would pass too; only the contained value must match.
    assertThat(decorator.getLayoutModel(), is(Optional.of(layout)));
  }

  @Test
  void delegatesGetDisplayModel() {
    when(delegate.getDisplayModel()).thenReturn(Optional.empty());

    assertThat(decorator.getDisplayModel(), is(Optional.empty()));
  }

  @Test
  void delegatesGetModelProperty() {
    when(delegate.getModelProperty(ModelProperty.class)).thenReturn(Optional.empty());

    assertThat(decorator.getModelProperty(ModelProperty.class), is(Optional.empty()));
  }

  @Test
  void delegatesGetParameterModels() {
    List<ParameterModel> params = Collections.emptyList();
    when(delegate.getParameterModels()).thenReturn(params);

    // sameInstance requires the exact list object the delegate returned, so the decorator may not
    // copy or wrap it. An empty list is enough because identity, not content, is checked.
    assertThat(decorator.getParameterModels(), is(sameInstance(params)));
  }

  @Test
  void delegatesGetExclusiveParametersModels() {
    List<ExclusiveParametersModel> exclusive = Collections.emptyList();
    when(delegate.getExclusiveParametersModels()).thenReturn(exclusive);

    assertThat(decorator.getExclusiveParametersModels(), is(sameInstance(exclusive)));
  }

  @Test
  void delegatesGetModelProperties() {
    Set<ModelProperty> props = Collections.emptySet();
    when(delegate.getModelProperties()).thenReturn(props);

    assertThat(decorator.getModelProperties(), is(sameInstance(props)));
  }

  @Test
  void delegatesGetParameter() {
    ParameterModel param = mock(ParameterModel.class);
    when(delegate.getParameter("target")).thenReturn(Optional.of(param));

    assertThat(decorator.getParameter("target"), is(Optional.of(param)));
  }

  @Test
  void delegatesIsShowInDsl() {
    when(delegate.isShowInDsl()).thenReturn(true);

    assertThat(decorator.isShowInDsl(), is(true));
  }

  @Test
  void equalsBasedOnName() {
    when(delegate.getName()).thenReturn("General");

    // This is a second, independent mock, so the two decorators wrap different objects. A true
    // result therefore shows that equality follows the matching name "General" rather than the
    // delegate's identity.
    ParameterGroupModel other = mock(ParameterGroupModel.class);
    when(other.getName()).thenReturn("General");
    BaseParameterGroupModelDecorator otherDecorator = new ConcreteDecorator(other);

    assertThat(decorator.equals(otherDecorator), is(true));
  }

  @Test
  void notEqualWithDifferentName() {
    when(delegate.getName()).thenReturn("General");

    ParameterGroupModel other = mock(ParameterGroupModel.class);
    when(other.getName()).thenReturn("Output");
    BaseParameterGroupModelDecorator otherDecorator = new ConcreteDecorator(other);

    assertThat(decorator.equals(otherDecorator), is(false));
  }

  @Test
  void notEqualWithNull() {
    when(delegate.getName()).thenReturn("General");

    // The delegate has a name stubbed, yet equals(null) must still return false rather than throw.
    assertThat(decorator.equals(null), is(false));
  }

  @Test
  void hashCodeBasedOnName() {
    when(delegate.getName()).thenReturn("General");

    // The hash must equal the name string's own hash code, so two decorators that are equal by
    // name also share a hash.
    assertThat(decorator.hashCode(), is("General".hashCode()));
  }
}
