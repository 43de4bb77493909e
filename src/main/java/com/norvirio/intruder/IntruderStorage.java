/*
 * Locates the IntruderSelfie folder under the public Pictures directory, and creates or deletes a
 * .nomedia file inside it so that media scanners skip or index its photos.
 */
package com.norvirio.intruder;

import android.os.Environment;

import java.io.File;

public class IntruderStorage {
	public static String folderName = "IntruderSelfie";
	public static String noMediaFileName = ".nomedia";
	
	public static File getStorageDir() {
        // Get the directory for the user's public pictures directory. 
        File path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File file = new File(path, folderName);
        return file;
    }
	
	public static boolean setNoMediaEnabled(boolean enabled) {
		
		File storage = getStorageDir();
		File noMediaFile = new File(getStorageDir(), noMediaFileName);
		try {
			if (enabled) {
				if (storage.exists()) {
		            if (!noMediaFile.exists()){
		            	noMediaFile.createNewFile();
		            }
				} else {
		            // The folder is made first because createNewFile throws when the parent is
		            // missing. Any exception in either branch makes the method return false.
		            storage.mkdirs();
		            noMediaFile.createNewFile();
				}
			} else {
				noMediaFile.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

        return true;
	}
}
