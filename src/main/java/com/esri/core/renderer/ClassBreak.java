/*
 * Holds one class range for class-breaks rendering: its upper bound, label, description and
 * symbol. It is filled from a Jackson tree node in the constructor or from a streaming parser in
 * fromJson, and toJson writes the same fields back as a JSON object string. Fields absent from the
 * input keep their defaults: classMaxValue 0, the rest null.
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

/**
 * ClassBreaksRenderer keys its map by classMaxValue, so changing that value on a break already
 * added leaves it under its old key.
 */
public class ClassBreak {
  double classMaxValue;
  String label;
  String description;
  Symbol symbol;

  public ClassBreak() {
  }

  /**
   * A null node yields an empty break. Symbols here come from EsriUtils on the tree node, while
   * fromJson builds them with SymbolHelper from the stream.
   */
  public ClassBreak(JsonNode json) throws Exception {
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

    // read classMaxValue
    node = json.get("classMaxValue");
    if (node != null) {
      this.classMaxValue = node.getDoubleValue();
    }

  }

  public double getClassMaxValue() {
    return classMaxValue;
  }

  public void setClassMaxValue(double classMaxValue) {
    this.classMaxValue = classMaxValue;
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

  public static ClassBreak fromJson(JsonParser jsonParser) throws Exception {
    ClassBreak result = new ClassBreak();
    // The parser must sit at the start of the break's object, or EsriServiceException is thrown
    // before any field is read.
    if (!EsriJsonUtils.atObjectStart(jsonParser)) {
      throw new EsriServiceException("Unable to parse the Response for this UniqueValue.");
    }

    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      if ("classMaxValue".equals(fieldName)) {
        result.classMaxValue = jsonParser.getDoubleValue();
      } else if ("label".equals(fieldName)) {
        result.label = jsonParser.getText();
      } else if ("description".equals(fieldName)) {
        result.description = jsonParser.getText();
      } else if ("symbol".equals(fieldName)) {
        result.symbol = SymbolHelper.createSymbol(jsonParser);
      } else {
        // Unknown fields are skipped with any nested content, so the next token is the following
        // field name or the closing brace.
        jsonParser.skipChildren();
      }
    }

    return result;
  }

  public String toJson() throws Exception {
    StringWriter writer = new StringWriter();
    JsonGenerator json_generator = EsriJsonUtils.createJsonGenerator(writer);
    json_generator.writeStartObject();

    // label attribute of the class break
    json_generator.writeStringField("label", label);

    // description attribute of the class break
    json_generator.writeStringField("description", description);

    // classMaxValue attribute of the class break
    json_generator.writeNumberField("classMaxValue", classMaxValue);

    // symbol field
    if (symbol != null) {
      json_generator.writeFieldName("symbol");
      // writeRaw bypasses the generator's value handling, so the colon between the name and the
      // raw symbol text is written by hand.
      json_generator.writeRaw(':');
      json_generator.writeRaw(symbol.toJson());
    }

    json_generator.writeEndObject();
    json_generator.close();

    return writer.toString();
  }

}
