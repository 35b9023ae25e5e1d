/*
 * Finds the named operation in the loaded model, then walks its parameter groups in order. The
 * first group that yields the parameter is wrapped, together with that parameter, in anonymous
 * decorators that override only getDescription, and both are printed against the originals.
 * Reading the other getters through the decorators shows what they pass through unchanged. When no
 * group holds the parameter, the operation's parameter names are printed instead.
 */
package examples.misc;

import java.util.Optional;
import java.util.stream.Collectors;

import org.mule.runtime.api.meta.model.ComponentModel;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.parameter.ParameterGroupModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.ast.internal.model.BaseParameterGroupModelDecorator;
import org.mule.runtime.ast.internal.model.BaseParameterModelDecorator;

import examples.connectivity.ConnectivityModelExample;

/**
 * Loads a connector model with the connectivity extension's loader, decorates the parameter group of one operation
 * that holds the named parameter, and that parameter, so that only their descriptions change, and prints the decorated
 * models beside the originals.
 * Usage: ParameterDecorators model.json operation parameter description
 */
public class ParameterDecorators {

  public static void main(String[] args) {
    ExtensionModel extension = ConnectivityModelExample.load(args[0]);
    // Only operations under the extension's configurations are searched. When several
    // configurations share the operation name, findFirst keeps the first one met.
    ComponentModel operation = extension.getConfigurationModels().stream().flatMap(c -> c.getOperationModels().stream())
        .filter(o -> o.getName().equals(args[1])).findFirst()
        .orElseThrow(() -> new IllegalArgumentException("No operation " + args[1]));
    for (ParameterGroupModel group : operation.getParameterGroupModels()) {
      // A group decorator is built for every group, even one that turns out not to hold the
      // parameter. Its description is fixed text such as "Parameters of create" for operation
      // create.
      ParameterGroupModel decoratedGroup = new BaseParameterGroupModelDecorator(group) {

        @Override
        public String getDescription() {
          return "Parameters of " + args[1];
        }
      };
      // The lookup goes through the decorated group, so it exercises the decorator's getParameter
      // rather than the original group's.
      Optional<ParameterModel> parameter = decoratedGroup.getParameter(args[2]);
      if (parameter.isPresent()) {
        ParameterModel decorated = new BaseParameterModelDecorator(parameter.get()) {

          @Override
          public String getDescription() {
            return args[3];
          }
        };
        System.out.println("group " + decoratedGroup.getName() + ": description '" + group.getDescription() + "' -> '"
            + decoratedGroup.getDescription() + "', parameters " + decoratedGroup.getParameterModels().stream()
                .map(ParameterModel::getName).collect(Collectors.joining(", "))
            + ", shown in DSL " + decoratedGroup.isShowInDsl());
        System.out.println("parameter " + decorated.getName() + ": description '" + parameter.get().getDescription()
            + "' -> '" + decorated.getDescription() + "', type " + decorated.getType() + ", required "
            + decorated.isRequired() + ", expression support " + decorated.getExpressionSupport() + ", role "
            + decorated.getRole());
        // Stops at the first group holding the parameter, so later groups are never inspected.
        return;
      }
    }
    // Reached only when no group returned the parameter; the names listed come from every group of
    // the operation.
    System.out.println("no parameter " + args[2] + " in " + args[1] + ": " + operation.getAllParameterModels().stream()
        .map(ParameterModel::getName).collect(Collectors.joining(", ")));
  }
}
