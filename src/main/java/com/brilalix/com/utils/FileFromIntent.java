/*
 * Carries a file's name, bytes, path and URI string between components, built either from an
 * Intent or from a Parcel. The Intent constructor accepts two layouts: a whole FileFromIntent
 * parcelled under "KEY_FILE_FROM_INTENT", which wins whenever that key is present, or separate
 * extras under the KEY_EXTRA_* names. clearFileExtras strips both layouts and the intent's data
 * URI. writeToParcel and the private Parcel constructor must keep the same field order. Static
 * helpers also keep a string under "FILE_BYTE_ARRAY" in the default shared preferences and log an
 * intent's file extras or an object's fields for debugging.
 */
package com.brilalix.com.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

public class FileFromIntent implements Parcelable {

	/**
	 * The constructor and helpers read and remove these keys through identical string literals, so
	 * renaming a constant alone does not change what they use.
	 */
	public static final String INPUTSTREAM_KEY =  "KEY_EXTRA_FILE_INPUTSTREAM";
	public static final String FILE_NAME_KEY =  "KEY_EXTRA_FILE_NAME";
	public static final String FILE_PATH_KEY =  "KEY_EXTRA_FILE_PATH";
	public static final String URI_KEY =  "KEY_EXTRA_URI";
	/**
	 * Fields start as empty values rather than null, so an object built from an intent without
	 * extras still has non-null fields and isEmpty reports false for it.
	 */
	private String fileName  = "";
	private byte[] fileBytes = "".getBytes();
	private String filePath  = "";
	private String fileUri   = "";
	
	private static final String LOG_TAG = "FileFromIntent";
	/**
	 * Reads the file data from the intent's extras, either one by one
	 * or from a FileFromIntent object stored in them.
	 * @param intent
	 */
	public FileFromIntent(Intent intent) {

		if(intent != null){
			if(intent.getData()  != null){
				// The data URI is read first; a KEY_EXTRA_URI extra or a non-null URI inside the
				// parcelled object overrides it.
				this.fileUri = intent.getData().toString();
			}
			if(intent.getExtras() == null){
				// Without extras, at most the data URI has been taken from the intent.
				return;
			}else if(!intent.getExtras().containsKey("KEY_FILE_FROM_INTENT")){

				Logger.info(LOG_TAG, "load variables one by one");

				if(intent.getExtras().containsKey("KEY_EXTRA_FILE_NAME")){
					this.fileName = intent.getExtras().getString("KEY_EXTRA_FILE_NAME");
				}
				
				if(intent.getExtras().containsKey("KEY_EXTRA_FILE_INPUTSTREAM")){
					this.fileBytes = intent.getExtras().getByteArray("KEY_EXTRA_FILE_INPUTSTREAM");
				}
				
				if(intent.getExtras().containsKey("KEY_EXTRA_FILE_PATH")){
					this.filePath = intent.getExtras().getString("KEY_EXTRA_FILE_PATH");
				}

				if(intent.getExtras().containsKey("KEY_EXTRA_URI")){
					this.fileUri = intent.getExtras().getString("KEY_EXTRA_URI");
				}

			}else{
				Logger.info(LOG_TAG, "load variables by FileFromIntent object");
				// When the key holds a null value, every field keeps its default and the problem
				// is only logged.
				if(intent.getExtras().getParcelable("KEY_FILE_FROM_INTENT") != null){
					FileFromIntent parcelableObj = intent.getParcelableExtra("KEY_FILE_FROM_INTENT"); 
					
					// Only non-null values are copied, so a parcelled object with, say, a null
					// path leaves filePath as its empty default.
					if(parcelableObj.getFileUri() != null){
						this.fileUri = parcelableObj.getFileUri();
					}
					
					if(parcelableObj.getFileName() != null){
						this.fileName = parcelableObj.getFileName();
					}
					
					if(parcelableObj.getFilePath() != null){
						this.filePath = parcelableObj.getFilePath();
					}
					
					if(parcelableObj.getFileBytes() != null){
						this.fileBytes = parcelableObj.getFileBytes();
					}
				}else{
					Logger.error(LOG_TAG + " init", "fileFromIntent object == null");
				}
			}
		}else{
			Logger.error(LOG_TAG, "cannot construct object; intent == null || intent.getExtras() == null");
		}
	}
	
