package fr.zenrevan.nrjcore.player;

import fr.zenrevan.nrjcore.util.FileUtil;
import fr.zenrevan.nrjcore.util.RSLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/**
 * Local HTTP relay on 127.0.0.1 for old players: a request "GET /<original url>" is fetched and
 * its body copied back to the client, one thread per client.
 */
public class StreamProxy implements Runnable {

	private static final String TAG = StreamProxy.class.getName();

	private ServerSocket socket;
	private Thread thread;

	public void init() throws IOException
	{
		socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
	}

	public void start()
	{
		thread = new Thread(this, TAG);
		thread.start();
	}

	public int getPort()
	{
		return socket.getLocalPort();
	}

	/**
	 * Closing the server socket ends the accept loop; relays in progress end with their client.
	 */
	public void stop()
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			RSLog.w(TAG, e);
		}
	}

	@Override
	public void run()
	{
		while (!socket.isClosed())
		{
			try
			{
				final Socket client = socket.accept();
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						relay(client);
					}
				}, TAG).start();
			}
			catch (IOException e)
			{
				RSLog.v(TAG, "proxy stopped : " + e.getMessage());
			}
		}
	}

	private void relay(Socket client)
	{
		HttpURLConnection connection = null;
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
			// "GET /http://host/path HTTP/1.1": the original URL follows the first slash.
			String[] request = in.readLine().split(" ");
			String url = request[1].substring(1);
			RSLog.v(TAG, "relay " + url);

			connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream data = connection.getInputStream();
			OutputStream out = client.getOutputStream();
			String type = connection.getContentType();
			out.write(("HTTP/1.0 200 OK\r\n"
					+ (type != null ? "Content-Type: " + type + "\r\n" : "")
					+ "\r\n").getBytes());
			FileUtil.copyFile(data, out);
			out.flush();
		}
		catch (Exception e)
		{
			RSLog.w(TAG, "relay failed : " + e.getMessage());
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
			try
			{
				client.close();
			}
			catch (IOException e)
			{
				RSLog.w(TAG, e);
			}
		}
	}
}
