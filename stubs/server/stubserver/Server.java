// Stand-in for the servers the app names (the CAM server, the content API and files, the radio
// streams, the ad server), for tests and the start; not the vendors' code.
//
// One HTTP server on port 80 of the address that "api.service.example" resolves to (the JVM gets a
// hosts file mapping every host name of the app to it). A request goes by its Host header:
//
// - http://api.service.example/api.ashx (POST id, mid, iv, data[, zip=1]): the CAM server. data is
//   decoded with webtools.Base64decode(data, KEY, iv), KEY being the string cam_application_key of
//   src/main/res/values/strings.xml. The answer, encoded with webtools.Base64encode(xml, KEY, iv) and
//   gzipped when zip=1, holds for an OPEN a new session id, the client address and
//   <data>/config.xml and <data>/notifications.xml (its <notification> elements) when there is
//   one, then one ack per action and event of the request, in order:
//   WEBREQUEST -> status="success" with the content of the file chosen below in <data>/wr/, or
//   status="fail" when none fits; CLOSE, events, exceptions, navigation, push registrations and
//   everything else -> status="success".
//   The web request name is <name> of the config key id_wr_<name> whose value is the request's id.
//   The file is <data>/wr/<name>.<ext> or <data>/wr/<name>_<v1>_<v2>...<ext>, each vi being a
//   parameter value of the request; the fitting file with the most parts wins.
// - any other host: GET or POST http://<host>/<path> serves <data>/<host>/<path>. When that is a
//   folder, the file served from it is the one whose name (up to its first '.') is made of parts
//   joined by '_' that are each a parameter name or value of the request (query string and form
//   body), the fitting file with the most parts winning: e.g. cmd=list&idcd=270&... -> list_270.json.
//   A file asked for with the header Icy-MetaData: 1 is sent as an endless ICY stream (icy-metaint
//   8192, icy-br 64) whose first metadata block is StreamTitle='<first line of <file>.title>'.
//   Anything else is 404, except on gen.banners.example (the ad server), which answers empty.
// - http://<host>/getcontenu.ashx?url=<picture>[&w=..][&h=..] (url_getcontenu, the picture server):
//   the picture that url names, read as above (a path is on <host>), scaled to w x h (one of them
//   alone keeps the proportions) and sent as PNG; 404 when there is none.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import redshift.tools.webtools;

public class Server implements HttpHandler
{
	public static final String CAM_HOST = "api.service.example";
	public static final String AD_HOST = "gen.banners.example";

	private static final Pattern KEY = Pattern.compile("<string name=\"cam_application_key\">(.*?)</string>", Pattern.DOTALL);
	private static final Pattern WR_ID = Pattern.compile("<param name=\"id_wr_(\\w+)\">(?:<!\\[CDATA\\[)?\\s*(\\d+)");
	/** A CDATA section (skipped) or a tag that gets an ack. */
	private static final Pattern TAG = Pattern.compile("<!\\[CDATA\\[.*?\\]\\]>|<(action|event|exception|nav)\\b([^>]*?)/?>", Pattern.DOTALL);
	private static final Pattern ATTR = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static final Pattern PARAM = Pattern.compile("<param name=\"([^\"]*)\"\\s*(?:/>|>(?:<!\\[CDATA\\[(.*?)\\]\\]>)?</param>)", Pattern.DOTALL);
	private static final Pattern SESSION = Pattern.compile("<id session=\"([^\"]*)\"");
	private static final int META_INT = 8192;

	private static Server running;
	private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private final File data;
	private final String key;
	private final HttpServer http;
	private final ExecutorService pool;

