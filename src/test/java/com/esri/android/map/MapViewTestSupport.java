package com.esri.android.map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.ViewGroup;

import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;

import java.io.StringReader;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;

/** Shared set-up of the MapView tests: the server stand-in, an activity and a loaded map. */
final class MapViewTestSupport {
  static final int W = 480, H = 800;

  private MapViewTestSupport() {
  }

  static String tiledUrl() {
    return mapserver.MapServer.start() + "/arcgis/rest/services/SampleWorld/MapServer";
  }

  static Activity activity() {
    return Robolectric.buildActivity(Activity.class).setup().get();
  }

  /** The attributes of a layout element written as XML, e.g. {@code <MapView initExtent="..."/>}. */
  static AttributeSet attributes(String element) throws Exception {
    XmlPullParser parser = Xml.newPullParser();
    parser.setInput(new StringReader(element));
    parser.next();
    return Xml.asAttributeSet(parser);
  }

  /** A new map with the tiled layer in a new activity, run until it has loaded. */
  static MapView loadedMap() {
    return load(new MapView(activity()));
  }

  /** Shows the map in its activity at W x H, adds the tiled layer and runs until it has loaded. */
  static MapView load(MapView map) {
    ((Activity) map.getContext()).setContentView(map, new ViewGroup.LayoutParams(W, H));
    map.addLayer(new ArcGISTiledMapServiceLayer(tiledUrl()));
    waitUntil(map, map::isLoaded);
    return map;
  }

  /** Runs the map's frames, with short waits for the background threads, until done. */
  static void waitUntil(MapView map, BooleanSupplier done) {
    long end = System.currentTimeMillis() + 20000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      frames(map, 20);
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /**
   * Runs the main looper for ms of clock time, drawing the activity's views every frame so that
   * view animations (zoom, centre, fling) move on.
   */
  static void frames(MapView map, long ms) {
    Canvas canvas = new Canvas(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888));
    for (long t = 0; t < ms; t += 16) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
      if (map != null) {
        map.getRootView().draw(canvas);
      }
    }
  }
}
