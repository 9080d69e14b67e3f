/*
 * Sends form fields as a multipart/form-data POST over a raw socket and returns the response body
 * as a string, updating a progress dialog while the body is written. postSocket parses the URL,
 * adds its path as a field, encodes the fields with writeContent, and writes a hand-built header
 * followed by the body. It then reads response headers up to the blank line to learn
 * Content-Length and reads that many bytes of body. Errors are returned as a string starting with
 * "Exception : " rather than thrown.
 */
package redshift.tools;

import android.app.ProgressDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Map;
import java.util.Set;

public class HttpRequest {

	private static final String boundary = "------klQs877854q--";

	private static final String header =
	"POST %s HTTP/1.1\n" +
	"Host: %s\n" +
	"Accept: text/xml,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5\n" +
	"Accept-Language: en-us,en;q=0.5\n" +
	"Accept-Encoding: identity\n" +
	"Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\n" +
	"Keep-Alive: 300\n" +
	"Connection: keep-alive\n" +
	"Content-Type: multipart/form-data; boundary=" + boundary + "\n" +
	"Content-Length: %s\n" +
	"\n";

	private static final String newLine = "\r\n";

	public static String postSocket(String sUrl, Map<String, String> params,ProgressDialog task){
		String response;
		URL url = null;
		try {
			url = new URL(sUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			response = "Exception : "+e.getMessage();
			return response;
		}
		
		// This adds an entry to the caller's map, so the path is also sent as a form field.
		params.put("Path", url.getPath());
		Socket client = null;
		OutputStream out = null;
		BufferedReader in = null;

		try {
			task.setProgress(0);
			byte[] content = (writeContent(params) + newLine + newLine).getBytes();
			int contentLength = content.length;

			// Port 80 is used whatever the URL's port or scheme.
			client = new Socket(url.getHost(), 80);
			client.setKeepAlive(false);
			out = client.getOutputStream();
			out.write(String.format(header, url.getPath(), url.getHost(), contentLength + "").getBytes());
			in = new BufferedReader(new InputStreamReader(client.getInputStream()));

			// send the body in about 100 chunks to report progress
			int step = contentLength/100;
			// For 1050 bytes, step is 10 and there are 101 writes, the last one carrying 50 bytes.
			// For 40 bytes, step is 0, so the first 100 writes are empty and the last one sends
			// all 40.
			int numStep = (contentLength % 100)==0?100:101;
			int tobeWritten = step;

			for (int i = 0; i < numStep; i++) {
				if (i == numStep - 1) {
					tobeWritten = contentLength - i * step;
				}
				out.write(content, i * step, tobeWritten);
				task.setProgress(i);
			}

			out.flush();
			String line;
			int contentlength = 0;
			while ((line = in.readLine()) != null) {
				if (line.toLowerCase().contains("content-length")) {
					// "Content-Length: 512" splits on the space to give "512". Without this
					// header, the length stays 0 and no body is read.
					contentlength = Integer.parseInt(line.split(" ")[1]);
				}
				if (line.equals(""))
					break;
			}
			StringBuffer buf = new StringBuffer();
			int c;
			for (int i = 0; i < contentlength && (c = in.read()) != -1; ) {
				buf.append((char) c);
				if (!Character.isHighSurrogate((char) c)) {
					// Counts the bytes each character takes in the default charset, to match
					// Content-Length. A high surrogate waits until its low surrogate arrives, and
					// then the pair is counted together.
					i += buf.substring(Character.isLowSurrogate((char) c) && buf.length() > 1 ? buf.length() - 2 : buf.length() - 1).getBytes().length;
				}
			}
			response = buf.toString();
		} catch (Exception e) {
			response = "Exception : "+e.getMessage();
		} finally{
			if(out!=null){try {out.close();} catch (Exception e) {}}
			if(in!=null){try {in.close();} catch (Exception e) {}}
			if(client!=null){try {client.close();} catch (Exception e) {}}
		}
		task.setProgress(100);
		task.dismiss();
		return response;
	}

	/**
	 * Each field becomes one part introduced by the boundary, in the map's iteration order. A
	 * closing boundary ends the body.
	 */
	private static String writeContent(Map<String, String> params) {
		StringBuffer buf = new StringBuffer();
		Set<String> keys = params.keySet();
		for (String key : keys) {
			String val = params.get(key);
			buf.append("--").append(boundary).append(newLine);
			buf.append("Content-Disposition: form-data; name=\"").append(key).append("\"").append(newLine);
			buf.append(newLine);
			buf.append(val).append(newLine);
		}
		buf.append("--").append(boundary).append("--").append(newLine);
		return buf.toString();
	}
}
