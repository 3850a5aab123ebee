/*
 * Holds one size's core count and memory amount read from JSON; a failed read leaves that field
 * and any field read after it at zero.
 */
package fi.dalnovik.client;

import org.json.JSONObject;

public class ServerSize {
	private int core_number = 0;
	private int memory_amount = 0;
	
	public ServerSize(JSONObject data){
		try {
			this.core_number = data.getInt("core_number");
			this.memory_amount = data.getInt("memory_amount");
		} catch (Exception e) {}
	}
	
	public int getCoreNumber() {
		return core_number;
	}
	
	public int getMemoryAmount() {
		return memory_amount;
	}
}
