package com.zenrevan.adshift.sdk.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;

class webtools
{
	private static String URL_ADSHIFT = "http://gen.banners.example/default.aspx";

	/**
	 * Get the User Agent - Mozilla/5.0 (Linux; U; Android %s) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17
	 * @return Returns the User Agent as a String
	 */
	private static String getUA()
	{
		StringBuffer buffer = new StringBuffer();

		String version = Build.VERSION.RELEASE;
		if ( version.length() > 0 )
		{
			buffer.append(version);
		}
		else {
			buffer.append("1.0");
		}
		buffer.append("; ");
		Locale l = Locale.getDefault();
		String language = l.getLanguage();
		if (language != null )
		{
			buffer.append(language.toLowerCase());
			String country = l.getCountry();
			if (country != null )
			{
				buffer.append("-");
				buffer.append(country.toLowerCase());
			}
		}
		else {
			buffer.append("en");
		}
		String model = Build.MODEL;
		if ( model.length() > 0 )
		{
			buffer.append("; ");
			buffer.append(model);
		}
		String id = Build.ID;
		if ( id.length() > 0  )
		{
			buffer.append(" Build/");
			buffer.append(id);
		}
		final String webkit = "Mozilla/5.0 (Linux; U; Android %s) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17";
		return String.format(webkit, buffer);
	}

	/**
	 * Download images from a given url
	 * @param strUrl Url of the image which needs to be downloaded
	 * @return A Bitmap or null depending on success of the download
	 */
	public static Bitmap getImageFromUrl( String strUrl )
	{
		Bitmap sortie = null;
		try
		{
			URL url = new URL(strUrl);
			URLConnection urlConn = url.openConnection();
			urlConn.setRequestProperty( "USER-AGENT", getUA() );
			urlConn.setRequestProperty("ACCEPT", "image/jpg, image/jpeg, image/gif, */*");
			InputStream is = urlConn.getInputStream();
			try {
				sortie = BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return sortie;
	}

	/**
	 * Download videos from an Ad
	 * @param ad Ad which needs the video to be downloaded
	 * @throws Exception Throws an Exception in case the download completely fails
	 */
	public static void DownloadVideo(Ad ad) throws Exception {
		Context mContext = ad.getContext();
		if(ad.directory.exists()) ad.directory.delete();
		
		if (mContext != null) {
			if (ad.videos == null || ad.videos.size() == 0) throw new Exception("Exception - Exception while downloading : Video is null or empty");
			
			try {
				ExternalLink video = ad.videos.get(0);
				if (ad.videos.size() > 1) {
					try {
						ConnectivityManager mConectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
						if (mConectivityManager.getActiveNetworkInfo().getType() != ConnectivityManager.TYPE_MOBILE) {
							for (ExternalLink e : ad.videos) if (e.name.toLowerCase().equals("hd")) video = e;
						}
					} catch (Exception e) {
					}
				}

				String url = video.external != null ? video.external : video.internal;
				URL tv = new URL(url);
				HttpURLConnection urlConnection = (HttpURLConnection) tv
						.openConnection();
				urlConnection.addRequestProperty("USER-AGENT", getUA());

				try {
					BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream());
					
					ad.directory.mkdirs();
					File downloadingMediaFile = new File(ad.directory, "ad.tmp");
					FileOutputStream out = new FileOutputStream(downloadingMediaFile);

					final byte[] buf = new byte[16384];
					try {
						for (int numread; (numread = bis.read(buf)) > 0;) out.write(buf, 0, numread);
					} finally {
						out.close();
					}
					bis.close();
					
					downloadingMediaFile.renameTo(new File(ad.directory, "video.mp4"));
					Runtime.getRuntime().exec("chmod 755 " + ad.directory.getAbsolutePath() + "/video.mp4");
				} finally {
					urlConnection.disconnect();
				}
			} catch (final IOException ioe) {
				ad.directory.delete();
				throw new Exception("Exception - " + ioe.getClass() + " : "
						+ ioe.getMessage());
			}
		}
	}

	/**
	 * Download the HTML5 Content of an Ad
	 * @param ad The Ad whose HTML5 Content needs to be downloaded
	 * @throws Exception Throws an Exception in case the download completely fails
	 */
	public static void DownloadHtmlContent(Ad ad) throws Exception {
		Context mContext = ad.getContext();
		if(ad.directory.exists()) ad.directory.delete();
		
		if (mContext != null) {
			if (ad.html5 == null || ad.html5.external == null && ad.html5.internal == null) throw new Exception("Exception - Exception while downloading : Url is null");
			
			try {
				ad.directory.mkdirs();
				final String url = ad.html5.external != null ? ad.html5.external : ad.html5.internal;
				URL tv = new URL(url);
				HttpURLConnection urlConnection = (HttpURLConnection) tv
						.openConnection();
				urlConnection.addRequestProperty("USER-AGENT", getUA());
				
				try {
					BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream());
					
					if (!tv.getHost().equals(urlConnection.getURL().getHost()))
					{
						if (ad.html5.external != null) ad.html5.external = urlConnection.getURL().toString();
						else ad.html5.internal = urlConnection.getURL().toString();
					}
					
					File downloadingMediaFile = new File(ad.directory, "ad.tmp");
					FileOutputStream out = new FileOutputStream(downloadingMediaFile);
					final byte[] buf = new byte[16384];
					
					int numread;
					byte[] entetebuf = new byte[4];
					try {
						if ((numread = bis.read(entetebuf)) > 0) out.write(entetebuf, 0, numread);
						while ((numread = bis.read(buf)) > 0) out.write(buf, 0, numread);
					} finally {
						out.close();
					}
					bis.close();
					urlConnection.disconnect();
					
					if (Arrays.equals(entetebuf, new byte[]{(byte)0x50, 0x4b, 0x3, 0x4}))
					{
						getZipFiles(mContext, downloadingMediaFile, ad.directory);
						ad.htmlContent = ReadFile(new File(ad.directory, "index.html"));
						ad.isPackage = true;
					}
					else
					{
						ad.htmlContent = ReadFile(downloadingMediaFile);
					}
				} finally {
					urlConnection.disconnect();
				}

			} catch (final IOException ioe) {
				ad.directory.delete();
				throw new Exception("Exception - " + ioe.getClass() + " : "
						+ ioe.getMessage());
			}
		}
	}

