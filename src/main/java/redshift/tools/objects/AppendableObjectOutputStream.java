package redshift.tools.objects;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Object stream for records appended to a file that already holds a stream header. It writes a
 * reset mark instead of a second header, so one ObjectInputStream reads the whole file.
 */
public class AppendableObjectOutputStream extends ObjectOutputStream
{
	public AppendableObjectOutputStream(OutputStream out) throws IOException
	{
		super(out);
	}

	@Override
	protected void writeStreamHeader() throws IOException
	{
		reset();
	}
}
