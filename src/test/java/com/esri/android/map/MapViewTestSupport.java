package com.esri.android.map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.content.res.XmlBlock;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;

import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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

  /**
   * One element with its attributes as compiled XML, the form a layout or an XML resource has in
   * an app, positioned at the element. A value is a String, an Integer or a reference "@id".
   */
  static XmlResourceParser compiledXml(String element, Object... nameValues) throws Exception {
    List<String> strings = new ArrayList<String>();
    strings.add(element);
    int n = nameValues.length / 2;
    ByteBuffer attrs = ByteBuffer.allocate(20 * n).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; i < n; i++) {
      Object value = nameValues[2 * i + 1];
      strings.add((String) nameValues[2 * i]);
      attrs.putInt(-1).putInt(strings.size() - 1);
      if (value instanceof Integer) {
        attrs.putInt(-1).putInt(0x10000008).putInt((Integer) value);
      } else if (((String) value).startsWith("@")) {
        attrs.putInt(-1).putInt(0x01000008).putInt(Integer.parseInt(((String) value).substring(1)));
      } else {
        strings.add((String) value);
        attrs.putInt(strings.size() - 1).putInt(0x03000008).putInt(strings.size() - 1);
      }
    }
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    ByteBuffer offsets = ByteBuffer.allocate(4 * strings.size()).order(ByteOrder.LITTLE_ENDIAN);
    for (String s : strings) {
      offsets.putInt(data.size());
      byte[] b = s.getBytes("UTF-8");
      data.write(s.length());
      data.write(b.length);
      data.write(b);
      data.write(0);
    }
    while (data.size() % 4 != 0) {
      data.write(0);
    }
    int poolSize = 28 + offsets.capacity() + data.size();
    int startSize = 36 + attrs.capacity();
    ByteBuffer xml = ByteBuffer.allocate(8 + poolSize + startSize + 24).order(ByteOrder.LITTLE_ENDIAN);
    xml.putShort((short) 3).putShort((short) 8).putInt(xml.capacity());
    xml.putShort((short) 1).putShort((short) 28).putInt(poolSize).putInt(strings.size()).putInt(0)
        .putInt(1 << 8).putInt(28 + offsets.capacity()).putInt(0);
    xml.put(offsets.array()).put(data.toByteArray());
    xml.putShort((short) 0x102).putShort((short) 16).putInt(startSize).putInt(1).putInt(-1)
        .putInt(-1).putInt(0).putShort((short) 20).putShort((short) 20).putShort((short) n)
        .putShort((short) 0).putShort((short) 0).putShort((short) 0).put(attrs.array());
    xml.putShort((short) 0x103).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(-1)
        .putInt(0);
    XmlResourceParser parser = new XmlBlock(xml.array()).newParser();
    while (parser.next() != XmlPullParser.START_TAG) {
    }
    return parser;
  }

  /** A context whose XML resources are all one callout style. */
  static Context withCalloutStyle(Activity activity) {
    final Resources base = activity.getResources();
    final Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(),
        base.getConfiguration()) {
      @Override
      public XmlResourceParser getXml(int id) {
        try {
          return compiledXml("calloutViewStyle", "titleTextColor", Color.BLUE, "titleTextSize", 14,
              "backgroundColor", Color.YELLOW, "frameColor", Color.RED, "maxWidth", 200,
              "maxHeight", 120, "cornerCurve", 8, "anchor", Callout.ANCHOR_POSITION_LEFT_MIDDLE);
        } catch (Exception e) {
          throw new AssertionError(e);
        }
      }
    };
    return new ContextWrapper(activity) {
      @Override
      public Resources getResources() {
        return res;
      }
    };
  }

  /** A new map with the tiled layer in a new activity, run until it has loaded. */
  static MapView loadedMap() {
    return load(new MapView(activity()));
  }

  private static final List<MapView> maps = new ArrayList<MapView>();

  /** Recycles the maps of the test, which ends their background work. */
  static void recycleMaps() {
    for (MapView map : maps) {
      map.recycle();
    }
    maps.clear();
  }

  /** Shows the map in its activity at W x H. */
  static MapView show(MapView map) {
    maps.add(map);
    Context context = map.getContext();
    while (!(context instanceof Activity)) {
      context = ((ContextWrapper) context).getBaseContext();
    }
    ((Activity) context).setContentView(map, new ViewGroup.LayoutParams(W, H));
    frames(map, 20);
    return map;
  }

  /** Shows the map, adds the tiled layer and runs until it has loaded. */
  static MapView load(MapView map) {
    show(map).addLayer(new ArcGISTiledMapServiceLayer(tiledUrl()));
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
