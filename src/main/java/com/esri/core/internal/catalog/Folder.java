package com.esri.core.internal.catalog;

import com.esri.core.internal.http.auth.JsonRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A {@link Folder} in a {@link Catalog} represents the folder on a computer's file system i.e within a 
 * logged in user's account in ArcGIS Portal. {@link Item}s in a folder are grouped by the folder they reside in. Every user's account on an ArcGIS 
 * Portal is likely to have a root folder and sub folders within that. A "folder" has a name and if it is a root folder.
 * User created folders, however, will have a name and a created date.
 */
public class Folder {
	/**
	 * username and id form the request path in getItems; createdDate applies only to sub folders.
	 */
	private String folderName;
	private String id;
	private String username;
	private List<Item> items;
	private Date createdDate;
	private boolean rootFolder;
	private Catalog catalog;
	
	Folder(Catalog catalog, boolean isRootFolder) {
		this.catalog = catalog;
		this.rootFolder = isRootFolder;
		// items starts empty, not null; an empty list means not yet loaded.
		this.items = new ArrayList<Item>();
	}
		
	/**
	 * Get the name of the folder.
	 * @return Folder name
	 */
	public String getFolderName() {
		return folderName;
	}
	
	/**
	 * See if the folder is the root folder.
	 * @return true is this folder is the root folder; false otherwise.
	 */
	public boolean isRootFolder() {
		return rootFolder;
	}
	
	/**
	 * Get the created date of the folder.
	 * @return Date the folder was created. Throws a RuntimeException if this is the root folder.
	 */
	public Date getCreatedDate() {
		// A root folder never has a created date.
		if (rootFolder)
			throw new RuntimeException("Created date is only available for sub folders");
		return createdDate;
	}
	
	protected void setUsername(String username) {
		this.username = username;
	}

	protected void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	protected void setItems(List<Item> items) {
		this.items = items;
	}
	
	protected void setId(String id) {
		this.id = id;
	}
	
	/**
	 * Get a list of items that the folder contains. If this is a sub folder, it will return all the items in it. If this is a root folder
	 * it will return all the items in the root folder, but not items in its subfolders.
	 * @return List of {@link Item}s in the folder.
	 */
	public List<Item> getItems() throws CatalogException {
		// A non-empty list is returned as is. A folder with no items is requested again on every
		// call.
		if (this.items != null && this.items.size() > 0)
			return this.items;
			
		Map<String, String> params = null;
		// The token is sent only when signed in; otherwise params stays null.
		if (catalog.getUserToken() != null) {
			params = new HashMap<String, String>();
			params.put("token", catalog.getUserToken());
		}

		try {
			JsonParser jp;
			jp = JsonRequest.getJson(catalog.getUrl() + "/sharing/content/users/" + this.username + "/" + this.id, params);
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String name = jp.getCurrentName();
				jp.nextToken();
				if (name.equals("username")) {
					jp.getText();
				} else if (name.equals("currentFolder")) {
					// skipChildren passes over the whole currentFolder object.
					jp.skipChildren();
				} else if (name.equals("items")) {
					if (jp.getCurrentToken() != JsonToken.START_ARRAY)
						throw new RuntimeException("Invalid Json response..");
					// A fresh list replaces the current one.
					this.items = new ArrayList<Item>();
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						Item item = new Item(this.catalog.getUrl());
						item.fromJson(jp, null, catalog);
						this.items.add(item);
					}
				} 
			}
		} catch (Exception e) {
			throw new CatalogException("Unable to get the Items stored in this folder", e);
		}
		return this.items;
	}
	
	protected void setCreatedDate(Date date) {
		this.createdDate = date;
	}
}
