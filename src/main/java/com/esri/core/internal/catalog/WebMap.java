package com.esri.core.internal.catalog;

import com.esri.core.internal.http.auth.JsonRequest;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * 
 * Represents a web map that is either defined by an item or by a map configuration URL.
 * In the latter case, a basemap is constructed solely on the base url, else a full web map is constructed.
 *
 */
public class WebMap implements ItemData {

	Item info;
	Catalog catalog;

	BaseMap baseMap;
	List<WebMapLayer> operationalLayers;
	String version;

	/**
	 * @return Basic identifying information about the object and how it is
	 *         shared.
	 */
	public Item getInfo() {
		return info;
	}

	/**
	 * @return The base map of this WebMap
	 */
	public BaseMap getBaseMap() {
		return baseMap;
	}

	/**
	 * @return The list of operational layers of this WebMap
	 */
	public List<WebMapLayer> getOperationalLayers() {
		return operationalLayers;
	}

	/**
	 * @return A string indicating the version of the Web Map specification
	 *         supported by the object.
	 */
	public String getVersion() {
		return version;
	}

	protected WebMap() {
	}

	/**
	 * Creates a WebMap using the URL to a web map or the REST endpoint of the
	 * item.
	 * 
	 * To fully construct a WebMap which utilizes items from AGOL, you must
	 * provide a valid user name and password.
	 * 
	 * @param url
	 *            The URL to a web map or the REST endpoint of the item.
	 * 
	 * @param user
	 *            The name of the user. This is needed to utilize AGOL items and
	 *            must be accompanied by a valid password.
	 * 
	 * @param password
	 *            The password for the given user name. This is needed to
	 *            utilize AGOL items and must be accompanied by a valid user
	 *            name.
	 * 
	 * @throws CatalogException
	 */
	public WebMap(URL url, String user, String password) throws CatalogException {
		try {
			// The result is an array of resolvedUrl, token and catalog, in that order. The casts
			// below depend on that order.
			Object[] session = resolveSession(url, user, password);

			String resolvedUrl = (String) session[0];
			String token = (String) session[1];

			HashMap<String, String> params = null;
			if (token != null) {
				params = new HashMap<String, String>();
				params.put("token", token);
			}

			// Item metadata is looked up with the caller's original URL, not the resolved item
			// URL.
			info = Item.newInstance(url, user, password);

			JsonParser response = JsonRequest.getJson(resolvedUrl + "/data", params);
			// When the data is not a JSON object, only a base map is built, from the item's title
			// and URL.
			if (response.getCurrentToken() != JsonToken.START_OBJECT) {
				baseMap = new BaseMap(info.getTitle(), info.getUrl().toString());
				return;
			}

			parseWebMapJson(response);
		} catch (Exception ex) {
			throw new CatalogException("Unable to construct a WebMap", ex);
		}
	}

	/**
	 * Decodes an encoded '=' and '?' once, in only one letter case each. The uppercase form is
	 * tried first, so a URL holding both forms keeps the lowercase one encoded. A token already in
	 * the URL takes precedence. Signing in happens only when there is no token and both the user
	 * and password are non-empty.
	 */
	final static Object[] resolveSession(URL url, String user, String password) throws CatalogException {
		try {
			Catalog catalog = null;
			String srcUrl = url.toString();
			if (srcUrl.contains("%3D")) {
				srcUrl = srcUrl.replace("%3D", "=");
			} else if (srcUrl.contains("%3d")) {
				srcUrl = srcUrl.replace("%3d", "=");
			}
			if (srcUrl.contains("%3F")) {
				srcUrl = srcUrl.replace("%3F", "?");
			} else if (srcUrl.contains("%3f")) {
				srcUrl = srcUrl.replace("%3f", "?");
			}

			String token = null;

			/*
			 * when constructing this webmap from a share link, the token will
			 * be passed as a query parameter
			 */
			if (srcUrl.contains("token="))
				token = extractQueryParam(srcUrl, "token=");

			if (token == null && user != null && !user.equals("") && password != null && !password.equals("")) {
				catalog = new Catalog(new URL("https://www.arcgis.com"));
				catalog.signIn(user, password);
				token = catalog.getUserToken();
			}

			// A catalog is still returned for arcgis.com URLs even without credentials.
			if (catalog == null && srcUrl.contains("arcgis.com"))
				catalog = new Catalog(new URL("https://www.arcgis.com"));

			/*
			 * handle the different format of the map config URL. Since the
			 * WebMapConfig URL contains the item ID as an ID query parameter,
			 * we override the given URL to be the REST resource for the
			 * underlying item.
			 */
			String resolvedUrl = null;
			if (srcUrl.contains("?id=")) {
				String itemId = extractQueryParam(srcUrl, "id=");
				resolvedUrl = "https://www.arcgis.com/sharing/content/items/" + itemId;
			} else if (srcUrl.contains("?webmap=")) {
				String itemId = extractQueryParam(srcUrl, "webmap=");
				resolvedUrl = "https://www.arcgis.com/sharing/content/items/" + itemId;
			} else if (srcUrl.contains("?services=")) {
				String itemId = extractQueryParam(srcUrl, "services=");
				resolvedUrl = "https://www.arcgis.com/sharing/content/items/" + itemId;
			} else {
				resolvedUrl = url.toString();
			}

			return new Object[] { resolvedUrl, token, catalog };
		} catch (Exception ex) {
			throw new CatalogException("Unable to construct a WebMap", ex);
		}
	}

