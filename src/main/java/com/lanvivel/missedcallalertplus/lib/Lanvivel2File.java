/*
 * Gives helpers for file names, app directories, and whole-file text reads, writes and copies.
 * Failures come back as return values instead of exceptions: null, false or an empty result.
 * closeQuietly releases any stream an error left open. Each method works on its own, with no
 * shared state.
 */
package com.lanvivel.missedcallalertplus.lib;

import android.content.Context;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class Lanvivel2File {

    private String TAG = "Deowave2File";

	/**
	 * Cuts at the last dot only if that dot is past position 0, so "a.b.txt" gives "a.b" while
	 * ".profile" is returned whole.
	 */
	public String getFileTitle(String filePathName) {

    	int pos = filePathName.lastIndexOf(".");
    	if (pos > 0)
    	{
    		return filePathName.substring(0, pos);
    	}
    	return filePathName;
    }
    
	/**
	 * Uses the same rule as getFileTitle: "a.b.txt" gives "txt", and a name with no dot, or only a
	 * leading one, gives an empty string.
	 */
	public String getFileExt(String filePathName) {
    	int pos = filePathName.lastIndexOf(".");
    	if (pos > 0)
    	{
    		return filePathName.substring(pos + 1);
    	}
    	return "";
    }

    public File getIntDir(Context context) {

        return context.getFilesDir();
    }
    
    public File getExtDir(Context context, String type) {

		File extDir = context.getExternalFilesDir(type);
		// Uses the third dot-separated part of the package name: "com.lanvivel.missedcallalertplus"
		// gives "Lanvivel/missedcallalertplus". A name with fewer than three parts throws.
		String topDirname = "Lanvivel/" + context.getPackageName().split("\\.")[2];
		File topDir = new File(extDir, topDirname);
		
		if(topDir.exists()) return topDir;
		topDir.mkdirs();
		return topDir;
    }
    
    /**
     * A null path means baseDir itself is ensured. Returns the existing or newly made directory,
     * or null when mkdirs fails.
     */
    public File createDir(File baseDir, String path) {
        
     	if (path!=null) baseDir = new File(baseDir, path);
     	if (baseDir.exists()) return baseDir;
     	if (baseDir.mkdirs()) return baseDir;
     	return null;
    }
    
    /**
     * An existing file is returned untouched; null comes back only when createNewFile throws.
     */
    public File createFile(File baseDir, String name) {
    	
        File file = new File(baseDir, name);
        if (file.exists()) return file;
        
        try {
			file.createNewFile();
		} catch (IOException e) {
            return null;
		}
        
        return file;
    }

	/**
	 * Replaces any existing content, since the stream is opened without append, and writes UTF-8.
	 * Returns false on any IOException.
	 */
	public boolean writeTextFile(String fileName, String writeText) {
	
        boolean rv = true;
        
		File file;
		FileOutputStream outputStream = null;
		Writer writer;
		
		try {
			
			file = new File(fileName);
			outputStream = new FileOutputStream(file);
			writer = new OutputStreamWriter(outputStream, "UTF-8");
			writer.write(writeText);
			// Closing the writer flushes its buffer and closes the stream under it, so the next
			// close has no further effect.
			writer.close();
			outputStream.close();
			
		} catch (IOException e) {
			e.printStackTrace();
            rv = false;
            closeQuietly(outputStream);
		}
		
		return rv;
	}

    /**
     * Returns null when the file is missing or reading fails. Lines are appended without their
     * line breaks, so a file holding "a\nb" reads back as "ab"; an empty file gives an empty
     * string.
     */
    public String readTextFile(String fileName) {
	
        String readText = null;
        
		File file;
		FileInputStream inputStream = null;
		Reader reader;
		BufferedReader bufferedReader;
		StringBuffer stringBuffer;
		String line;
		
		try {
			
			file = new File(fileName);
			inputStream = new FileInputStream(file);
			// No charset is given, so the platform default decodes the bytes.
			reader = new InputStreamReader(inputStream);
			bufferedReader = new BufferedReader(reader);
			stringBuffer = new StringBuffer();
			
			while (( line = bufferedReader.readLine()) != null){
				stringBuffer.append(line);
			}
			
			readText = stringBuffer.toString();
			bufferedReader.close();
			reader.close();
			inputStream.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			closeQuietly(inputStream);
		}
		
		return readText;
	}

	/**
	 * Opens both streams first; opening the destination creates or truncates it. If either cannot
	 * be opened, the source is closed and false is returned. The copy itself is one transferTo
	 * call over the source's full size.
	 */
	public boolean copyFile(String sourceFile, String copyToFile) {

		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;
		
		try {
			inputStream  = new FileInputStream(sourceFile);
			outputStream = new FileOutputStream(copyToFile);
		} catch (FileNotFoundException e) {
			closeQuietly(inputStream);
			return false;
		}
		
		FileChannel fcin = inputStream.getChannel();
		FileChannel fcout = outputStream.getChannel();
		
		try {
			fcin.transferTo(0, fcin.size(), fcout);
			fcout.close();
			fcin.close();
			outputStream.close();
			inputStream.close();
		} catch (IOException e) {
			// Closing a stream closes its channel too.
			closeQuietly(outputStream);
			closeQuietly(inputStream);
			return false;
		}
		
		return true;
	}

	// Closes what an error left open.
	private void closeQuietly(Closeable closeable) {
		if (closeable == null) return;
		try {
			closeable.close();
		} catch (IOException e) {
		}
	}

	public void deleteFile(File file) {

        if (file.exists()) {
            file.delete();
        }
    }
    
    /**
     * listFiles gives null when dir is not a directory or cannot be read, and that null is
     * returned as is. An empty directory gives an empty list.
     */
    public List<String> getFileNameList(File dir) {
	
		List<String> fileNameList = new ArrayList<>();
		File[] files = dir.listFiles();

		if (files == null) return null;
		
		for (int i = 0 ; i < files.length ; i++) {
			fileNameList.add(files[i].getName());
		}
		
		return fileNameList;
	}

}
