/*
 * Static helpers for copying streams and reading files in the app's private storage.
 */
package fr.zenrevan.nrjcore.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import redshift.tools.webtools;

public class FileUtil {

	/**
	 * Copies in 16 KB chunks until read returns -1; neither stream is closed here.
	 */
	public static void copyFile(InputStream in, OutputStream out) throws IOException
	{
		final int DEFAULT_BUFFER_SIZE = 16384;
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

		while (true)
		{
			int count = in.read(buffer);
			if (count == -1)
				break;
			out.write(buffer, 0, count);
		}
	}

	/**
	 * Returns null when the file does not exist and an empty string for an empty file. If reading
	 * fails, it returns whatever text was read before the error. Decoding uses the platform
	 * default charset.
	 */
	public static String readFile(File file)
	{
		String buffer = null;

		if (file.exists())
		{
			FileInputStream fIn = null;
			InputStreamReader isr = null;

			try
			{
				char[] inputBuffer = new char[16384];
				fIn = new FileInputStream(file);
				isr = new InputStreamReader(fIn);
				buffer = "";
				int count;
				while ((count = isr.read(inputBuffer)) > 0)
				{
					buffer += new String(inputBuffer, 0, count);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					if (isr != null)
						isr.close();
					if (fIn != null)
						fIn.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return buffer;
	}

	/**
	 * Only builds a path: prefix plus the name webtools.getFileName gives for url, under the app's
	 * files directory.
	 */
	public static File getFile(Context context, String url, String prefix)
	{
		String fileName = webtools.getFileName(url);
		File file = new File(context.getFilesDir(), prefix + fileName);

		return file;
	}
}
