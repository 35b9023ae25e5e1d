/*
 * Exercises the tracking module inside a SimpleMuleContext that is initialised before each test
 * and disposed after it. A listener collects every EventNotification into a list, and most tests
 * assert on that list after running processors through a SimpleFlow. Other tests look up service
 * providers through ServiceLoader, inspect the notification manager's listener mappings after
 * initialisation, and resolve the enable-default-events annotation through the component locator.
 * The last test formats the tracking message bundle.
 */
package com.garletia.mule.runtime.tracking;

import static java.util.Arrays.asList;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasEntry;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.Matchers.sameInstance;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garletia.mule.runtime.tracking.api.event.EventNotification;
import com.garletia.mule.runtime.tracking.api.event.EventNotificationListener;
import com.garletia.mule.runtime.tracking.api.event.ServerNotifications;
import com.garletia.mule.runtime.tracking.internal.config.EventTemplate;
import com.garletia.mule.runtime.tracking.internal.event.EventMessageProcessor;
import com.garletia.mule.runtime.tracking.internal.event.TransactionMessageProcessor;
import com.garletia.mule.runtime.tracking.internal.i18n.TrackingMessages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.notification.EnrichedNotificationInfo;
import org.mule.runtime.api.notification.EnrichedServerNotification;
import org.mule.runtime.api.notification.MessageProcessorNotification;
import org.mule.runtime.api.notification.MessageProcessorNotificationListener;
import org.mule.runtime.api.notification.Notification;
import org.mule.runtime.api.notification.NotificationListener;
import org.mule.runtime.core.api.context.notification.ServerNotificationManager;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.internal.construct.SimpleFlow;
import org.mule.runtime.core.internal.context.SimpleMuleContext;
import org.mule.runtime.dsl.api.component.ComponentBuildingDefinitionProvider;
import org.mule.runtime.extension.api.provider.RuntimeExtensionModelProvider;

/**
 * The tracking part in the host stand-in (an application context whose initialisation creates the part's
 * bootstrap objects) behind the license check.
 */
class TrackingTestCase {

  /**
   * This annotation key sits in the tracking namespace. The event-enabled test sets it on the flow
   * and on the processor to see which one wins.
   */
  private static final QName ENABLE_DEFAULT_EVENTS =
      new QName(ServerNotifications.TRACKING_NAMESPACE_URI, "enable-default-events");

  /**
   * Notifications land here in the order they fire. JUnit's default per-test instance gives each
   * test an empty list.
   */
  private final List<EventNotification> received = new ArrayList<>();
  private SimpleMuleContext context;

  /**
   * The listener is added after initialise. Initialisation maps EventNotificationListener to
   * EventNotification, as the mapping test asserts.
   */
  @BeforeEach
  void application() throws Exception {
    context = new SimpleMuleContext();
    context.initialise();
    // The cast makes the method reference an EventNotificationListener, so the manager routes
    // EventNotifications to it.
    context.getNotificationManager().addListener((EventNotificationListener<EventNotification>) received::add);
  }

  @AfterEach
  void dispose() {
    context.dispose();
  }

  @Test
  void dslProviderIsRefusedByTheLicenseCheck() {
    // ServiceLoader instantiates providers lazily in next(). A provider that fails in its
    // constructor surfaces as a ServiceConfigurationError wrapping the original exception, here a
    // MuleRuntimeException about a license.
    ServiceConfigurationError error = assertThrows(ServiceConfigurationError.class,
                                                   () -> ServiceLoader.load(ComponentBuildingDefinitionProvider.class)
                                                       .iterator().next());
    assertThat(error.getCause(), instanceOf(MuleRuntimeException.class));
    assertThat(error.getCause().getMessage(), containsString("valid license"));
  }

  @Test
  void extensionModelOfTheTrackingNamespace() {
    // This takes the first RuntimeExtensionModelProvider on the class path and builds its model.
    ExtensionModel model = ServiceLoader.load(RuntimeExtensionModelProvider.class).iterator().next().createExtensionModel();
    assertThat(model.getNamespace(), is("tracking"));
    assertThat(model.getNamespaceUri(), is(ServerNotifications.TRACKING_NAMESPACE_URI));
    // Hamcrest contains demands exactly these keys in this order.
    assertThat(model.getOperations().keySet(), contains("transaction", "custom-event"));
    assertThat(model.getGlobalElements().keySet(), contains("custom-event-template"));
    assertThat(model.getComponentAnnotations(), contains("enable-default-events"));
  }

