/*
 * Tests whether external storage is writable by making the DCIM folder if it is missing, then
 * creating and deleting a probe file in it.
 */
package com.elrevex.utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class SDPermission {
	/**
	 * 判断SD卡是否可写
	 * 
	 * @return boolean
	 */
	public static boolean checkFsWritable() {

		// Stays false if the folder cannot be made, if the probe cannot be created, or if an
		// IOException occurs. A probe left by an earlier check is deleted first.
		boolean result = false;
		String directoryName = Environment.getExternalStorageDirectory()
				.toString() + "/DCIM";
		File directory = new File(directoryName);
		if (directory.isDirectory() || directory.mkdirs()) {

			File f = new File(directoryName, ".probe");
			try {
				// Remove stale file if any
				if (f.exists()) {
					f.delete();
				}
				if (!f.createNewFile()) {
					
				}
				else {
					// Remove temp file
					f.delete();
					result = true; // Writeable
				}
			} catch (IOException ex) {
				
			}
		}

		return result;
	}
}
