/*
 * Append-only byte cache kept in one file and keyed by string. Each record is a 4-byte big-endian
 * length followed by the data, and fileKeys maps each trimmed key to its record offset.
 * Construction and init delete and recreate the file, so cached data lasts only until the next
 * reset. readData, writeData and init synchronize on the instance because they share raf's single
 * file pointer.
 */
package com.selnevio.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Vector;

public class FileStorage {
	
	HashMap fileKeys = new HashMap();
	RandomAccessFile raf = null;
	File file = null;
	Vector<FileInputStream> fds = new Vector<FileInputStream>(); 
	/**
	 * Number of streams that initFD opens on raf's descriptor.
	 */
	int fdSize = 20;
	
	public FileStorage(String fileName) {
		file = new File(fileName);
		if(file.exists()){
			file.delete();
		}
		try {
			raf = new RandomAccessFile(file, "rw");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public void init(){
		synchronized(this){
			if(file.exists()){
				file.delete();
			}
			try {
				if(raf != null)
					raf.close();
				raf = new RandomAccessFile(file, "rw");
			} catch (IOException e) {
				e.printStackTrace();
			}
			fileKeys.clear();
		}
	}

	public void initFD(){
		for(int i=0;i<fdSize;i++){
			try {
				// Each stream shares raf's descriptor and therefore its file position.
				FileInputStream fis = new FileInputStream(raf.getFD());
				fds.add(fis);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public Object readData(String key){
		synchronized(this){
			// The key is trimmed to match how writeData stores it; an unknown key returns null.
			Long offset = (Long)fileKeys.get(key.trim());
			byte[] bytes = null;
		    
			if(offset != null){
				try {
					raf.seek(offset.longValue());
					int size = raf.readInt();
					
					// A zero-length record yields null rather than an empty array.
					if(size != 0 && size >= 0){
						if(size > 100000){
							raf.seek(offset.longValue());
							size = raf.readInt();
						}
						bytes = new byte[size];
						raf.read(bytes);
					}
				} catch (IOException e) {
					e.printStackTrace();
					bytes = null;
				}
			}
			return bytes;
		}
	}
	
	public boolean writeData(String key, Object data){
		synchronized(this){
			boolean result = false;
			// A key already present is not overwritten: the first data stays and the call returns
			// false.
			if(!fileKeys.containsKey(key.trim())){
				// Appending at the file length rather than raf's current position keeps new
				// records after the last one even when reads have moved the pointer. Example: a
				// 10-byte write to an empty file stores offset 0, and the next record starts at
				// 14.
				long fileSize = file.length();
				try {
					// data must be a byte array; any other type throws ClassCastException, which
					// is not caught.
					byte[] saveData = (byte[])data;
					raf.seek(fileSize);
					raf.writeInt(saveData.length);
					raf.write(saveData);
					fileKeys.put(key.trim(), Long.valueOf(fileSize));
					result = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return result;
		}
	}
	
	@Override
	public void finalize(){
		try {
			super.finalize();
		} catch (Throwable e1) {
			e1.printStackTrace();
		}
		// Drops the index and closes the file when the object is finalized.
		if(fileKeys != null){
			fileKeys.clear();
			fileKeys = null;
		}
		if(raf != null){
			try {
				raf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			raf = null;
		}
	}
}