	final static String buildItemUrl(String itemId, Catalog catalog) {
		String url = catalog.getUrl().toString();
		String dataUrl;
		if (url.contains("/mobile"))
			dataUrl = url + "/content/items/" + itemId;
		else
			dataUrl = catalog.getUrl() + "/sharing/content/items/" + itemId;
		return dataUrl;
	}

	/**
	 * Returns null unless the URL splits on '?' into exactly two parts. With several parameters, a
	 * parameter matches by substring and the last match wins. With a single parameter, the value
	 * after its first '=' is returned whatever its name. For example, "a?webmap=X&token=T" with
	 * "token=" gives "T".
	 */
	private static String extractQueryParam(String url, String param) {
		StringTokenizer tokenizer = new StringTokenizer(url, "?");

		String post = null;
		if (tokenizer.countTokens() == 2) {
			// skip base URL
			tokenizer.nextToken();

			String postQuery = tokenizer.nextToken();
			// An encoded '&' is decoded first so that encoded separators still split the
			// parameters.
			if (postQuery.contains("%26"))
				postQuery = postQuery.replace("%26", "&");

			/*
			 * check to see if we have to tokenize any additional query
			 * parameters
			 */
			if (postQuery.contains("&")) {
				tokenizer = new StringTokenizer(postQuery, "&");
				while (tokenizer.hasMoreTokens()) {
					String token = tokenizer.nextToken();
					if (token.contains(param))
						post = token.substring(token.indexOf("=") + 1, token.length());
				}
			} else {
				post = postQuery.substring(postQuery.indexOf("=") + 1, postQuery.length());
			}
		}

		return post;
	}

	/**
	 * Creates a WebMap using the item in the catalog.
	 * 
	 * @param item
	 *            The item.
	 * @param catalog
	 *            The catalog that contains the item.
	 * @throws CatalogException
	 */
	public WebMap(Item item, Catalog catalog) throws CatalogException {
		this.info = item;

		String url = catalog.getUrl().toString();
		String dataUrl;
		// Same "/mobile" rule as buildItemUrl, with "/data" appended.
		if (url.contains("/mobile"))
			dataUrl = url + "/content/items/" + info.getId() + "/data";
		else
			dataUrl = catalog.getUrl() + "/sharing/content/items/" + info.getId() + "/data";

		HashMap<String, String> params = null;
		if (catalog.getUserToken() != null) {
			params = new HashMap<String, String>();
			params.put("token", catalog.getUserToken());
		}

		try {
			/*
			 * check to see if this is a Map Config URL, whose data is not a
			 * JSON object. In this case, only a base map is built from the
			 * item.
			 */
			JsonParser response = JsonRequest.getJson(dataUrl, params);
			if (response.getCurrentToken() != JsonToken.START_OBJECT) {
				baseMap = new BaseMap(info.getTitle(), info.getUrl().toString());
				return;
			}

			parseWebMapJson(response);
		} catch (Exception ex) {
			throw new CatalogException("Unable to construct a WebMap", ex);
		}
	}

	/**
	 * Creates a WebMap using the item id.
	 * 
	 * @param itemId
	 *            The item id
	 * @param catalog
	 *            The catalog that contains the item.
	 * @throws CatalogException
	 */
	public WebMap(String itemId, Catalog catalog) throws CatalogException {
		String itemUrl = buildItemUrl(itemId, catalog);

		HashMap<String, String> params = null;
		if (catalog.getUserToken() != null) {
			params = new HashMap<String, String>();
			params.put("token", catalog.getUserToken());
		}

		try {
			info = Item.newInstance(itemId, catalog);

			/*
			 * check to see if this is a Map Config URL, whose data is not a
			 * JSON object. In this case, only a base map is built from the
			 * item.
			 */
			JsonParser response = JsonRequest.getJson(itemUrl + "/data", params);
			if (response.getCurrentToken() != JsonToken.START_OBJECT) {
				baseMap = new BaseMap(info.getTitle(), info.getUrl().toString());
				return;
			}

			parseWebMapJson(response);
		} catch (Exception ex) {
			throw new CatalogException("Unable to construct a WebMap", ex);
		}
	}

	/**
	 * Given the JsonParser associated with the response, we build the web map
	 * accordingly.
	 * 
	 * @param response
	 * @throws Exception
	 */
	private void parseWebMapJson(JsonParser response) throws Exception {

		// Allow characters that have been escaped that don't have to be
		response.enable(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER);

		// Loop until we reach the end of the JSON object.
		while (response.nextToken() != JsonToken.END_OBJECT) {
			String name = response.getCurrentName();
			response.nextToken();
			if ("operationalLayers".equals(name)) {
				// The list is created even when the value is not an array, leaving it empty.
				// Non-object entries make WebMapLayer.fromJson return null, and that null is added
				// to the list.
				operationalLayers = new ArrayList<WebMapLayer>();
				if (response.getCurrentToken() == JsonToken.START_ARRAY) {
					while (response.nextToken() != JsonToken.END_ARRAY) {
						WebMapLayer operational = WebMapLayer.fromJson(response);
						operationalLayers.add(operational);
					}
				}
			} else if ("baseMap".equals(name)) {
				baseMap = BaseMap.fromJson(response);
			} else if ("version".equals(name)) {
				version = response.getText();
			} else {
				// Skips nested values whole so that the loop stays at this object's depth.
				response.skipChildren();
			}
		}
	}
}
