package examples.weave;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.weave.v2.MuleTypesConverter;
import org.mule.weave.v2.WeaveTypesConverter;
import org.mule.weave.v2.el.metadata.loaders.ClassLoaderResourceResolver;
import org.mule.weave.v2.el.metadata.loaders.JsonSchemaModuleLoader;
import org.mule.weave.v2.parser.ast.module.ModuleDirective;
import org.mule.weave.v2.parser.ast.module.ModuleNode;
import org.mule.weave.v2.parser.ast.module.TypeDirective;
import org.mule.weave.v2.parser.ast.variables.NameIdentifier;
import org.mule.weave.v2.parser.phase.ParsingContext;
import org.mule.weave.v2.parser.phase.ParsingResult;
import org.mule.weave.v2.parser.phase.PhaseResult;
import org.mule.weave.v2.ts.WeaveType;

import scala.Option;
import scala.collection.JavaConverters;

/**
 * Imports a JSON schema as a module of weave types and prints them, then converts a metadata catalog with a recursive
 * type and each weave type of it back to a metadata type. Usage: WeaveTypesExample [schemaDir module] (the module a::b
 * is the file schemaDir/a/b.json; by default examples/json-schema and person).
 */
public class WeaveTypesExample {

  public static void main(String[] args) throws Exception {
    File schemaDir = new File(args.length > 0 ? args[0] : "examples/json-schema");
    NameIdentifier module = new NameIdentifier(args.length > 1 ? args[1] : "person");

    JsonSchemaModuleLoader loader = new JsonSchemaModuleLoader();
    loader.resourceResolver_$eq(new ClassLoaderResourceResolver(new URLClassLoader(new URL[] {schemaDir.toURI().toURL()}, null)));
    Option<PhaseResult<ParsingResult<ModuleNode>>> parsed = loader.loadModule(module, new ParsingContext(module));
    if (parsed.isEmpty()) {
      System.out.println("No schema for module " + module + " in " + schemaDir);
      return;
    }
    System.out.println("Module " + module + " (from " + module.name().replace("::", "/") + ".json):");
    for (ModuleDirective directive : JavaConverters.seqAsJavaList(parsed.get().getResult().astNode().directives())) {
      if (directive instanceof TypeDirective) {
        System.out.println("  type " + directive.name() + " = " + ((TypeDirective) directive).typeExpression());
      }
    }

    // A category holds its subcategories: a catalog entry that refers to itself.
    ObjectTypeBuilder category = BaseTypeBuilder.create(MetadataFormat.JAVA).objectType().id("com.acme.Category");
    category.addField().key("name").value(BaseTypeBuilder.create(MetadataFormat.JAVA).stringType()).required(true);
    category.addField().key("children").value(BaseTypeBuilder.create(MetadataFormat.JAVA).arrayType().of(category));
    scala.collection.immutable.Map<String, MetadataType> catalog = new scala.collection.immutable.Map.Map1<>("com.acme.Category", category.build());
    Map<String, WeaveType> weaveCatalog = JavaConverters.mapAsJavaMap(new WeaveTypesConverter().toWeaveCatalog(catalog));
    System.out.println("Catalog:");
    weaveCatalog.forEach((name, type) -> {
      System.out.println("  type " + name + " = " + type);
      System.out.println("    back to a metadata type: " + MuleTypesConverter.toMuleType(type));
    });
  }
}
