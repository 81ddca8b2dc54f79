/*
 * Builds renderers and symbols from JSON through EsriJsonUtils and checks which symbol each
 * renderer picks from a graphic's attributes. Most tests run their assertions twice through
 * readAndRoundTrip: once on the renderer as read, and once on the renderer rebuilt from its own
 * toJson output. A rule lost in writing therefore shows up as a wrong symbol. Graphics come from
 * the graphic helper, and symbols are compared by colour through color, which reduces a missing
 * symbol to 0.
 */
package com.esri.core.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.esri.core.geometry.Point;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.TextSymbol;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Symbols and renderers: picking a symbol per graphic, JSON round trips. */
@RunWith(RobolectricTestRunner.class)
public class MapDataRendererTest {

  /**
   * Three marker symbols told apart by colour alone: RGBA 255,0,0,255 equals Color.RED and
   * 0,0,255,255 equals Color.BLUE.
   */
  static final String RED = "{\"type\":\"esriSMS\",\"style\":\"esriSMSCircle\",\"color\":[255,0,0,255],\"size\":8}";
  static final String BLUE = "{\"type\":\"esriSMS\",\"style\":\"esriSMSSquare\",\"color\":[0,0,255,255],\"size\":8}";
  /**
   * 136 is hex 88, so this colour equals Color.GRAY, 0xFF888888.
   */
  static final String GRAY = "{\"type\":\"esriSMS\",\"style\":\"esriSMSX\",\"color\":[136,136,136,255],\"size\":8}";

  /**
   * Reads from a fresh parser that has not been advanced. The cast to Renderer<Graphic> cannot be
   * checked at run time because of generic erasure.
   */
  static Renderer<Graphic> read(String json) throws Exception {
    @SuppressWarnings("unchecked")
    Renderer<Graphic> r = (Renderer<Graphic>) EsriJsonUtils.readRenderer(
        EsriJsonUtils.createJsonParserFromString(json));
    return r;
  }

  /** The renderer as read, and again after writing it to JSON and reading that back. */
  static Renderer<Graphic>[] readAndRoundTrip(String json) throws Exception {
    Renderer<Graphic> r = read(json);
    @SuppressWarnings("unchecked")
    Renderer<Graphic>[] both = new Renderer[] { r, read(r.toJson()) };
    return both;
  }

  /**
   * Takes alternating name and value arguments; an odd count throws ArrayIndexOutOfBoundsException
   * on the missing value. Every graphic sits at point (1, 2), so only its attributes can differ.
   */
  static Graphic graphic(Object... keyValues) {
    Map<String, Object> attrs = new HashMap<String, Object>();
    for (int i = 0; i < keyValues.length; i += 2)
      attrs.put((String) keyValues[i], keyValues[i + 1]);
    return new Graphic(new Point(1, 2), null, attrs, null);
  }

  static int color(Symbol s) {
    // A null symbol maps to 0, so an unmatched graphic compares as 0 instead of failing on the
    // cast. Any other symbol must be a SimpleMarkerSymbol.
    return s == null ? 0 : ((SimpleMarkerSymbol) s).getColor();
  }

  @Test
  public void simpleRendererGivesItsSymbolToEveryGraphic() throws Exception {
    for (Renderer<Graphic> r : readAndRoundTrip("{\"type\":\"simple\",\"symbol\":" + RED + ",\"label\":\"All\"}")) {
      assertEquals(Color.RED, color(r.getSymbol(graphic("KIND", 7))));
      // A graphic with no attributes at all still gets the symbol.
      assertEquals(Color.RED, color(r.getSymbol(graphic())));
      assertEquals("All", ((SimpleRenderer) r).getLabel());
    }
  }

  @Test
  public void uniqueValueRendererWithOneField() throws Exception {
    String json = "{\"type\":\"uniqueValue\",\"field1\":\"KIND\",\"defaultSymbol\":" + GRAY
        + ",\"uniqueValueInfos\":[{\"value\":\"1\",\"label\":\"Well\",\"symbol\":" + RED
        + "},{\"value\":\"2\",\"label\":\"Spring\",\"symbol\":" + BLUE + "}]}";
    for (Renderer<Graphic> r : readAndRoundTrip(json)) {
      // Rule values are text while these attributes are Integer and Long, so both must match
      // through their text: 1 matches "1" and 2L matches "2". KIND 3 and a missing KIND fall to
      // the default.
      assertEquals(Color.RED, color(r.getSymbol(graphic("KIND", 1))));
      assertEquals(Color.BLUE, color(r.getSymbol(graphic("KIND", 2L))));
      assertEquals(Color.GRAY, color(r.getSymbol(graphic("KIND", 3))));
      assertEquals(Color.GRAY, color(r.getSymbol(graphic("OTHER", 1))));
    }
    // a value written as a number matches as its text
    assertEquals(Color.RED, color(read(json.replace("\"value\":\"1\"", "\"value\":1")).getSymbol(graphic("KIND", 1))));
    // a rule that is not a whole number is passed over for a whole-number attribute
    assertEquals(Color.BLUE, color(read(json.replace("\"value\":\"1\"", "\"value\":\"1.5\"")).getSymbol(graphic("KIND", 2))));
  }

