/*
 * Writes timestamped log lines, joined by " ; ", to a named file in a cps folder under the app's
 * external cache directory. Each constructor resolves the file and opens one output stream that
 * every write reuses until close; write failures are swallowed.
 */
package com.dratetro.cps.helper;

import android.content.Context;

import com.dratetro.cps.Configuration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger {
	File logFile = null;
	FileOutputStream outputStream = null;
	Context context = null;
	String fileName = "debug.log";
	
	/**
	 * Whether entries are appended to an existing log file.
	 */
	private boolean append = false; 
	
	/**
	 * Month-day and 12-hour time to the millisecond, with no AM/PM field.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd hh:mm:ss.SSS");
	StringBuilder sb;
	
	private void reopen() {
		sb = new StringBuilder();
		logFile = getDebugDirFile();
		try {
			outputStream = new FileOutputStream(logFile, append);
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		}
	}
	
	public FileLogger(Context context) {
		this.context = context;

		sb = new StringBuilder();
		logFile = getDebugDirFile();
		try {
			// This constructor takes its append mode from Configuration instead of the append
			// field, which stays false.
			outputStream = new FileOutputStream(logFile, Configuration.PERSISTANT_FILE_LOGGING);
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		}
	}

	public FileLogger(Context context, String logFile) {
		this(context, logFile, false);
	}

	public FileLogger(Context context, String logFile, boolean append) {
		this.context = context;
		this.fileName = logFile;
		this.append = append;
		
		reopen();
	}

	public void close() {
		try {
			if (this.outputStream != null)
				this.outputStream.close();
		} catch (IOException ex) {}
	}

	public void writeEntry(String tag, String text) {
		try {
			Date date  = new Date();
	
			// The shared buffer is cleared first, so each entry holds only tag, timestamp and text
			// plus a newline.
			sb.setLength(0);
			sb.append(tag);
			sb.append(" ; ");
			sb.append(dateFormat.format(date));
			sb.append(" ; ");
			sb.append(text);
			sb.append("\n");
	
			// Bytes use the platform default charset; if the stream failed to open, the caught
			// exception drops the entry.
			outputStream.write(sb.toString().getBytes());
		} catch ( Exception ex ) {}
	}
	
	/**
	 * Writes log entry with given tag and extra
	 * @param tag tag used for log entry
	 * @param extra extra data
	 * @param text log data
	 */
	public void writeEntryWithExtra(String tag, String extra, String text) {
		try {
			Date date  = new Date();
	
			// Same layout as writeEntry, with extra placed between tag and timestamp.
			sb.setLength(0);
			sb.append(tag);
			sb.append(" ; ");
			sb.append(extra);
			sb.append(" ; ");
			sb.append(dateFormat.format(date));
			sb.append(" ; ");
			sb.append(text);
			sb.append("\n");
	
			outputStream.write(sb.toString().getBytes());
		} catch ( Exception ex ) {}
	}

	public File getDebugDirFile() {
		File cpsDebug = new File(this.context.getExternalCacheDir() + File.separator + "cps");
		// Missing directories and the file are created here; whether existing content is kept
		// depends on the append mode given to the stream.
		cpsDebug.mkdirs();


		File logFile = new File(cpsDebug, this.fileName);
		try {
			if(!logFile.exists())
			{
			   logFile.createNewFile();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return logFile;
	}
}
