/*
 * Queues downloads keyed by URL and runs them one NetLoader at a time, starting the next when a
 * loader reports completion. The callback gets a String (or null on error) for JSON requests, or
 * the NetLoaderInfo itself for byte-array requests.
 */
package com.peltavio.heros.version.loader;

import android.util.Log;

import java.util.HashMap;

public class MassNetLoader {

	public static final int JSON = 1;
	public static final int BYTEARRAY = 2;
	
	private static final String TAG = "MassLoader";
	private static HashMap<String, NetLoaderInfo> infos = new HashMap<>();

	private static NetLoader _nowLoader;

	/**
	 * Returns null and queues nothing if the same URL is already pending.
	 */
	public static synchronized NetLoaderInfo load( int type, String url, MassNetLoaderCallback callback) {
		if(infos.containsKey(url))
		{
			Log.e(TAG,"load: 资源包出错，重复url = " + url);
			return null;
		}

		NetLoaderInfo info = new NetLoaderInfo();
		info.callback = callback;
		info.type = type;
		info.url = url;

		infos.put(url, info);
		Log.e("ResManager", "MassLoader.start");
		if(_nowLoader == null)
			start();

		return info;
	}

	private static synchronized void start() {
		if(infos.isEmpty())
			return;
		
		NetLoader loader = new NetLoader();
		// HashMap iteration order decides which pending URL runs next, so requests are not served
		// first-in-first-out.
		NetLoaderInfo info = infos.values().iterator().next();
		Log.e("ResManager", "MassLoader.start() info url : " + info.url);
		loader.load(info);

		_nowLoader = loader;	
	}
	
	/**
	 * Each chunk's task reports here, so a ranged download reaches the callback once per chunk,
	 * with buf holding only that chunk.
	 */
	public static synchronized void onLoadComplete(NetLoader loader, NetLoaderInfo info) {
		
		infos.remove(info.url);
		_nowLoader = null;

		if (info.type == JSON) {
			String jsonStr = info.error ? null : new String(info.buf);
			info.callback.onLoaded(jsonStr);
		}else if (info.type == BYTEARRAY) {
			info.callback.onLoaded(info);
		}		
		start();
	}
}
