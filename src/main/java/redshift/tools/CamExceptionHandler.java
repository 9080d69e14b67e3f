/*
 * Records an uncaught exception together with recent system log lines, stores it in a file, and
 * then passes the exception on to the handler that was the default when this one was built. On a
 * crash, uncaughtException collects the last logcat lines and builds a CamException from the
 * throwable, the Cam's session id and its version. It appends that record to the file through
 * writeException and then starts purge, which reads every stored record back and hands the list to
 * the Cam. The file holds one Java serialization stream, so records can be appended and still read
 * back by a single ObjectInputStream.
 */
package redshift.tools;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import redshift.tools.objects.AppendableObjectOutputStream;
import redshift.tools.objects.CamException;

public class CamExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler previousHandler;
	private Cam _cam;
	private String _version;
	String fileName;
	
	public CamExceptionHandler(Cam cam, String file) {
		// Captured at construction, so a crash is still passed on to the handler that was the
		// default at that time.
		this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		_cam = cam;
		_version = cam.get_version();
		fileName = file;
	}
	
	public void uncaughtException(Thread t, Throwable e) {
		Log.d("CAM", "uncaughtException");
		int nbMax = 1000;
		int currentIndex = 0;
		int nbLine = 0;
		String[] logData = new String[nbMax];
		String logString = null;
		
		try {
			Process process = Runtime.getRuntime().exec("logcat -v time -d");
		     
			BufferedReader bufferedReader = new BufferedReader(
			new InputStreamReader(process.getInputStream()));
			
			// keep only the last nbMax lines in a ring buffer
			String line = "";
		  	// currentIndex wraps to 0 after slot 999, so only the newest 1000 lines survive, while
		  	// nbLine counts every line read.
		  	while ((line = bufferedReader.readLine()) != null) {
		  		logData[currentIndex++] = line;
		  		++nbLine;
		  		if (currentIndex >= nbMax) currentIndex = 0;
		  	 }
		  	
		  	if (nbLine > 0) {
		  		// Lines are joined newest first. With 1200 lines read, currentIndex is 200: this
		  		// loop emits slots 199..0, and the next loop emits slots 999..200.
		  		for (int i = currentIndex - 1; i >= 0; --i) {
		  			if (logString == null) logString = logData[i];
		  			else
		  				logString += "\r\n" + logData[i];
		  				
		  		}
		  		// Equal only when the buffer never wrapped (for example 30 lines gives
		  		// currentIndex 30), so the older slots hold nothing to add.
		  		if (currentIndex != nbLine) {
		  			for (int i = nbMax - 1; i >= currentIndex; --i) {
			  			if (logString == null) logString = logData[i];
			  			else
			  				logString += "\r\n" + logData[i];
			  				
			  		}
		  		}
		  	}
		
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			String stackTraceStr = "";
			StackTraceElement[] stacktrace = e.getStackTrace();
			for (StackTraceElement s : stacktrace) {
				stackTraceStr += s.toString() + "\r\n";
			}
			
			if (nbLine > 0)
				stackTraceStr += "\r\n\r\n==== LOG " + nbLine+" LINES ====\r\n" + logString + "\r\n";
			else
				stackTraceStr += "\r\n\r\n==== NO LOG AVAILABLE ====\r\n";
			
			String idSession = _cam.get_sessionId();
			String message = e.getClass().toString() + ": " + e.getMessage();
			String cause = e.getCause() == null ? "" : e.getCause().toString();
			
			CamException c = new CamException(cause,0, new Date(), message, stackTraceStr, _version, idSession);
			
			writeException(c, fileName);
			
			purge();
		} catch (Exception ex) {
			 ex.printStackTrace();
		} finally {
			// Runs even if recording the exception fails, so the previous handler always sees the
			// crash.
			previousHandler.uncaughtException(t, e);
		}
	}
	
	/**
	 * This runs on its own thread. The file is deleted once fireExceptions succeeds, or on
	 * OutOfMemoryError; an unsent one goes with a later request.
	 */
	protected void purge() {
		new Thread(new Runnable() { 
		       public void run() { 
		    	   if(new File(fileName).exists()) {
			    	   try {
			        	   List<CamException> oldOnes = null;
			        	    
			        	   oldOnes = deserialize(fileName);
			        	   
			        	   if(_cam.fireExceptions(oldOnes)){
			        		   new File(fileName).delete();
			        	   }
			           } catch(OutOfMemoryError e) {
			        	 new File(fileName).delete();
			           }
		    	   }
		       } 
		     }).start(); 

	}
	
	protected static void writeException(CamException c, String fileName) {
		// The header flag is true only when the file is absent, so just the first record in a file
		// starts a new stream.
		byte[] content = serialize(c, !(new File(fileName).exists()));
		xmltools.WriteFile(fileName, content);
	}
	
	// a new file gets a stream header; appending to an existing one must not write another
	protected static byte[] serialize( CamException c, boolean b ) {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream out;
		byte[] objectBytes;
		try {
			if(b){
				out = new ObjectOutputStream(bos);
			}else {
				out= new AppendableObjectOutputStream(bos);
			}
			out.writeObject( c );
			out.close();
			objectBytes = bos.toByteArray();
			return objectBytes;
		} catch(IOException ioe) {
			Log.e("serialize CamException", "error", ioe);
			return null;
		}

	}
	
	protected static List<CamException> deserialize( String FileName ){

		List<CamException> exceptions = new ArrayList<CamException>();	
		Object object;
		boolean read = true;
		try (FileInputStream fis = new FileInputStream(FileName);
				ObjectInputStream in = new ObjectInputStream(fis)) {
			// Ends on a null object, or through an IOException such as EOFException at the end of
			// the file; either way, every record read so far is returned.
			while(read) {
				object = in.readObject();
				if(object != null){
					exceptions.add((CamException)object );
				} else {
					read = false;
				}
			}
			in.close();
			return exceptions;
		} catch(ClassNotFoundException cnfe) {
			Log.e("deserialize CamException", "class not found error", cnfe);
			return exceptions;

		} catch(IOException ioe) {
			return exceptions;

		}

	}
}
