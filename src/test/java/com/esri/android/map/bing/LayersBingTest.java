/*
 * Checks a Bing map layer inside a map view under Robolectric. The first test starts the local
 * test server and adds an Aerial layer to a map shown at W x H. It waits until the map loads and
 * the centre pixel is drawn, then looks for the logo among the map's child views. The second test
 * gives a whitespace-only application id and waits on the layer's status listener, expecting
 * initialization to fail. Both rely on waitUntil pumping the main looper, so asynchronous loading
 * and drawing finish on the test thread.
 */
package com.esri.android.map.bing;

import static com.esri.android.map.ags.LayersTestSupport.W;
import static com.esri.android.map.ags.LayersTestSupport.map;
import static com.esri.android.map.ags.LayersTestSupport.pixel;
import static com.esri.android.map.ags.LayersTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.esri.android.map.MapView;
import com.esri.android.map.ags.LayersTestSupport;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A Bing layer from the server stand-in's imagery metadata, its quadkey tiles and its logo. */
@RunWith(RobolectricTestRunner.class)
public class LayersBingTest {

  @Test
  public void bingLayerDrawsItsTilesAndShowsTheLogo() {
    // Called for its side effect of starting the server; the returned services URL is discarded.
    LayersTestSupport.services();
    BingMapsLayer layer = new BingMapsLayer("app-id", BingMapsLayer.MapStyle.Aerial);
    MapView map = map(layer);
    waitUntil(map::isLoaded);
    // The map holds only this layer, so its Web Mercator id must come from the loaded layer.
    assertEquals(102100, map.getSpatialReference().getID());
    assertNotNull(layer.getLogoUrl());
    // A value of 0 means no frame yet, since pixel returns 0 while the drawing cache is null;
    // white is excluded as an empty background, so the loop ends only once drawn content covers
    // the centre. W / 2 serves for both coordinates because W and H are both 400.
    waitUntil(() -> pixel(map, W / 2, W / 2) != 0 && pixel(map, W / 2, W / 2) != Color.WHITE);

    ImageView logo = null;
    // If several children are ImageViews, the last one found is kept.
    for (int i = 0; i < map.getChildCount(); i++) {
      if (map.getChildAt(i) instanceof ImageView) {
        logo = (ImageView) map.getChildAt(i);
      }
    }
    assertNotNull("the map shows the Bing logo", logo);
    assertEquals(View.VISIBLE, logo.getVisibility());
    assertEquals(64, layer.getBingLogo().getWidth());
    assertNotNull(logo.getDrawable());
  }

  @Test
  public void bingLayerWithoutAppIdFailsToInitialize() {
    LayersTestSupport.services();
    // A single space is given where the id would go, and the test expects it to count as no id.
    BingMapsLayer layer = new BingMapsLayer(" ", BingMapsLayer.MapStyle.Road);
    AtomicReference<STATUS> status = new AtomicReference<STATUS>();
    // No map is built here, so the test waits on the status callback, not on map loading.
    layer.setOnStatusChangedListener((source, s) -> status.set(s));
    waitUntil(() -> status.get() != null);
    assertEquals(STATUS.INITIALIZATION_FAILED, status.get());
    assertFalse(layer.isInitialized());
  }
}
