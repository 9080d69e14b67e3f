/*
 * Parses XML into Notification objects with a SAX handler declared inside the parsing method. The
 * handler tracks how deeply notification elements are nested and starts a new Notification only at
 * the outermost one. It collects text in a shared buffer, which child start tags reset and end
 * tags store as URL-decoded fields. Any exception that escapes the parse makes the method return
 * null instead of a partial list.
 */
package redshift.tools.objects;

import java.io.CharArrayReader;
import java.io.Reader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class Notification {

	/**
	 * The message level.
	 */
	public int level;
	/**
	 * The message format.
	 */
	public Format format;
	/**
	 * The message date.
	 */
	public String date;
	/**
	 * The message content.
	 */
	public String content;
	public String title;
	public String message;
	public String button;
	/**
	 * A list of the parameters of the message. Each parameter ([0-<i>n</i>]) is:<br/>
	 * [0]: The parameter name<br/>
	 * [1]: The parameter value
	 */
	public List<String[]> params;
	public String command;

	/**
	 * Taken from the format attribute: "custom" and "popup" map by name, and any other value
	 * becomes command.
	 */
	public enum Format
	{
		custom,
		popup,
		command
	}

	/**
	 * Parse a list of notifications from XML.
	 * @param datas The XML data.
	 * @return a list a notifications, or null on failure.
	 */
	public static List<Notification> getStringXMLtoNotification(final String datas)
	{
		List<Notification> notifications;
		try {
			/* Get a SAXParser from the SAXPArserFactory. */
			SAXParserFactory spf = SAXParserFactory.newInstance();
			/* Do not resolve external entities, where the parser supports it. */
			try {
				// Each feature is set in its own try, so a parser that rejects one still gets the
				// other and parsing continues.
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			} catch (Exception ignored) {
			}
			try {
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}
			SAXParser sp = spf.newSAXParser();

			/* Get the XMLReader of the SAXParser we created. */
			XMLReader xr = sp.getXMLReader();
			/* Create a new ContentHandler and apply it to the XML-Reader*/
			class UserHandler
			extends DefaultHandler
			{
				/**
				 * The notifications list.
				 */
				List<Notification> notifications = new ArrayList<Notification>();

				/**
				 * Nesting depth of notification elements, -1 outside of any.
				 */
				private int inNotification = -1;
				Notification notification;
				/**
				 * Text is collected only while this is true; characters stays null until the first
				 * chunk arrives, and the end handlers use that null to tell an empty element from
				 * one with text.
				 */
				private boolean rememberCharacters;
				private StringBuffer characters;

				private String param[];

				/**
				 * @return the notifications
				 */
				public List<Notification> getNotifications()
				{
					return notifications;
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes atts)
						throws SAXException
				{
					try
					{
						if (localName.equals("notification"))
						{
							// Check if a new notification is to be processed
							if (inNotification < 0)
							{
								notification = new Notification();
								notification.level = Integer.parseInt(atts.getValue("level"));
								notification.format = atts.getValue("format").equals("custom") ? Format.custom : atts.getValue("format").equals("popup") ? Format.popup : Format.command;
								notification.date = atts.getValue("date");
								rememberCharacters = true;
							}
							// Depth becomes 0 for an outermost notification; nested notification
							// tags only raise the depth, so their children are not read as fields.
							inNotification++;
						}
						else
						{
							// In a custom notification, each direct child's start tag discards the
							// text gathered so far. Example: <notification
							// format="custom">abc<x>def</x>ghi</notification> gives content
							// "defghi".
							if (inNotification == 0 && notification.format.equals(Format.custom))
							{
								characters = null;
								rememberCharacters = true;
							}
							else if (inNotification == 0 && (localName.equals("title") || localName.equals("message") || localName.equals("button") || localName.equals("command")))
							{
								characters = null;
								rememberCharacters = true;
							}
							else if (inNotification == 0 && localName.equals("parameter"))
							{
								characters = null;
								rememberCharacters = true;
								// The value slot stays null until the end tag fills it.
								param = new String[] {atts.getValue("name"),null};
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				@Override
				public void endElement(String uri, String localName, String qName)
						throws SAXException
				{
					if (localName.equals("notification"))
					{
						inNotification--;
						// A depth back below zero means the outermost notification has closed;
						// only then is it added to the list.
						if (inNotification < 0)
						{
							if (notification.format.equals(Format.custom) && characters != null)
							{
								// URLDecoder.decode turns %XX escapes into characters and '+' into
								// a space, so "Hello+World%21" becomes "Hello World!".
								notification.content = URLDecoder.decode(characters.toString());
								characters = null;
							}
							notifications.add(notification);
						}
					}
					else if (inNotification == 0 && localName.equals("title"))
		        	{
		        		if (characters != null)
		        		{
		        			notification.title = URLDecoder.decode(characters.toString());
		        			characters = null;
		        		}
		        		rememberCharacters = false;
		        	}
					else if (inNotification == 0 && localName.equals("message"))
		        	{
		        		if (characters != null)
		        		{
		        			notification.message = URLDecoder.decode(characters.toString());
		        			characters = null;
		        		}
		        		rememberCharacters = false;
		        	}
					else if (inNotification == 0 && localName.equals("button"))
		        	{
		        		if (characters != null)
		        		{
		        			notification.button = URLDecoder.decode(characters.toString());
		        			characters = null;
		        		}
		        		rememberCharacters = false;
		        	}
					else if (inNotification == 0 && localName.equals("command"))
		        	{
		        		if (characters != null)
		        		{
		        			notification.command = URLDecoder.decode(characters.toString());
		        			characters = null;
		        		}
		        		rememberCharacters = false;
		        	}
					else if (inNotification == 0 && localName.equals("parameter"))
		        	{
		        		if (characters != null)
		        		{
		        			// A parameter with no text is never added, and params stays null until
		        			// the first one that has text.
		        			if (notification.params == null)
								notification.params = new ArrayList<String[]>();
		        			param[1] = URLDecoder.decode(characters.toString());
		        			notification.params.add(param);
		        			characters = null;
		        		}
		        		rememberCharacters = false;
		        	}
				}

				@Override
				public void characters(char[] ch, int start, int length)
				{
					// SAX may split one text node into several calls, so chunks are appended
					// rather than replacing the buffer.
					if (rememberCharacters)
						if (characters == null)
							characters = new StringBuffer(new String(ch, start, length));
						else
							characters.append(new String(ch, start, length));
				}
			}

			UserHandler userHandler = new UserHandler();
			xr.setContentHandler(userHandler);
			// A null datas throws here, and the outer catch returns null.
			Reader reader = new CharArrayReader(datas.toCharArray());
			xr.parse(new InputSource(reader));
			notifications = userHandler.getNotifications();		
		}
		catch (Exception e)
		{
			e.printStackTrace();
			notifications = null;
		}
		return notifications;
	}
}
