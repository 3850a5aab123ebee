/*
 * Runs a local HTTP server on the port taken from the given address and answers JSON calls under
 * the version prefix, working on state loaded once from the seed resource. Each request is handled
 * under the instance lock, the same lock the public accessors take. The request's Basic
 * credentials are checked against the seed account, and the call is logged only after that check
 * passes. route then picks a branch from the method, the first path segment and the segment count,
 * and changes the seed's server, storage and event arrays in place. Answer codes become JSON error
 * bodies, and malformed JSON becomes a 400 error.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the cloud provider's API server, which commands real machines and can't be had
 * here. It serves the calls the app makes on this machine, keeps its state in memory, starts from
 * the seed data in stubs/data/standin-seed.json, and applies every write at once.
 */
public class CloudApiStandIn {
	/** Each handled call as "METHOD path body", oldest first. */
	public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private final HttpServer http;
	private final String prefix;
	private final JSONObject seed;
	private final JSONArray servers;
	private final JSONArray storages;
	private JSONArray events;
	private int nextAddress = 100;

	/**
	 * Serves /{version}/... on the port of address (as cloud_controller_address gives it).
	 */
	public static CloudApiStandIn start(String address, String version) throws Exception {
		CloudApiStandIn standIn = new CloudApiStandIn(URI.create(address).getPort(), version);
		standIn.http.start();
		return standIn;
	}

