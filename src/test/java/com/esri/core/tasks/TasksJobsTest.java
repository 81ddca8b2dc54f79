/*
 * Runs each server task against the map server started by MapServer.start: feature queries,
 * identify, geocoding, synchronous and job-based geoprocessing, and a locator secured with user
 * credentials. Each test builds its task from a URL under services(), calls the public execute,
 * geocode or job methods, and checks the parsed results. Some steps depend on order: a submitted
 * job's status advances with each checkJobStatus call, and result data is fetched only after
 * success is reported. One test reads geoprocessing JSON directly through the parser helper
 * instead of calling the server.
 */
package com.esri.core.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;
import com.esri.core.tasks.ags.geocode.Locator;
import com.esri.core.tasks.ags.geocode.LocatorGeocodeResult;
import com.esri.core.tasks.ags.geocode.LocatorReverseGeocodeResult;
import com.esri.core.tasks.ags.geocode.LocatorServiceInfo;
import com.esri.core.tasks.ags.geoprocessing.GPBoolean;
import com.esri.core.tasks.ags.geoprocessing.GPDataFile;
import com.esri.core.tasks.ags.geoprocessing.GPDate;
import com.esri.core.tasks.ags.geoprocessing.GPDouble;
import com.esri.core.tasks.ags.geoprocessing.GPFeatureRecordSetLayer;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource.JobStatus;
import com.esri.core.tasks.ags.geoprocessing.GPLinearUnit;
import com.esri.core.tasks.ags.geoprocessing.GPLong;
import com.esri.core.tasks.ags.geoprocessing.GPParameter;
import com.esri.core.tasks.ags.geoprocessing.GPRasterDataLayer;
import com.esri.core.tasks.ags.geoprocessing.GPRecordSet;
import com.esri.core.tasks.ags.geoprocessing.GPResultResource;
import com.esri.core.tasks.ags.geoprocessing.GPString;
import com.esri.core.tasks.ags.geoprocessing.Geoprocessor;
import com.esri.core.tasks.ags.identify.IdentifyParameters;
import com.esri.core.tasks.ags.identify.IdentifyResult;
import com.esri.core.tasks.ags.identify.IdentifyTask;
import com.esri.core.tasks.ags.query.Query;
import com.esri.core.tasks.ags.query.QueryTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import mapserver.MapServer;

