/*
 * Holds one rule of unique-value rendering: the attribute values to match and the label,
 * description and symbol used for them. It is read from a Jackson tree node in the constructor or
 * from a streaming parser in fromJson, both storing the value text unsplit as the array's only
 * element. toJson joins the values with a caller-given delimiter and writes them with the other
 * fields as a JSON object string.
 */
package com.esri.core.renderer;

import com.esri.android.helpers.EsriUtils;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class UniqueValue {

  /**
   * Holds one element per matched field once split; getValue and setValue pass this same array,
   * not a copy.
   */
  Object[] values;
  String label;
  String description;
  Symbol symbol;

  public UniqueValue() {
  }

  /**
   * A null node gives an empty rule; fields absent from the node stay null.
   */
  public UniqueValue(JsonNode json) throws Exception {
    if (json == null) {
      return;
    }

    // read symbol
    JsonNode node = json.get("symbol");
    if (node != null) {
      this.symbol = EsriUtils.createSymbol(node);
    }

    // read label
    node = json.get("label");
    if (node != null) {
      this.label = node.getTextValue();
    }

    // read description
    node = json.get("description");
    if (node != null) {
      this.description = node.getTextValue();
    }

    // read value
    node = json.get("value");
    if (node != null) {
      // The value is kept as one unsplit string. UniqueValueRenderer later splits it into
      // per-field parts with its delimiter. A number is kept as its text.
      this.values = new Object[] { node.isNumber() ? node.toString() : node.getTextValue() };
    }
  }

  public Object[] getValue() {
    return values;
  }

  public void setValue(Object[] value) {
    this.values = value;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Symbol getSymbol() {
    return symbol;
  }

  public void setSymbol(Symbol symbol) {
    this.symbol = symbol;
  }

  public static UniqueValue fromJson(JsonParser jsonParser) throws Exception {
    UniqueValue uniqueValue = new UniqueValue();
    // The parser must sit at the start of the rule's object, or EsriServiceException is thrown
    // before any field is read.
    if (!EsriJsonUtils.atObjectStart(jsonParser)) {
      throw new EsriServiceException("Unable to parse the Response for this UniqueValue.");
    }

    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      if ("value".equals(fieldName)) {
        // getText gives the token text for strings and numbers alike, so the value stays unsplit,
        // as in the tree-node constructor.
        uniqueValue.values = new Object[] { jsonParser.getText() };
      } else if ("label".equals(fieldName)) {
        uniqueValue.label = jsonParser.getText();
      } else if ("description".equals(fieldName)) {
        uniqueValue.description = jsonParser.getText();
      } else if ("symbol".equals(fieldName)) {
        uniqueValue.symbol = SymbolHelper.createSymbol(jsonParser);
      } else {
        // Unknown fields are skipped with any nested content, leaving the next token at the
        // following field name or closing brace.
        jsonParser.skipChildren();
      }
    }

    return uniqueValue;
  }

  public String toJson(String delimiter) throws Exception {
    StringWriter writer = new StringWriter();
    JsonGenerator json_generator = EsriJsonUtils.createJsonGenerator(writer);
    json_generator.writeStartObject();

    // label attribute of the unique value
    json_generator.writeStringField("label", label);

    // description attribute of the unique value
    json_generator.writeStringField("description", description);

    // value attribute of the unique value
    String value = EsriJsonUtils.join(values, delimiter);
    // The value field is omitted when join returns null.
    if (value != null) {
      json_generator.writeStringField("value", value);
    }

    // symbol field
    if (symbol != null) {
      json_generator.writeFieldName("symbol");
      json_generator.writeRaw(':');
      // writeRaw bypasses the generator's value handling, so the colon before the raw symbol text
      // is written by hand.
      json_generator.writeRaw(symbol.toJson());
    }

    json_generator.writeEndObject();
    json_generator.close();

    return writer.toString();
  }

}
