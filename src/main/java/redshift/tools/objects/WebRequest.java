/*
 * Holds one request to a server action, renders it as an XML action element, hashes its id and
 * parameters, and saves or loads it with Java object serialization. Each constructor parses the id
 * with Integer.parseInt, so a non-numeric id throws NumberFormatException. Only content and date
 * are non-transient, so a request read back keeps just those two fields.
 */
package redshift.tools.objects;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import redshift.tools.Cam;
import redshift.tools.xmltools;

public class WebRequest  implements Serializable{
	
	/**
	 * Files written under another value of this field fail to deserialize with this class.
	 */
	private static final long serialVersionUID = 6267076384922043902L; //Pour la serialisation. !!**** A modifier en cas de modification de la classe
	
	/**
	 * Transient, like every field except content and date, so after readWebRequests id is 0, name
	 * and params are null and the flags are false.
	 */
	private transient int id;
	private transient String name;
	private transient Hashtable<String,String> params;
	public String content;
	public Date date;
	public transient Cam.Status status;
	public transient boolean keepInCache = false;
	/**
	 * Set only through setCheckOnly; when true, getWebRequestStr adds checkupdate="1".
	 */
	private transient boolean checkupdate = false;
	
	public WebRequest(String id, String name) {
		this.id = Integer.parseInt(id);
		this.name = name;
	}

	public WebRequest(String id, String name,Hashtable<String,String> params) {
		this.id = Integer.parseInt(id);
		this.name = name;
		this.params = params;
	}
	
	public WebRequest(String id, String name,Hashtable<String,String> params,boolean keepInCache) {
		this.id = Integer.parseInt(id);
		this.name = name;
		this.params = params;
		this.keepInCache = keepInCache;
	}

	
	public void setDate(Date date){
		this.date = date;
	}
	
	public void setParams(Hashtable<String, String> params) {
		this.params = params;
	}

	public void setCheckOnly(){
		checkupdate = true;
	}

	public boolean getCheckupdate(){
		return checkupdate;
	}

	public String getWebRequestStr(String delimiter, String userstate){
		String XML = "";
		// The last attribute appears only when date is set, formatted with Cam.formater; delimiter
		// and userstate are inserted as given.
		XML += "<action name=\"WEBREQUEST\" id=\"" + this.id + "\" " + (this.date != null ? "last=\"" + Cam.formater.format(this.date) + "\" " : "") + "delimiter=\""+ delimiter +"\" " + "userstate=\""+userstate+"\" "+(this.checkupdate?"checkupdate=\"1\" ":"")+">";
		if ((this.params != null) && (this.params.size() > 0)) {
			// Parameters are written in Hashtable enumeration order, not insertion or sorted
			// order, each value inside a CDATA section.
			Enumeration<String> key = this.params.keys();
			while (key.hasMoreElements()) {
				String cle = key.nextElement();
				if (params.get(cle)!=null) XML += "<param name=\"" + cle + "\"><![CDATA[" + this.params.get(cle) + "]]></param>";
				else XML += "<param name=\"" + cle + "\"><![CDATA[]]></param>";
			}
		}
		XML += "</action>";
		return XML;
	}
	
    public static void writeWebRequest(WebRequest request, String fileName) {
    	// Passes true only when the file does not yet exist, so the first record uses a plain
    	// ObjectOutputStream and an existing file gets AppendableObjectOutputStream output.
    	xmltools.WriteFile(fileName, serialize(request, !(new File(fileName).exists())));
    }
	private static byte[] serialize(WebRequest request, boolean newFile)  {

		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream out;
		byte[] bs = null;
		try {
			if (newFile) out = new ObjectOutputStream(bos);
			else out = new AppendableObjectOutputStream(bos); 
			out.writeObject(request);
			// Closing flushes buffered data into bos, so toByteArray must come after it.
			out.close();
			
			// Get the bytes of the serialized object
			bs = bos.toByteArray();
		} catch (IOException e) {
		}
		// Null when writing threw an IOException.
		return bs;
	}

	public static WebRequest readWebRequests(String FileName){
		WebRequest webRequests = null;
		boolean read;
		Object object;
		try (FileInputStream fis = new FileInputStream(FileName);
				ObjectInputStream in = new ObjectInputStream(fis)) {
			read = true;
			// Loops until a null object is read or an exception, such as EOFException at end of
			// file, leaves the try; the last WebRequest read is returned, or null if none was
			// read.
			while (read) {
				object = in.readObject();
				if (object != null) webRequests = (WebRequest) object;	
				else read = false;
			}
			in.close();
		} catch (ClassNotFoundException e) {
		} catch (IOException e) {
		}
		return webRequests;
	}
	

	/**
	 * Hash MD5 de l'action (id et paramètres triés par nom)
	 *
	 * @return le hash hexadécimal de l'action
	 */
	public String getHash() {
		// Keys are sorted so the hash ignores Hashtable order: id 5 with {b=2, a=1} hashes the
		// string "5a=1b=2".
		String str = id+"";
		if (params!=null){
	      Vector<String> v = new Vector<String>(params.keySet());
	      Collections.sort(v);
	      Iterator<String> it = v.iterator();
	      while (it.hasNext()){
	        String element = (String) it.next();
	        str +=element+"="+params.get(element);
	      }
		}
		return md5(str);
	}
	
	
	private String md5(String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++)
	            hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
	        return hexString.toString();

	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    // Reached only when MD5 is unavailable; the input string is then returned unhashed.
	    return s;
	}

}
