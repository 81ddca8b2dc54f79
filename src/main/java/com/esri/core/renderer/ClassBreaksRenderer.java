/*
 * Picks a symbol for a graphic by placing one numeric attribute into ordered class ranges. Breaks
 * live in a TreeMap keyed by classMaxValue, filled from JSON or by addClassBreak, and getSymbol
 * takes the smallest upper bound at or above the attribute value. toJson writes the renderer
 * fields and then each break's own JSON in ascending order of upper bound.
 */
package com.esri.core.renderer;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Renders a set of classes with corresponding symbols for each class range.
 * 
 */
public class ClassBreaksRenderer implements Renderer<Graphic> {

  private static final long serialVersionUID = 1L;
  public static final String TYPE = "classBreaks";
  String field;
  double minValue;
  /**
   * Two breaks with the same classMaxValue cannot coexist; the one put later replaces the earlier.
   */
  TreeMap<Double,ClassBreak> classBreakInfos = new TreeMap<Double, ClassBreak>();
  
  public ClassBreaksRenderer(){
  }
  
  public ClassBreaksRenderer(JsonNode json) throws Exception {
    if (json == null) 
      return;
    
    // read field
    JsonNode node = json.get("field");
    if (node != null && !node.isNull())
      this.field = node.getTextValue();

    // read minValue
    node = json.get("minValue");
    if (node != null && !node.isNull())
      this.minValue = node.getDoubleValue();
    
    // read classBreakInfos
    JsonNode classBreakInfosNode = json.get("classBreakInfos");
    if (classBreakInfosNode != null && !classBreakInfosNode.isNull()
        && classBreakInfosNode.isArray()) {
      Iterator<JsonNode> elements = classBreakInfosNode.iterator();
      while (elements.hasNext()) {
        JsonNode next = elements.next();
        ClassBreak cb = new ClassBreak( next);
        classBreakInfos.put(cb.classMaxValue, cb);
      }
    }
  }
  
  @Override
  public Symbol getSymbol(Graphic graphic) {
    // The value is read through its text form, so any attribute whose toString parses as a double
    // works.
    Object value = graphic.getAttributeValue(field);
    Double valueAsDouble = Double.valueOf(value.toString());
    // tailMap keeps keys greater than or equal to the value. With breaks at 10, 20 and 30, a value
    // of 15 or 20 picks the break at 20, while 35 leaves it empty and null is returned.
    SortedMap<Double, ClassBreak> sm = classBreakInfos.tailMap(valueAsDouble);
    ClassBreak cb = null;
    if (sm != null && !sm.isEmpty()) {
      Double firstEntry = sm.firstKey();
      cb = this.classBreakInfos.get(firstEntry);
    }
    
    return (cb != null) ? cb.getSymbol() : null;
  }


  public String getField() {
    return field;
  }

  public void setField(String field) {
    this.field = field;
  }

  public double getMinValue() {
    return minValue;
  }

  public void setMinValue(double minValue) {
    this.minValue = minValue;
  }

  public TreeMap<Double, ClassBreak> getClassBreakInfos() {
    return classBreakInfos;
  }

  public void setClassBreakInfos(TreeMap<Double, ClassBreak> classBreakInfos) {
    this.classBreakInfos = classBreakInfos;
  }
  
  public boolean addClassBreak(ClassBreak classbreak) {
    boolean added = false;
    if (classbreak != null) {
      // put overwrites a break with the same upper bound before returning false, so false means an
      // earlier break was replaced, not that nothing changed.
      if (this.classBreakInfos.put(classbreak.classMaxValue, classbreak) != null) {
        return added;
      }
      added = true;
    }
    return added;
  }

  public boolean removeClassBreak(ClassBreak classbreak) {
    boolean removed = false;
    if (classbreak != null) {
      // Removal is by upper bound only, so a different object with the same classMaxValue is
      // removed too.
      if (this.classBreakInfos.remove(classbreak.classMaxValue) == null) {
        return removed;
      }
      removed = true;
    }
    return removed;
  }

  public String toJson() throws Exception {
    StringWriter writer = new StringWriter();
    JsonGenerator json_generator = EsriJsonUtils.createJsonGenerator(writer);
    json_generator.writeStartObject();

    // type attribute of the renderer
    EsriJsonUtils.writeStringField(json_generator, "type", TYPE);

    // field attribute of the renderer
    json_generator.writeStringField("field", field);

    // minValue attribute of the renderer
    json_generator.writeNumberField("minValue", minValue);
    
    // classbreak info field
    json_generator.writeFieldName("classBreakInfos");
    json_generator.writeStartArray();
    boolean first = true;
    for (ClassBreak classBreak : classBreakInfos.values()) {
      if (!first)
        json_generator.writeRaw(",");
      else
        first = false;

      json_generator.writeRaw(classBreak.toJson());
    }

    json_generator.writeEndArray();
    json_generator.writeEndObject();
    json_generator.close();

    return writer.toString();
  }
}
