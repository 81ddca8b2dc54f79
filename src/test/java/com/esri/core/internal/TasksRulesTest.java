/*
 * Checks request behaviour against the local test server that MapServer.start() brings up. It
 * covers when parameters still fit in a GET URL, how a JSON error body and refused credentials
 * become exceptions, and how row and column are ordered in a tile key versus a layer call.
 * TileLayer exposes getTile through tile, so a tiled layer can be asked for bytes without a map.
 * repeat builds long parameter values that push a request past the URL-length limit.
 */
package com.esri.core.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.core.internal.attachment.TileKey;
import com.esri.core.internal.executor.attachment.TileRequestTask;
import com.esri.core.internal.http.auth.AuthBase;
import com.esri.core.internal.http.auth.AuthorizedRequest;
import com.esri.core.internal.http.auth.JsonRequest;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.ags.geocode.Locator;
import com.esri.core.tasks.ags.geoprocessing.GPParameter;
import com.esri.core.tasks.ags.geoprocessing.GPResultResource;
import com.esri.core.tasks.ags.geoprocessing.GPString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mapserver.MapServer;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The request rules the server tasks rest on: GET or POST, error bodies, tokens, tile keys. */
@RunWith(RobolectricTestRunner.class)
public class TasksRulesTest {

  static String services() {
    // Ends with a slash, so service paths are appended without one.
    return MapServer.start() + "/arcgis/rest/services/";
  }

  static final class TileLayer extends ArcGISTiledMapServiceLayer {
    TileLayer(String url) {
      super(url);
    }

    byte[] tile(int level, int col, int row) throws Exception {
      return getTile(level, col, row);
    }
  }

  static String repeat(String s, int n) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < n; i++)
      b.append(s);
    return b.toString();
  }

  @Test
  public void requestSwitchesFromGetToPostPast2000Characters() throws Exception {
    String url = services() + "GP/Sample/GPServer/Calculate/execute";
    List<NameValuePair> sent = new ArrayList<NameValuePair>();
    Map<String, String> params = new HashMap<String, String>();
    params.put("Value", "3");
    params.put("Label", "");
    // true means the URL with its parameters still fits, so a GET can be used; sent receives the
    // pairs actually added.
    assertTrue(AuthBase.addParamsAndCheckUrlLength(url, params, sent));
    assertEquals(1, sent.size()); // empty values are left out
    // Padding Label to 2000 minus the URL length pushes the total past 2000 once Value and the
    // separators are added, so the check returns false.
    params.put("Label", repeat("x", 2000 - url.length()));
    sent.clear();
    assertFalse(AuthBase.addParamsAndCheckUrlLength(url, params, sent));

    // the long request goes out as a POST and its answer, larger than the reader's buffer, is read whole
    String label = repeat("label ", 3000);
    params.put("Label", label);
    // The answer's text output must hold the whole 18000-character label followed by ": 3.0",
    // which shows that neither the long value nor the answer was cut.
    GPResultResource result = GPResultResource.fromJson(JsonRequest.sendRequest(url, params));
    for (GPParameter p : result.getOutputParameters())
      if (p.getParamName().equals("Text"))
        assertEquals(label + ": 3.0", ((GPString) p).getValue());
  }

  @Test
  public void errorBodiesAndTheTokenRetry() throws Exception {
    try {
      JsonRequest.sendRequest(services() + "Locators/Sample/GeocodeServer/findAddressCandidates", null);
      fail("the error body was not seen");
    } catch (EsriServiceException e) {
      // The code 400 and the message are taken from the error object in the response body.
      assertEquals(400, e.getCode());
      assertTrue(e.getMessage().contains("No address was given"));
    }
    try {
      new Locator(services() + "Secure/Locators/NoUser/GeocodeServer").getInfo();
      fail("reached a secured service without credentials");
    } catch (EsriSecurityException e) {
      // Without credentials, the secured service's refusal surfaces as AUTHENTICATION_FAILED
      // rather than as a service exception.
      assertEquals(EsriSecurityException.AUTHENTICATION_FAILED, e.getCode());
    }
    UserCredentials token = new UserCredentials();
    token.setUserToken("0123456789abcdef", "ref");
    try {
      new Locator(services() + "Secure/Locators/BadToken/GeocodeServer", token).getInfo();
      fail("a token the server did not issue was taken");
    } catch (EsriSecurityException e) {
      // A token that is sent but not accepted must be reported as TOKEN_INVALID, not as a failed
      // sign-in.
      assertEquals(EsriSecurityException.TOKEN_INVALID, e.getCode());
    }
  }

  @Test
  public void tileKeysAndTheTileRowAndColumn() throws Exception {
    String url = services() + "SampleWorld/MapServer";
    byte[] row2col5 = AuthorizedRequest.fetchBytes(url + "/tile/3/2/5", null);
    // The tile path takes level, row, column, so swapping 2 and 5 must give other bytes; otherwise
    // the order checks below would prove nothing.
    assertFalse(Arrays.equals(row2col5, AuthorizedRequest.fetchBytes(url + "/tile/3/5/2", null)));
    // the key takes level, row, column; the layer is asked for level, column, row
    assertArrayEquals(row2col5, new TileRequestTask(new TileKey(url, 3, 2, 5)).execute());
    assertArrayEquals(row2col5, new TileLayer(url).tile(3, 5, 2));
  }
}
