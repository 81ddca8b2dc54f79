/*
 * Holds one catalog group read from a JSON object by fromJson, which also stores the catalog that
 * every later request reads, so fromJson must run first. Owner, admins, members and thumbnail are
 * fetched on first access from the catalog's sharing endpoints and cached in fields. The user
 * token is added to those requests only when the catalog has one. getItems builds a search query
 * scoped to this group's id and passes the first response to a ResultCursor, which fetches any
 * further pages. compare orders groups by creation date.
 */
package com.esri.core.internal.catalog;

import com.esri.core.internal.http.auth.AuthorizedRequest;
import com.esri.core.internal.http.auth.JsonRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * This class contains information about an ArcGIS Online Group. This object
 * provides methods for getting information about the group of interest (group
 * id, group description, group phone number etc) and running queries to
 * extract web map Items and feature collection Items from the Group.
 */

public class Group implements PageableResultType {

	/**
	 * Sort field to sort the group information by.
	 */
	public static enum SortField {
		/**
		 * Each constant's toString yields the lowercase field name, such as "title", rather than
		 * the constant's own name.
		 */
		TITLE {
			public final String toString() {
				return "title";
			}
		},
		OWNER {
			public final String toString() {
				return "owner";
			}
		},
		CREATED {
			public final String toString() {
				return "created";
			}
		}
	}

	private String id;
	private String title;
	private boolean organization;
	private boolean publicGroup;
	private boolean invitationOnly;
	private String description;
	private String snippet;
	private List<String> tags;
	private String phone;
	private String featuredItemId;
	private String thumbnailName;
	/**
	 * Stays null until getThumbnail fetches it; a failed fetch leaves it null, so the next call
	 * tries again.
	 */
	private byte[] thumbnail;
	private Date created;
	private Date modified;

	private Catalog catalog;
	/**
	 * Set by fromJson or overwritten by loadMembers; getOwner and testAndSetOwner resolve the
	 * owner from it.
	 */
	private String ownerName;
	private User owner;

	/**
	 * Null means not yet loaded, not empty; if loadMembers fails before assigning the lists, each
	 * later getter call retries the whole load.
	 */
	private List<User> admins;

	private List<User> members;

	protected Group() {
	}

	/**
	 * Caches the given user as owner only when its user name equals ownerName, which spares
	 * getOwner a request.
	 */
	protected void testAndSetOwner(User user) {
		if (user.getUserName().equals(ownerName))
			owner = user;
	}

	/**
	 * A failed fetch returns null and leaves owner null, so a later call requests the user again.
	 */
	public User getOwner() {
		if (owner == null) {
			owner = fetchUser(ownerName);
		}
		return owner;
	}

	public List<User> getAdmins() {
		if (admins == null)
			loadMembers();

		return admins;
	}

	public List<User> getMembers() {
		if (members == null)
			loadMembers();

		return members;
	}

	/**
	 * Any exception, or fromJson returning false, yields null rather than an error.
	 */
	private User fetchUser(String userName) {
		try {
			HashMap<String, String> params = null;
			if (catalog.getUserToken() != null) {
				params = new HashMap<String, String>();
				params.put("token", catalog.getUserToken());
			}
			JsonParser parser = JsonRequest.getJson(catalog.getUrl()
					+ "/sharing/community/users/" + userName, params);
			User user = new User();
			if (user.fromJson(parser, null, catalog))
				return user;
		} catch (Exception ex) {

		}
		return null;
	}

