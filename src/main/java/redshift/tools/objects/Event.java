/*
 * Tracks a timed, counted event and stores it as serialized records in a file. A constructor or
 * start sets the start time, hit counts repeats, stop fixes the end once, and getEventStr reports
 * age and duration in seconds. writeEvent adds one record per call, and readEvents returns the
 * records it can decode, in order.
 */
package redshift.tools.objects;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import redshift.tools.Cam;
import redshift.tools.xmltools;

public class Event implements Serializable
{
	private static final long serialVersionUID = 2120213674362121142L;

	public Cam.Status status;

	private Date dateStart = new Date(0);
	private Date dateStop = null;
	private String cle = "";
	/**
	 * Starts at 1, so a new event counts its own creation as the first hit.
	 */
	protected int comteurHit = 1;
	protected int id;

	public Event(int id)
	{
		this.id = id;
		this.dateStart = new Date();
	}
	
	public Event(int id, String cle)
	{
		this.id = id;
		this.dateStart = new Date();
		this.cle = cle;
	}

	public Event(int id, Date dateStart, Date dateStop, String cle, int comteurHit)
	{
		this.id = id;
		this.dateStart = dateStart;
		this.dateStop = dateStop;
		this.cle = cle;
		this.comteurHit = comteurHit;
	}
	
	public void start()
	{
		this.dateStart = new Date();
	}
	
	public void stop()
	{
		// Only the first stop counts; later calls keep the original end time.
		if (this.dateStop == null) this.dateStop = new Date();
	}
	
	public void hit()
	{
		this.comteurHit++;
	}
	
	public void setKey(String key)
	{
		this.cle = key;
	}
	
	public void setHit(int hit)
	{
		this.comteurHit = hit;
	}
	
	public int getId()
	{
		return this.id;
	}
	
	public String getEventStr() {
		String xml = "<event id=\"" + this.id + "\" ";
		xml += "time=\"" + ((new Date().getTime() - this.dateStart.getTime()) / 1000) + "\" ";
		if (this.dateStop != null) {
			// Duration from start to stop: started at 0 ms and stopped at 42,900 ms gives
			// delai="42".
			xml += "delai=\"" + ((this.dateStop.getTime() - this.dateStart.getTime()) / 1000) + "\" ";
		}
		xml += "hit=\"" + this.comteurHit + "\" ";
		xml += ">";
		if (this.cle != null && !this.cle.isEmpty()) {
			xml += "<cle><![CDATA[" + this.cle + "]]></cle>";
		}
		xml += "</event>";
		return xml;
	}

	/**
	 * @param e the event to write in file
	 * @param fileName the file name
	 */
	public static void writeEvent(Event e, String fileName) {
		// Whether the file exists is checked before writing, and that decides the stream class
		// serialize uses.
		xmltools.WriteFile(fileName, serialize(e, !new File(fileName).exists()));
	}

	/**
	 * serialize the event
	 * 
	 * @param e the event
	 * @param newFile whether the target file does not exist yet
	 * @return the serialized bytes, or null on failure
	 */
	private static byte[] serialize(Event e, boolean newFile)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] bytes = null;
		try
		{
			ObjectOutputStream stream;
			// readEvents reads the whole file through one ObjectInputStream, which reads a stream
			// header only once, when it is constructed.
			if (newFile)
				stream = new ObjectOutputStream(bos);
			else
				stream = new AppendableObjectOutputStream(bos);

			stream.writeObject(e);
			stream.close();

			bytes = bos.toByteArray();
		}
		catch (IOException ex)
		{
			// Nothing to do
		}
		return bytes;
	}

	/**
	 * Read events in file
	 * 
	 * @param FileName
	 *            the file name
	 * @return the events read from the file
	 */
	@SuppressWarnings("resource")
	public static List<Event> readEvents(String FileName)
	{
		List<Event> events = new ArrayList<Event>();
		try (FileInputStream fis = new FileInputStream(FileName);
				ObjectInputStream in = new ObjectInputStream(fis))
		{
			boolean read = true;
			// The loop stops on a null record, or when readObject throws at end of file or on a
			// bad record. The catch absorbs that and keeps the events already read, so a missing
			// file gives an empty list.
			while (read)
			{
				Object object = in.readObject();
				if (object != null)
				{
					events.add((Event) object);
				}
				else
				{
					read = false;
				}
			}
			in.close();
		}
		catch (ClassNotFoundException | IOException e)
		{
			// Nothing to do
		}

		return events;
	}
}
