package com.esri.core.renderer;

import com.esri.android.helpers.EsriUtils;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Renders each feature based on its attributes.
 *
 */
public class UniqueValueRenderer implements Renderer<Graphic> {

  private static final long serialVersionUID = 1L;
  public static final String TYPE = "uniqueValue";
  /**
   * field1 to field3 decide how many value parts are compared. field3 counts only when field2 is
   * set.
   */
  String field1 = null;
  String field2 = null;
  String field3 = null;
  String fieldDelimiter = null;
  Symbol defaultSymbol;
  String defaultLabel;
  List<UniqueValue> uniqueValueInfos = new ArrayList<UniqueValue>();

  public UniqueValueRenderer() {
  }


  public UniqueValueRenderer(JsonNode json) throws Exception {
    if (json == null) {
      return;
    }

    // read field1
    JsonNode node = json.get("field1");
    if (node != null && !node.isNull()) {
      this.field1 = node.getTextValue();
    }

    // read field2
    node = json.get("field2");
    if (node != null && !node.isNull()) {
      this.field2 = node.getTextValue();
    }

    // read field3
    node = json.get("field3");
    if (node != null && !node.isNull()) {
      this.field3 = node.getTextValue();
    }

    // read fieldDelimiter
    node = json.get("fieldDelimiter");
    if (node != null && !node.isNull()) {
      this.fieldDelimiter = node.getTextValue();
    }

    // read defaultSymbol
    node = json.get("defaultSymbol");
    if (node != null && !node.isNull()) {
      this.defaultSymbol = EsriUtils.createSymbol(node);
    }

    // read defaultLabel
    node = json.get("defaultLabel");
    if (node != null && !node.isNull()) {
      this.defaultLabel = node.getTextValue();
    }

    JsonNode uniqueValueInfosNode = json.get("uniqueValueInfos");
    if (uniqueValueInfosNode != null && !uniqueValueInfosNode.isNull()
        && uniqueValueInfosNode.isArray()) {
      Iterator<JsonNode> elements = uniqueValueInfosNode.iterator();
      while (elements.hasNext()) {
        JsonNode next = elements.next();
        UniqueValue uniqueValue = new UniqueValue(next);
        // Rules without a value are dropped and never match.
        if (uniqueValue.values != null && uniqueValue.values.length > 0) {
          String separator;
          // The delimiter is quoted before split, so metacharacters in it are taken
          // literally. Trailing empty parts are discarded. For example, "A,B," with no delimiter
          // gives {"A","B"}.
          if (this.fieldDelimiter == null)
            separator = ",";
          else
            separator = this.fieldDelimiter;

          uniqueValue.setValue(uniqueValue.values[0].toString().split(Pattern.quote(separator)));
          uniqueValueInfos.add(uniqueValue);
        }
      }
    }
  }

  public String getField1() {
    return field1;
  }

  /**
   * Specifies the name of the first attribute field to match.
   */
  public void setField1(String field1) {
    this.field1 = field1;
  }

  public String getField2() {
    return field2;
  }

  /**
   * Specifies the name of the second attribute field to match.
   */
  public void setField2(String field2) {
    this.field2 = field2;
  }

  public String getField3() {
    return field3;
  }

  /**
   * Specifies the name of the third attribute field to match.
   */
  public void setField3(String field3) {
    this.field3 = field3;
  }

  public String getFieldDelimiter() {
    return fieldDelimiter;
  }

  /**
   * Specifies the string delimiting field values.
   * <p>
   * For example, if matching to values from three fields, a delimiter of '#' results in the
   * following: [FIELD1VALUE]#[FIELD2VALUE]#[FIELD3VALUE]
   */
  public void setFieldDelimiter(String fieldDelimiter) {
    this.fieldDelimiter = fieldDelimiter;
  }

  public Symbol getDefaultSymbol() {
    return defaultSymbol;
  }

  /**
   * Specifies the symbol to use if no unique value is matched.
   */
  public void setDefaultSymbol(Symbol defaultSymbol) {
    this.defaultSymbol = defaultSymbol;
  }

  public String getDefaultLabel() {
    return defaultLabel;
  }

  /**
   * Specifies the label to use if no unique value is matched.
   */
  public void setDefaultLabel(String defaultLabel) {
    this.defaultLabel = defaultLabel;
  }

  /**
   * List of objects containing symbols, their labels, and their values.
   */
  public List<UniqueValue> getUniqueValueInfos() {
    // Returns the live list, and rule order decides which rule matches first.
    return uniqueValueInfos;
  }

  /**
   * List of objects containing symbols, their labels, and their values.
   */
  public void setUniqueValueInfos(List<UniqueValue> uniqueValueInfos) {
    this.uniqueValueInfos = uniqueValueInfos;
  }

  public boolean addUniqueValue(UniqueValue uniqueValue) {
    if (uniqueValue != null)
      return uniqueValueInfos.add(uniqueValue);
    return false;
  }

  public boolean removeUniqueValue(UniqueValue uniqueValue) {
    if (uniqueValue != null)
      return uniqueValueInfos.remove(uniqueValue);
    return false;
  }

