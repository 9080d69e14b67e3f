package redshift.tools.objects;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import redshift.tools.xmltools;

public class PushRequestId implements Serializable {

	private static final long serialVersionUID = 5982303177194575438L;
	
	/**
	 * The push request id
	 */
	private long id;
	
	public PushRequestId(long id) {
		super();
		this.id = id;
	}

	public long getId() {
		return this.id;
	}
	
	public String getPushRequestIdStr()
	{
		String XML = "";
        // The push id travels as the push parameter. The action itself has no id attribute.
        XML += "<action name=\"PUSHNOTIFICATIONOPEN\">";
        XML += "<param name=\"push\">" + this.id + "</param>";
        XML += "</action>";
        return XML;
	}
	
	/**
	 * @param p the push request id to write in file
	 * @param fileName the file name
	 */
	public static void writePushRequestId(PushRequestId p, String fileName) {
		// The stream type depends on whether the file exists yet, because readPushRequestIds reads
		// the whole file through one ObjectInputStream.
		xmltools.WriteFile(fileName, serialize(p, !(new File(fileName)).exists()));
	}
	
	/**
	 * serialize the Push Request Id
	 * 
	 * @param p the push request id
	 * @param newFile whether the target file does not exist yet
	 * @return the serialized bytes, or null on failure
	 */
	private static byte[] serialize(PushRequestId p, boolean newFile)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] bytes = null;
		try
		{
			ObjectOutputStream stream;
			// Only a new file gets the plain stream and its stream header.
			if (newFile)
				stream = new ObjectOutputStream(bos);
			else
				stream = new AppendableObjectOutputStream(bos);

			stream.writeObject(p);
			stream.close();

			bytes = bos.toByteArray();
		}
		catch (IOException ex)
		{
			// Nothing to do
		}
		// Returns null when writing fails.
		return bytes;
	}
	
	public static List<PushRequestId> readPushRequestIds(String FileName)
	{
		List<PushRequestId> pushRequestIds = new ArrayList<PushRequestId>();
		try (FileInputStream fis = new FileInputStream(FileName);
				ObjectInputStream in = new ObjectInputStream(fis))
		{
			boolean read = true;

			// Ends when readObject throws EOFException at end of file, caught below. A missing
			// file gives an empty list.
			while (read)
			{
				Object object = null;
				object = in.readObject();
				if (object != null)
				{
					pushRequestIds.add((PushRequestId) object);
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

		return pushRequestIds;
	}
}