  /** Every field must match: a graphic differing in the first field only gets the default. */
  @Test
  public void uniqueValueRendererMatchesOnEveryField() throws Exception {
    String json = "{\"type\":\"uniqueValue\",\"field1\":\"KIND\",\"field2\":\"ZONE\",\"fieldDelimiter\":\",\","
        + "\"defaultSymbol\":" + GRAY + ",\"uniqueValueInfos\":[{\"value\":\"1,A\",\"symbol\":" + RED
        + "},{\"value\":\"2,B\",\"symbol\":" + BLUE + "}]}";
    for (Renderer<Graphic> r : readAndRoundTrip(json)) {
      // The values 1,A and 2,B are split on the comma and matched field by field. KIND 1 with no
      // ZONE cannot match 1,A, so it gets the default.
      assertEquals(Color.RED, color(r.getSymbol(graphic("KIND", 1, "ZONE", "A"))));
      assertEquals(Color.BLUE, color(r.getSymbol(graphic("KIND", 2, "ZONE", "B"))));
      assertEquals(Color.GRAY, color(r.getSymbol(graphic("KIND", 2, "ZONE", "A"))));
      assertEquals(Color.GRAY, color(r.getSymbol(graphic("KIND", 1, "ZONE", "B"))));
      assertEquals(Color.GRAY, color(r.getSymbol(graphic("KIND", 1))));
    }
    // a delimiter that means something in a regular expression splits as itself
    json = json.replace("\"fieldDelimiter\":\",\"", "\"fieldDelimiter\":\"|\"").replace("1,A", "1|A");
    assertEquals(Color.RED, color(read(json).getSymbol(graphic("KIND", 1, "ZONE", "A"))));
  }

  /** A value on a break's maximum belongs to that break; above the last break gets none. */
  @Test
  public void classBreaksRendererHonoursItsBoundaries() throws Exception {
    // The breaks are listed out of order (100, 10, 50). With minValue 0, the assertions expect
    // them sorted by maximum into 0 to 10, above 10 to 50, and above 50 to 100.
    String json = "{\"type\":\"classBreaks\",\"field\":\"DEPTH\",\"minValue\":0,\"classBreakInfos\":["
        + "{\"classMaxValue\":100,\"symbol\":" + GRAY + "},{\"classMaxValue\":10,\"symbol\":" + RED
        + "},{\"classMaxValue\":50,\"symbol\":" + BLUE + "}]}";
    for (Renderer<Graphic> r : readAndRoundTrip(json)) {
      assertEquals(Color.RED, color(r.getSymbol(graphic("DEPTH", 0))));
      // 10.0 equals the first break's maximum and stays in that break; 10.5 moves to the next one.
      assertEquals(Color.RED, color(r.getSymbol(graphic("DEPTH", 10.0))));
      assertEquals(Color.BLUE, color(r.getSymbol(graphic("DEPTH", 10.5))));
      assertEquals(Color.BLUE, color(r.getSymbol(graphic("DEPTH", 50L))));
      assertEquals(Color.GRAY, color(r.getSymbol(graphic("DEPTH", 100))));
      // 100.01 lies above every maximum and no defaultSymbol is set, so null comes back.
      assertNull(r.getSymbol(graphic("DEPTH", 100.01)));
    }
  }

  @Test
  public void eachSymbolTypeSurvivesCopyAndJson() throws Exception {
    // One symbol of each kind with non-default settings, so a property lost by copy or JSON shows
    // up as inequality.
    SimpleMarkerSymbol marker = new SimpleMarkerSymbol(Color.RED, 12, SimpleMarkerSymbol.STYLE.DIAMOND);
    marker.setOutline(new SimpleLineSymbol(Color.BLACK, 2));
    marker.setAngle(30);
    marker.setOffsetX(3);
    SimpleFillSymbol fill = new SimpleFillSymbol(Color.argb(128, 0, 200, 0));
    fill.setOutline(new SimpleLineSymbol(Color.BLUE, 3));
    TextSymbol text = new TextSymbol(14, "Well 7", Color.MAGENTA);
    text.setHorizontalAlignment(TextSymbol.HorizontalAlignment.center);
    text.setOffsetY(-4);
    // A 16 by 24 bitmap filled with green gives the picture symbol image content to encode.
    Bitmap bitmap = Bitmap.createBitmap(16, 24, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.GREEN);
    PictureMarkerSymbol picture = new PictureMarkerSymbol(
        new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap));
    Symbol[] symbols = { marker, new SimpleLineSymbol(Color.CYAN, 4), fill, text, picture };
    for (Symbol s : symbols) {
      // The symbol's JSON is the failure message, showing what was written when a copy or
      // read-back differs.
      assertEquals(s.toJson(), s, s.copy());
      Symbol back = EsriJsonUtils.readSymbol(EsriJsonUtils.createJsonParserFromString(s.toJson()));
      assertEquals(s.toJson(), s, back);
      // The read-back must also be the same class, not just equal.
      assertSame(s.getClass(), back.getClass());
    }
    PictureMarkerSymbol pictureBack = (PictureMarkerSymbol) EsriJsonUtils.readSymbol(
        EsriJsonUtils.createJsonParserFromString(picture.toJson()));
    // The image survives JSON at its 16-pixel width, and the drawable's bounds are set to the full
    // 16 by 24 size.
    assertEquals(16, ((BitmapDrawable) pictureBack.getDrawable()).getBitmap().getWidth());
    assertEquals(new Rect(0, 0, 16, 24), pictureBack.getDrawable().getBounds());
  }
}
