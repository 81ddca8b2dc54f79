package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs the example app under Robolectric against the map server stand-in: starts the server and
 * the activity, runs the main looper until the map is loaded and drawn, prints what the map holds
 * and writes the map's picture to target/example-map.png (or the file named by -Dexample.png).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h640dp-mdpi")
public class ExampleLauncher {

  @Test
  public void run() throws Exception {
    String services = mapserver.MapServer.start() + "/arcgis/rest/services";
    System.out.println("Map server stand-in: " + services);
    Intent intent = new Intent().putExtra("services", services);
    MapActivity app = Robolectric.buildActivity(MapActivity.class, intent).setup().visible().get();
    MapView map = app.map;

    loop(() -> map.isLoaded() && app.features.getNumberOfGraphics() > 0 && app.tilesFetched.get() > 0, 30000);
    // let the tiles in view arrive and the frame settle
    for (int last = -1; last != app.tilesFetched.get();) {
      last = app.tilesFetched.get();
      loop(() -> false, 700);
    }

    System.out.println("Map loaded:        " + map.isLoaded());
    System.out.println("Spatial reference: " + map.getSpatialReference().getID());
    Envelope extent = new Envelope();
    map.getExtent().queryEnvelope(extent);
    System.out.printf("Extent:            %.0f, %.0f, %.0f, %.0f%n", extent.getXMin(), extent.getYMin(),
        extent.getXMax(), extent.getYMax());
    System.out.printf("Scale:             1:%.0f (resolution %.1f m/pixel)%n", map.getScale(), map.getResolution());
    System.out.println("View size:         " + map.getWidth() + " x " + map.getHeight());
    for (Layer layer : map.getLayers())
      System.out.println("Layer:             " + (layer.getClass().isAnonymousClass() ? layer.getClass().getSuperclass()
          : layer.getClass()).getSimpleName() + (layer.getName() == null ? "" : " \"" + layer.getName() + "\"")
          + " initialized=" + layer.isInitialized() + (layer.getUrl() == null ? "" : " " + layer.getUrl()));
    System.out.println("Tiles fetched:     " + app.tilesFetched.get());
    StringBuilder names = new StringBuilder();
    for (int id : app.features.getGraphicIDs())
      names.append(' ').append(app.features.getGraphic(id).getAttributeValue("NAME"));
    System.out.println("Features drawn:    " + app.features.getNumberOfGraphics() + ":" + names);
    Point screen = map.toScreenPoint(MapActivity.BRUSSELS);
    int[] hit = app.graphics.getGraphicIDs((float) screen.getX(), (float) screen.getY(), 10);
    System.out.printf("Graphic hit at (%.0f, %.0f): %s%n", screen.getX(), screen.getY(),
        hit.length == 0 ? "none" : app.graphics.getGraphic(hit[0]).getAttributeValue("NAME"));
    System.out.println("Callout showing:   " + map.getCallout().isShowing());

    // the map renders the picture on its next frame
    Bitmap[] picture = new Bitmap[1];
    loop(() -> (picture[0] = map.getDrawingMapCache(0, 0, map.getWidth(), map.getHeight())) != null, 10000);
    File png = new File(System.getProperty("example.png", "target/example-map.png"));
    try (OutputStream out = new FileOutputStream(png)) {
      picture[0].compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Map picture:       " + png.getAbsolutePath() + " (" + picture[0].getWidth() + " x "
        + picture[0].getHeight() + ")");
  }

  /** Runs the main looper, letting the background threads work, until done or the time is up. */
  private static void loop(BooleanSupplier done, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
      Thread.sleep(5);
    }
  }
}
