package com.esri.core.map;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.Serializable;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * FeatureTemplate class contains prototypical feature Graphic with a defined
 * drawing tool.
 */
public class FeatureTemplate implements Serializable {

  private static final long serialVersionUID = 1L;
  private String name;
  private String description;
  private Map<String, Object> prototype;
  private DRAWING_TOOL drawingTool;

  /**
   * Drawing tool found in FeatureTemplate.
   */
  public enum DRAWING_TOOL {
    /**
     * The constant names must match the JSON "drawingTool" text exactly, since parsing uses
     * valueOf; renaming one breaks parsing of that value.
     */
    esriFeatureEditToolNone,
    esriFeatureEditToolPoint,
    esriFeatureEditToolLine,
    esriFeatureEditToolPolygon,
    esriFeatureEditToolAutoCompletePolygon,
    esriFeatureEditToolCircle,
    esriFeatureEditToolEllipse,
    esriFeatureEditToolRectangle,
    esriFeatureEditToolFreehand,
    esriFeatureEditToolTriangle,
    esriFeatureEditToolLeftArrow,
    esriFeatureEditToolRightArrow,
    esriFeatureEditToolUpArrow,
    esriFeatureEditToolDownArrow,
    esriFeatureEditToolText
  };

  /**
   * Returns the name of the feature template.
   * 
   * @return the template name.
   */
  public String getName() {
    return name;
  }

  /**
   * Returns the description of the feature template.
   * 
   * @return the template description.
   */
  public String getDescription() {
    return description;
  }

  /**
   * Returns the feature template prototype.
   * 
   * @return the template prototype.
   */
  public Map<String, Object> getPrototype() {
    return prototype;
  }

  /**
   * Returns the drawing tool assigned to this feature template.
   * 
   * @return the drawing tool.
   */
  public DRAWING_TOOL getDrawingTool() {
    return drawingTool;
  }

  public static FeatureTemplate fromJson(JsonParser jp) throws Exception {
    // Returns null unless the parser is at the opening brace of the template object.
    if (jp.getCurrentToken() != JsonToken.START_OBJECT)
      return null;
    FeatureTemplate obj = new FeatureTemplate();
    
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jp.getCurrentName();
      jp.nextToken(); // point to value
      if ("name".equals(fieldName)) {
        obj.name = jp.getText();
      } else if ("description".equals(fieldName)) {
        obj.description = jp.getText();
      } else if ("drawingTool".equals(fieldName)) {
        String text = jp.getText();
        // valueOf throws IllegalArgumentException for text that names no constant.
        if (text != null)
          obj.drawingTool = DRAWING_TOOL.valueOf(text);
      } else if ("prototype".equals(fieldName)) {
        Graphic graphic = EsriJsonUtils.readGraphic(jp);
        // Only the prototype graphic's attributes are kept; anything else read with it is dropped.
        if (graphic != null)
          obj.prototype = graphic.getAttributes();
      } else
        jp.skipChildren();
    }
    
    return obj;
  }
}