  @Test
  void transactionFiresItsIdEvaluatedOrRaw() throws Exception {
    // Registry injection supplies the processor's dependencies; a processor built with plain new
    // lacks them.
    TransactionMessageProcessor evaluated = context.getRegistry().inject(new TransactionMessageProcessor());
    // The id's surrounding spaces are trimmed before evaluation, so the expression reads
    // vars.orderId and yields "42".
    evaluated.setId("  #[vars.orderId] ");
    TransactionMessageProcessor literal = context.getRegistry().inject(new TransactionMessageProcessor());
    literal.setId("tx-1");
    TransactionMessageProcessor failing = context.getRegistry().inject(new TransactionMessageProcessor());
    // The variable is absent, so evaluation fails. The third assertion below shows the raw id text
    // is used instead and the flow still completes.
    failing.setId("#[vars.missing]");
    SimpleFlow flow = new SimpleFlow("orders", asList(evaluated, literal, failing));
    CoreEvent event = CoreEvent.of(Message.of("order"), Collections.singletonMap("orderId", 42));

    // The flow hands back the same event instance, so the processors only fire notifications and
    // do not replace the event.
    assertThat(flow.process(event), sameInstance(event));

    // There is one notification per processor, in flow order.
    assertThat(received, hasSize(3));
    EventNotification first = received.get(0);
    assertThat(first.getName(), is("transaction-id"));
    assertThat(first.getTransactionId(), is("42"));
    assertThat(first.getMetaDatas().isEmpty(), is(true));
    // The resource identifier carries the flow name "orders".
    assertThat(first.getResourceIdentifier(), is("orders"));
    assertThat(first.getAction(), is(EventNotification.CUSTOM_EVENT_EVENT_ACTION));
    assertThat(EnrichedServerNotification.getActionName(first.getAction()), is("custom event"));
    assertThat(first.getProcessor(), sameInstance(evaluated));
    assertThat(first.getEvent(), sameInstance(event));
    assertThat(received.get(1).getTransactionId(), is("tx-1"));
    assertThat(received.get(2).getTransactionId(), is("#[vars.missing]"));
  }

  @Test
  void customEventInheritsTemplateAndKeepsItsOwnValues() throws Exception {
    // The template is registered under "order-template", and setInherits finds it by that registry
    // name.
    EventTemplate template = new EventTemplate();
    Map<String, String> templateMetaData = new HashMap<>();
    templateMetaData.put("channel", "web");
    templateMetaData.put("customer", "#[payload.customer]");
    template.setMetaData(templateMetaData);
    context.getRegistry().registerObject("order-template", template);

    EventMessageProcessor processor = context.getRegistry().inject(new EventMessageProcessor());
    processor.setEventName("order-placed");
    processor.setInherits("order-template");
    Map<String, String> local = new HashMap<>();
    local.put("customer", "local");
    // Both the key and the value are trimmed, so this entry becomes "total" with vars.total
    // evaluated to "99".
    local.put(" total ", " #[vars.total] ");
    processor.setMetaData(local);
    new SimpleFlow("orders", asList(processor))
        .process(CoreEvent.of(Message.of(Collections.singletonMap("customer", "ACME")), Collections.singletonMap("total", 99)));

    EventNotification notification = received.get(0);
    assertThat(notification.getName(), is("order-placed"));
    // A custom event carries no transaction id, so it stays null.
    assertThat(notification.getTransactionId(), nullValue());
    // Merge trace: "channel" comes from the template, the local "customer" overrides the
    // template's expression, and "total" is local. A size of 3 shows the padded key left no second
    // entry.
    assertThat(notification.getMetaDatas(), hasEntry("channel", "web"));
    assertThat(notification.getMetaDatas(), hasEntry("customer", "local"));
    assertThat(notification.getMetaDatas(), hasEntry("total", "99"));
    assertThat(notification.getMetaDatas().size(), is(3));
  }

  @Test
  void customEventWithMissingTemplateKeepsItsOwnMetaData() throws Exception {
    EventMessageProcessor processor = context.getRegistry().inject(new EventMessageProcessor());
    processor.setEventName("order-placed");
    // No template is registered under this name. The event still fires with only its local
    // metadata, and the flow is not aborted.
    processor.setInherits("no-such-template");
    processor.setMetaData(Collections.singletonMap("customer", "local"));
    new SimpleFlow("orders", asList(processor)).process(CoreEvent.nullEvent());

    assertThat(received, hasSize(1));
    assertThat(received.get(0).getMetaDatas(), is(Collections.singletonMap("customer", "local")));
  }