	private CloudApiStandIn(int port, String version) throws Exception {
		prefix = "/" + version + "/";
		try (InputStream in = CloudApiStandIn.class.getResourceAsStream("/standin-seed.json")) {
			seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		servers = seed.getJSONArray("servers");
		storages = seed.getJSONArray("storages");
		events = seed.getJSONArray("events");
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/", this::handle);
	}

	public void stop() {
		http.stop(0);
	}

	public String username() throws JSONException {
		return seed.getJSONObject("account").getString("username");
	}

	public String password() throws JSONException {
		return seed.getJSONObject("account").getString("password");
	}

	public synchronized JSONObject server(String uuid) {
		return find(servers, "uuid", uuid);
	}

	public synchronized JSONObject storage(String uuid) {
		return find(storages, "uuid", uuid);
	}

	public synchronized List<JSONObject> servers() throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < servers.length(); i++)
			list.add(servers.getJSONObject(i));
		return list;
	}

	private static JSONObject find(JSONArray array, String key, String value) {
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			if (o != null && value.equals(o.optString(key)))
				return o;
		}
		return null;
	}

	private static void remove(JSONArray array, JSONObject item) {
		for (int i = 0; i < array.length(); i++)
			if (array.opt(i) == item) {
				array.remove(i);
				return;
			}
	}

	private static JSONObject wrap(String key, Object value) throws JSONException {
		return new JSONObject().put(key, value);
	}

	private static JSONObject error(String message) throws JSONException {
		return wrap("error", new JSONObject().put("error_message", message));
	}

	private static class Answer extends Exception {
		final int code;
		Answer(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private synchronized void handle(HttpExchange exchange) {
		int code = 200;
		JSONObject body;
		try {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			String data = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String expected = "Basic " + Base64.getEncoder().encodeToString(
				(username() + ":" + password()).getBytes(StandardCharsets.UTF_8));
			try {
				if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
					exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"cloud\"");
					throw new Answer(401, "Authentication failed using the given username and password.");
				}
				calls.add(method + " " + path + " " + data);
				if (!path.startsWith(prefix))
					throw new Answer(404, "No such API version.");
				body = route(method, path.substring(prefix.length()).split("/"),
					data.isEmpty() ? new JSONObject() : new JSONObject(data));
			} catch (Answer a) {
				code = a.code;
				body = error(a.getMessage());
			} catch (JSONException e) {
				code = 400;
				body = error("Invalid request: " + e.getMessage());
			}
			byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(code, bytes.length);
			exchange.getResponseBody().write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	private JSONObject route(String method, String[] p, JSONObject in) throws Exception {
		String call = method + " " + p[0] + "/" + p.length;
		switch (call) {
			case "GET server/1": {
				JSONArray list = new JSONArray();
				for (int i = 0; i < servers.length(); i++) {
					JSONObject s = servers.getJSONObject(i);
					JSONObject item = new JSONObject();
					for (String key : new String[] { "uuid", "title", "hostname", "state", "core_number", "memory_amount", "zone", "os_type" })
						item.put(key, s.get(key));
					list.put(item);
				}
				return wrap("servers", wrap("server", list));
			}
			case "GET server/2":
				return wrap("server", serverOf(p[1]));
			case "POST server/1":
				return wrap("server", createServer(in.getJSONObject("server")));
			case "PUT server/2": {
				JSONObject server = serverOf(p[1]);
				JSONObject changes = in.getJSONObject("server");
				for (String key : new String[] { "zone", "core_number", "memory_amount", "title", "hostname" })
					if (changes.has(key))
						server.put(key, changes.get(key));
				event("server_modify", server);
				return wrap("server", server);
			}
			case "DELETE server/2": {
				JSONObject server = serverOf(p[1]);
				if (!server.getString("state").equals("stopped"))
					throw new Answer(400, "The server must be stopped before it can be deleted.");
				remove(servers, server);
				return new JSONObject();
			}
			case "POST server/3":
				return wrap("server", power(serverOf(p[1]), p[2]));
			case "POST server/4":
				if (p[2].equals("storage"))
					return wrap("server", attachOrDetach(serverOf(p[1]), p[3], in.getJSONObject("storage_device")));
				break;
			case "GET server/7":
			case "GET server/8":
				if (p[2].equals("stats")) {
					serverOf(p[1]);
					String[] size = p[p.length - 1].split("x");
					return wrap("stats", wrap("weekly", wrap("chart",
						chart(Integer.parseInt(size[0]), Integer.parseInt(size[1]), p.length))));
				}
				break;
			case "GET storage/2":
				if (p[1].equals("template"))
					return wrap("storages", wrap("storage", seed.getJSONArray("templates")));
				if (p[1].equals("favorite"))
					return wrap("storages", wrap("storage", seed.getJSONArray("favorites")));
				return wrap("storage", storageOf(p[1]));
			case "POST storage/1": {
				JSONObject s = in.getJSONObject("storage");
				return wrap("storage", newStorage(s.getString("title"), s.getInt("size"), s.getString("zone")));
			}
			case "PUT storage/2": {
				JSONObject storage = storageOf(p[1]);
				JSONObject changes = in.getJSONObject("storage");
				if (changes.has("size")) {
					if (attachedTo(storage.getString("uuid")) != null)
						throw new Answer(400, "The storage must be detached before it can be resized.");
					if (changes.getInt("size") < storage.getInt("size"))
						throw new Answer(400, "A storage can't be made smaller.");
					storage.put("size", changes.getInt("size"));
				}
				if (changes.has("title"))
					storage.put("title", changes.getString("title"));
				return wrap("storage", storage);
			}
			case "DELETE storage/2": {
				JSONObject storage = storageOf(p[1]);
				if (attachedTo(storage.getString("uuid")) != null)
					throw new Answer(400, "The storage is attached to a server.");
				remove(storages, storage);
				return new JSONObject();
			}
			case "GET zone/1":
				return wrap("zones", wrap("zone", seed.getJSONArray("zones")));
			case "GET timezone/1":
				return wrap("timezones", wrap("timezone", seed.getJSONArray("timezones")));
			case "GET server_size/1":
				return wrap("server_sizes", wrap("server_size", seed.getJSONArray("server_sizes")));
			case "GET news/2":
				return wrap("news", wrap("news_item", page(seed.getJSONArray("news"), p[1])));
			case "GET events/2":
				return wrap("events", wrap("event", page(events, p[1])));
			case "POST ip_address/1": {
				JSONObject server = serverOf(in.getJSONObject("ip_address").getString("server"));
				JSONObject ip = new JSONObject().put("address", "198.51.100." + nextAddress++).put("access", "public");
				server.getJSONObject("ip_addresses").getJSONArray("ip_address").put(ip);
				return wrap("ip_address", new JSONObject(ip.toString()).put("server", server.getString("uuid")));
			}
			case "DELETE ip_address/2":
				for (int i = 0; i < servers.length(); i++) {
					JSONArray ips = servers.getJSONObject(i).getJSONObject("ip_addresses").getJSONArray("ip_address");
					JSONObject ip = find(ips, "address", p[1]);
					if (ip != null) {
						remove(ips, ip);
						return new JSONObject();
					}
				}
				throw new Answer(404, "No such IP address.");
		}
		throw new Answer(404, "No such call: " + method + " /" + String.join("/", p));
	}

	private JSONObject serverOf(String uuid) throws Answer {
		JSONObject server = find(servers, "uuid", uuid);
		if (server == null)
			throw new Answer(404, "Server " + uuid + " not found.");
		return server;
	}

	private JSONObject storageOf(String uuid) throws Answer {
		JSONObject storage = find(storages, "uuid", uuid);
		if (storage == null)
			throw new Answer(404, "Storage " + uuid + " not found.");
		return storage;
	}

	private JSONObject attachedTo(String storageUuid) throws JSONException {
		for (int i = 0; i < servers.length(); i++) {
			JSONObject server = servers.getJSONObject(i);
			if (find(devices(server), "storage", storageUuid) != null)
				return server;
		}
		return null;
	}

	private static JSONArray devices(JSONObject server) throws JSONException {
		return server.getJSONObject("storage_devices").getJSONArray("storage_device");
	}

	private JSONObject newStorage(String title, int size, String zone) throws JSONException {
		JSONObject storage = new JSONObject().put("uuid", UUID.randomUUID().toString()).put("title", title)
			.put("size", size).put("type", "normal").put("zone", zone);
		storages.put(storage);
		return storage;
	}

	private static String time() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	private void event(String type, JSONObject server) throws JSONException {
		JSONObject event = new JSONObject().put("type", type).put("server", server.getString("uuid")).put("time", time());
		JSONArray newest = new JSONArray().put(event);
		for (int i = 0; i < events.length(); i++)
			newest.put(events.get(i));
		events = newest;
	}

	private static JSONArray page(JSONArray all, String range) throws JSONException {
		String[] r = range.split(",");
		int from = Integer.parseInt(r[0]);
		int count = Integer.parseInt(r[1]);
		JSONArray page = new JSONArray();
		for (int i = from; i < all.length() && i < from + count; i++)
			page.put(all.get(i));
		return page;
	}

	private JSONObject createServer(JSONObject s) throws Exception {
		JSONArray devices = new JSONArray();
		JSONArray wanted = s.getJSONObject("storage_devices").getJSONArray("storage_device");
		for (int i = 0; i < wanted.length(); i++) {
			JSONObject w = wanted.getJSONObject(i);
			int size = w.getInt("size");
			if (w.getString("action").equals("clone")) {
				String source = w.getString("storage");
				JSONObject from = find(seed.getJSONArray("templates"), "uuid", source);
				if (from == null)
					from = find(seed.getJSONArray("favorites"), "uuid", source);
				if (from == null)
					from = storageOf(source);
				if (size < from.getInt("size"))
					throw new Answer(400, "A clone can't be smaller than its source.");
			}
			JSONObject storage = newStorage(w.getString("title"), size, s.getString("zone"));
			devices.put(new JSONObject().put("address", "virtio:" + i).put("storage", storage.getString("uuid")).put("type", "disk"));
		}
		String osType = "custom";
		JSONObject template = find(seed.getJSONArray("templates"), "uuid", wanted.getJSONObject(0).optString("storage"));
		if (template != null)
			osType = template.getString("os_type");
		JSONObject server = new JSONObject().put("uuid", UUID.randomUUID().toString())
			.put("title", s.getString("title")).put("hostname", s.getString("hostname")).put("state", "started")
			.put("core_number", s.getInt("core_number")).put("memory_amount", s.getInt("memory_amount"))
			.put("zone", s.getString("zone")).put("timezone", s.getString("timezone")).put("os_type", osType)
			.put("storage_devices", wrap("storage_device", devices))
			.put("ip_addresses", wrap("ip_address", new JSONArray()
				.put(new JSONObject().put("address", "198.51.100." + nextAddress++).put("access", "public"))
				.put(new JSONObject().put("address", "192.0.2." + nextAddress++).put("access", "private"))));
		servers.put(server);
		event("server_create", server);
		return server;
	}

	private JSONObject power(JSONObject server, String action) throws Exception {
		String state = server.getString("state");
		if (action.equals("start")) {
			if (!state.equals("stopped"))
				throw new Answer(400, "The server is not stopped.");
			server.put("state", "started");
			event("server_start", server);
		} else if (action.equals("stop")) {
			if (!state.equals("started"))
				throw new Answer(400, "The server is not started.");
			server.put("state", "stopped");
			event("server_stop", server);
		} else if (action.equals("restart")) {
			if (!state.equals("started"))
				throw new Answer(400, "The server is not started.");
			event("server_start", server);
		} else
			throw new Answer(404, "No such server action: " + action);
		return server;
	}

	private JSONObject attachOrDetach(JSONObject server, String action, JSONObject device) throws Exception {
		JSONArray devices = devices(server);
		if (action.equals("attach")) {
			String uuid = device.getString("storage");
			storageOf(uuid);
			if (attachedTo(uuid) != null)
				throw new Answer(400, "The storage is already attached.");
			int slot = 0;
			while (find(devices, "address", "virtio:" + slot) != null)
				slot++;
			devices.put(new JSONObject().put("address", "virtio:" + slot).put("storage", uuid).put("type", device.optString("type", "disk")));
		} else if (action.equals("detach")) {
			JSONObject attached = find(devices, "address", device.getString("address"));
			if (attached == null)
				throw new Answer(404, "No storage at " + device.getString("address") + ".");
			remove(devices, attached);
		} else
			throw new Answer(404, "No such storage action: " + action);
		return server;
	}

	/** A plain weekly chart of the asked size, one bar a day, as base64 PNG. */
	private static String chart(int width, int height, int seedValue) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(0x1565C0));
		for (int day = 0; day < 7; day++) {
			int bar = height * (1 + (day * 3 + seedValue) % 7) / 8;
			g.fillRect(day * width / 7 + 2, height - bar, width / 7 - 4, bar);
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return Base64.getEncoder().encodeToString(png.toByteArray());
	}
}
