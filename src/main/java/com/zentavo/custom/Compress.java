package com.zentavo.custom;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// Zips the given files, each under its own file name, into zipFile. On an error the zip may be
// missing or incomplete; callers check that it exists.
public class Compress {
	private static final int BUFFER = 2048;
	private String[] files;
	private String zipFile;

	public Compress(String[] files, String zipFile) {
		this.files = files;
		this.zipFile = zipFile;
	}

	/**
	 * Each entry gets only the file's base name, so two paths with the same name give duplicate
	 * entry names and putNextEntry throws.
	 */
	public void zip() {
		try {
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
			byte[] data = new byte[BUFFER];
			for (int i = 0; i < files.length; i++) {
				FileInputStream in = new FileInputStream(files[i]);
				out.putNextEntry(new ZipEntry(new File(files[i]).getName()));
				int count;
				// read returns at most BUFFER bytes. Only count bytes are written, so a short last
				// chunk is copied exactly.
				while ((count = in.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
				in.close();
				out.closeEntry();
			}
			out.close();
		} catch (Exception e) {
			Global.ShowLog("zip-error = " + e.getMessage());
		}
	}
}
