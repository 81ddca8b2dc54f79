/*
 * Models a text marker symbol with a font size, text, a packed int color and optional horizontal
 * and vertical alignment, and converts it to and from the service JSON form with type "esriTS".
 * The JSON constructor reads offsets, size, color, alignments and text. The value constructor
 * takes size, text and color. toJson writes the same keys back, so a symbol read from JSON and
 * written again keeps those values. Both constructors copy the size into the width and height held
 * by MarkerSymbol. copy, equals and hashCode work over the same set of fields.
 */
package com.esri.core.symbol;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Client text symbol.
 */
public class TextSymbol extends MarkerSymbol
{
  private static final long serialVersionUID = 1L;

  public static final String TYPE = "esriTS";

  /**
   * Default font size of 8, read and written under the "font" key through the EsriJsonUtils size
   * helpers.
   */
  private float size = 8;

  private String text = null;

  /**
   * Both alignments stay null unless set; toJson writes an alignment key only when its field is
   * non-null.
   */
  private HorizontalAlignment horizontalAlignment;
  private VerticalAlignment verticalAlignment;

  /**
   * Packed color value, 0 unless a constructor or setColor supplies one; it is read and written
   * only through EsriJsonUtils color helpers.
   */
  private int color;

  public enum HorizontalAlignment
  {
    left, right, center
  };

  public enum VerticalAlignment
  {
    top, middle, bottom
  };

  /**
   * A null node leaves the defaults: size 8, color 0, text and both alignments null, and width and
   * height unset. Missing keys keep the value already held, so offsetX and offsetY stay as
   * MarkerSymbol left them.
   */
  public TextSymbol(JsonNode symbolNode)
  {
    if (symbolNode == null)
    {
      return;
    }

    offsetX = EsriJsonUtils.getFloat(symbolNode, "xoffset", offsetX);

    offsetY = EsriJsonUtils.getFloat(symbolNode, "yoffset", offsetY);

    size = EsriJsonUtils.getSize(symbolNode, "font", size);

    color = EsriJsonUtils.getColor(symbolNode,
        "color", color);

    String horAlign = EsriJsonUtils.getString(symbolNode, "horizontalAlignment");
    // Enum valueOf matches constant names exactly, so "left" maps to left, but "Left" or "justify"
    // throws and the empty catch leaves the field null.
    try
    {
      if (horAlign != null)
      {
        horizontalAlignment = HorizontalAlignment.valueOf(horAlign);
      }
    }
    catch (Exception e)
    {
    }

    String verAlign = EsriJsonUtils.getString(symbolNode, "verticalAlignment");
    try
    {
      if (verAlign != null)
      {
        verticalAlignment = VerticalAlignment.valueOf(verAlign);
      }
    }
    catch (Exception e)
    {
    }

    text = EsriJsonUtils.getString(symbolNode, "text");

    // The symbol box is square and follows the font size, so a size 12 symbol gets width 12 and
    // height 12.
    setWidth(size);
    setHeight(size);
  }

  /**
   * Alignments stay null and the offsets keep whatever MarkerSymbol set, so this symbol has no
   * alignment keys in its JSON.
   */
  public TextSymbol(float size, String text, int color)
  {
    this.size = size;
    this.text = text;
    this.color = color;

    setWidth(size);
    setHeight(size);
  }

  /**
   * 
   * @return text
   */
  public String getText()
  {
    return text;
  }

  public void setText(String text)
  {
    this.text = text;
  }

  /**
   * 
   * @return color
   */
  public int getColor()
  {
    return color;
  }

  public void setColor(int color)
  {
    this.color = color;
  }

  /**
   * 
   * @return size
   */
  public float getSize()
  {
    return size;
  }

  public void setSize(float size)
  {
    this.size = size;
  }

