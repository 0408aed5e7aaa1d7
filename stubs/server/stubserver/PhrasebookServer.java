// Stand-in for the app's own server (http://phrasebook.example/ and http://suggestions.example/),
// which can't be had. It listens on 127.0.0.1:80, keeps its state in memory, seeded from
// stubs/server/data.xml, and answers the addresses the app calls: the content update, news, forum
// topics and their comments, votes, sign-in, images and suggestions.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PhrasebookServer {
	private static final String APP = "/developer2/phrasebook/app_movil/";
	private static final String IMAGES = "/developer2/phrasebook/imagenes/";
	private static HttpServer server;
	private static int failing;

	private final File folder;
	private final String secret;
	private final Element database;
	private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
	private final Map<String, String> keys = new HashMap<>();
	private final List<Map<String, Object>> enlaces = new ArrayList<>();
	private final Map<Object, Set<String>> votes = new HashMap<>();
	private final List<Map<String, Object>> suggestions = new ArrayList<>();

	/** Starts the server afresh from the data file. */
	public static synchronized void start(String data) throws Exception {
		stop();
		PhrasebookServer state = new PhrasebookServer(new File(data));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
		server.createContext("/", state::handle);
		server.start();
	}

	public static synchronized void stop() {
		failing = 0;
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** From now on every request gets this status, as a server in trouble would answer; 0 ends it. */
	public static void failWith(int status) {
		failing = status;
	}

	private PhrasebookServer(File data) throws Exception {
		folder = data.getParentFile();
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data).getDocumentElement();
		secret = root.getAttribute("secret");
		database = (Element) root.getElementsByTagName("database").item(0);
		for (Element user : elements(root, "user")) {
			users.put(user.getAttribute("email"), attributes(user));
		}
		for (Element enlace : elements(root, "enlace")) {
			Map<String, Object> row = attributes(enlace);
			row.put("recomendaciones", Integer.parseInt(enlace.getAttribute("recomendaciones")));
			enlaces.add(row);
		}
		for (Element suggestion : elements(root, "suggestion")) {
			Map<String, Object> row = attributes(suggestion);
			row.put("votes", Integer.parseInt(suggestion.getAttribute("votes")));
			List<Map<String, Object>> comments = new ArrayList<>();
			for (Element comment : elements(suggestion, "comment")) {
				comments.add(map("texto", comment.getTextContent(), "user", comment.getAttribute("user")));
			}
			row.put("comments", comments);
			row.put("voters", new HashMap<String, Integer>());
			suggestions.add(row);
		}
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
		// The user key and the request signature count only in a request body, never in the address
		params.keySet().removeAll(Arrays.asList("userKey", "md5_key", "fkey"));
		params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		try {
			if (failing != 0) {
				throw new Refused(failing, "unavailable");
			}
			if (path.startsWith(IMAGES)) {
				File image = new File(folder, "images/" + new File(path).getName());
				if (!image.isFile()) {
					throw new Refused(404, "no image");
				}
				type = "image/png";
				body = Files.readAllBytes(image.toPath());
			} else if (path.equals(APP + "actualizacion")) {
				type = "text/xml; charset=utf-8";
				body = update(params.get("fecha"));
			} else {
				body = route(path.substring(Math.min(path.length(), APP.length())), params).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Refused e) {
			status = e.status;
			body = json(map("error", e.getMessage())).getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			status = 500;
			body = json(map("error", String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String route(String path, Map<String, String> p) throws Exception {
		String[] parts = path.split("/");
		String last = parts[parts.length - 1];
		switch (parts.length > 1 ? parts[0] + "/" + parts[1] : path) {
		case "noticias/lista":
			return json(items(null, true, p.get("fecha")));
		case "temas/lista":
			return json(items(null, false, p.get("fecha")));
		case "noticias/comentarios":
			return json(items(p.get("enlace"), false, null));
		case "noticias/votar":
			return vote(p);
		case "temas/crear":
			return createTopic(p);
		case "usuarios/login":
			return login(p);
		case "sugerencias/lista":
			List<Map<String, Object>> list = new ArrayList<>();
			for (Map<String, Object> s : suggestions) {
				if (last.equals(s.get("idioma"))) {
					list.add(0, map("id", s.get("id"), "title", s.get("title"), "description", s.get("description"),
							"votes", s.get("votes"), "comments", ((List<?>) s.get("comments")).size()));
				}
			}
			return json(list);
		case "sugerencias/sugerencia":
			return suggestion(p, suggestion(last));
		case "sugerencias/vota":
			return voteSuggestion(p, suggestion(last));
		case "sugerencias/add_comentario":
			checkKey(p);
			List<Map<String, Object>> comments = cast(suggestion(last).get("comments"));
			comments.add(map("texto", p.get("text"), "user", "Anonymous"));
			return json(map("comments", comments.size()));
		case "sugerencias/add":
			checkKey(p);
			String id = String.valueOf(suggestions.size() + 1);
			Map<String, Object> added = map("id", id, "idioma", p.get("idioma"), "user", "Anonymous", "title", p.get("title"),
					"description", p.get("description"), "votes", 0, "comments", new ArrayList<Map<String, Object>>(), "voters", new HashMap<String, Integer>());
			suggestions.add(added);
			return id;
		default:
			throw new Refused(404, "no such address");
		}
	}

	/** The update document holding only the rows changed after fecha. */
	private byte[] update(String fecha) throws Exception {
		Element answer = (Element) database.cloneNode(true);
		String updated = "";
		for (Element row : elements((Element) answer.getElementsByTagName("rows").item(0), null)) {
			String changed = row.getAttribute("updated");
			if (changed.compareTo(updated) > 0) {
				updated = changed;
			}
			if (fecha != null && changed.compareTo(fecha) <= 0) {
				row.getParentNode().removeChild(row);
			}
		}
		answer.setAttribute("updated", updated);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(answer), new StreamResult(out));
		return out.toByteArray();
	}

	/** News (with a url) or topics (without), or the comments of one item, newest last. */
	private List<Map<String, Object>> items(String parent, boolean news, String fecha) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> enlace : enlaces) {
			boolean hasUrl = !"".equals(enlace.get("url"));
			boolean matches = parent != null ? parent.equals(enlace.get("enlace")) : enlace.get("enlace") == null && hasUrl == news;
			if (matches && (fecha == null || ((String) enlace.get("fecha_modificacion")).compareTo(fecha) > 0)) {
				list.add(view(enlace));
			}
		}
		return list;
	}

	private Map<String, Object> view(Map<String, Object> enlace) {
		Map<String, Object> user = userById(enlace.get("usuario"));
		int comentarios = 0;
		for (Map<String, Object> other : enlaces) {
			comentarios += enlace.get("id").equals(other.get("enlace")) ? 1 : 0;
		}
		Map<String, Object> view = new LinkedHashMap<>(enlace);
		view.put("comentarios", comentarios);
		view.put("nombre_usuario", user.get("name"));
		view.put("imagen_usuario", user.get("image"));
		return view;
	}

	private String vote(Map<String, String> p) throws Refused {
		String email = signedIn(p);
		Map<String, Object> enlace = enlace(p.get("enlace"));
		Set<String> voters = votes.computeIfAbsent(enlace.get("id"), id -> new HashSet<>());
		boolean votada = voters.add(email) || !voters.remove(email);
		enlace.put("recomendaciones", (Integer) enlace.get("recomendaciones") + (votada ? 1 : -1));
		return json(map("votada", votada ? 1 : 0, "recomendaciones", enlace.get("recomendaciones")));
	}

	private String createTopic(Map<String, String> p) throws Refused {
		Map<String, Object> user = users.get(signedIn(p));
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		int id = 0;
		for (Map<String, Object> enlace : enlaces) {
			id = Math.max(id, Integer.parseInt((String) enlace.get("id")));
		}
		Map<String, Object> topic = map("id", String.valueOf(id + 1), "usuario", user.get("id"), "fecha", now, "fecha_modificacion", now,
				"recomendaciones", 0, "titulo", "", "descripcion", p.get("comentario"), "url", "", "imagen", "");
		enlaces.add(topic);
		Map<String, Object> view = view(topic);
		return json(map("id", id + 1, "descripcion", view.get("descripcion"), "fecha", now, "usuario", user.get("id"),
				"imagen_usuario", view.get("imagen_usuario"), "nombre_usuario", view.get("nombre_usuario")));
	}

	/** Any e-mail with a non-empty password signs in; the key given is the one votes must bring. */
	private String login(Map<String, String> p) throws Refused {
		String email = p.get("email");
		if (email == null || !email.contains("@") || p.get("password") == null || p.get("password").isEmpty()) {
			throw new Refused(403, "wrong e-mail or password");
		}
		if (!users.containsKey(email)) {
			users.put(email, map("id", String.valueOf(users.size() + 1), "email", email, "name", email.substring(0, email.indexOf('@')),
					"image", "http://phrasebook.example" + IMAGES + "avatar3.png"));
		}
		keys.put(email, UUID.randomUUID().toString());
		return json(map("key", keys.get(email), "email", email));
	}

	private String signedIn(Map<String, String> p) throws Refused {
		String email = p.get("email");
		if (email == null || keys.get(email) == null || !keys.get(email).equals(p.get("key"))) {
			throw new Refused(403, "not signed in");
		}
		return email;
	}

	private String suggestion(Map<String, String> p, Map<String, Object> s) throws Exception {
		checkKey(p);
		Map<String, Integer> voters = cast(s.get("voters"));
		Integer vote = voters.get(p.get("userKey"));
		return json(map("id", s.get("id"), "title", s.get("title"), "user", s.get("user"), "description", s.get("description"),
				"votes", s.get("votes"), "user_vote", vote == null ? 0 : vote, "comments", s.get("comments")));
	}

	/** A vote counts 1 for the free version (type 1) and 20 for the paid one; a second vote takes it back. */
	private String voteSuggestion(Map<String, String> p, Map<String, Object> s) throws Exception {
		checkKey(p);
		Map<String, Integer> voters = cast(s.get("voters"));
		Integer vote = voters.remove(p.get("userKey"));
		if (vote == null) {
			vote = "2".equals(p.get("type")) ? 20 : 1;
			voters.put(p.get("userKey"), vote);
			s.put("votes", (Integer) s.get("votes") + vote);
		} else {
			s.put("votes", (Integer) s.get("votes") - vote);
		}
		return json(map("votes", s.get("votes"), "user_vote", voters.containsKey(p.get("userKey")) ? vote : 0));
	}

	/** The app signs each suggestions request: md5 of the time key's tail, the secret and its head. */
	private void checkKey(Map<String, String> p) throws Refused {
		String fkey = p.get("fkey");
		if (fkey == null || fkey.length() < 6 || !md5(fkey.substring(6) + secret + fkey.substring(0, 6)).equals(p.get("md5_key"))) {
			throw new Refused(403, "wrong key");
		}
	}

	private Map<String, Object> suggestion(String id) throws Refused {
		for (Map<String, Object> s : suggestions) {
			if (s.get("id").equals(id)) {
				return s;
			}
		}
		throw new Refused(404, "no such suggestion");
	}

	private Map<String, Object> enlace(String id) throws Refused {
		for (Map<String, Object> enlace : enlaces) {
			if (enlace.get("id").equals(id)) {
				return enlace;
			}
		}
		throw new Refused(404, "no such item");
	}

	private Map<String, Object> userById(Object id) {
		for (Map<String, Object> user : users.values()) {
			if (user.get("id").equals(id)) {
				return user;
			}
		}
		return map("name", "", "image", "");
	}

	private static String md5(String text) {
		try {
			String hex = new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))).toString(16);
			return "0".repeat(32 - hex.length()) + hex;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> form(String text) {
		Map<String, String> params = new HashMap<>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static List<Element> elements(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element && (name == null || name.equals(nodes.item(i).getNodeName()))) {
				list.add((Element) nodes.item(i));
			}
		}
		return list;
	}

	private static Map<String, Object> attributes(Element element) {
		Map<String, Object> map = new LinkedHashMap<>();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			map.put(attribute.getNodeName(), attribute.getNodeValue());
		}
		return map;
	}

	private static Map<String, Object> map(Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	private static <T> T cast(Object value) {
		return (T) value;
	}

	private static String json(Object value) {
		if (value instanceof Map) {
			StringBuilder out = new StringBuilder("{");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				if (!"voters".equals(entry.getKey())) {
					out.append(out.length() > 1 ? "," : "").append(json(entry.getKey())).append(':').append(json(entry.getValue()));
				}
			}
			return out.append('}').toString();
		}
		if (value instanceof List) {
			StringBuilder out = new StringBuilder("[");
			for (Object item : (List<?>) value) {
				out.append(out.length() > 1 ? "," : "").append(json(item));
			}
			return out.append(']').toString();
		}
		if (value == null || value instanceof Number) {
			return String.valueOf(value);
		}
		StringBuilder out = new StringBuilder("\"");
		for (char c : value.toString().toCharArray()) {
			out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return out.append('"').toString();
	}

	private static class Refused extends Exception {
		final int status;

		Refused(int status, String message) {
			super(message);
			this.status = status;
		}
	}
}
