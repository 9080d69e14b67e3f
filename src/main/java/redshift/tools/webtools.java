package redshift.tools;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import fr.zenrevan.nrjcore.util.FileUtil;

/**
 * HTTP helpers and the encoding of the CAM exchanges.
 * String downloads never throw and never return null: a failure gives a text starting with
 * "Exception".
 */
public class webtools
{
	private static final String TAG = "webtools";
	private static final int TIMEOUT = 10 * 1000;

	/**
	 * AES/CBC/PKCS5Padding with key MD5(KEY) and iv MD5(IV), UTF-8 text, output in the URL-safe
	 * Base64 alphabet with padding, so it can go unescaped into a form body.
	 */
	public static String Base64encode(String text, String KEY, String IV)
	{
		try {
			byte[] out = cipher(Cipher.ENCRYPT_MODE, KEY, IV).doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getUrlEncoder().encodeToString(out);
		} catch (Exception e) {
			Log.w(TAG, "Base64encode: " + e);
			return "ERROR";
		}
	}

	/**
	 * Reverse of Base64encode. Whitespace is ignored and both Base64 alphabets are accepted.
	 * Any failure returns the constant "ERROR" (Cam compares it by reference).
	 */
	public static String Base64decode(String text, String KEY, String IV)
	{
		try {
			String clean = text.replaceAll("\\s", "").replace('+', '-').replace('/', '_');
			byte[] in = Base64.getUrlDecoder().decode(clean);
			return new String(cipher(Cipher.DECRYPT_MODE, KEY, IV).doFinal(in), StandardCharsets.UTF_8);
		} catch (Exception e) {
			Log.w(TAG, "Base64decode: " + e);
			return "ERROR";
		}
	}

	private static Cipher cipher(int mode, String KEY, String IV) throws Exception
	{
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] key = md5.digest(KEY.getBytes(StandardCharsets.UTF_8));
		byte[] iv = md5.digest(IV.getBytes(StandardCharsets.UTF_8));
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return c;
	}

	public static String Download(String url)
	{
		return Download(url, "GET", null, false);
	}

	public static String Download(String url, String method, String data)
	{
		return Download(url, method, data, false);
	}

	/**
	 * @param data form body (application/x-www-form-urlencoded, sent as given); for GET it is
	 * appended as the query
	 * @param compress asks for a gzip answer and unzips it
	 */
	public static String Download(String url, String method, String data, boolean compress)
	{
		try {
			return new String(request(url, method, data, compress), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return exception(url, e);
		}
	}

	/**
	 * POST of the parameters, form-url-encoded in UTF-8.
	 */
	public static String Download(String url, Hashtable<String, String> params)
	{
		return Download(url, "POST", params);
	}

	public static String Download(String url, String method, Hashtable<String, String> params)
	{
		return Download(url, method, encode(params), false);
	}

	public static String DownloadWithEncoding(String url, String charsetName)
	{
		try {
			return new String(request(url, "GET", null, false), charsetName);
		} catch (Exception e) {
			return exception(url, e);
		}
	}

	/**
	 * Sends the request on its own thread and ignores the answer.
	 */
	public static void Fire(final String url, final String data)
	{
		new Thread(new Runnable() {
			public void run() {
				try {
					request(url, (data == null || data.length() == 0) ? "GET" : "POST", data, false);
				} catch (Exception e) {
					Log.w(TAG, "Fire " + url + ": " + e);
				}
			}
		}).start();
	}

	/**
	 * The last path segment of the url, with every character other than letters, digits, '.',
	 * '-' and '_' replaced by '_', to name its cache file.
	 */
	public static String getFileName(String url)
	{
		String name = url.substring(url.lastIndexOf('/') + 1);
		if (name.length() == 0) name = url;
		return name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/**
	 * Saves the body of a GET into getFilesDir()/fileName.
	 * @param listener not read (callers pass null)
	 * @param compress asks for a gzip answer and unzips it
	 * @return true when the file was written
	 */
	public static boolean downloadCacheFile(String url, String fileName, Context ctx, Object listener, boolean compress) throws IOException
	{
		byte[] body = request(url, "GET", null, compress);
		File tmp = new File(ctx.getFilesDir(), fileName + ".tmp");
		OutputStream out = new FileOutputStream(tmp);
		try {
			out.write(body);
		} finally {
			out.close();
		}
		return tmp.renameTo(new File(ctx.getFilesDir(), fileName));
	}

	private static byte[] request(String url, String method, String data, boolean compress) throws IOException
	{
		boolean post = "POST".equalsIgnoreCase(method);
		if (!post && data != null && data.length() > 0) url += (url.contains("?") ? "&" : "?") + data;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod(post ? "POST" : "GET");
			if (compress) conn.setRequestProperty("Accept-Encoding", "gzip");
			if (post) {
				byte[] body = (data == null ? "" : data).getBytes(StandardCharsets.UTF_8);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
			byte[] body = readAll(conn.getInputStream());
			if (compress && body.length > 1 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b) {
				body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
			}
			return body;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * The whole stream, which is closed.
	 */
	static byte[] readAll(InputStream in) throws IOException
	{
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			FileUtil.copyFile(in, bos);
			return bos.toByteArray();
		} finally {
			in.close();
		}
	}

	private static String encode(Hashtable<String, String> params)
	{
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0) sb.append('&');
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
		}
		return sb.toString();
	}

	private static String exception(String url, Exception e)
	{
		Log.w(TAG, "Download " + url + ": " + e);
		return "Exception - " + e.getClass().getName() + " : " + e.getMessage();
	}
}