  @Override
  public Symbol getSymbol(Graphic graphic) {
    // The field count comes from which names are set. field2 null means one field, field3 null
    // means two, and otherwise three.
    int fields = 1;
    if (field2 == null) {
      // only field1 specified
    } else if (field3 == null) {
      fields = 2;
    } else {
      fields = 3;
    }

    Object value1 = graphic.getAttributeValue(field1);

    Object value2 = null;
    if (fields > 1) {
      value2 = graphic.getAttributeValue(field2);
    }

    Object value3 = null;
    if (fields == 3) {
      value3 = graphic.getAttributeValue(field3);
    }

    // A missing attribute for any field in use falls back to the default symbol before any rule is
    // tried.
    if ((field1 != null && value1 == null) || (fields > 1 && value2 == null)
        || (fields == 3 && value3 == null)) {
      // no data
      return defaultSymbol;
    }

    // Rules are tried in list order, and the first match wins. Rules with fewer parts than the
    // field count are skipped.
    for (UniqueValue uvi : uniqueValueInfos) {
      if (uvi.values == null || uvi.values.length == 0) {
        continue;
      }

      boolean matched = valueMatches(uvi.values[0], value1);
      if (fields > 1) {
        if (uvi.values.length < 2) {
          continue;
        }
        matched = matched && valueMatches(uvi.values[1], value2);
        if (fields == 3) {
          if (uvi.values.length < 3) {
            continue;
          }
          matched = matched && valueMatches(uvi.values[2], value3);
        }
      }
      if (matched) {
        return uvi.symbol;
      }
    }

    return defaultSymbol;
  }

  /**
   * The rule value is parsed into the attribute's boxed type and compared with equals. For
   * example, rule "5" matches Integer 5 and Long 5L, and rule "1.10" matches 1.1f. A rule that
   * does not parse as that type does not match. Boolean.valueOf gives true only for
   * "true", ignoring case. Other attribute types are compared directly against the rule object.
   */
  private static boolean valueMatches(Object ruleValue, Object attributeValue) {

    try {
      if (attributeValue instanceof Integer) {
        Integer ruleVal = Integer.valueOf(ruleValue.toString());
        if (ruleVal.equals(attributeValue)) {
          return true;
        }
      } else if (attributeValue instanceof Float) {
        Float ruleVal = Float.valueOf(ruleValue.toString());
        if (ruleVal.equals(attributeValue)) {
          return true;
        }

      } else if (attributeValue instanceof Long) {
        Long ruleVal = Long.valueOf(ruleValue.toString());
        if (ruleVal.equals(attributeValue)) {
          return true;
        }
      } else if (attributeValue instanceof Double) {
        Double ruleVal = Double.valueOf(ruleValue.toString());
        if (ruleVal.equals(attributeValue)) {
          return true;
        }
      } else if (attributeValue instanceof Boolean) {
        Boolean ruleVal = Boolean.valueOf(ruleValue.toString());
        if (ruleVal.equals(attributeValue)) {
          return true;
        }
      } else if (ruleValue.equals(attributeValue)) {
        return true;
      }
    } catch (NumberFormatException e) {
      // The rule is not a number of the attribute's type, so it cannot match.
      return false;
    }

    return false;
  }

  public String toJson() throws Exception {
    StringWriter writer = new StringWriter();
    JsonGenerator json_generator = EsriJsonUtils.createJsonGenerator(writer);
    json_generator.writeStartObject();

    // type attribute of the renderer
    EsriJsonUtils.writeStringField(json_generator, "type", TYPE);

    // field1 attribute of the renderer
    if (field1 != null)
      json_generator.writeStringField("field1", field1);

    // field2 attribute of the renderer
    if (field2 != null)
      json_generator.writeStringField("field2", field2);

    // field3 attribute of the renderer
    if (field3 != null)
      json_generator.writeStringField("field3", field3);

    // fieldDelimiter attribute of the renderer
    if (fieldDelimiter != null)
      json_generator.writeStringField("fieldDelimiter", fieldDelimiter);

    // defaultSymbol
    if (defaultSymbol != null) {
      json_generator.writeFieldName("defaultSymbol");
      // writeRawValue, unlike writeRaw, emits the separator after the field name itself, so no
      // colon is written by hand here.
      json_generator.writeRawValue(defaultSymbol.toJson());
    }

    if (defaultLabel != null)
      json_generator.writeStringField("defaultLabel", defaultLabel);

    // unique value info
    json_generator.writeFieldName("uniqueValueInfos");
    json_generator.writeStartArray();
    boolean first = true;
    for (UniqueValue uniqueValue : uniqueValueInfos) {
      // Elements are written raw, so the commas between them are added by hand.
      if (!first)
        json_generator.writeRaw(",");
      else
        first = false;

      // Each rule's parts are rejoined with fieldDelimiter, which may be null.
      json_generator.writeRaw(uniqueValue.toJson(fieldDelimiter));
    }
    json_generator.writeEndArray();

    json_generator.writeEndObject();
    json_generator.close();

    return writer.toString();
  }

}
