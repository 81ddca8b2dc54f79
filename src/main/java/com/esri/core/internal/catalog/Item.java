package com.esri.core.internal.catalog;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.http.auth.AuthorizedRequest;
import com.esri.core.internal.http.auth.JsonRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * This class represents an interface to access information about a particular
 * Item in the arcgis online catalog. This class provides methods to obtain
 * information like the itemid, title, description, extent etc. In case the Item
 * is a webmap, the ArcGIS Online Item representation has to be obtained from
 * the getData() method of this class.
 */

public class Item implements PageableResultType {

	/**
	 * Sort field to sort items by.
	 */
	public static enum SortField {
		/**
		 * Each constant's toString gives the lowercase sort field name, e.g. AVG_RATING yields
		 * "avgrating".
		 */
		TITLE {
			public final String toString() {
				return "title";
			}
		},
		UPLOADED {
			public final String toString() {
				return "uploaded";
			}
		},
		TYPE {
			public final String toString() {
				return "type";
			}
		},
		OWNER {
			public final String toString() {
				return "owner";
			}
		},
		AVG_RATING {
			public final String toString() {
				return "avgrating";
			}
		},
		NUM_RATINGS {
			public final String toString() {
				return "numratings";
			}
		},
		NUM_COMMENTS {
			public final String toString() {
				return "numcomments";
			}
		},
		NUM_VIEWS {
			public final String toString() {
				return "numviews";
			}
		}
	}

	/**
	 * Type of an Item.
	 */
	public static enum ItemType {
		/**
		 * Only these two types are recognised. parseType maps every other type string to null.
		 */
		WEB_MAP, FEATURE_COLLECTION
	}

	/*
	 * Parses an inputstring and returns the ItemType.
	 * 
	 * @param typestr
	 */
	private static ItemType parseType(String typestr) {
		// Exact, case-sensitive match, so "web map" or "Web Mapping Application" gives null. A
		// null argument throws.
		if (typestr.equals("Web Map"))
			return ItemType.WEB_MAP;
		else if (typestr.equals("Feature Collection"))
			return ItemType.FEATURE_COLLECTION;
		else
			return null;
	}

	String id;
	String item;
	String itemType;
	String ownerName;
	User ownerUser;
	Date uploaded;
	Date modified;
	String guid;
	String name;
	String title;
	List<String> typeKeywords;
	String description;
	List<String> tags;
	String snippet;
	String thumbnailPath;
	byte[] thumbnail;
	String documentation;
	Envelope extent;
	SpatialReference spatialReference;
	String licenseInfo;
	String url;
	String access;

	int numComments;
	int numRatings;
	int size;
	float avgRating;
	int numViews;
	ItemType type;
	Catalog catalog;

	protected Item(URL target) {

	}

	/**
	 * Creates and returns an instance of this class.
	 * 
	 * @param target
	 *            URL of the Item
	 * @param uname
	 *            Username of the user
	 * @param pwd
	 *            password of the user
	 * @return Item maintaining information obtained from the url
	 * @throws CatalogException
	 */
	public static final Item newInstance(URL target, String uname, String pwd)
			throws CatalogException {
		// resolveSession yields the item request URL, the token and the catalog, in that order.
		// Any failure is wrapped in CatalogException.
		Item webapp;

		String guid;
		JsonParser parser;
		try {
			Object[] props = WebMap.resolveSession(target, uname, pwd);
			guid = (String) props[0];
			String token = (String) props[1];
			Catalog catalog = (Catalog) props[2];
			HashMap<String, String> params = null;
			if (token != null) {
				params = new HashMap<String, String>();
				params.put("token", token);
			}
			parser = JsonRequest.getJson(guid, params);
			webapp = new Item();
			webapp.fromJson(parser, null, catalog);
		} catch (Exception e) {
			throw new CatalogException("Unable to construct an " + "Item",
					e);
		}
		return webapp;
	}