	/**
	 * Reads a file and returns its content as a String
	 * @param file The file to be read
	 * @return The content of the file in the form of a String
	 */
	public static String ReadFile(File file)
	{
		String data = null;

		if (file.exists()) {
			FileInputStream fIn = null;

			try {
				int length;
				byte[] dataBuffer = new byte[length = (int) file.length()];
				fIn = new FileInputStream(file);

				int totalLen = 0;
				int readLen;

				while (totalLen < dataBuffer.length
						&& (readLen = fIn.read(dataBuffer, totalLen,
								dataBuffer.length - totalLen)) >= 0) {
					totalLen += readLen;
				}
				data = new String(dataBuffer);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fIn != null)
						fIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return data;
	}

	/**
	 * Download an HTML file
	 * @param strURL The url of the HTML file to be downloaded
	 * @return The content of the downloaded file
	 */
	public static String Download(String strURL) {
		if (strURL == null) {
			return "Exception - Exception while downloading : Url is null";
		} else {
			try {
				HttpGet httpRequest = new HttpGet(strURL);
				httpRequest.setHeader("USER-AGENT", getUA());

				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 5000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				int timeoutSocket = 5000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpResponse response = httpclient.execute(httpRequest);
				HttpEntity entity = response.getEntity();

				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
						entity);
				InputStream is = bufHttpEntity.getContent();
				BufferedInputStream bis = new BufferedInputStream(is);
				ByteArrayBuffer baf = new ByteArrayBuffer(255);
				int current = 0;
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
				return new String(baf.toByteArray());
			} catch (final IOException e) {
				return "Exception - " + e.getClass() + " : " + e.getMessage();
			}
		}
	}

