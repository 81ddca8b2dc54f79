package com.esri.core.tasks.ags.geocode;

import com.esri.core.geometry.Point;
import com.esri.core.internal.http.auth.AuthBase;
import com.esri.core.internal.http.auth.JsonRequest;
import com.esri.core.io.UserCredentials;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

/**
 * GeocodeService service is a utility service used for geocoding and reverse geocoding. The service uses a pre-defined search method to search for a
 * location based on an input address or place name string. The result set from the searching service contains a list of locations with matching or similar addresses
 * or place names. Each location in the result set is defined by x and y coordinates, a spatial reference, and the address attributes associated with the location.
 * Geocode service can also perform reverse geocoding, that is, find a place or address for a given input coordinate.
 */
public class Locator
{
  private String url;

  /**
   * Constructs a Locator 
   * @param url The URL for GeocodeService
   */
  public Locator(String url)
  {
    this.url = url;
  }

  /**
   * Constructs a Locator 
   * @param url The URL for GeocodeService
   * @param credentials the credentials used for authentication if required
   */
  public Locator(String url, UserCredentials credentials)
  {
    this.url = url;
    // Credentials are handed to AuthBase under this exact url string. Requests built from it,
    // including the /findAddressCandidates and /reverseGeocode suffixes, go through JsonRequest.
    AuthBase.registerCredentials(url, credentials);
  }

  /**
   * Get the URL for geocode service
   * @return URL for geocode service
   */
  public String getUrl()
  {
    return url;
  }

  /**
   * Get the geocode service information - input fields, fields in candidates, service description
   * @return geocode service information - input fields, fields in candidates, service description
   * @throws Exception
   */
  public LocatorServiceInfo getInfo() throws Exception
  {
    // The service root is requested with no query parameters. The response must be a single JSON
    // object, or fromJson throws EsriServiceException.
    JsonParser parser = JsonRequest.getJson(url, null);
    return LocatorServiceInfo.fromJson(parser);
  }

  /**
   * Geocode method - execute geocode with the given address and out fields.  The geocode result
   * will use the spatial reference of the geocode service.
   * @param addressFields The fields for the address.  The names of the address fields can be found
   *            using the getInfo() method. Each input field in geocode service has a name, alias
   *            and type.
   * @param outFields The output fields for the candidate. For example, if only address and the
   *            score of the geocoding is needed, the outFields should only specify those two.
   *            For the names of the out fields for a geocode service,
   *            use the getInfo() method and look for "candidateFields"
   * @return The list of candidates
   * @throws Exception
   */
  public List<LocatorGeocodeResult> geocode(Map<String, String> addressFields, List<String> outFields) throws Exception
  {
    // -1 means no outSR parameter is sent, so the service answers in its own spatial reference.
    return geocode(addressFields, outFields, -1);
  }

  /**
   * Geocode method - execute geocode with the given address and out fields and the given spatial reference
   * @param addressFields The fields for the address.  The names of the address fields can be found
   *            using the getInfo() method. Each input field in geocode service has a name, alias
   *            and type.
   * @param outFields The output fields for the candidate. For example, if only address and the
   *            score of the geocoding is needed, the outFields should only specify those two.
   *            For the names of the out fields for a geocode service,
   *            use the getInfo() method and look for "candidateFields"
   * @param outSR The spatial reference WKID for the result. If -1, the spatial
   *            reference of the geocode service will be used  
   * @return The list of candidates
   * @throws Exception
   */
  public List<LocatorGeocodeResult> geocode(Map<String, String> addressFields, List<String> outFields, int outSR) throws Exception
  {
    // The maps and lists are passed by reference into the params, not copied, so changing them
    // before the request is built changes what is sent.
    GeocodeParams params = buildGeocodeParams(addressFields, outFields, outSR);
    GeocodeTask geocodeTask = new GeocodeTask(params);
    // execute is called directly on this thread, so the method blocks until the response is
    // parsed.
    List<LocatorGeocodeResult> results = geocodeTask.execute();
    
    return results;
  }

  /**
   * Reverse geocode method - execute reverse geocode for the given point and distance.  The 
   * result will use the spatial reference of the geocode service
   * @param point The point to reverse geocode  
   * @param distance radius around the point to search
   * @return Result of reverse geocoding
   * @throws Exception
   */
  public LocatorReverseGeocodeResult reverseGeocode(Point point, double distance) throws Exception
  {
    // -1 for both means neither inSR nor outSR reaches the request. The point goes as plain "x,y".
    return reverseGeocode(point, distance, -1, -1);
  }

  /**
   * Reverse geocode method - execute reverse geocode for the given point, distance and
   * spatial references
   * @param point The point to reverse geocode  
   * @param distance radius around the point to search.
   * @param inSR The input sr WKID for <code>point</code>. If -1, the spatial
   *            reference for geocode service will be used 
   * @param outSR The output sr WKID for the result. If -1, the spatial
   *            reference for geocode service will be used 
   * @return Result of reverse geocoding
   * @throws Exception
   */
  public LocatorReverseGeocodeResult reverseGeocode(Point point, double distance, int inSR, int outSR) throws Exception
  {
    ReverseGeocodeParams params = buildReverseGeocodeParams(point, distance, inSR, outSR);
    ReverseGeocodeTask task = new ReverseGeocodeTask(params);
    // The cast is needed because ReverseGeocodeTask extends the raw BaseTask. Its execute always
    // returns a LocatorReverseGeocodeResult.
    LocatorReverseGeocodeResult result = (LocatorReverseGeocodeResult) task.call();
    return result;
  }

  /**
   * Build parameters for the reverse geocode task.
   * @param point The point 
   * @param distance radius around the point
   * @param inSR The WKID for the spatial reference of point
   * @param outSR The WKID for the spatial reference of the result
   * @return ReverseGeocodeParams
   */
  private ReverseGeocodeParams buildReverseGeocodeParams(Point point, double distance, int inSR, int outSR)
  {
    ReverseGeocodeParams params = new ReverseGeocodeParams();
    params.setUrl(url);
    params.point = point;
    params.distance = distance;
    params.inSR = inSR;
    params.outSR = outSR;
    return params;
  }

  /**
   * Build GeocodeParams for the geocode task
   * @param addressFields Address fields
   * @param outFields Fields in candidates
   * @param outSR The spatial reference WKID for the result
   * @return GeocodeParams
   */
  private GeocodeParams buildGeocodeParams(Map<String, String> addressFields, List<String> outFields, int outSR)
  {
    GeocodeParams params = new GeocodeParams();

    params.setUrl(url);
    params.addressFields = addressFields;
    params.outFields = outFields;
    params.outSR = outSR;
    
    return params;
  }
}