  /**
   * Converts the object to JSON
   */
  public String toJson() throws Exception
  {
    // Keys are written in a fixed order: type, xoffset, yoffset, font, optional text, color,
    // optional verticalAlignment, optional horizontalAlignment; offsets and color are always
    // present.
    StringWriter writer = new StringWriter();
    JsonGenerator generator = EsriJsonUtils.createJsonGenerator(writer);
    generator.writeStartObject();

    // write type field
    EsriJsonUtils.writeStringField(generator, "type", TYPE);

    // write common properties
    EsriJsonUtils.writeFloatField(generator, "xoffset", offsetX);

    EsriJsonUtils.writeFloatField(generator, "yoffset", offsetY);

    EsriJsonUtils.writeSize(generator, "font", size);

    if (text != null)
    {
      EsriJsonUtils.writeStringField(generator, "text", text);
    }

    EsriJsonUtils.writeColor(generator, "color", color);

    if (verticalAlignment != null)
    {
      // Each constant is written under its own name, the spelling that valueOf in the JSON
      // constructor accepts, so the alignment survives a round trip.
      switch (verticalAlignment)
      {
      case top:
        EsriJsonUtils.writeStringField(generator, "verticalAlignment", "top");
        break;
      case middle:
        EsriJsonUtils.writeStringField(generator, "verticalAlignment", "middle");
        break;
      case bottom:
        EsriJsonUtils.writeStringField(generator, "verticalAlignment", "bottom");
        break;
      default:
        break;
      }
    }

    if (horizontalAlignment != null)
    {
      switch (horizontalAlignment)
      {
      case left:
        EsriJsonUtils.writeStringField(generator, "horizontalAlignment", "left");
        break;
      case right:
        EsriJsonUtils.writeStringField(generator, "horizontalAlignment", "right");
        break;
      case center:
        EsriJsonUtils.writeStringField(generator, "horizontalAlignment", "center");
        break;
      default:
        break;
      }
    }

    generator.writeEndObject();

    // Closing the generator flushes its buffered output into the StringWriter; reading the writer
    // before this could return incomplete JSON.
    generator.close();
    return writer.toString();
  }

  /**
   * Copies an object (deep copy).
   */
  public Symbol copy() throws Exception
  {

    // The constructor sets width and height from size, and the lines below then overwrite them
    // with this symbol's own width and height. The shared text and enum values are immutable, so
    // sharing them is enough for the copy.
    TextSymbol copy = new TextSymbol(size, text, color);
    copy.offsetX = offsetX;
    copy.offsetY = offsetY;
    copy.horizontalAlignment = horizontalAlignment;
    copy.verticalAlignment = verticalAlignment;
    copy.size = size;
    copy.width = width;
    copy.height = height;
    return copy;
  }

  /**
   * 
   * @return horizontal alignment
   */
  public HorizontalAlignment getHorizontalAlignment()
  {
    return horizontalAlignment;
  }

  public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment)
  {
    this.horizontalAlignment = horizontalAlignment;
  }

  /**
   * 
   * @return vertical alignment
   */
  public VerticalAlignment getVerticalAlignment()
  {
    return verticalAlignment;
  }

  public void setVerticalAlignment(VerticalAlignment verticalAlignment)
  {
    this.verticalAlignment = verticalAlignment;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    // Mixes the same fields that equals compares, and also uses floatToIntBits for size, so equal
    // symbols hash alike; 0.0f and -0.0f count as different sizes.
    int result = super.hashCode();
    result = prime * result + color;
    result = prime * result + ((horizontalAlignment == null) ? 0 : horizontalAlignment.hashCode());
    result = prime * result + Float.floatToIntBits(size);
    result = prime * result + ((text == null) ? 0 : text.hashCode());
    result = prime * result + ((verticalAlignment == null) ? 0 : verticalAlignment.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (!super.equals(obj))
      return false;
    // An exact class check means a subclass instance never equals a plain TextSymbol.
    if (getClass() != obj.getClass())
      return false;
    TextSymbol other = (TextSymbol) obj;
    if (color != other.color)
      return false;
    if (horizontalAlignment != other.horizontalAlignment)
      return false;
    if (Float.floatToIntBits(size) != Float.floatToIntBits(other.size))
      return false;
    if (text == null)
    {
      if (other.text != null)
        return false;
    }
    else if (!text.equals(other.text))
      return false;
    if (verticalAlignment != other.verticalAlignment)
      return false;
    return true;
  }
}