	/**
	 * Reads the owner name and the admins and users name arrays, then fetches each name with its
	 * own request; names whose fetch fails are left out of the lists.
	 */
	private void loadMembers() {
		try {
			HashMap<String, String> params = null;
			if (catalog.getUserToken() != null) {
				params = new HashMap<String, String>();
				params.put("token", catalog.getUserToken());
			}
			JsonParser parser = JsonRequest.getJson(catalog.getUrl()
					+ "/sharing/community/groups/" + id + "/users", params);
			List<String> adminsList = new ArrayList<String>();
			List<String> usersList = new ArrayList<String>();
			String field;
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				field = parser.getCurrentName();
				parser.nextToken();
				if (field.equals("owner"))
					ownerName = parser.getText();
				else if (field.equals("admins"))
					while (parser.nextToken() != JsonToken.END_ARRAY)
						adminsList.add(parser.getText());
				else if (field.equals("users"))
					while (parser.nextToken() != JsonToken.END_ARRAY)
						usersList.add(parser.getText());
			}
			// Both lists are assigned only after parsing succeeds, so a failed parse keeps them
			// null for a retry.
			admins = new ArrayList<User>();
			members = new ArrayList<User>();
			User user;
			for (String adminName : adminsList) {
				if ((user = fetchUser(adminName)) != null)
					admins.add(user);
			}
			for (String userName : usersList) {
				if ((user = fetchUser(userName)) != null)
					members.add(user);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public boolean isOrganization() {
		return organization;
	}

	public boolean isPublic() {
		return publicGroup;
	}

	public boolean isInvitationOnly() {
		return invitationOnly;
	}

	public String getDescription() {
		return description;
	}

	public String getSnippet() {
		return snippet;
	}

	public List<String> getTags() {
		return tags;
	}

	public String getPhone() {
		return phone;
	}

	public String getFeaturedItemId() {
		return featuredItemId;
	}

	/**
	 * The URL is the catalog URL plus /sharing/community/groups/, then the id, /info/ and the
	 * thumbnail name.
	 */
	public byte[] getThumbnail() {
		try {
			if (thumbnail == null) {
				String contentUrl = catalog.getUrl() + "/sharing/community/groups/"
						+ id + "/info/" + thumbnailName;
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

	public Date getCreatedDate() {
		return created;
	}

	public ResultCursor<Item> getItems(Item.ItemType type) throws CatalogException {
		String url = catalog.getUrl() + "/sharing/search";
		List<Item> items = new ArrayList<Item>();
		HashMap<String, String> params = new HashMap<String, String>();
		try {
			if (catalog.getUserToken() != null)
				params.put("token", catalog.getUserToken());

			// With id g1 and WEB_MAP this becomes group:g1 AND itemtype:"text" AND type:(+"web
			// map" -"feature collection" followed by the exclusions below and a closing
			// parenthesis; with a null type only the first two terms remain.
			String query = "group:" + this.id + " AND itemtype:\"text\"";
			if (type != null) {
				if (type == Item.ItemType.WEB_MAP)
					query = query + " AND type:(+\"web map\" -\"feature collection\"";
				else if (type == Item.ItemType.FEATURE_COLLECTION)
					query = query + " AND type:(+\"feature collection\" -\"web map\"";
				// Appended for any non-null type and closes the parenthesis opened by either
				// branch above.
				query = query + " -\"web mapping application\" -\"mobile application\" -\"code attachment\" -\"featured items\" -\"feature collection template\" -\"Symbol Set\")";

			}
			params.put("q", query);
			JsonParser parser = JsonRequest.getJson(url, params);
			// The cursor keeps this params map and adds a start value to it when fetching later
			// pages.
			return new ResultCursor<Item>(catalog, url, params, parser, Item.class,
					null);
		} catch (Exception ex) {
			throw new CatalogException(
					"Error occurred in obtaining items stored in the Group "
							+ ex.getCause());
		}
	}

	public Date getModifiedDate() {
		return modified;
	}

	/**
	 * Returns false without reading anything unless the parser sits on START_OBJECT; the filter is
	 * not used.
	 */
	public boolean fromJson(JsonParser parser, Filter filter, Catalog catalog)
			throws Exception {
		if (parser.getCurrentToken() != JsonToken.START_OBJECT)
			return false;
		this.catalog = catalog;
		String field;
		try {

			// An exception inside the loop is printed and true is still returned, keeping the
			// fields read so far.
			while (parser.nextToken() != JsonToken.END_OBJECT) {

				field = parser.getCurrentName();
				parser.nextToken();

				// Fields that are not listed are skipped whole, so the inner names of an object
				// such as userMembership are not read as group fields.
				if (field.equals("id"))
					id = parser.getText();
				else if (field.equals("title"))
					title = parser.getText();
				else if (field.equals("isOrganization"))
					organization = parser.getBooleanValue();
				else if (field.equals("isPublic"))
					publicGroup = parser.getBooleanValue();
				else if (field.equals("isInvitationOnly"))
					invitationOnly = parser.getBooleanValue();
				else if (field.equals("owner"))
					ownerName = parser.getText();
				else if (field.equals("description"))
					description = parser.getText();
				else if (field.equals("snippet"))
					snippet = parser.getText();
				else if (field.equals("tags")) {
					// A new list replaces any earlier tags, so a repeated field keeps only its
					// last array.
					tags = new ArrayList<String>();
					while (parser.nextToken() != JsonToken.END_ARRAY)
						tags.add(parser.getText());
				} else if (field.equals("phone"))
					phone = parser.getText();
				else if (field
						.equals("featuredItemsId"))
					featuredItemId = parser.getText();
				else if (field.equals("thumbnail"))
					thumbnailName = parser.getText();
				else if (field.equals("created"))
					created = new Date(parser.getLongValue());
				else if (field.equals("modified"))
					modified = new Date(parser.getLongValue());
				else
					parser.skipChildren();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}

	@Override
	public <T extends PageableResultType> int compare(T ele) {
		// Earlier creation date sorts first; ele is cast to Group, and both groups need created
		// set.
		if (this.created.before(((Group) ele).created))
			return -1;
		else if (this.created.after(((Group) ele).created))
			return 1;
		else
			return 0;
	}
}
