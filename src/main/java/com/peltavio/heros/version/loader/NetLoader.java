/*
 * Downloads one NetLoaderInfo URL on AsyncTask's thread pool and reports to MassNetLoader when the
 * task finishes. For a known size, it fetches consecutive 20000-byte ranges, chaining a new task
 * on the same info until the end is reached. Without a size, it fetches the whole resource in one
 * request. Progress counters and the received bytes are written straight into the shared info
 * object.
 */
package com.peltavio.heros.version.loader;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetLoader extends AsyncTask<NetLoaderInfo, Integer, NetLoaderInfo> {
	
	private static final String TAG = "Loader";
	private NetLoaderInfo loaderInfo = null;
	private static int netWork;	

	public void load(NetLoaderInfo info){	
		Log.e("ResManager", "load rul : " + info.url);
		loaderInfo = info;
		this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, info); 
	}
	
	@Override
	protected NetLoaderInfo doInBackground(NetLoaderInfo... params) {
		NetLoaderInfo info = params[0];
		if(info.error)
		{
			return info;
		}
		
		loadFile(info);		

		return null;
	}
	
	@Override
	protected void onPostExecute(NetLoaderInfo result) {
		
		Log.e(TAG, "");
		// Reports the info captured in load, not the result argument.
		MassNetLoader.onLoadComplete(this, loaderInfo);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);

		 Log.e(TAG, " hahaha : " + values[0]);
	}

	@Override
	protected void onCancelled(NetLoaderInfo result) {

		super.onCancelled(result);
	}

	@Override
	protected void onCancelled() {

		super.onCancelled();
	}

	private void loadFile(NetLoaderInfo loaderInfo) {
		HttpURLConnection conn = null;
		try {
			Log.e("MY","loadFile");
			URL url = new URL(loaderInfo.url);
			conn = (HttpURLConnection)url.openConnection();
			
			int from = loaderInfo.from;
			InputStream in ;
			// Example with size 50000: requests cover 0-19999, 20000-39999, then 40000-59999, and
			// the third sets completeFlag because 60000 >= 50000.
			if(loaderInfo.size > 0){
				int to = from + 20000; // 每次下载20000字节
				loaderInfo.from = to;
				conn.setRequestProperty("Range", "bytes=" + from + "-" + (to - 1));
				//判断到最后的位置
				if(to >= loaderInfo.size) {
					loaderInfo.completeFlag = true;
				}
			}else{
				loaderInfo.completeFlag = true;
			}
			conn.setRequestProperty("Cache-control", "no-cache");
			in = conn.getInputStream();
			loaderInfo.bytesLoaded = from ;
			// With no size given, the total is the Content-Length header, which is -1 when the
			// server omits it.
			loaderInfo.bytesTotal = (loaderInfo.size == 0) ? conn.getContentLength() : loaderInfo.size;
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			int len;
			while((len = in.read(buff)) != -1){
				bos.write(buff, 0, len);
				// bytesLoaded counts from the range start, so it tracks progress across the whole
				// file, not just this chunk.
				loaderInfo.bytesLoaded = from + bos.size();
			}
			loaderInfo.buf = bos.toByteArray();
			
			
			bos.close();
			in.close();
			
			// The next chunk starts from inside this background task, before this task's
			// onPostExecute runs.
			if (!loaderInfo.completeFlag) {
				NetLoader loader = new NetLoader();
				Log.e("MY", "loader.load(info)");
				loader.load(loaderInfo);
			}
			
		} catch (Exception e) {
			Log.e(TAG, "e.printStackTrace" + e.getMessage());
			e.printStackTrace();
			// The error flag makes a JSON callback receive null.
			loaderInfo.error = true;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
