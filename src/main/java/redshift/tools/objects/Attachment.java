package redshift.tools.objects;

/**
 * File joined to a Mail. Its bytes are sent Base64-encoded.
 */
public class Attachment
{
	public String fileName;
	public String contentType;
	public byte[] datas;
}
