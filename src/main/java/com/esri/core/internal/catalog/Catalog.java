package com.esri.core.internal.catalog;

import com.esri.core.internal.http.auth.JsonRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Catalog represents an ArcGIS Portal instance or the Mobile Catalog Server. An ArcGIS Portal instance contains 
 * collections of metadata describing maps, scenes, map and scene services, and related data collections such as 
 * features, tables, and videos. Each item is associated with meta information such as the type of the item, what 
 * format the item is, its name, descriptions, summary, terms of use, tagged keywords, thumbnails, etc.
 *
 */
public class Catalog {

	/**
	 * All request URLs are built by appending paths to url; secureUrl is used only to generate
	 * tokens.
	 */
	private URL url = null;
	private URL secureUrl = null;
	private String username = null;
	private String password = null;
	private String token = null;
	private Date tokenExpiration = null;
	private User signedInUser;
	/**
	 * Both limits are in seconds. 3600 is one hour and 31536000 is 365 days. The fields are
	 * static, so setting the expiration on one Catalog changes it for every instance.
	 */
	private static long defaultTokenExpirationTime = 3600;
	private static long maxTokenExpirationTime = 31536000;

	public Catalog(URL url) {
		this.url = url;
		// A mobile server URL, ending in "mobile" with or without a slash, gets no secureUrl, so
		// it stays null.
		if (this.url.toString().endsWith("mobile") || this.url.toString().endsWith("mobile/"))
			return;
		// An http URL becomes https on the same host with only the host kept: the port and path
		// are dropped. Any other protocol is used as given.
		if (url.getProtocol().equalsIgnoreCase("http")) {
			try {
				this.secureUrl = new URL("https", this.url.getHost(), "");
			} catch (MalformedURLException e) {
				// If the URL cannot be built, secureUrl stays null.
				e.printStackTrace();
			}
		} else {
			this.secureUrl = this.url;
		}
	}
	
	/**
	 * Set the expiration time for a user's sign in token. The default value is 3600 (1 hour) and the maximum value you
	 * can set it to is 31536000 (1 year). The unit is seconds. Set the value before calling {@link Catalog#signIn(String, String)}
	 * for it to take effect.
	 * @param time Time duration in seconds.
	 * @throws CatalogException if the time exceeds the maximum.
	 */
	public void setDefaultTokenExpirationTime(long time) throws CatalogException {
		// Only the upper bound is checked. The new value applies to later signIn calls, including
		// automatic renewals in getUserToken.
		if (time > maxTokenExpirationTime)
			throw new CatalogException("Token expiration cannot exceed a maximum of 1 year");

		defaultTokenExpirationTime = time;
	}
	
	/**
	 * Sign in a user to an ArcGIS portal.
	 * @throws CatalogException if sign in fails.
	 */
	public void signIn(String username, String password) throws CatalogException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", username);
		params.put("password", password);
		params.put("referer", url.toString());
		// The expiration is sent as a decimal string of seconds.
		params.put("expiration", defaultTokenExpirationTime + "");