  @Test
  void initialisationMapsListenerInterfacesOnlyWhereUnmapped() throws Exception {
    // These are the manager's listener-interface-to-notification-type mappings after
    // initialisation.
    Map<Class<? extends NotificationListener>, Set<Class<? extends Notification>>> mapping =
        context.getNotificationManager().getInterfaceToTypes();
    assertThat(mapping.keySet(), hasSize(4));
    assertThat(mapping.get(EventNotificationListener.class), contains(EventNotification.class));
    assertThat(mapping.get(MessageProcessorNotificationListener.class), contains(MessageProcessorNotification.class));
    assertThat(context.getNotificationManager().isNotificationDynamic(), is(true));

    // A second context gets its mapping before initialise. The last assertion shows initialisation
    // leaves an existing mapping in place instead of adding EventNotification to it.
    SimpleMuleContext premapped = new SimpleMuleContext();
    ServerNotificationManager manager = premapped.getNotificationManager();
    manager.addInterfaceToType(EventNotificationListener.class, MessageProcessorNotification.class);
    premapped.initialise();
    assertThat(manager.getInterfaceToTypes().get(EventNotificationListener.class), contains(MessageProcessorNotification.class));
  }

  @Test
  void eventEnabledFromComponentAnnotationThenFromFlow() throws Exception {
    // The flow is registered as "orders", the name the notification carries, so the locator can
    // reach the flow's annotations.
    TransactionMessageProcessor processor = new TransactionMessageProcessor();
    SimpleFlow flow = new SimpleFlow("orders", asList(processor));
    context.getRegistry().registerObject("orders", flow);
    ConfigurationComponentLocator locator = context.getRegistry().lookupByType(ConfigurationComponentLocator.class).get();
    CoreEvent event = CoreEvent.nullEvent();
    MessageProcessorNotification notification =
        new MessageProcessorNotification(EnrichedNotificationInfo.createInfo(event, null, processor), 1, "orders");

    // Trace: with neither component annotated the result is false, and with the flow set to "true"
    // it becomes true.
    assertThat(ServerNotifications.isEventEnabled(notification, locator), is(false));
    flow.setAnnotations(Collections.singletonMap(ENABLE_DEFAULT_EVENTS, "true"));
    assertThat(ServerNotifications.isEventEnabled(notification, locator), is(true));
    // A processor's own "false" overrides the flow's "true".
    processor.setAnnotations(Collections.singletonMap(ENABLE_DEFAULT_EVENTS, "false"));
    assertThat(ServerNotifications.isEventEnabled(notification, locator), is(false));
    // "TRUE" in capitals still enables events once the flow's annotation is cleared.
    processor.setAnnotations(Collections.singletonMap(ENABLE_DEFAULT_EVENTS, "TRUE"));
    flow.setAnnotations(Collections.emptyMap());
    assertThat(ServerNotifications.isEventEnabled(notification, locator), is(true));

    // Without an event in the notification info, the answer is false even though the processor is
    // annotated "TRUE".
    MessageProcessorNotification withoutEvent =
        new MessageProcessorNotification(EnrichedNotificationInfo.createInfo(null, null, processor), 1, "orders");
    assertThat(ServerNotifications.isEventEnabled(withoutEvent, locator), is(false));
  }

  @Test
  void messagesOfTheTrackingBundle() {
    // The template name is quoted inside the formatted text.
    assertThat(TrackingMessages.nonExistingInheritedTemplate("tmpl").toString(),
               is("The inherited template \"tmpl\" does not exist"));
    assertThat(TrackingMessages.unrecognizedCustomEventAction(110000).toString(), containsString("110000"));
    // These messages are only checked to render as non-empty text.
    for (Object message : asList(TrackingMessages.registeredDefaultConfiguration(true),
                                 TrackingMessages.failedToRegisterDefaultConfiguration(),
                                 TrackingMessages.exceptionWhileFiringEvent("EventNotification", CoreEvent.nullEvent()),
                                 TrackingMessages.errorWhileParsingMetaData("a=b", "=", ";"),
                                 TrackingMessages.errorWhileParsingKeyValuePair("a", "="),
                                 TrackingMessages.exceptionWhileParsingValueExpression("#[x]", Message.of("p")),
                                 TrackingMessages.exceptionWhileAccessingInheritedTemplate("tmpl"))) {
      assertThat(message.toString().isEmpty(), is(false));
    }
  }
}