import org.codehaus.jackson.JsonParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server tasks, each run through the library's public calls against the map server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TasksJobsTest {

  /**
   * Appends the REST services root to the base address that MapServer.start returns; each test
   * calls this for its own URLs.
   */
  static String services() {
    return MapServer.start() + "/arcgis/rest/services/";
  }

  /**
   * Collects the NAME values into a sorted set, so the checks do not depend on the order the
   * server returns features in. Duplicate names would collapse into one entry.
   */
  static TreeSet<String> names(FeatureSet fs) {
    TreeSet<String> names = new TreeSet<String>();
    for (Graphic g : fs.getGraphics())
      names.add((String) g.getAttributeValue("NAME"));
    return names;
  }

  @Test
  public void queryWithWhereClauseEnvelopeAndOutFields() throws Exception {
    QueryTask task = new QueryTask(services() + "SampleWorld/FeatureServer/0");
    Query query = new Query();
    query.setWhere("POPULATION > 2");
    query.setOutFields(new String[] {"NAME"});
    query.setReturnGeometry(true);
    FeatureSet fs = task.execute(query);
    // POPULATION > 2 selects three cities, and the sorted set prints them alphabetically.
    assertEquals("[London, Madrid, Paris]", names(fs).toString());
    // Only NAME was requested as an out field, so POPULATION is absent from the returned
    // attributes.
    assertEquals(null, fs.getGraphics()[0].getAttributeValue("POPULATION"));
    assertTrue(fs.getGraphics()[0].getGeometry() instanceof Point);

    // The same Query object is reused, so NAME as the only out field and returned geometry still
    // apply. The envelope is given in the spatial reference set on the next line and narrows
    // CATEGORY = 1 to two cities.
    query.setWhere("CATEGORY = 1");
    query.setGeometry(new Envelope(-500000, 4500000, 700000, 6500000));
    query.setInSpatialReference(SpatialReference.create(102100));
    assertEquals("[Madrid, Paris]", names(task.execute(query)).toString());
  }

  @Test
  public void identifyAtAPoint() throws Exception {
    IdentifyParameters params = new IdentifyParameters(services() + "SampleWorld/MapServer",
        new Point(261900, 6250600), new Envelope(-1335833.9, 4163881.1, 2226389.8, 8399737.9),
        SpatialReference.create(102100), null, 400, 400, 96, true);
    params.setTolerance(3);
    IdentifyResult[] results = new IdentifyTask(params).execute();
    assertEquals(1, results.length);
    // Paris is reported at x 261845.7, not at the queried 261900, so the returned geometry is the
    // feature's own.
    assertEquals("Paris", results[0].getValue());
    assertEquals(0, results[0].getLayerId());
    assertEquals(261845.7, ((Point) results[0].getGeometry()).getX(), 1e-6);
    // Only the geometry changes on the same parameters object, and the new point finds a feature
    // in a different layer, named Regions.
    params.setGeometry(new Point(-1000000, 5000000));
    results = new IdentifyTask(params).execute();
    assertEquals("South West", results[0].getValue());
    assertEquals("Regions", results[0].getLayerName());
  }

  @Test
  public void locatorInfoGeocodeAndReverseGeocode() throws Exception {
    Locator locator = new Locator(services() + "Locators/Sample/GeocodeServer");
    LocatorServiceInfo info = locator.getInfo();
    assertEquals("Address", info.getAddressFields().get(0).getName());
    assertEquals(4326, info.getSpatialReference().getID());

    Map<String, String> address = new HashMap<String, String>();
    address.put("Address", "380 New York");
    // Requested out fields come back as text attributes: Score is the string "100" while getScore
    // gives the number 100.
    List<LocatorGeocodeResult> found = locator.geocode(address, Arrays.asList("City", "Score"));
    assertEquals(2, found.size());
    assertEquals(100, found.get(0).getScore());
    assertTrue(found.get(0).getAddress().startsWith("380 New York"));
    assertEquals("100", found.get(0).getAttributes().get("Score"));
    assertNotNull(found.get(0).getAttributes().get("City"));
    address.put("City", "Redlands");
    // Adding City and asking for spatial reference 102100 changes both the matched address text
    // and the location's coordinates. The x value is checked only to within 1000.
    found = locator.geocode(address, null, 102100);
    assertEquals("380 New York St, Redlands, 92373", found.get(0).getAddress());
    assertEquals(-13046000, found.get(0).getLocation().getX(), 1000);
    assertEquals(75, found.get(1).getScore());

    // Within 200, the query finds the nearest address, whose location differs from the query
    // point.
    LocatorReverseGeocodeResult near = locator.reverseGeocode(new Point(-117.1950, 34.0560), 200);
    assertEquals("380 New York St", near.getAddressFields().get("Address"));
    assertEquals(-117.19569, near.getLocation().getX(), 1e-6);
    // nothing within 10 m: the service's error comes back as no result
    assertEquals(null, locator.reverseGeocode(new Point(-117.1950, 34.0560), 10));
  }

  /**
   * Keys parameters by name so outputs can be looked up whatever their order; a repeated name
   * keeps the last parameter.
   */
  static Map<String, GPParameter> byName(GPParameter[] params) {
    Map<String, GPParameter> m = new HashMap<String, GPParameter>();
    for (GPParameter p : params)
      m.put(p.getParamName(), p);
    return m;
  }

  @Test
  public void geoprocessingExecuteSynchronously() throws Exception {
    Geoprocessor gp = new Geoprocessor(services() + "GP/Sample/GPServer/Calculate");
    GPDouble value = new GPDouble("Value");
    value.setValue(2.5);
    GPLong times = new GPLong("Times");
    times.setValue(4);
    GPString label = new GPString("Label");
    label.setValue("Sum");
    GPBoolean negate = new GPBoolean("Negate");
    negate.setValue(true);
    GPDate start = new GPDate("Start");
    start.setValue(new Date(86400000L));
    GPLinearUnit distance = new GPLinearUnit("Distance");
    distance.setDistance(2);
    distance.setUnits("esriKilometers");
    // The expected outputs are consistent with these inputs. Result and Rounded are -(2.5 × 4) =
    // -10 with Negate set, so Positive is false. End is one day plus four days, 5 × 86400000 ms,
    // and 2 km comes back as 2000 m.
    GPResultResource result = gp.execute(Arrays.<GPParameter> asList(value, times, label, negate, start, distance));

    Map<String, GPParameter> out = byName(result.getOutputParameters());
    assertEquals(-10.0, ((GPDouble) out.get("Result")).getValue(), 1e-9);
    assertEquals(-10L, ((GPLong) out.get("Rounded")).getValue());
    assertEquals("Sum: -10.0", ((GPString) out.get("Text")).getValue());
    assertFalse(((GPBoolean) out.get("Positive")).getValue());
    assertEquals(5 * 86400000L, ((GPDate) out.get("End")).getValue().getTime());
    assertEquals(2000.0, ((GPLinearUnit) out.get("Meters")).getDistance(), 1e-9);
    assertEquals("esriMeters", ((GPLinearUnit) out.get("Meters")).getUnits());
    // The first message echoes the inputs as sent, including Value=2.5.
    assertTrue(result.getMessages()[0].getDescription().contains("Value=2.5"));
  }

  @Test
  public void geoprocessingSubmitCheckAndFetchResults() throws Exception {
    Geoprocessor gp = new Geoprocessor(services() + "GP/Sample/GPServer/Buffer");
    GPFeatureRecordSetLayer points = new GPFeatureRecordSetLayer("Points");
    points.setGeometryType(Geometry.Type.Point);
    points.setSpatialReference(SpatialReference.create(102100));
    // Two points 1000 apart on x at y 500, named p0 and p1, in the record set's spatial reference.
    for (int i = 0; i < 2; i++) {
      Map<String, Object> attributes = new HashMap<String, Object>();
      attributes.put("NAME", "p" + i);
      points.addGraphic(new Graphic(new Point(1000 * i, 500), null, attributes, null));
    }
    GPLinearUnit distance = new GPLinearUnit("Distance");
    distance.setDistance(0.1);
    distance.setUnits("esriKilometers");

    GPJobResource job = gp.submitJob(Arrays.<GPParameter> asList(points, distance));
    // Submitting only queues the job. The first status check reports executing and the second
    // reports succeeded, so the checks must run in this order, and output parameters are read only
    // after success.
    assertEquals(JobStatus.submitted, job.getJobStatus());
    String id = job.getJobID();
    assertEquals(JobStatus.executing, gp.checkJobStatus(id).getJobStatus());
    job = gp.checkJobStatus(id);
    assertEquals(JobStatus.succeeded, job.getJobStatus());
    assertEquals(4, job.getOutputParameters().length);

    // Results are fetched by job id and output name after the job has succeeded.
    GPFeatureRecordSetLayer buffers = (GPFeatureRecordSetLayer) gp.getResultData(id, "Buffers");
    assertEquals(2, buffers.getGraphics().size());
    // The buffers keep the input order, so the second one belongs to p1.
    Graphic second = buffers.getGraphics().get(1);
    assertEquals("p1", second.getAttributeValue("NAME"));
    Envelope box = new Envelope();
    ((Polygon) second.getGeometry()).queryEnvelope(box);
    // A 0.1 km distance is 100 units around p1 at (1000, 500): xmin is 1000 - 100 = 900 and ymax
    // is 500 + 100 = 600.
    assertEquals(900, box.getXMin(), 1e-6);
    assertEquals(600, box.getYMax(), 1e-6);

    GPRecordSet summary = (GPRecordSet) gp.getResultData(id, "Summary");
    Graphic row = summary.getGraphics().get(0);
    assertEquals(2, ((Number) row.getAttributeValue("Count")).intValue());
    // Two 200 by 200 squares give 2 × 40000 = 80000, the expected total area.
    assertEquals(80000, ((Number) row.getAttributeValue("TotalArea")).doubleValue(), 1e-6);
    // The report file's URL lies under the job id.
    assertTrue(((GPDataFile) gp.getResultData(id, "Report")).getUrl().toString().endsWith(id + "/files/report.txt"));
    assertEquals("tif", ((GPRasterDataLayer) gp.getResultData(id, "Raster")).getFormat());
    GPFeatureRecordSetLayer image = (GPFeatureRecordSetLayer) gp.getResultImage(id, "Buffers");
    // The image bbox spans both buffers: x from 0 - 100 to 1000 + 100, and y from 400 to 600.
    assertTrue(image.getMapImage().getHref().contains("bbox=-100.0,400.0,1100.0,600.0"));
  }

  /**
   * Leaves the parser on its opening brace token, where GPParameter.createFromJson and
   * GPJobResource.fromJson start reading.
   */
  static JsonParser parser(String json) throws Exception {
    JsonParser parser = EsriJsonUtils.createJsonParserFromString(json);
    parser.nextToken();
    return parser;
  }

  /** A double given as a whole number is read, and every element of a job's inputs array is kept. */
  @Test
  public void geoprocessingReadsWholeNumberDoublesAndEveryJobInput() throws Exception {
    GPParameter result = GPParameter.createFromJson(parser("{\"paramName\":\"Result\",\"dataType\":\"GPDouble\",\"value\":10}"));
    assertEquals(10.0, ((GPDouble) result).getValue(), 0);
    // Each element of inputs is a one-key object mapping a parameter name to its paramUrl, so two
    // elements must give two input parameters.
    GPJobResource job = GPJobResource.fromJson(parser("{\"jobId\":\"j1\",\"jobStatus\":\"esriJobSucceeded\",\"inputs\":["
        + "{\"Points\":{\"paramUrl\":\"inputs/Points\"}},{\"Distance\":{\"paramUrl\":\"inputs/Distance\"}}]}"));
    assertEquals(2, job.getInputParameters().length);
  }

  @Test
  public void securedServiceGetsTokenAndRefusesWrongPassword() throws Exception {
    UserCredentials user = new UserCredentials();
    user.setUserAccount("tasks_user", "s3cret.pass");
    // The credentials go to the task, and the secured service's info is read the same way as the
    // open one.
    Locator secured = new Locator(services() + "Secure/Locators/Sample/GeocodeServer", user);
    assertEquals("Address", secured.getInfo().getAddressFields().get(0).getName());

    UserCredentials wrong = new UserCredentials();
    wrong.setUserAccount("tasks_user", "not.the.pass");
    try {
      // The wrong password must end in EsriSecurityException before any info is returned.
      new Locator(services() + "Secure/Locators/Other/GeocodeServer", wrong).getInfo();
      fail("a wrong password reached the secured service");
    } catch (EsriSecurityException e) {
      // Both the exception code and the service's message identify a failed login.
      assertEquals(EsriSecurityException.AUTHENTICATION_FAILED, e.getCode());
      assertTrue(e.getMessage().contains("Invalid username or password"));
    }
  }
}
