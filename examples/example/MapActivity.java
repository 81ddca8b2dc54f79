package example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleMarkerSymbol;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The example app: a map of a tiled map service with a feature layer on top, a graphics layer with
 * one graphic, and a callout shown on that graphic once the map is loaded. The intent extra
 * "services" names the server's services folder.
 */
public class MapActivity extends Activity {

  /** Brussels, in the map's Web Mercator coordinates. */
  static final Point BRUSSELS = new Point(485000, 6593000);

  MapView map;
  ArcGISTiledMapServiceLayer tiles;
  ArcGISFeatureLayer features;
  GraphicsLayer graphics;
  int graphicId;
  final AtomicInteger tilesFetched = new AtomicInteger();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String services = getIntent().getStringExtra("services");
    map = new MapView(this);
    tiles = new ArcGISTiledMapServiceLayer(services + "/SampleWorld/MapServer") {
      @Override
      protected byte[] getTile(int level, int col, int row) throws Exception {
        byte[] tile = super.getTile(level, col, row);
        tilesFetched.incrementAndGet();
        return tile;
      }
    };
    map.addLayer(tiles);
    features = new ArcGISFeatureLayer(services + "/SampleWorld/FeatureServer/0", ArcGISFeatureLayer.MODE.SNAPSHOT);
    map.addLayer(features);
    graphics = new GraphicsLayer();
    Map<String, Object> attributes = new HashMap<String, Object>();
    attributes.put("NAME", "Brussels");
    graphicId = graphics.addGraphic(new Graphic(BRUSSELS, new SimpleMarkerSymbol(Color.rgb(0, 160, 0), 18,
        SimpleMarkerSymbol.STYLE.SQUARE), attributes, null));
    map.addLayer(graphics);
    map.setOnStatusChangedListener(new OnStatusChangedListener() {
      public void onStatusChanged(Object source, STATUS status) {
        if (source == map && status == STATUS.INITIALIZED) {
          TextView text = new TextView(MapActivity.this);
          text.setText((String) graphics.getGraphic(graphicId).getAttributeValue("NAME"));
          map.getCallout().show(BRUSSELS, text);
        }
      }
    });
    setContentView(map);
  }
}
