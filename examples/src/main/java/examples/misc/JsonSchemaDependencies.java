package examples.misc;

import com.networknt.schema.InputFormat;

import java.io.File;
import java.net.URI;

import org.everit.json.schema.ValidationException;
import org.json.JSONTokener;
import org.mule.metadata.json.api.utils.SchemaHelper;
import org.mule.metadata.json.api.utils.SchemaWrapper;

/**
 * Loads a JSON schema file (whose $refs may name other files), lists its dependency closure and, when given a JSON text,
 * validates it, with networknt or, when -Dmule.metadata.json.useNetworknt=false, with everit. Usage:
 * JsonSchemaDependencies schema.json [json]
 */
public class JsonSchemaDependencies {

  public static void main(String[] args) throws Exception {
    File schemaFile = new File(args[0]);
    SchemaWrapper schema = SchemaHelper.loadSchemaFromFile(schemaFile);
    System.out.println("Loaded " + schemaFile + " with " + (schema.isNetworknt() ? "networknt" : "everit"));
    System.out.println("Dependencies:");
    for (URI dependency : SchemaHelper.getDependenciesUsingJsonNode(schemaFile)) {
      System.out.println("  " + dependency);
    }
    if (args.length > 1 && schema.isNetworknt()) {
      System.out.println("Validation of " + args[1] + ": " + schema.asNetworknt().validate(args[1], InputFormat.JSON));
    } else if (args.length > 1) {
      try {
        schema.asEverit().validate(new JSONTokener(args[1]).nextValue());
        System.out.println("Validation of " + args[1] + ": []");
      } catch (ValidationException e) {
        System.out.println("Validation of " + args[1] + ": " + e.getAllMessages());
      }
    }
  }
}
