/*
 * Drives the portal catalogue client against the local test server. setUp starts the server before
 * each test and points a new Catalog at it, so each test begins with a fresh client. titles maps
 * items, groups, folders and users to their display strings so that results compare as plain
 * lists. The tests cover anonymous paged search, signed-in content, group and user search, parsing
 * that skips JSON members it does not read, and opening a web map item's data.
 */
package com.esri.core.internal.catalog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import mapserver.MapServer;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The portal catalogue against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapDataCatalogTest {

  String base;
  Catalog catalog;

  @Before
  public void setUp() throws Exception {
    base = MapServer.start();
    catalog = new Catalog(new URL(base));
  }

  static List<String> titles(List<? extends Object> list) {
    List<String> out = new ArrayList<String>();
    for (Object o : list)
      out.add(o instanceof Item ? ((Item) o).getTitle() : o instanceof Group ? ((Group) o).getTitle()
          : o instanceof Folder ? ((Folder) o).getFolderName() : ((User) o).getUserName());
    return out;
  }

  /** Anonymous search sees the eleven public items, ten on the first page, one fetched later. */
  @Test
  public void searchPagesThroughPublicItems() throws Exception {
    // A null query and a null type search everything the anonymous caller may see.
    ResultCursor<Item> cursor = catalog.searchItems(null, null, Item.SortField.TITLE, SortOrder.ASCENDING);
    assertEquals(11, cursor.getCount());
    // getCount reports the total of 11, while available counts only the 10 items already loaded.
    assertEquals(10, cursor.available());
    List<String> titles = new ArrayList<String>();
    while (cursor.hasMoreElements())
      titles.add(cursor.nextElement().getTitle());
    // A set of 11 distinct titles shows that paging neither repeated nor skipped an item.
    assertEquals(11, new HashSet<String>(titles).size());
    assertEquals("City Parks", titles.get(0));
    assertEquals("Trails", titles.get(10));
    // The private item is hidden from anonymous search.
    assertFalse(titles.contains("Draft Routes"));
    assertEquals(Arrays.asList("Field Survey Map"),
        titles(catalog.searchItems("field", Item.ItemType.WEB_MAP, null, null).getElements(0, 9)));
  }

  @Test
  public void signedInUserSeesOwnContentGroupsAndMembers() throws Exception {
    try {
      catalog.signIn("ana", "wrong");
      fail("signed in with a wrong password");
    } catch (CatalogException expected) {
    }
    catalog.signIn("ana", "ana-secret");
    // Signed in, the same search also returns the user's private item, which sorts first by title.
    assertEquals(Arrays.asList("Draft Routes", "Field Survey Map"), titles(catalog.searchItems(
        "field", Item.ItemType.WEB_MAP, Item.SortField.TITLE, SortOrder.ASCENDING).getElements(0, 9)));

    List<Folder> folders = catalog.getMyContents();
    assertEquals(Arrays.asList("root", "Field work"), titles(folders));
    assertEquals(Arrays.asList("Draft Routes", "Rivers"), titles(folders.get(0).getItems()));
    assertEquals(Arrays.asList("Field Survey Map"), titles(folders.get(1).getItems()));

    assertEquals("ana@example.org", catalog.getSignedInUser().getEmail());
    assertEquals(Arrays.asList("Field Crews", "Open Data"), titles(catalog.getMyGroups()));
    Group crews = catalog.searchGroups("title:crews", null, null).nextElement();
    assertEquals(Arrays.asList("ana"), titles(crews.getAdmins()));
    // Admins and members come back as separate lists, and the admin does not appear among the
    // members.
    assertEquals(Arrays.asList("ben", "cara"), titles(crews.getMembers()));
    assertEquals(Arrays.asList("Field Survey Map"),
        titles(crews.getItems(Item.ItemType.WEB_MAP).getElements(0, 9)));
    assertEquals(Arrays.asList("ben", "dan"),
        titles(catalog.searchUsers("planning", User.SortField.USER_NAME, SortOrder.ASCENDING).getElements(0, 9)));

    // After signing out, a second account signs in on the same catalogue, and getSignedInUser then
    // reports that account.
    catalog.signOut();
    catalog.signIn("ben", "ben-secret");
    assertEquals("ben@example.org", catalog.getSignedInUser().getEmail());
  }

  static JsonParser parser(String json) throws Exception {
    JsonParser parser = new JsonFactory().createJsonParser(json);
    // Moves onto the opening brace, the position from which the fromJson readers start.
    parser.nextToken();
    return parser;
  }

  /** Arrays and objects under names that are not read are passed over whole. */
  @Test
  public void itemsGroupsAndWebMapLayersSkipWhatTheyDoNotRead() throws Exception {
    Item item = new Item();
    item.fromJson(parser("{\"id\":\"a1\",\"screenshots\":[],\"title\":\"Parks\",\"categories\":[\"x\"],"
        + "\"properties\":{\"k\":\"v\"},\"numViews\":5}"), null, catalog);
    assertEquals("Parks", item.getTitle());
    assertEquals(5, item.getNumViews());

    Group group = new Group();
    group.fromJson(parser("{\"id\":\"g1\",\"capabilities\":[\"updateitemcontrol\"],\"title\":\"Crews\"}"), null, catalog);
    assertEquals("Crews", group.getTitle());

    WebMapLayer layer = WebMapLayer.fromJson(parser("{\"url\":\"" + base + "/arcgis/rest/services/SampleWorld/MapServer\","
        + "\"layers\":[{\"id\":1,\"layerDefinition\":{\"definitionExpression\":\"POP > 0\"},"
        + "\"popupInfo\":{\"title\":\"{NAME}\"}}],\"opacity\":0.5}"));
    assertEquals(0.5f, layer.getOpacity(), 0);
    // Pop-up infos are keyed by the layer id given in the JSON, 1 here.
    assertEquals("{NAME}", layer.getAllPopUpInfos().get(1).getTitle());
  }

  /** A web map item's data opens as a base map and an operational layer with its pop-up. */
  @Test
  public void itemDataOpensAsWebMap() throws Exception {
    Item item = Item.newInstance("wm-field", catalog);
    assertEquals(Item.ItemType.WEB_MAP, item.getType());
    // The thumbnail must begin with the PNG signature bytes.
    assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(item.getThumbnail(), 4));
    WebMap map = (WebMap) item.getData();
    assertEquals("Sample World", map.getBaseMap().getTitle());
    assertEquals(base + "/arcgis/rest/services/SampleWorld/MapServer",
        map.getBaseMap().getBaseMapLayers().get(0).getUrl());
    WebMapLayer layer = map.getOperationalLayers().get(0);
    assertEquals(base + "/arcgis/rest/services/SampleWorld/FeatureServer/0", layer.getUrl());
    assertEquals(0.8f, layer.getOpacity(), 0);
    assertEquals("{NAME}", layer.getAllPopUpInfos().get(0).getTitle());
  }
}