	/**
	 * Creates and returns an instance of this class.
	 * 
	 * @param itemId
	 *            the item id of the Item
	 * @param catalog
	 *            the catalog holding the Item
	 * @return the Item maintaining information obtained from the Item id.
	 */
	public static final Item newInstance(String itemId, Catalog catalog)
			throws CatalogException {
		// The token is sent only when the catalog has one. Request and parse failures are wrapped
		// in CatalogException.
		Item webapp;
		String guid = WebMap.buildItemUrl(itemId, catalog);
		JsonParser parser;
		HashMap<String, String> params = null;
		if (catalog.getUserToken() != null) {
			params = new HashMap<String, String>();
			params.put("token", catalog.getUserToken());
		}
		try {
			parser = JsonRequest.getJson(guid, params);
			webapp = new Item();
			webapp.fromJson(parser, null, catalog);
		} catch (Exception e) {
			throw new CatalogException("Unable to construct an " + "Item",
					e);
		}
		return webapp;
	}

	protected Item() {
	}

	/**
	 * Returns the ItemData corresponding to this Item object, or null unless
	 * the Item is a web map.
	 * 
	 * @return ItemData corresponding to this Item.
	 * @throws CatalogException
	 */
	public ItemData getData() throws CatalogException {
		// Only a WEB_MAP item gives data, and each call builds a new WebMap.
		ItemData datavalue = null;
		if (type == ItemType.WEB_MAP)
			datavalue = new WebMap(this, catalog);

		return datavalue;
	}

