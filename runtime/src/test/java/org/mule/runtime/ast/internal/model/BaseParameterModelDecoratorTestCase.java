/*
 * Unit tests checking that a parameter decorator forwards each ParameterModel query to the wrapped
 * parameter, from name and type through DSL configuration, value providers and semantic terms.
 * They also check that the decorator exposes that parameter through getDecorated and bases
 * equality and hash code on the parameter name. Before each test a new Mockito mock is wrapped in
 * a subclass that only passes it to the base constructor, and each test stubs one getter and
 * compares the decorator's answer. Object and collection results are checked by identity, while
 * Optional, enum and primitive results are checked by equality.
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
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.api.meta.model.ParameterDslConfiguration;
import org.mule.runtime.api.meta.model.display.DisplayModel;
import org.mule.runtime.api.meta.model.parameter.FieldValueProviderModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.meta.model.parameter.ParameterRole;
import org.mule.runtime.api.meta.model.stereotype.StereotypeModel;

class BaseParameterModelDecoratorTestCase {

  private ParameterModel delegate;
  private BaseParameterModelDecorator decorator;

  @BeforeEach
  void setUp() {
    // A new mock is made per test, so stubbing from one test cannot affect the next.
    delegate = mock(ParameterModel.class);
    decorator = new ConcreteDecorator(delegate);
  }

  // Minimal subclass used to instantiate the decorator under test
  private static class ConcreteDecorator extends BaseParameterModelDecorator {

    /**
     * This adds no overrides, so every forwarded call and the equality rules under test are
     * inherited unchanged from the base class.
     */
    ConcreteDecorator(ParameterModel decorated) {
      super(decorated);
    }
  }

  @Test
  void delegatesGetName() {
    when(delegate.getName()).thenReturn("target");

    assertThat(decorator.getName(), is("target"));
  }

  @Test
  void delegatesGetDescription() {
    when(delegate.getDescription()).thenReturn("desc");

    assertThat(decorator.getDescription(), is("desc"));
  }

  @Test
  void delegatesGetDeprecationModel() {
    when(delegate.getDeprecationModel()).thenReturn(Optional.empty());

    assertThat(decorator.getDeprecationModel(), is(Optional.empty()));
  }

  @Test
  void delegatesGetDisplayModel() {
    DisplayModel display = mock(DisplayModel.class);
    when(delegate.getDisplayModel()).thenReturn(Optional.of(display));

    assertThat(decorator.getDisplayModel(), is(Optional.of(display)));
  }

  @Test
  void delegatesGetType() {
    MetadataType type = mock(MetadataType.class);
    when(delegate.getType()).thenReturn(type);

    // The type must be the same instance the delegate returned, not merely an equal object.
    assertThat(decorator.getType(), is(sameInstance(type)));
  }

  @Test
  void delegatesHasDynamicType() {
    when(delegate.hasDynamicType()).thenReturn(true);

    // The stub returns true, the opposite of Mockito's default false for boolean methods, so the
    // assertion can only pass if the value really comes from the delegate.
    assertThat(decorator.hasDynamicType(), is(true));
  }

  @Test
  void delegatesIsDeprecated() {
    when(delegate.isDeprecated()).thenReturn(false);

    assertThat(decorator.isDeprecated(), is(false));
  }

  @Test
  void delegatesGetModelProperty() {
    when(delegate.getModelProperty(ModelProperty.class)).thenReturn(Optional.empty());

    assertThat(decorator.getModelProperty(ModelProperty.class), is(Optional.empty()));
  }

  @Test
  void delegatesIsRequired() {
    when(delegate.isRequired()).thenReturn(true);

    assertThat(decorator.isRequired(), is(true));
  }

  @Test
  void delegatesIsOverrideFromConfig() {
    when(delegate.isOverrideFromConfig()).thenReturn(false);

    assertThat(decorator.isOverrideFromConfig(), is(false));
  }

  @Test
  void delegatesGetModelProperties() {
    Set<ModelProperty> props = Collections.emptySet();
    when(delegate.getModelProperties()).thenReturn(props);

    assertThat(decorator.getModelProperties(), is(sameInstance(props)));
  }

  @Test
  void delegatesGetExpressionSupport() {
    when(delegate.getExpressionSupport()).thenReturn(ExpressionSupport.SUPPORTED);

    assertThat(decorator.getExpressionSupport(), is(ExpressionSupport.SUPPORTED));
  }

  @Test
  void delegatesGetDefaultValue() {
    when(delegate.getDefaultValue()).thenReturn("default");

    assertThat(decorator.getDefaultValue(), is("default"));
  }

  @Test
  void delegatesGetDslConfiguration() {
    ParameterDslConfiguration dsl = mock(ParameterDslConfiguration.class);
    when(delegate.getDslConfiguration()).thenReturn(dsl);

    assertThat(decorator.getDslConfiguration(), is(sameInstance(dsl)));
  }

  @Test
  void delegatesGetRole() {
    // Mockito returns null for unstubbed enum-returning methods, so getting PRIMARY_CONTENT back
    // shows that the role was read from the delegate.
    when(delegate.getRole()).thenReturn(ParameterRole.PRIMARY_CONTENT);

    assertThat(decorator.getRole(), is(ParameterRole.PRIMARY_CONTENT));
  }

  @Test
  void delegatesGetLayoutModel() {
    when(delegate.getLayoutModel()).thenReturn(Optional.empty());

    assertThat(decorator.getLayoutModel(), is(Optional.empty()));
  }

  @Test
  void delegatesGetAllowedStereotypes() {
    List<StereotypeModel> stereotypes = Collections.emptyList();
    when(delegate.getAllowedStereotypes()).thenReturn(stereotypes);

    // An empty list suffices because the check is identity: the decorator must hand back this
    // exact list object.
    assertThat(decorator.getAllowedStereotypes(), is(sameInstance(stereotypes)));
  }

  @Test
  void delegatesGetValueProviderModel() {
    when(delegate.getValueProviderModel()).thenReturn(Optional.empty());

    assertThat(decorator.getValueProviderModel(), is(Optional.empty()));
  }

  @Test
  void delegatesGetFieldValueProviderModels() {
    List<FieldValueProviderModel> providers = Collections.emptyList();
    when(delegate.getFieldValueProviderModels()).thenReturn(providers);

    assertThat(decorator.getFieldValueProviderModels(), is(sameInstance(providers)));
  }

  @Test
  void delegatesIsComponentId() {
    when(delegate.isComponentId()).thenReturn(false);

    assertThat(decorator.isComponentId(), is(false));
  }

  @Test
  void delegatesGetSemanticTerms() {
    // This is a non-empty, immutable set, but the assertion still compares by identity, so the
    // decorator must return this very set rather than a copy.
    Set<String> terms = Set.of("stream", "connection");
    when(delegate.getSemanticTerms()).thenReturn(terms);

    assertThat(decorator.getSemanticTerms(), is(sameInstance(terms)));
  }

  @Test
  void getDecoratedReturnsDelegate() {
    // No stubbing is needed because getDecorated must return the exact mock that setUp passed to
    // the constructor.
    assertThat(decorator.getDecorated(), is(sameInstance(delegate)));
  }

  @Test
  void equalsBasedOnName() {
    when(delegate.getName()).thenReturn("target");

    ParameterModel other = mock(ParameterModel.class);
    // Both delegates report the name "target", so the two separate decorators are expected to
    // compare equal.
    when(other.getName()).thenReturn("target");
    BaseParameterModelDecorator otherDecorator = new ConcreteDecorator(other);

    assertThat(decorator.equals(otherDecorator), is(true));
  }

  @Test
  void notEqualWithDifferentName() {
    when(delegate.getName()).thenReturn("target");

    ParameterModel other = mock(ParameterModel.class);
    // The only stubbed difference between the two delegates is the name, "target" versus "value",
    // so the false result comes from the name comparison.
    when(other.getName()).thenReturn("value");
    BaseParameterModelDecorator otherDecorator = new ConcreteDecorator(other);

    assertThat(decorator.equals(otherDecorator), is(false));
  }

  @Test
  void notEqualWithNull() {
    when(delegate.getName()).thenReturn("target");

    // Even with a name available on the delegate, comparing against null must yield false instead
    // of an exception.
    assertThat(decorator.equals(null), is(false));
  }

  @Test
  void hashCodeBasedOnName() {
    when(delegate.getName()).thenReturn("target");

    // The expected value is "target".hashCode(), so decorators that are equal by name produce
    // equal hashes, as hash-based collections require.
    assertThat(decorator.hashCode(), is("target".hashCode()));
  }
}
