/*
 * Holds one catalog user's profile, filled from a JSON stream by fromJson, which also keeps the
 * Catalog and builds the user's Group objects. getDefaultGroup and getThumbnail compute their
 * results on first use and cache them. getThumbnail relies on the catalog stored by fromJson.
 * compare orders users by creation date.
 */
package com.esri.core.internal.catalog;

import com.esri.core.internal.http.auth.AuthorizedRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class User implements PageableResultType {

	/**
	 * Each constant's toString gives the lowercase JSON key, so USER_NAME yields "username" and
	 * CREATED yields "created", the same keys fromJson reads.
	 */
	public enum SortField {
		USER_NAME {
			@Override
			public final String toString() {
				return "username";
			}
		},
		CREATED {
			@Override
			public final String toString() {
				return "created";
			}
		};
	}

	private String userName;
	private String fullName;
	private String preferredView;
	private List<String> clientApps;
	private Group defaultGroup;
	private String description;
	private String email;
	private String privacy;
	private String organization;
	private Date created;
	private List<Group> groups;
	private Catalog catalog;
	private String defaultGroupId;
	private long storageUsage;
	private long storageQuota;
	private String thumbnailId;
	private byte[] thumbnailData;
	private Date modified;
	private List<String> tags;

	protected User() {
	}

	public String getUserName() {
		return userName;
	}

	public String getFullName() {
		return fullName;
	}

	public String getPreferredView() {
		return preferredView;
	}

	public List<String> getClientApps() {
		return clientApps;
	}

	public Group getDefaultGroup() {
		// Searches only while nothing is cached, and the last group whose id matches wins. If no
		// id matches, null is returned and the search runs again on the next call.
		if (defaultGroup == null && groups != null && groups.size() > 0)
			for (Group group : groups) {
				if (group.getId().equals(defaultGroupId))
					defaultGroup = group;
			}
		return defaultGroup;
	}

	public String getDescription() {
		return description;
	}

	public String getEmail() {
		return email;
	}

	public String getPrivacy() {
		return privacy;
	}

	public String getOrganization() {
		return organization;
	}

	public Date getCreated() {
		return created;
	}

	public List<Group> getGroups() {
		return groups;
	}

	public List<String> getTags() {
		return tags;
	}

	public long getStorageUsage() {
		return storageUsage;
	}

	public long getStorageQuota() {
		return storageQuota;
	}

	public byte[] getThumbnail() {
		try {
			// Downloads only while no bytes are cached, so a failed fetch is retried on the next
			// call.
			if (thumbnailData == null) {
				// For example, user "ann" with thumbnail "pic.png" gives <catalog
				// url>/sharing/community/users/ann/info/pic.png.
				final String url = catalog.getUrl() + "/sharing/community/users/" + userName + "/info/" + thumbnailId;

				HashMap<String, String> params = new HashMap<String, String>();
				// The token is added only when the catalog has one; otherwise an empty map is
				// sent.
				if (catalog.getUserToken() != null) {
					params = new HashMap<String, String>();
					params.put("token", catalog.getUserToken());
				}

				thumbnailData = AuthorizedRequest.fetchBytes(url, params);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return thumbnailData;
	}

	public Date getModifiedDate() {
		return modified;
	}

	/**
	 * Expects the parser positioned on the user's START_OBJECT and leaves it on the matching
	 * END_OBJECT. It returns true, or false when an exception is printed and stops parsing; fields
	 * read before it are kept.
	 */
	public boolean fromJson(JsonParser response, Filter filter, Catalog catalog) {
		// Stored before parsing so that the nested groups built below receive the same catalog.
		this.catalog = catalog;
		try {
			while (response.nextToken() != JsonToken.END_OBJECT) {
				String name = response.getCurrentName();
				// Moves from the field name to its value, so getText and getLongValue read the
				// value; the loop's nextToken then lands on the next field name.
				response.nextToken();
				if (name.equals("username")) {
					userName = response.getText();
				} else if (name.equals("fullName")) {
					fullName = response.getText();
				} else if (name.equals("preferredView")) {
					preferredView = response.getText();
				} else if (name.equals("clientApps")) {
					String text = response.getText();
					clientApps = new ArrayList<String>();
					// Splits on commas and drops empty pieces, so "web,,ios" gives [web, ios].
					for (StringTokenizer tokenizer = new StringTokenizer(text, ","); tokenizer.hasMoreTokens();)
						clientApps.add(tokenizer.nextToken());
				} else if (name.equals("defaultGroupId")) {
					defaultGroupId = response.getText();
				} else if (name.equals("description")) {
					description = response.getText();
				} else if (name.equals("email")) {
					email = response.getText();
				} else if (name.equals("privacy")) {
					privacy = response.getText();
				} else if (name.equals("storageUsage")) {
					storageUsage = response.getLongValue();
				} else if (name.equals("storageQuota")) {
					storageQuota = response.getLongValue();
				} else if (name.equals("organization")) {
					organization = response.getText();
				} else if (name.equals("tags")) {
					tags = new ArrayList<String>();
					while (response.nextToken() != JsonToken.END_ARRAY)
						tags.add(response.getText());
				} else if (name.equals("thumbnail")) {
					thumbnailId = response.getText();
				} else if (name.equals("created")) {
					// The value is read as milliseconds since the epoch, as Date(long) expects.
					created = new Date(response.getLongValue());
				} else if (name.equals("modified")) {
					modified = new Date(response.getLongValue());
				} else if (name.equals("groups")) {
					// A repeated "groups" key appends to the existing list rather than replacing
					// it.
					if (groups == null)
						groups = new ArrayList<Group>();
					while (response.nextToken() != JsonToken.END_ARRAY) {
						Group group = new Group();
						group.fromJson(response, null, this.catalog);
						// Links each parsed group back to this user after its own fields are read.
						group.testAndSetOwner(this);
						groups.add(group);
					}
				} else {
					System.err.println("Skipping " + name);
					// Skips a nested object or array value whole, so the loop resumes at the next
					// field name.
					response.skipChildren();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public <T extends PageableResultType> int compare(T pageableResultType) {
		// A non-User argument throws ClassCastException. For example, created times of 1000 and
		// 2000 ms give -1, meaning the earlier user sorts first.
		User user = (User) pageableResultType;
		if (created.before(user.created))
			return -1;
		else if (created.after(user.created))
			return 1;
		return 0;
	}

}
