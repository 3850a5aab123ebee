package fi.dalnovik.client;

import com.valletix.http.Request;
import com.valletix.http.RequestListener;

/**
 * Implementation of Request for getting information from upcloud api.
 * @see Request
 *
 */
public class DalnovikHttpRequest extends Request {
	
	/**
	 * Set from resources in DalnovikClientActivity.init; a path built earlier would contain
	 * "null".
	 */
	public static String cloud_controller_address;
	public static String cloud_api_version;
	
	public DalnovikHttpRequest() {
		super();
		this.addHeader("UpCloud-User-Agent", "Android Client/1.0");	// add user agent header
	}
	
	public DalnovikHttpRequest(RequestListener listener) {
		super(listener);
		this.addHeader("UpCloud-User-Agent", "Android Client/1.0");	// add user agent header
	}
	
	/**
	 * Produces URI for given command and sets it as default url for requests.
	 * @example makeRequest("timezone") to call /{api version}/timezone
	 * @param cmd String command of one or more nodes, split by comma.
	 */
	public void makeRequest(String ...cmd) {
		// Example: version "v1" with cmd ("storage", "template") gives "/v1/storage/template";
		// with no cmd the path is just "/v1".
		String path = "/" + DalnovikHttpRequest.cloud_api_version;
		for (int i = 0; i < cmd.length; i++) {
			path += "/" + cmd[i];
		}
		setUrl(DalnovikHttpRequest.cloud_controller_address);
		setPath(path);
	}
	
	/**
	 * @see Request
	 */
	public void fetch(String ...cmd) {
		makeRequest(cmd);
		this.addHeader("Accept", "application/json");
		this.httpGet();		
	}
	
	/**
	 * @see Request
	 */
	public void post(String ...cmd) {
		makeRequest(cmd);
		// Reads send a JSON Accept header, writes a JSON Content-type header.
		this.addHeader("Content-type", "application/json");
		this.httpPost();
	}
	
	/**
	 * @see Request
	 */
	public void delete(String ...cmd) {
		makeRequest(cmd);
		this.addHeader("Accept", "application/json");
		this.httpDelete();
	}
	
	/**
	 * @see Request
	 */
	public void put(String ...cmd) {
		makeRequest(cmd);
		this.addHeader("Content-type", "application/json");
		this.httpPut();
	}
}
