/*
 * Helpers for MMS data: a fixed folder on external storage for MMS files, a wrapper that saves a
 * parsed PDU through PduPersister, a factory for PduParser over raw push bytes, and a reader that
 * loads a PDU's bytes from a content Uri. All methods are static and share no state besides the
 * log tag.
 */
package com.android.mms.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPersister;
import com.zalneren.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class MmsUtils {

	private static final String TAG = "MmsUtils";
	/**
	 * Builds the path by appending the app's mms subfolder to the external storage root; nothing
	 * here checks that storage is mounted.
	 */
	public static String getDirPath () {
		return Environment.getExternalStorageDirectory()
            .toString() +"/BusySMSTextMessagingFree/mms";
	}
	
	/**
	 * Creates the folder, with any missing parents, on first use. The mkdirs result is only
	 * logged, so the returned File can name a folder that does not exist if creation failed;
	 * callers should check before writing into it.
	 */
	public static File getMmsDirectory(){
        File directory = new File (getDirPath ());
        if(!directory.exists()){
        	boolean dirCreated = directory.mkdirs();
        	if(Log.IS_LOG) {
    			Log.i(TAG, "#### dirCreated="+dirCreated);
    		}
        }
        
        return directory;
	}
	
	
	/**
	 * Calls the five-argument persist, the form the framework has; a NoSuchMethodError is tried
	 * once more and then wrapped in MmsException.
	 */
	public static Uri runPersist(PduPersister persister, GenericPdu pdu, Uri uri) throws MmsException{
		Uri resulrUri = null;
		try {
			resulrUri = persister.persist(pdu, uri, true, false, null);
		}catch (java.lang.NoSuchMethodError firstError) {
			if(Log.IS_LOG){
				Log.i(TAG, "PduPersister has NoSuchMethodError : "+firstError.getMessage()+" try android 4.2.2 persist.");
			}
			
			try{
			    resulrUri = persister.persist(pdu,uri,true,false, null);
			  
			}catch(NoSuchMethodError e){
				throw new MmsException(e);
				
			}
			
			
		}
		return resulrUri;
	}
	
	public static PduParser getPduParser(byte[] pushData){
		PduParser parser = null;
		// The framework's parser constructor takes a second boolean, below API 22 as well.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			parser = new PduParser(pushData, false);
		}else{
			parser = new PduParser(pushData, false);
		}
		return parser;
	}
	
	/**
	 * Copies the whole stream behind the Uri into memory in 1 KB chunks. Returns null when
	 * location is null or when opening or reading throws; the error is then logged and any partial
	 * data is dropped. A stream that opens but yields no bytes gives an empty array, not null.
	 */
	public static byte[] readPduFromContentUri(Context context, Uri location){
		byte[] result = null;
		if(location != null){
	        byte[] buffer = new byte[1024];
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        InputStream is = null;
	        try{
	            ContentResolver resolver = context.getContentResolver();
	            is = resolver.openInputStream(location);
	            int len = 0;
	            while ((len = is.read(buffer)) != -1) {
	                bos.write(buffer, 0, len);
	            }
	            result = bos.toByteArray();
	        }catch(Exception e){
	        	Log.e(TAG, "readPduFromContentUri exception : "+e.getMessage(), e);
	        }finally{
	        	// Closing is attempted even after a failure; a close error is ignored because the
	        	// bytes are already copied or already discarded.
	        	if(is != null) try {is.close();} catch (IOException ioe){}
	        }
		}
        return result;
    }
	
}
