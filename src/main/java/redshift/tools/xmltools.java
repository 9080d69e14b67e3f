package redshift.tools;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Files of the app's files dir, their stored dates, and the XML read from them.
 */
public class xmltools
{
	private static final String TAG = "xmltools";
	private static final String DATES_PREFS = "redshift_xmltools_dates";

	/**
	 * @return the text of getFilesDir()/fileName, or null when it is missing or unreadable
	 */
	public static String ReadFile(String fileName, Context ctx)
	{
		File f = new File(ctx.getFilesDir(), fileName);
		if (!f.exists()) return null;
		try {
			return read(new FileInputStream(f));
		} catch (IOException e) {
			Log.w(TAG, "ReadFile " + fileName + ": " + e);
			return null;
		}
	}

	/**
	 * The saved copy in getFilesDir() first, else the asset of that name bundled with the app.
	 * @param language the device language (the bundled asset is the same for every language)
	 */
	public static String ReadFile(String fileName, String language, Context ctx)
	{
		String s = ReadFile(fileName, ctx);
		if (s != null) return s;
		try {
			return read(ctx.getAssets().open(fileName));
		} catch (IOException e) {
			Log.w(TAG, "ReadFile asset " + fileName + ": " + e);
			return null;
		}
	}

	/**
	 * Replaces getFilesDir()/fileName with data.
	 */
	public static void WriteFile(String fileName, String data, Context ctx)
	{
		try {
			FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), fileName));
			try {
				out.write(data.getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "WriteFile " + fileName + ": " + e);
		}
	}

	/**
	 * Appends the bytes to the file at this absolute path (null bytes: nothing is written).
	 */
	public static void WriteFile(String path, byte[] data)
	{
		if (data == null) return;
		try {
			FileOutputStream out = new FileOutputStream(path, true);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "WriteFile " + path + ": " + e);
		}
	}

	/**
	 * @return the date given to SetDateFromFile, else the file's modification time; null when
	 * getFilesDir()/fileName does not exist
	 */
	public static Date GetDateFromFile(String fileName, Context ctx)
	{
		File f = new File(ctx.getFilesDir(), fileName);
		if (!f.exists()) return null;
		long t = ctx.getSharedPreferences(DATES_PREFS, 0).getLong(fileName, -1);
		return new Date(t == -1 ? f.lastModified() : t);
	}

	public static void SetDateFromFile(String fileName, Context ctx, Date d)
	{
		ctx.getSharedPreferences(DATES_PREFS, 0).edit().putLong(fileName, d.getTime()).commit();
	}

	/**
	 * @return the content of the first &lt;name&gt; element (CDATA unwrapped), or "" when absent
	 */
	public static String getStrFromXML(String name, String xml)
	{
		if (xml == null) return "";
		Matcher m = Pattern.compile("<" + Pattern.quote(name) + "(\\s[^>]*)?>(.*?)</" + Pattern.quote(name) + ">", Pattern.DOTALL).matcher(xml);
		if (!m.find()) return "";
		String s = m.group(2).trim();
		if (s.startsWith("<![CDATA[") && s.endsWith("]]>")) s = s.substring(9, s.length() - 3);
		return s;
	}

	/**
	 * &lt;config date="..."&gt; with &lt;param name="k"&gt;v&lt;/param&gt; children: each child
	 * gives k -> v (its tag name when it has no name), the date gives "date_config".
	 * @return the values, empty when the text does not parse
	 */
	public static HashMap<String, String> parseConfig(String configXml)
	{
		HashMap<String, String> values = new HashMap<String, String>();
		try {
			Element root = parse(new ByteArrayInputStream(configXml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			if (root.hasAttribute("date")) values.put("date_config", root.getAttribute("date"));
			NodeList children = root.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				if (children.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
				Element e = (Element) children.item(i);
				String key = e.hasAttribute("name") ? e.getAttribute("name") : e.getTagName();
				values.put(key, e.getTextContent().trim());
			}
		} catch (Exception e) {
			Log.w(TAG, "parseConfig: " + e);
		}
		return values;
	}

	/**
	 * Builds one object of class cls per element at path ("root/child/..."; a single name is the
	 * root itself) of getFilesDir()/fileName. When the path does not match from the root, every
	 * element named like its last segment is taken. CDATA sections stay separate nodes.
	 * @return a modifiable list, or null when the file is missing or does not parse
	 */
	public static <T extends ParsableObject> List<T> getObjectFromXML(String fileName, Context ctx, String path, Class<T> cls)
	{
		File f = new File(ctx.getFilesDir(), fileName);
		if (!f.exists()) return null;
		try {
			Element root = parse(new FileInputStream(f)).getDocumentElement();
			String[] names = path.split("/");
			List<Element> found = new ArrayList<Element>();
			if (root.getTagName().equals(names[0])) {
				found.add(root);
				for (int i = 1; i < names.length; i++) {
					List<Element> next = new ArrayList<Element>();
					for (Element parent : found) {
						NodeList children = parent.getChildNodes();
						for (int j = 0; j < children.getLength(); j++) {
							Node n = children.item(j);
							if (n.getNodeType() == Node.ELEMENT_NODE && ((Element) n).getTagName().equals(names[i])) next.add((Element) n);
						}
					}
					found = next;
				}
			} else {
				NodeList all = root.getElementsByTagName(names[names.length - 1]);
				for (int i = 0; i < all.getLength(); i++) found.add((Element) all.item(i));
			}
			List<T> result = new ArrayList<T>();
			for (Element e : found) {
				T o = cls.newInstance();
				o.parse(e);
				result.add(o);
			}
			return result;
		} catch (Exception e) {
			Log.w(TAG, "getObjectFromXML " + fileName + ": " + e);
			return null;
		}
	}

	private static Document parse(InputStream in) throws Exception
	{
		try {
			// Not coalescing: the models read CDATA sections as their own nodes.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} finally {
			in.close();
		}
	}

	private static String read(InputStream in) throws IOException
	{
		return new String(webtools.readAll(in), StandardCharsets.UTF_8);
	}
}