	public boolean fromJson(JsonParser parser, Filter filter, Catalog catalog)
			throws Exception {
		// Reads fields until END_OBJECT without checking the starting token. Exceptions propagate.
		// The result is false only when a filter is given and its itemType differs from this type,
		// yet the item is still fully parsed.
		boolean validResult = true;
		String field;
		this.catalog = catalog;

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			field = parser.getCurrentName();
			parser.nextToken();

			if (field.equals("id")) {
				id = parser.getText();
			} else if (field.equals("item")) {
				item = parser.getText();
			} else if (field.equals("itemType")) {
				itemType = parser.getText();
			} else if (field.equals("owner")) {
				ownerName = parser.getText();
			} else if (field.equals("uploaded")) {
				// The date may arrive as a numeric string or an integer, in milliseconds since the
				// epoch. Any other token kind leaves the field unchanged.
				if (parser.getCurrentToken() == JsonToken.VALUE_STRING) {
					uploaded = new Date(new Long(parser.getText()));
				} else if (parser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
					uploaded = new Date(parser.getLongValue());
				}

			} else if (field.equals("modified")) {
				if (parser.getCurrentToken() == JsonToken.VALUE_STRING) {
					modified = new Date(new Long(parser.getText()));
				} else if (parser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
					modified = new Date(parser.getLongValue());
				}
			} else if (field.equals("guid")) {
				guid = parser.getText();
			} else if (field.equals("name")) {
				name = parser.getText();
			} else if (field.equals("title")) {
				title = parser.getText();
			} else if (field.equals("type")) {
				type = parseType(parser.getText());
			} else if (field.equals("typeKeywords")) {
				typeKeywords = new ArrayList<String>();
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					typeKeywords.add(parser.getText());
				}
			} else if (field.equals("description")) {
				description = parser.getText();
			} else if (field.equals("tags")) {
				tags = new ArrayList<String>();
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					tags.add(parser.getText());
				}
			} else if (field.equals("snippet")) {
				snippet = parser.getText();
			} else if (field.equals("thumbnail")) {
				thumbnailPath = parser.getText();
			} else if (field.equals("documentation")) {
				documentation = parser.getText();
			} else if (field.equals("extent")) {
				// A JSON null has the text "null". continue moves to the next field, so extent
				// stays null.
				if (parser.getText().equals("null")) {
					extent = null;
					continue;
				}
				// The value is expected as [[xmin,ymin],[xmax,ymax]]. This step goes from the
				// outer "[" to the first inner one. The steps below must consume both inner arrays
				// and the outer "]" so the loop resumes at the next field name. For example,
				// [[-120.5,30.1],[-110.2,40.7]] gives Envelope(-120.5, 30.1, -110.2, 40.7).
				parser.nextToken();
				try {
					if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
						// First entry
						parser.nextToken();
						double xmin = parser.getDoubleValue();
						parser.nextToken();
						double ymin = parser.getDoubleValue();
						parser.nextToken(); // ]
						parser.nextToken(); // [
						parser.nextToken();
						// Next entry
						double xmax = parser.getDoubleValue();
						parser.nextToken();
						double ymax = parser.getDoubleValue();
						parser.nextToken(); // ] jump over
						parser.nextToken(); // ] jump over
						extent = new Envelope(xmin, ymin, xmax, ymax);
					}
				} catch (JsonParseException e) {
					// Only logged; extent keeps its previous value.
					System.err
							.println("Error occurred while parsing the extent field of this Item : "
									+ id);
				}
			} else if (field.equals("spatialReference")) {
				// The value may be a numeric wkid or text. The integer form is tried first, and
				// otherwise the text goes to SpatialReference.create(String). A failure there is
				// only logged and leaves the reference unchanged.
				String wkid = parser.getText();
				if (wkid.equals("null") || wkid == null) {
					spatialReference = null;
					continue;
				}
				try {
					spatialReference = SpatialReference.create(Integer
							.parseInt(wkid));
				} catch (NumberFormatException e1) {
					try {
						spatialReference = SpatialReference.create(parser
								.getText());
					} catch (Exception ex) {
						System.err
								.println("Unable to construct spatial reference from "
										+ parser.getText());
					}
				}

			} else if (field.equals("accessInformation")) {
				// Both "accessInformation" and "access" write access, so whichever comes later in
				// the JSON wins.
				access = parser.getText();
			} else if (field.equals("licenseInfo")) {
				licenseInfo = parser.getText();
			} else if (field.equals("url")) {
				url = parser.getText();
			} else if (field.equals("access")) {
				access = parser.getText();
			} else if (field.equals("size")) {
				size = parser.getIntValue();
			} else if (field.equals("numComments")) {
				numComments = parser.getIntValue();
			} else if (field.equals("numRatings")) {
				numRatings = parser.getIntValue();
			} else if (field.equals("avgRating")) {
				avgRating = parser.getFloatValue();
			} else if (field.equals("numViews")) {
				numViews = parser.getIntValue();
			} else {
				parser.skipChildren();
			}
		}
		if (filter != null)
			if (type != filter.itemType)
				validResult = false;
		return validResult;
	}

	/**
	 * Returns the item id associated with this Item.
	 * 
	 * @return Item id of the Item
	 */
	public String getId() {
		return id;
	}

	/**
	 * Returns the user having an account in the ArcGIS Online catalog.
	 * 
	 * @throws CatalogException
	 * @return User the owner of this Item
	 */
	public User getOwner() throws CatalogException {
		throw new CatalogException("Not implemeted yet");
	}

	/**
	 * Returns the username of the owner of this item.
	 * 
	 * @return String
	 * @throws CatalogException
	 */
	public String getOwnerName() throws CatalogException {
		return this.ownerName;
	}

	/**
	 * Returns the date on which this item was uploaded in the catalog.
	 * 
	 * @return Date
	 */
	public Date getUploaded() {
		return uploaded;
	}

	/**
	 * Returns the date when this item was last modified in the catalog.
	 * 
	 * @return Date
	 */
	public Date getModifiedDate() {
		return modified;
	}

	/**
	 * Returns the GUID for this item.
	 * 
	 * @return String
	 */
	public String getGuid() {
		return guid;
	}

	/**
	 * Returns the name associated with this Item.
	 * 
	 * @return String
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the URL of this item.
	 * 
	 * @return URL
	 */
	public URL getUrl() {
		// Returns null both when no url was read and when it is malformed.
		try {
			if (url == null)
				return null;
			return new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the title associated with this Item.
	 * 
	 * @return String
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Returns the type keywords for this Item.
	 * 
	 * @return List<String>
	 */
	public List<String> getKeywords() {
		return typeKeywords;
	}

	/**
	 * Returns the description of this Item.
	 * 
	 * @return String
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the tags associated with this Item.
	 * 
	 * @return List<String>
	 */
	public List<String> getTags() {
		return tags;
	}

	/**
	 * Returns the snippet of this Item.
	 * 
	 * @return String
	 */
	public String getSnippet() {
		return snippet;
	}

	/**
	 * Returns the thumbnail bytes associated with this Item. The thumbnail
	 * bytes are read from the catalog upon on the first access.
	 * 
	 * @return byte[]
	 */
	public byte[] getThumbnail() {
		// Cached after the first successful fetch. On failure null is returned and the next call
		// tries again. The path uses the item id and the thumbnail path read by fromJson.
		try {
			if (thumbnail == null) {
				String contentUrl = catalog.getUrl() + "/sharing/content/items/"
						+ id + "/info/" + thumbnailPath;
				HashMap<String, String> params = new HashMap<String, String>();
				if (catalog.getUserToken() != null) {
					params = new HashMap<String, String>();
					params.put("token", catalog.getUserToken());
				}
				thumbnail = AuthorizedRequest.fetchBytes(contentUrl, params);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return thumbnail;
	}

	/**
	 * Returns the thumbnail bytes if it was read already from the catalog, null
	 * otherwise.
	 * 
	 * @return byte[]
	 */
	public byte[] getThumbnailIfExists() {
		if (thumbnail == null)
			return null;
		else
			return thumbnail;
	}

	/**
	 * This method frees up all the internal resources that consume memory. Call
	 * this method if you are done with accessing this item and do not want to
	 * use this object again. After calling this method, methods of this object
	 * would throw NullPointerException.
	 */
	public void clear() {
		// Only reference fields are cleared. The counts, size and rating keep their values.
		this.thumbnail = null;
		this.licenseInfo = null;

		this.id = null;
		this.item = null;
		this.itemType = null;
		this.ownerName = null;
		this.ownerUser = null;
		this.uploaded = null;
		this.modified = null;
		this.guid = null;
		this.name = null;
		this.title = null;
		this.typeKeywords = null;
		this.description = null;
		this.tags = null;
		this.snippet = null;
		this.thumbnailPath = null;
		this.thumbnail = null;
		this.documentation = null;
		this.extent = null;
		this.spatialReference = null;
		this.licenseInfo = null;
		this.url = null;
		this.access = null;

		this.type = null;
		this.catalog = null;
	}

	/**
	 * Returns the documentation of this Item.
	 * 
	 * @return String
	 */
	public String getDocumentation() {
		return documentation;
	}

	/**
	 * Returns the extent of this Item.
	 * 
	 * @return Envelope
	 */
	public Envelope getExtent() {
		return extent;
	}

	/**
	 * Returns the spatial reference of this Item.
	 * 
	 * @return SpatialReference
	 */
	public SpatialReference getSpRef() {
		return spatialReference;
	}

	/**
	 * Returns the license information associated with this Item.
	 * 
	 * @return String
	 */
	public String getLicenseInfoHtml() {
		return licenseInfo;
	}

	/**
	 * Returns the access information of this Item.
	 * 
	 * @return String
	 */
	public String getAccess() {
		return access;
	}

	/**
	 * Returns the number of comments made on this Item.
	 * 
	 * @return int
	 */
	public int getNumComments() {
		return numComments;
	}

	/**
	 * Returns the number of ratings of this Item.
	 * 
	 * @return int
	 */
	public int getNumRatings() {
		return numRatings;
	}

	/**
	 * Returns the size of this item.
	 * 
	 * @return int
	 */
	public int getSize() {
		return size;
	}

	/**
	 * Returns the average rating of this Item.
	 * 
	 * @return float
	 */
	public float getAvgRating() {
		return avgRating;
	}

	/**
	 * Returns the number of views of this Item.
	 * 
	 * @return int
	 */
	public int getNumViews() {
		return numViews;
	}

	/**
	 * Returns the type of this Item. This method returns WEB_MAP,
	 * FEATURE_COLLECTION or null.
	 * 
	 * @return ItemType
	 */
	public ItemType getType() {
		return type;
	}

	@Override
	public <T extends PageableResultType> int compare(T ele) {
		// Orders by upload date, earlier first. Both items need an upload date, and ele must be an
		// Item.
		if (this.uploaded.before(((Item) ele).uploaded))
			return -1;
		else if (this.uploaded.after(((Item) ele).uploaded))
			return 1;
		else
			return 0;
	}
}
