/*
 * Holds one time zone name as the API returns it.
 */
package fi.dalnovik.client;

public class Timezone {
	
	private String name = null;
	
	public Timezone(String zone) {
		this.name = zone;
	}
	
	public String getName() { return this.name; }
}
