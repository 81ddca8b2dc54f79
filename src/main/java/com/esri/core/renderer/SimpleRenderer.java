/*
 * Gives every graphic the same symbol, with an optional label and description. The symbol comes
 * from the Symbol constructor or a JSON node, and toJson writes the type, any non-null label and
 * description, and the symbol's own JSON. Equality and hash code depend on the symbol alone.
 */
package com.esri.core.renderer;

import com.esri.android.helpers.EsriUtils;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Renders all graphics with the same symbol.
 *
 */
public class SimpleRenderer implements Renderer<Graphic> {

  private static final long serialVersionUID = 1L;
  public static final String TYPE = "simple";
  String label;
  String description;
  Symbol symbol = null;

  /**
   * A null node leaves symbol, label and description null, so getSymbol returns null for every
   * graphic.
   */
  public SimpleRenderer(JsonNode json) throws Exception {
    if (json == null) {
      return;
    }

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
  }

  public SimpleRenderer(Symbol symbol) {
    this.symbol = symbol;
  }

  /**
   * Return symbol to be used for the specified graphic.
   */
  @Override
  public Symbol getSymbol(Graphic graphic) {
    // The graphic is not consulted; every call returns the same object.
    return symbol;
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

  @Override
  public String toJson() throws Exception {
    StringWriter writer = new StringWriter();
    JsonGenerator json_generator = EsriJsonUtils.createJsonGenerator(writer);
    json_generator.writeStartObject();

    // type attribute of the renderer
    EsriJsonUtils.writeStringField(json_generator, "type", TYPE);

    // label and description fields
    if (label != null) {
      EsriJsonUtils.writeStringField(json_generator, "label", label);
    }
    if (description != null) {
      EsriJsonUtils.writeStringField(json_generator, "description", description);
    }

    // symbol field
    if (symbol != null) {
      json_generator.writeFieldName("symbol");
      // writeRaw bypasses the generator's value handling, so the colon before the raw symbol text
      // is written by hand.
      json_generator.writeRaw(':');
      json_generator.writeRaw(symbol.toJson());
    }

    json_generator.writeEndObject();
    json_generator.close();

    return writer.toString();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Label and description do not take part, matching equals; a null symbol gives 31.
    result = prime * result + ((symbol == null) ? 0 : symbol.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Exact class comparison means a subclass instance never equals a SimpleRenderer, even with
    // the same symbol.
    if (getClass() != obj.getClass())
      return false;
    SimpleRenderer other = (SimpleRenderer) obj;
    if (symbol == null) {
      if (other.symbol != null)
        return false;
    } else if (!symbol.equals(other.symbol))
      return false;
    return true;
  }
 
}
