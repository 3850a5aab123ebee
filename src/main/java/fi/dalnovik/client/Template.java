/*
 * Holds one template's fields read from an API JSON object, plus a local favorite flag that places
 * it in the Windows, Linux or favorites list.
 */
package fi.dalnovik.client;

import org.json.JSONObject;

public class Template {
	
	private String uuid = null;
	private String title = null;
	private String cost = null;
	private String type = null;
	private String os_type = null;	
	private boolean favorite = false;	// not from API
	
	public Template(JSONObject data) {
		// Keys are read in order, and the first missing one silently skips the rest, leaving those
		// fields null.
		try {
			this.uuid = data.getString("uuid");
			this.title = data.getString("title");
			this.cost = data.getString("license");
			this.type = data.getString("type");
			this.os_type = data.getString("os_type");
		} catch (Exception e) {}
	}
	
	public String getUuid() { return this.uuid; }
	public String getTitle() { return this.title; }
	public String getCost() { return this.cost; }
	public String getOsType() { return this.os_type; }
	public void setAsFavorite() { this.favorite = true; }
	/**
	 * Favorites count as neither. Otherwise a title containing "windows" in any letter case
	 * decides between the two.
	 */
	public boolean isWindows() { return (!this.isFavorite() && this.title.toLowerCase().contains("windows")) ? true : false; }
	public boolean isLinux() { return (!this.isFavorite() && !this.title.toLowerCase().contains("windows")) ? true : false; }
	public boolean isFavorite() { return this.favorite; }
}
