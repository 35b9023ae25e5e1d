/*
 * Builds an application context, registers a printing listener and a metadata template, then runs
 * a two-step flow for two orders. The flow holds a transaction processor and a custom-event
 * processor, and each order's variables and payload feed the processors' expressions. The event
 * processor reaches the template through the registry key it was stored under. After the
 * application is disposed, a ServiceLoader pass over the DSL providers reports either each loaded
 * provider or the refusal.
 */
package examples.tracking;

import static java.util.Arrays.asList;

import com.garletia.mule.runtime.tracking.api.event.EventNotification;
import com.garletia.mule.runtime.tracking.api.event.EventNotificationListener;
import com.garletia.mule.runtime.tracking.internal.config.EventTemplate;
import com.garletia.mule.runtime.tracking.internal.event.EventMessageProcessor;
import com.garletia.mule.runtime.tracking.internal.event.TransactionMessageProcessor;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.mule.runtime.api.message.Message;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.internal.construct.SimpleFlow;
import org.mule.runtime.core.internal.context.SimpleMuleContext;
import org.mule.runtime.dsl.api.component.ComponentBuildingDefinitionProvider;

/**
 * The tracking part in the host stand-in, behind the license check: an application whose flow "orders" runs a
 * transaction processor and a custom-event processor that inherits a template, with a listener that prints each
 * notification. Then the host's attempt to load the tracking DSL, which the license check refuses.
 */
public class TrackingExample {

  public static void main(String[] args) throws Exception {
    SimpleMuleContext application = new SimpleMuleContext();
    // creates the part's bootstrap object (the notification mapping) and initialises it
    application.initialise();
    // The cast gives the lambda its target type. The listener only prints, so each notification
    // delivered shows up as one line.
    application.getNotificationManager().addListener((EventNotificationListener<EventNotification>) n -> System.out
        .println("notification " + n.getName() + ": transaction id " + n.getTransactionId() + ", metadata "
            + n.getMetaDatas() + ", resource " + n.getResourceIdentifier()));

    EventTemplate template = new EventTemplate();
    Map<String, String> templateMetaData = new HashMap<>();
    templateMetaData.put("channel", "web");
    templateMetaData.put("customer", "#[payload.customer]");
    template.setMetaData(templateMetaData);
    // The key order-template must match the name passed to setInherits below.
    application.getRegistry().registerObject("order-template", template);

    // The instance returned by inject is the one kept and configured.
    TransactionMessageProcessor transaction = application.getRegistry().inject(new TransactionMessageProcessor());
    transaction.setId("#[vars.orderId]");
    EventMessageProcessor customEvent = application.getRegistry().inject(new EventMessageProcessor());
    customEvent.setEventName("order-placed");
    customEvent.setInherits("order-template");
    Map<String, String> metaData = new HashMap<>();
    metaData.put("total", "#[vars.total]");
    // The key channel is set both here and in the template.
    metaData.put("channel", "store");
    customEvent.setMetaData(metaData);
    // Processors run in list order, with the transaction processor first.
    SimpleFlow flow = new SimpleFlow("orders", asList(transaction, customEvent));

    // For example, order 1 carries orderId order-1, total 10 and customer ACME, while order 2
    // carries order-2, 20 and Initech.
    for (int order = 1; order <= 2; order++) {
      Map<String, Object> variables = new HashMap<>();
      variables.put("orderId", "order-" + order);
      variables.put("total", 10 * order);
      Map<String, Object> payload = new HashMap<>();
      payload.put("customer", order == 1 ? "ACME" : "Initech");
      flow.process(CoreEvent.of(Message.of(payload), variables));
    }
    application.dispose();

    try {
      // ServiceLoader creates providers lazily while forEach iterates. A provider whose creation
      // fails therefore surfaces here as ServiceConfigurationError, after any earlier providers
      // have been printed.
      ServiceLoader.load(ComponentBuildingDefinitionProvider.class).forEach(p -> System.out.println("loaded " + p));
    } catch (ServiceConfigurationError e) {
      System.out.println("tracking DSL refused: " + e.getCause().getMessage());
    }
  }
}