	/**
	 * Generate the URL that needs to be queried
	 * @param ad 
	 * @return The URL that needs to be queried
	 */
	public static String getUrl(Ad ad){
			String request = URL_ADSHIFT;
			String params="key="+ad.getCle()+"&id_session="+ad.getImei()+"&ua="+URLEncoder.encode(getUA());

			if (ad.getLayoutParams() != null) {
				int width = ad.getLayoutParams().width;
				int height = ad.getLayoutParams().height;
			}
			final int width, height;
			if (ad.getLayoutParams() != null
					&& ad.getLayoutParams().width != LayoutParams.FILL_PARENT
					&& ad.getLayoutParams().width != LayoutParams.WRAP_CONTENT)
				width = ad.getLayoutParams().width;
			else if (ad.getParent() != null)
				width = ((View) ad.getParent()).getMeasuredWidth();
			else
				width = ad.display.getWidth();

			if (ad.getLayoutParams() != null
					&& ad.getLayoutParams().height != LayoutParams.FILL_PARENT
					&& ad.getLayoutParams().height != LayoutParams.WRAP_CONTENT)
				height = ad.getLayoutParams().height;
			else if (ad.getParent() != null)
				height = ((View) ad.getParent()).getMeasuredHeight();
			else
				height = ad.display.getHeight();

			if (width > 0)
				params = params + "&w=" + width;
			if (height > 0)
				params = params + "&h=" + height;
			
			params=params+"&format=xml&sous_cle="+ad.getSousCle();
			
			if (ad.latitude!=0 && ad.longitude !=0)
			{
				params=params+"&lat="+ad.latitude+"&lon="+ad.longitude;
			}
			
			params=params+"&sdk="+Informations.versionCode;
			params=params+"&apiv="+Informations.apiVersion;
			return request + "?" + params;
	}

	/**
	 * Extract a zip file
	 * @param mContext Context of the Application
	 * @param src The file to be extracted
	 * @param dir The directory in which the file is be extracted
	 * @throws Exception Throws an Exception in case the file does not exist, or if it is not possible to read it, or if the file cannot be written into the given directory
	 */
	public static void getZipFiles(Context mContext, File src, File dir) throws Exception
	{
		String destinationname = dir.getAbsolutePath() + "/";
		byte[] buf = new byte[1024]; 
		ZipInputStream zipinputstream = null; 
		ZipEntry zipentry; 
		zipinputstream = new ZipInputStream(new FileInputStream(src)); 
		try {

		zipentry = zipinputstream.getNextEntry(); 
		while (zipentry != null) { 
			//for each entry to be extracted
			String entryName = zipentry.getName(); 
			File newFile = new File(destinationname + entryName);

			// skip entries that would be extracted outside of the destination directory
			if (!newFile.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
				zipentry = zipinputstream.getNextEntry();
				continue;
			}
			
			String directory = newFile.getParent(); 

			File newDir = new File(directory);
			if (!newDir.exists()) newDir.mkdirs();
			
			if(zipentry.isDirectory()) { 
				newFile.mkdirs();
				zipentry = zipinputstream.getNextEntry();
				continue;
			} 


			FileOutputStream fileoutputstream = new FileOutputStream( 
					destinationname+entryName, false); 
			try {
			int n;
			while ((n = zipinputstream.read(buf, 0, 1024)) > -1) 
				fileoutputstream.write(buf, 0, n); 

			} finally {
			fileoutputstream.close(); 
			}
			zipinputstream.closeEntry(); 
			zipentry = zipinputstream.getNextEntry(); 
		} 
		} finally {
		zipinputstream.close(); 
		}
	}  
}