	private Server(File data) throws IOException
	{
		this.data = data;
		String strings = read(new File("src/main/res/values/strings.xml"));
		Matcher m = KEY.matcher(strings);
		if (!m.find()) throw new IOException("no cam_application_key in strings.xml");
		key = m.group(1).trim();
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		});
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(CAM_HOST), 80), 0);
		http.createContext("/", this);
		http.setExecutor(pool);
		http.start();
	}

	/** Starts the server on the data folder, the previous one stopped; clears requests(). */
	public static synchronized void start(File dataDir) throws IOException
	{
		stop();
		requests.clear();
		running = new Server(dataDir);
	}

	public static synchronized void stop()
	{
		if (running != null) {
			running.http.stop(0);
			running.pool.shutdownNow();
			running = null;
		}
	}

	/**
	 * Every request so far: for the CAM server the decoded XML, for the others
	 * "METHOD http://host/path?query" and " body" when there is one.
	 */
	public static List<String> requests()
	{
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	public void handle(HttpExchange ex) throws IOException
	{
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? CAM_HOST : host.replaceFirst(":\\d+$", "").toLowerCase();
			String path = ex.getRequestURI().getRawPath();
			String query = ex.getRequestURI().getRawQuery();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> params = form(query);
			params.putAll(form(body));
			if (host.equals(CAM_HOST) && path.equalsIgnoreCase("/api.ashx")) {
				cam(ex, params);
				return;
			}
			requests.add(ex.getRequestMethod() + " http://" + host + path + (query != null ? "?" + query : "") + (body.length() > 0 ? " " + body : ""));
			if (path.equalsIgnoreCase("/getcontenu.ashx")) {
				picture(ex, host, params);
				return;
			}
			File file = path.contains("..") ? null : new File(new File(data, host), URLDecoder.decode(path, "UTF-8"));
			if (file != null && file.isDirectory()) {
				Set<String> words = new HashSet<String>(params.keySet());
				words.addAll(params.values());
				file = pick(file, "", words);
			}
			if (file != null && file.isFile()) {
				if ("1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData")))
					icy(ex, file);
				else
					send(ex, 200, Files.readAllBytes(file.toPath()));
			} else {
				send(ex, host.equals(AD_HOST) ? 200 : 404, host.equals(AD_HOST) ? new byte[0] : "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			// the client went away (a stream stopped)
		} finally {
			ex.close();
		}
	}

	private void cam(HttpExchange ex, Map<String, String> params) throws IOException
	{
		String iv = params.get("iv");
		String xml = params.get("data") == null || iv == null ? "ERROR" : webtools.Base64decode(params.get("data"), key, iv);
		requests.add(xml);
		if (xml.equals("ERROR")) {
			send(ex, 400, "Exception: data not readable".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String config = new File(data, "config.xml").isFile() ? read(new File(data, "config.xml")).trim() : "";
		StringBuilder out = new StringBuilder("<CrossApplicationManager v=\"2.0\">\n");
		Matcher session = SESSION.matcher(xml);
		String sid = session.find() ? session.group(1) : "";
		if (xml.contains("<action name=\"OPEN\"")) {
			sid = UUID.randomUUID().toString().replace("-", "");
			out.append("<sessionID>").append(sid).append("</sessionID>\n");
			out.append("<clientIP>").append(ex.getRemoteAddress().getAddress().getHostAddress()).append("</clientIP>\n");
			if (config.startsWith("<config "))
				out.append(config).append('\n');
			if (new File(data, "notifications.xml").isFile())
				out.append(read(new File(data, "notifications.xml")).trim()).append('\n');
		}
		Matcher tag = TAG.matcher(xml);
		while (tag.find()) {
			if (tag.group(1) == null)
				continue;
			Map<String, String> attrs = new LinkedHashMap<String, String>();
			Matcher a = ATTR.matcher(tag.group(2));
			while (a.find())
				attrs.put(a.group(1), a.group(2));
			String name = attrs.get("name");
			if (tag.group(1).equals("action") && "WEBREQUEST".equals(name)) {
				int end = xml.indexOf("</action>", tag.end());
				out.append(webRequest(config, attrs, end < 0 ? "" : xml.substring(tag.end(), end)));
			} else if (tag.group(1).equals("action") && "CLOSE".equals(name)) {
				out.append("<action name=\"CLOSE\" sessionid=\"").append(attrs.containsKey("sessionid") ? attrs.get("sessionid") : sid).append("\" status=\"success\"/>");
			} else if (tag.group(1).equals("action")) {
				out.append("<action name=\"").append(name).append('"').append(attrs.containsKey("id") ? " id=\"" + attrs.get("id") + "\"" : "").append(" status=\"success\"/>");
			} else {
				out.append('<').append(tag.group(1)).append(attrs.containsKey("id") ? " id=\"" + attrs.get("id") + "\"" : "").append(" status=\"success\"/>");
			}
			out.append('\n');
		}
		out.append("</CrossApplicationManager>");
		byte[] answer = webtools.Base64encode(out.toString(), key, iv).getBytes(StandardCharsets.UTF_8);
		if ("1".equals(params.get("zip"))) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(bos);
			gz.write(answer);
			gz.close();
			answer = bos.toByteArray();
		}
		send(ex, 200, answer);
	}

	/** The picture that the url parameter names, scaled to w and h, as PNG; 404 when there is none. */
	private void picture(HttpExchange ex, String host, Map<String, String> params) throws IOException
	{
		URL url = new URL(new URL("http://" + host + "/"), params.getOrDefault("url", ""));
		File file = new File(new File(data, url.getHost()), url.getPath());
		BufferedImage image = url.getPath().contains("..") || !file.isFile() ? null : ImageIO.read(file);
		if (image == null) {
			send(ex, 404, "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		int w = params.containsKey("w") ? Integer.parseInt(params.get("w")) : 0;
		int h = params.containsKey("h") ? Integer.parseInt(params.get("h")) : 0;
		if (w > 0 || h > 0) {
			w = w > 0 ? w : image.getWidth() * h / image.getHeight();
			h = h > 0 ? h : image.getHeight() * w / image.getWidth();
			BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = scaled.createGraphics();
			g.drawImage(image, 0, 0, w, h, null);
			g.dispose();
			image = scaled;
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(ex, 200, png.toByteArray());
	}

	/** The ack of one WEBREQUEST action, its content read from the file of data/wr/ that fits. */
	private String webRequest(String config, Map<String, String> attrs, String inner) throws IOException
	{
		String id = attrs.get("id");
		String name = null;
		Matcher m = WR_ID.matcher(config);
		while (m.find())
			if (m.group(2).equals(id))
				name = m.group(1);
		Set<String> values = new HashSet<String>();
		Matcher p = PARAM.matcher(inner);
		while (p.find())
			values.add(p.group(2) == null ? "" : p.group(2));
		File file = name == null ? null : pick(new File(data, "wr"), name, values);
		String head = "<action name=\"WEBREQUEST\" id=\"" + id + "\" userstate=\"" + attrs.get("userstate") + "\"";
		if (file == null)
			return head + " status=\"fail\"/>";
		String content = read(file).replace("<![CDATA[", "##open#CDATA##").replace("]]>", "##close#CDATA##");
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(file.lastModified()));
		String delimiter = attrs.get("delimiter");
		return head + " status=\"success\" date=\"" + date + "\"><![CDATA[" + delimiter + content + delimiter + "]]></action>";
	}

	/**
	 * The file of dir named prefix (when not empty) then parts joined by '_' (up to its first '.'),
	 * every part being one of words; the one with the most parts, or null.
	 */
	private static File pick(File dir, String prefix, Set<String> words)
	{
		File best = null;
		int bestParts = -1;
		File[] files = dir.listFiles();
		if (files == null)
			return null;
		for (File f : files) {
			String base = f.getName().split("\\.", 2)[0];
			if (!f.isFile() || base.length() == 0)
				continue;
			if (prefix.length() > 0) {
				if (!base.equals(prefix) && !base.startsWith(prefix + "_"))
					continue;
				base = base.substring(prefix.length());
				base = base.startsWith("_") ? base.substring(1) : base;
			}
			String[] parts = base.length() == 0 ? new String[0] : base.split("_");
			boolean fits = true;
			for (String part : parts)
				fits &= words.contains(part);
			if (fits && parts.length > bestParts) {
				best = f;
				bestParts = parts.length;
			}
		}
		return best;
	}

	/** Sends file over and over with ICY metadata until the client or the server stops. */
	private void icy(HttpExchange ex, File file) throws IOException
	{
		byte[] audio = Files.readAllBytes(file.toPath());
		File titleFile = new File(file.getPath() + ".title");
		String title = titleFile.isFile() ? read(titleFile).split("\n")[0].trim() : file.getName();
		byte[] meta = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
		byte[] block = new byte[1 + (meta.length + 15) / 16 * 16];
		block[0] = (byte) (block.length / 16);
		System.arraycopy(meta, 0, block, 1, meta.length);
		ex.getResponseHeaders().set("Content-Type", "audio/aacp");
		ex.getResponseHeaders().set("icy-metaint", String.valueOf(META_INT));
		ex.getResponseHeaders().set("icy-br", "64");
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		byte[] chunk = new byte[META_INT];
		int pos = 0;
		while (audio.length > 0 && !Thread.currentThread().isInterrupted()) {
			for (int n = 0; n < META_INT; n++, pos = (pos + 1) % audio.length)
				chunk[n] = audio[pos];
			out.write(chunk);
			out.write(block);
			block = new byte[1];
			out.flush();
		}
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException
	{
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			ex.getResponseBody().write(body);
	}

	/** name=value pairs of a query string or form body, URL-decoded. */
	private static Map<String, String> form(String text) throws IOException
	{
		Map<String, String> map = new HashMap<String, String>();
		if (text == null || text.length() == 0)
			return map;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	private static String read(File f) throws IOException
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
