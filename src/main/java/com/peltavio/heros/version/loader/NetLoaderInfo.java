package com.peltavio.heros.version.loader;

/**
 * Mutable download descriptor shared by the queue, every chained chunk task and the callback; from
 * and completeFlag advance as chunks are requested.
 */
public class NetLoaderInfo {
	public double randomNum;
	public int index;
	public int bytesLoaded;
	public int bytesTotal;
	public byte[] buf;
	public String url;
	public Integer type;
	public String filePath = "";
	public String rootPath = "";
	public String fileName = "";
	public int size = 0;
	public int from = 0;
	public MassNetLoaderCallback callback;
	public boolean completeFlag = false;
	
	public boolean error = false;
	
	public NetLoaderInfo() {
		
	}
	
	/**
	 * Drops the buffer and callback so they can be reclaimed.
	 */
	public void dispose () {
		
		buf = null;
		callback = null;
	}

}
