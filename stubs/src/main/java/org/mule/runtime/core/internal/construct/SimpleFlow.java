// Stand-in for the host's flow: a named component that runs its processors in order, each on the event the one
// before returned. It gives itself the location "<name>" and its processors "<name>/processors/<i>".
package org.mule.runtime.core.internal.construct;

import java.util.ArrayList;
import java.util.List;

import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.internal.component.SimpleComponentLocation;

public class SimpleFlow extends AbstractComponent implements Processor {

  private final List<Processor> processors;

  public SimpleFlow(String name, List<Processor> processors) {
    this.processors = new ArrayList<>(processors);
    setLocation(new SimpleComponentLocation(name));
    for (int i = 0; i < this.processors.size(); i++) {
      if (this.processors.get(i) instanceof AbstractComponent) {
        ((AbstractComponent) this.processors.get(i)).setLocation(new SimpleComponentLocation(name + "/processors/" + i));
      }
    }
  }

  @Override
  public CoreEvent process(CoreEvent event) throws MuleException {
    CoreEvent current = event;
    for (Processor processor : processors) {
      current = processor.process(current);
    }
    return current;
  }
}