	private FileFromIntent(Parcel in) {
		this.fileName = in.readString();
		// A length of -1 marks a null array; otherwise an array of exactly that size is allocated
		// and filled.
		int length = in.readInt();
		this.fileBytes = length < 0 ? null : new byte[length];
		if (this.fileBytes != null)
			in.readByteArray(this.fileBytes);
		this.filePath = in.readString();
		this.fileUri = in.readString();

	}
	
	/**
	 * Returns "" when nothing has been saved and null only when context is null.
	 */
	public static String getSavedFileBytes(Context context) {
		String fileBytes = null;
		if(context != null) {
			fileBytes = PreferenceUtil.getDefaultPrefs(context).getString("FILE_BYTE_ARRAY", "");
		}
		
		return fileBytes;
	}
	
	public static void clearFileExtras(Context context, Intent intent) {
		if(intent != null) {
			// Clearing the data URI lets a later constructor call on this intent find no URI
			// either.
			if(intent.getData()  != null){
				intent.setData(null);
			}
				
			if(intent.getExtras() != null) {
				// A key present with a null value is not removed by this branch, because
				// getParcelable returns null for it.
				if(intent.getExtras().getParcelable("KEY_FILE_FROM_INTENT") != null){
					intent.removeExtra("KEY_FILE_FROM_INTENT");
				}
				
				 if(intent.getExtras().containsKey("KEY_EXTRA_FILE_NAME")){
					 intent.removeExtra("KEY_EXTRA_FILE_NAME");
				}
				
				if(intent.getExtras().containsKey("KEY_EXTRA_FILE_INPUTSTREAM")){
					intent.removeExtra("KEY_EXTRA_FILE_INPUTSTREAM");
				}
				
				if(intent.getExtras().containsKey("KEY_EXTRA_FILE_PATH")){
					intent.removeExtra("KEY_EXTRA_FILE_PATH");
				}

				if(intent.getExtras().containsKey("KEY_EXTRA_URI")){
					intent.removeExtra("KEY_EXTRA_URI");
				}
			}
		}
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFileBytes(byte[] fileBytes) {
		this.fileBytes = fileBytes;
	}

	public boolean isEmpty(){
		// True only when all four fields are null, which neither the field defaults nor the Intent
		// constructor produce; it can happen through the setters or a Parcel.
		if(this.fileName == null && this.fileBytes == null && this.filePath == null && this.fileUri == null){
			return true;
		}else{
			return false;
		}
	}
	
	public static void saveFileBytes(Context context, String fileBytes) {
		if(context != null) {
			SharedPreferences.Editor editor = PreferenceUtil.getDefaultPrefs(context).edit();
			// Null is stored as "", so getSavedFileBytes cannot distinguish a saved null from a
			// saved empty string; commit writes synchronously before returning.
			editor.putString("FILE_BYTE_ARRAY", fileBytes == null ? "" : fileBytes);
			editor.commit();
		}
	}
	
	/**
	 * Print the file extras carried by the intent
	 * @param tag
	 * @param intent
	 */
	public static void printIntentExtras(String tag, Intent intent){
		Logger.info("printIntentFileExtras", "#--" + tag + "-----------------------------------------------#");

		if(intent  != null){
		    if(intent.getData()  != null){
		        Logger.error("printIntentFileExtras", "intent getDataString = " + intent.getDataString());
		    }
		    if(intent.getExtras() != null) {
				// The same precedence as the constructor: the parcelled object is shown when its
				// key exists, otherwise the separate extras.
				if (intent.getExtras().containsKey("KEY_FILE_FROM_INTENT")) {
					Logger.info("printIntentFileExtras", "load variables by FileFromIntent object");
					if (intent.getExtras().getParcelable("KEY_FILE_FROM_INTENT") != null) {
						FileFromIntent fileFromIntent = intent.getParcelableExtra("KEY_FILE_FROM_INTENT");
						if (fileFromIntent.getFileUri() != null) {
							Logger.error("printIntentFileExtras", "fileFromIntent.getFileUriString() = " + fileFromIntent.getFileUri());
						}
						if (fileFromIntent.getFileName() != null) {
							Logger.error("printIntentFileExtras", "fileFromIntent.getFileName() = " + fileFromIntent.getFileName());
						}
						if (fileFromIntent.getFilePath() != null) {
							Logger.error("printIntentFileExtras", "fileFromIntent.getFilePath() = " + fileFromIntent.getFilePath());
						}
						if (fileFromIntent.getFileBytes() != null) {
							Logger.error("printIntentFileExtras", "fileFromIntent.getFileByteArray().length = " + fileFromIntent.getFileBytes().length);
						}
					} else {
						Logger.error("printIntentFileExtras", "fileFromIntent object == null");
					}
				} else {
					if (intent.getExtras().containsKey("KEY_EXTRA_FILE_NAME")) {
						Logger.error("printIntentFileExtras", "getExtras KEY_EXTRA_FILE_NAME = " + intent.getExtras().getString("KEY_EXTRA_FILE_NAME", "null"));
					}

					// Only whether the byte array is non-null is logged, not its contents.
					if (intent.getExtras().containsKey("KEY_EXTRA_FILE_INPUTSTREAM")) {
						Logger.error("printIntentFileExtras", "getExtras KEY_EXTRA_FILE_INPUTSTREAM != null ? " + (intent.getExtras().getByteArray("KEY_EXTRA_FILE_INPUTSTREAM") != null));
					}

					if (intent.getExtras().containsKey("KEY_EXTRA_FILE_PATH")) {
						Logger.error("printIntentFileExtras", "getExtras KEY_EXTRA_FILE_PATH = " + intent.getExtras().getString("KEY_EXTRA_FILE_PATH", "null"));
					}

					if (intent.getExtras().containsKey("KEY_EXTRA_URI")) {
						Logger.error("printIntentFileExtras", "getExtras KEY_EXTRA_URI = " + intent.getExtras().getString("KEY_EXTRA_URI", "null"));
					}
				}
			}else{
		    	Logger.error("printIntentFileExtras", "intent getExtras = null");
		    }

		}else{
		    Logger.error("printIntentFileExtras", "intent = null");
		}
		Logger.info("printIntentFileExtras", "#-------------------------------------------------#");
	}
	
	/**
	 * Print the File level information
	 * @param tag
	 * @param fileFromIntent
	 */
	public static void printFileDetails(String tag, FileFromIntent fileFromIntent){
	    Logger.info("printDetail", "--" + tag + "-----------------------------------------------");
	    // Each non-null field is logged; a null field produces no line at all.
	    if(fileFromIntent != null){
	        if(fileFromIntent.getFileUri() != null){
	            Logger.error("printDetail", "fileFromIntent.getFileUriString() = " + fileFromIntent.getFileUri());
	        }
	        if(fileFromIntent.getFileName() != null){
	            Logger.error("printDetail", "fileFromIntent.getFileName() = " + fileFromIntent.getFileName());
	        }
	        if(fileFromIntent.getFilePath() != null){
	            Logger.error("printDetail", "fileFromIntent.getFilePath() = " + fileFromIntent.getFilePath());
	        }
	        if(fileFromIntent.getFileBytes() != null){
	            Logger.error("printDetail", "fileFromIntent.getFileByteArray().length = " + fileFromIntent.getFileBytes().length);
	        }
	    }else{
	        Logger.error("printDetail", "fileFromIntent = null");
	    }
	    Logger.info("printDetail", "-------------------------------------------------");
	}
	
	public static void clearSavedFileBytes(Context context) {
		if(context != null) {
			SharedPreferences.Editor editor = PreferenceUtil.getDefaultPrefs(context).edit();
			// Stores "" rather than removing the key; getSavedFileBytes returns "" in both cases
			// anyway.
			editor.putString("FILE_BYTE_ARRAY", "");
			editor.commit();
		}
	}

	public String getFileName() {
		return this.fileName;
	}

	public byte[] getFileBytes() {
		return this.fileBytes;
	}

	public String getFilePath() {
		return this.filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	public void setFileUri(String fileUri){
		this.fileUri = fileUri;
	}
	
	public String getFileUri(){
		return this.fileUri;
	}

	@Override
	public int describeContents() {
		// Zero because the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.fileName);
		
		// Order is name, length, bytes, path, uri; for bytes {1,2,3} this writes 3 followed by the
		// array, and for null it writes -1 with no array.
		dest.writeInt(this.fileBytes != null ? this.fileBytes.length : -1);
		
		if (this.fileBytes != null)
			dest.writeByteArray(this.fileBytes);
		
		dest.writeString(this.filePath);
		
		dest.writeString(this.fileUri);
		
	}
	
	/**
	 * The Parcelable framework looks up this static field by the name CREATOR to rebuild objects
	 * from a Parcel.
	 */
	public static final Parcelable.Creator<FileFromIntent> CREATOR = new Parcelable.Creator<FileFromIntent>() {
      public FileFromIntent createFromParcel(Parcel in) {
        return new FileFromIntent(in);
      }
      public FileFromIntent[] newArray(int size) {
        return new FileFromIntent[size];
      }
    };
	
}
