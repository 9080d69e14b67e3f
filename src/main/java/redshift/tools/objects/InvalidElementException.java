package redshift.tools.objects;

/**
 * Thrown when the configuration has no id for a named web request, event, mail or mailing.
 */
public class InvalidElementException extends Exception
{
	private static final long serialVersionUID = 6075181652287432081L;

	public InvalidElementException(String message)
	{
		super(message);
	}
}