		try {
			JsonParser jp = JsonRequest.getJson(secureUrl + "/sharing/generateToken", params);
			// Reads the flat fields of the response object. "expires" is taken as milliseconds
			// since the epoch, as Date expects.
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String name = jp.getCurrentName();
				// move from field name to field value
				jp.nextToken();
				if (name.equals("token"))
					token = jp.getText();
				else if (name.equals("expires"))
					tokenExpiration = new Date(jp.getLongValue());
			}
			// Credentials are kept only after the response is parsed, so getUserToken can renew an
			// expired token with them.
			this.username = username;
			this.password = password;
			this.signedInUser = null;
		} catch (Exception e) {
			throw new CatalogException("Sign in failed", e.getCause());
		}
	}
	
	/**
	 * Get the root folder and its items and sub folders for the signed in user.
	 * @return A list of Folders. The first folders in the array list is the root folder. 
	 */
	public List<Folder> getMyContents() throws CatalogException {
		// getUserToken may sign in again if the token has expired.
		if (getUserToken() == null)
			throw new RuntimeException("Access denied. User content is accessible only to signed in users");

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", getUserToken());

		List<Folder> folders = new ArrayList<Folder>();
		// The root folder is filled from top-level fields. It is put first in the list after
		// parsing, whatever the response order.
		Folder rootFolder = new Folder(this, true);

		try {
			JsonParser jp;
			jp = JsonRequest.getJson(url + "/sharing/content/users/" + username, params);
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String name = jp.getCurrentName();
				jp.nextToken();
				// The currentFolder value is read and discarded; the root folder is always named
				// "root".
				if (name.equals("currentFolder")) {
					jp.getText();
					rootFolder.setFolderName("root");
				} else if (name.equals("username")) {
					rootFolder.setUsername(jp.getText());
				} else if (name.equals("items")) {
					// A non-array here throws, and the catch below turns that into a
					// CatalogException.
					if (jp.getCurrentToken() != JsonToken.START_ARRAY)
						throw new RuntimeException("Invalid Json response..");
					List<Item> items = new ArrayList<Item>();
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						Item item = new Item(url);
						item.fromJson(jp, null, this);
						items.add(item);
					}
					rootFolder.setItems(items);
				} else if (name.equals("folders")) {
					if (jp.getCurrentToken() != JsonToken.START_ARRAY)
						throw new RuntimeException("Invalid Json response..");
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						// Sub folders get only their flat fields. Their items are left empty, so
						// Folder.getItems fetches them on demand. "created" is milliseconds since
						// the epoch.
						Folder folder = new Folder(this, false);
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							String fieldname = jp.getCurrentName();
							jp.nextToken();
							if (fieldname.equals("username"))
								folder.setUsername(jp.getText());
							else if (fieldname.equals("id"))
								folder.setId(jp.getText());
							else if (fieldname.equals("title"))
								folder.setFolderName(jp.getText());
							else if (fieldname.equals("created"))
								folder.setCreatedDate(new Date(jp.getLongValue()));
						}
						folders.add(folder);
					}
				}
			}
		} catch (Exception e) {
			throw new CatalogException("Unable to retrieve user's content", e);
		}

		folders.add(0, rootFolder);
		return folders;
	}

	/**
	 * Get groups a signed in user is a part of.
	 * @return A list of groups for the signed in user.
	 */
	public List<Group> getMyGroups() throws CatalogException {
		if (getUserToken() == null)
			throw new CatalogException("Access denied. User groups is accessible only to signed in users");

		return getSignedInUser().getGroups();
	}
	
	/**
	 * Sign a user out.
	 */
	public void signOut() {
		// Only the token and its expiry are cleared. Username, password and the cached
		// signedInUser remain, but getUserToken now returns null, so signed-in calls are refused.
		this.token = null;
		this.tokenExpiration = null;
	}

	/**
	 * Get the {@link User} information for a signed in user. The user object contains information like the users's e-mail,
	 * text description, etc, of the signed in user.
	 * @return A {@link User} object.
	 */
	public User getSignedInUser() throws CatalogException {
		if (getUserToken() == null)
			throw new CatalogException("There is no signed in user at this time");

		// User info is fetched once per sign-in and reused for later calls.
		if (this.signedInUser == null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", getUserToken());

			try {
				JsonParser jp = JsonRequest.getJson(url + "/sharing/community/users/" + username, params);
				User user = new User();
				if (!user.fromJson(jp, null, this))
					throw new CatalogException("Unable to get User info for the signed in user");
				this.signedInUser = user;
			} catch (Exception e) {
				throw new CatalogException("Unable to get User info for the signed in user", e.getCause());
			}
		}
		return this.signedInUser;
	}
	
	/**
	 * Search the portal for Featured Web Maps. 
	 * @param itemType The {@link Item.ItemType} used to filter the featured items.
	 * @return A {@link ResultCursor} with featured web maps as elements.
	 */
	public ResultCursor<Item> searchFeaturedMaps(Item.ItemType itemType) throws CatalogException {
		// Makes two requests: a group search for the featured content group, then the web maps
		// related to that group's featured item.
		String urlString = url + "/sharing/community/groups";
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("q", "\"Esri Featured Content\"" + " AND owner:esri");
			JsonParser jp = JsonRequest.getJson(urlString, params);
			ResultCursor<Group> groupCursor = new ResultCursor<Group>(this, urlString, params, jp, Group.class, null);
			// This assert only runs with assertions enabled; otherwise the first group returned is
			// used.
			assert groupCursor.getCount() == 1;

			Group group = groupCursor.nextElement();
			String id = group.getFeaturedItemId();

			urlString = url + "/sharing/content/items/" + id + "/relatedItems";

			params.clear();
			params.put("q", "type:\"Web Map\"");
			params.put("relationshipType", "FeaturedItems2Item");
			params.put("direction", "forward");

			// The group search is always anonymous; the token is added only to the related items
			// request.
			if (getUserToken() != null)
				params.put("token", getUserToken());
			jp = JsonRequest.getJson(urlString, params);
			// The itemType filter goes to the cursor rather than into the query.
			return new ResultCursor<Item>(this, urlString, params, jp, Item.class, new Filter(itemType));
		} catch (Exception e) {
			throw new CatalogException("Search for Featured Maps failed.", e.getCause());
		}
	}
	
	/**
	 * Fetch all the web maps on a mobile server Catalog. You have to set the URL of the catalog to the mobile server client URL as 
	 * accessed from the computer running the Catalog code. For example, if you started a mobile server instance and have downloaded 
	 * a few web maps to be viewed on the server say, http://localhost:20123/mobile, in order to be able to see the downloaded web
	 * maps, the Catalog URL must be set to http://localhost:20123/mobile. The catalog cannot be the search portal URL.
	 * @return Web maps packaged as {@link Item}. Items are grouped into a {@link Folder}. Each Folder represents the folder and
	 * the items it contains. The items returned through this method will not have field such as thumbnail, views, etc.
	 */
	public List<Folder> getWebMapsFromContentServer() throws CatalogException {
		
		// Only a URL ending exactly in "/mobile" is accepted. The trailing-slash form that the
		// constructor allows is refused here.
		if (!this.url.toString().endsWith("/mobile"))
			throw new CatalogException("The Catalog must be connected to a Mobile Content Server. It is currently connected to " + this.url);
		List<Folder> arrList = new ArrayList<Folder>();
		try {
			String urlStr = this.url.toString();
			// After the check above the URL never ends in "/", so the slash is always added.
			if (!urlStr.endsWith("/"))
				urlStr = urlStr + "/";
			
			urlStr = urlStr + "content/allItems";
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("type", "Web Map");
			JsonParser jp = JsonRequest.getJson(urlStr, params);
			while (jp.nextToken() != JsonToken.END_OBJECT) {
			    String name = jp.getCurrentName();
			    jp.nextToken();
			    // Only the itemFolders array is read, and entries in it that are not objects are
			    // skipped.
			    if (name.equals("itemFolders") && jp.getCurrentToken() == JsonToken.START_ARRAY) {
			    	while (jp.nextToken() != JsonToken.END_ARRAY) {
			    		if (jp.getCurrentToken() != JsonToken.START_OBJECT)
			    			continue;
			    		Folder folder = new Folder(this, false);
			    		while (jp.nextToken() != JsonToken.END_OBJECT) {
			    		    String fieldname = jp.getCurrentName();
			    		    // move from field name to field value
			    		    jp.nextToken();
			    		    if (fieldname.equals("currentFolder")) {
			    		        // A currentFolder or items value of the wrong kind is skipped, and
			    		        // the folder is still added.
			    		        if (jp.getCurrentToken() != JsonToken.START_OBJECT)
			    		            continue;
			    		        while (jp.nextToken() != JsonToken.END_OBJECT) {
			    		        	String subfield = jp.getCurrentName();
			    		        	jp.nextToken();
			    		        	if (subfield.equals("username"))
			    		        		folder.setUsername(jp.getText());
			    		        	else if (subfield.equals("title"))
			    		        		folder.setFolderName(jp.getText());
			    		        	else if (subfield.equals("id"))
			    		        		folder.setId(jp.getText());
			    		        }		            
			    		    } else if (fieldname.equals("items")) {
			    		        if (jp.getCurrentToken() != JsonToken.START_ARRAY)
			    		            continue;
			    		        List<Item> items = new ArrayList<Item>();
			    		        
			    		        while (jp.nextToken() != JsonToken.END_ARRAY) {
			    		        	// Mobile server items are built without a portal URL.
			    		        	Item item = new Item();
			    		        	item.fromJson(jp, null, this);
			    		        	items.add(item);
			    		        }
			    		        folder.setItems(items);
			    		    }
			    		}
			    		arrList.add(folder);
			    	}
			     }
			}

		} catch (Exception e) {
			throw new CatalogException("Unable to fetch WebMap from the content server ", e);
		} 

		return arrList;
	}

	/**
	 * Search for items in the portal. 
	 * @param query 
	 * <p>Search term(s) can contain wildcard characters (single letter ?, or any number of letters* 
	 * for example: park* for park*, parks, parkway)  For example <br/><br/>
	 * Example 1:<br/>
	 * "tree AND leaf"<br/> 
	 * returns items with tree and leaf in any field<br/><br/>
	 * Example 2:<br/>
	 * title: "global city" AND tags: "world cities" <br/>returns items with the words 'global city' in 
	 * the title and the words 'world cities' in the tags<br/><br/>
	 * Example 3: (Find public data for California) <br/>
	 * ca AND type: "Shapefile" AND access: public AND tags: "data" <br/>returns shapefiles with the term 
	 * 'ca' in any item property that are public and tagged "data"</p>
	 * 
	 * @param itemType An {@link Item.ItemType} value. If specified, search will find items of only this type. Specify null if 
	 * filtering by type is not required.
	 */
	public ResultCursor<Item> searchItems(String query, Item.ItemType itemType, Item.SortField sortField, SortOrder sortOrder) throws CatalogException {

		try {
			String urlString = url + "/sharing/search";
			Map<String, String> params = new HashMap<String, String>();
			// A type clause is joined to the query with " AND ". For example, query park with
			// WEB_MAP gives park AND type:"Web Map" NOT "Web Mapping Application". Only WEB_MAP
			// and FEATURE_COLLECTION add a clause.
			String searchString = "";
			if (query != null && !query.equals(""))
				searchString += query;
			
			if (itemType != null) {
				searchString = searchString.equals("") ? searchString : searchString.concat(" AND ");
				if (itemType == Item.ItemType.WEB_MAP)
					searchString += "type:\"Web Map\" NOT \"Web Mapping Application\"";
				else if (itemType == Item.ItemType.FEATURE_COLLECTION)
					searchString += "type:\"Feature Collection\"";
			}
			// q is always sent, even when empty, unlike searchGroups and searchUsers, which omit
			// it.
			params.put("q",searchString);

			if (sortField != null)
				params.put("sortField", sortField.toString());
			if (sortOrder != null)
				params.put("sortOrder", sortOrder.toString());

			// Without a valid token the search runs anonymously.
			if (getUserToken() != null)
				params.put("token", getUserToken());

			JsonParser jp = JsonRequest.getJson(urlString, params);

			return new ResultCursor<Item>(this, urlString, params, jp, Item.class, null);

		} catch (Exception e) {
			e.printStackTrace();
			throw new CatalogException("Search for items failed", e.getCause());
		}

	}

	public ResultCursor<Group> searchGroups(String query, Group.SortField sortField, SortOrder sortOrder) throws CatalogException {
		try {
			String urlString = url + "/sharing/community/groups";
			Map<String, String> params = new HashMap<String, String>();
			if (query != null && !query.equals(""))
				params.put("q", query);

			if (sortField != null)
				params.put("sortField", sortField.toString());
			if (sortOrder != null)
				params.put("sortOrder", sortOrder.toString());

			if (getUserToken() != null)
				params.put("token", getUserToken());
			JsonParser jp = JsonRequest.getJson(urlString, params);
			return new ResultCursor<Group>(this, urlString, params, jp, Group.class, null);
		} catch (Exception e) {
			throw new CatalogException("Search for groups failed", e.getCause());
		}
	}

	/**
	 * Search for users in the portal
	 * @param query
	 * <p>Search term(s) can contain wildcard characters (single letter ?, or any number of letters *,
	 *  for example park* for park*, parks, parkway)  For example: <br/>
	 *  Example 1: <br/>
	 *  "tree AND leaf" <br/>
	 *  returns user with tree and leaf in any field.</p>
	 */
	public ResultCursor<User> searchUsers(String query, User.SortField sortField, SortOrder sortOrder) throws CatalogException {

		try {

			String urlString = url + "/sharing/community/users";
			Map<String, String> params = new HashMap<String, String>();
			if (query != null && !query.equals(""))
				params.put("q", query);

			if (sortField != null)
				params.put("sortField", sortField.toString());
			if (sortOrder != null)
				params.put("sortOrder", sortOrder.toString());

			if (getUserToken() != null)
				params.put("token", getUserToken());
			JsonParser jp = JsonRequest.getJson(urlString, params);
			return new ResultCursor<User>(this, urlString, params, jp, User.class, null);
		} catch (Exception e) {
			throw new CatalogException("Search for users failed", e.getCause());
		}
	}

	/**
	 * Returns null when not signed in. An expired token is renewed by signing in with the stored
	 * credentials, which throws CatalogException if that fails. Assumes tokenExpiration is set
	 * whenever token is.
	 */
	protected String getUserToken() throws CatalogException {
		String returnValue = null;
		if (token != null) {
			Date now = new Date();
			// There is no margin: a token is used until its exact expiry time.
			if (now.before(this.tokenExpiration)) {
				returnValue = token;
			} else {
				// token expired, re-new it
				signIn(username, password);
				returnValue = token;
			}
		}
		return returnValue;
	}
	
	/**
	 * Base URL that Folder uses to build its request paths.
	 */
	protected URL getUrl() {
		return this.url;
	}
}
