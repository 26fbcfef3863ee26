/*
 * Stand-in for android-pdfview (com.joanzapata.pdfview.util.FileUtils), which no registry serves.
 * Only the members the app calls.
 */
package com.joanzapata.pdfview.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	/**
	 * Writes the whole stream to output, then closes both.
	 */
	public static void copy(InputStream inputStream, File output) throws IOException {
		OutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(output);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = inputStream.read(buffer)) != -1)
				outputStream.write(buffer, 0, read);
		} finally {
			try {
				inputStream.close();
			} finally {
				if (outputStream != null)
					outputStream.close();
			}
		}
	}
}
