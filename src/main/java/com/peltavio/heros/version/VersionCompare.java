/*
 * Keeps two path-to-version maps, one for files already stored locally and one from the newest
 * version map, and decides per resource whether a fresh copy is needed. A version number arrives
 * from JavaScript or from a server reply and is compared with the number stored in version.txt. If
 * it is higher, the map at mapUrl is downloaded; otherwise the stored or bundled map is reused.
 * Once a current map is loaded, Global.main.isIntercept is set. getVersion and updateVersion then
 * read and change the static maps, and updateVersion persists each change to localVersionMap.txt.
 */
package com.peltavio.heros.version;

import android.content.res.AssetManager;
import android.webkit.JavascriptInterface;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VersionCompare {
	private static final String TAG = "VersionCompare";
	
	/**
	 * Raw text of the local map as last parsed by readVersion.
	 */
	private static String localVersionTxtData;
	private static final Object mapLock = new Object();
	/**
	 * Static and shared by every instance: file path to version token for content already on the
	 * device, rebuilt from localVersionMap.txt or the bundled asset.
	 */
	private static HashMap<String, String> localVersionMap = new HashMap<>();
	/**
	 * Path to version token from the newest map; while it is empty, getVersion reports no version
	 * for any path.
	 */
	private static HashMap<String, String> curVersionMap = new HashMap<>();
	private String resPath;
	/**
	 * Each new instance parses the local map again, adding into the shared static map.
	 */
	public VersionCompare() {
		initLocalVersionMap();
	}	
	
	/**
	 * Called from WebView JavaScript with a JSON object holding version and mapUrl; any parse or
	 * update failure is only printed, so the script gets no signal.
	 */
	@JavascriptInterface
	public void initVersionInfo(String data){
		
		try{
			JSONObject jsonObject = new JSONObject(data);
			int version = jsonObject.getInt("version");
			String mapUrl = jsonObject.getString("mapUrl");
			String callbackName = jsonObject.getString("callbackName");
			
			initVersion(version, mapUrl, callbackName);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Example: with version.txt holding 5, a version of 6 downloads the map, while 5 or lower
	 * reuses the stored map and falls back to the bundled asset, then to a download.
	 */
	public void initVersion(int version, String mapUrl, String callbackName){
		String localVersion = getVersionByKey("version");
		Integer intlocalVersion = Integer.valueOf(localVersion);
		
		if(version > intlocalVersion){
			loadCurVersion(mapUrl,Integer.toString(version));
		}else{
			initCurVersionMap();
			if (curVersionMap.isEmpty()) {
				byte[] bytes = getAssetsVersionData();
				if(bytes != null && bytes.length > 0){
					String filePath = ResManager.resPath + "/curVersionMap.txt";
					FileUtils.writeFile(new File(filePath), bytes);
										
					initCurVersionMap(bytes);
					
					// Interception is switched on only after a current map has been parsed.
					Global.main.isIntercept = true;
				}else{
					loadCurVersion(mapUrl,Integer.toString(version));
				}
			}else{
				Global.main.isIntercept = true;
			}
		}
	}
	
	/**
	 * The request runs on a new thread, so synchronized guards only the thread start, not the
	 * request.
	 */
	synchronized public void reqCurVersion() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					URL url = new URL("https://login.example/game/getVersion.php");
					
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();  
					conn.setConnectTimeout(10 * 1000);
					conn.setReadTimeout(10 * 1000);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
					conn.setDoInput(true);

					// 连接
					conn.connect();
					// 当前请求的响应码（如：200：成功，404：资源已删除）

					conn.getResponseCode();
					// HttpURLConnection throws an IOException here for error statuses, and the
					// catch below absorbs it.
					InputStream inputStream = conn.getInputStream();
					String resultData = convertStreamToString(inputStream);
					inputStream.close();

					JSONObject obj = new JSONObject(resultData);
					resCurVersion(obj); 
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();

	}
	
	/**
	 * Same branching as initVersion, except the version and mapUrl come from the server's JSON
	 * reply.
	 */
	public void resCurVersion(JSONObject obj){
		try{
			String localVersion = getVersionByKey("version");
			String version = obj.getString("version");
			
			Integer intlocalVersion = Integer.valueOf(localVersion);
			Integer intversion = Integer.valueOf(version);
			
			if(intversion > intlocalVersion){
				loadCurVersion(obj.getString("mapUrl"),version);
			}else{
				initCurVersionMap();
				if (curVersionMap.isEmpty()) {
					byte[] bytes = getAssetsVersionData();
					if(bytes != null && bytes.length > 0){
						String filePath = ResManager.resPath + "/curVersionMap.txt";
						FileUtils.writeFile(new File(filePath), bytes);
											
						initCurVersionMap(bytes);
						
						Global.main.isIntercept = true;
					}else{
						loadCurVersion(obj.getString("mapUrl"),version);
					}
				}else{
					Global.main.isIntercept = true;
				}
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Runs on the caller's thread. The map is parsed and persisted before version.txt is
	 * rewritten, so a failure part way leaves the stored version unchanged and isIntercept unset.
	 */
	private void loadCurVersion(String mapUrl,String version) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(mapUrl);
			conn = (HttpURLConnection)url.openConnection();	
			conn.setRequestProperty("Cache-control", "no-cache");
			
			InputStream in = conn.getInputStream();
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			int len;
			while((len = in.read(buff)) != -1){
				bos.write(buff, 0, len);
			}
			bos.close();
			in.close();
			initCurVersionMap(bos.toByteArray());
			FileUtils.writeFile(new File(ResManager.resPath + "/curVersionMap.txt"), bos.toByteArray());
			
			setVersionByKey("version",version);
			
			// On a first run with no local map, the downloaded map also becomes the local
			// baseline.
			if (localVersionMap.isEmpty()) {
				this.initLocalVersionMap(bos.toByteArray());		
			}

			Global.main.isIntercept = true;
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			
		}
	}

	/**
	 * Returns the whole text of version.txt whatever the key; callers pass it to Integer.valueOf,
	 * which throws unless the text is only an integer.
	 */
	public String getVersionByKey(String key){
		byte[] data = ResManager.getRes("/version.txt");
		return new String(data);
	}
	
	public void setVersionByKey(String key,String value){
		byte[] filedata = value.getBytes();
		String filePath = ResManager.resPath + "/version.txt";
		FileUtils.writeFile(new File(filePath), filedata);
	}

	/**
	 * Appends a newline after every line, so the result always ends with one when non-empty; bytes
	 * are decoded with the platform default charset.
	 */
	private String convertStreamToString(InputStream is) throws IOException  {  
		        
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));  
		StringBuffer stringBuffer = new StringBuffer();  
		String line = "";  
		      
		while ((line = reader.readLine()) != null) {  
			stringBuffer.append(line + "\n");  
		}  
		      
		return stringBuffer.toString();  
	}

	/**
	 * Prefers the persisted copy and only seeds it from the bundled asset when none exists.
	 */
	private void initLocalVersionMap() {
		byte[] bytes;

		byte[] bytesResTxt = ResManager.getRes("/localVersionMap.txt");
		if (bytesResTxt == null || bytesResTxt.length == 0) {
			//Assets 读取更新后的map.txt，作为本地版本
			bytes = getAssetsVersionData();

			String filePath = ResManager.resPath + "/localVersionMap.txt";

			// getAssetsVersionData returns an empty array rather than null when the asset cannot
			// be opened, so only the length needs checking.
			if(bytes.length > 0)
				FileUtils.writeFile(new File(filePath), bytes);
		} else {
			bytes = bytesResTxt;
		}
		localVersionTxtData = readVersion(bytes, localVersionMap);
		
	}
	
	private void initLocalVersionMap(byte[] bytes){
		localVersionTxtData = readVersion(bytes, localVersionMap);
				
		String filePath = ResManager.resPath + "/localVersionMap.txt";
		if(bytes.length > 0)
			FileUtils.writeFile(new File(filePath), bytes);
		
	}

	/**
	 * 获取Assets中版本数据
	 */
	private byte[] getAssetsVersionData() {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		String address = "bin/map.txt";
		AssetManager am = Global.main.getAssets();
		byte[] buff = new byte[1024];
		int len;
		try {
			InputStream in = am.open(address);
			while ( (len = in.read(buff)) != -1 ) {
				bos.write(buff, 0, len);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bos.toByteArray();
	}
	
	private void initCurVersionMap() {
		readVersion(ResManager.getRes("/curVersionMap.txt"), curVersionMap);
		
	}
	private void initCurVersionMap(byte[] bytes) {
		if(bytes != null && bytes.length > 0)
			readVersion(bytes, curVersionMap);
	}
	
	/**
	 * Each line is "version path"; for example "7 img/a.png" stores a.png's entry as
	 * map["img/a.png"] = "7". Lines with fewer than two space-separated tokens are skipped, and
	 * existing entries are overwritten, never cleared.
	 */
	private static String readVersion(byte[] bytes, HashMap<String, String> map) {
		String text = new String(bytes);
		if(bytes.length == 0)
			return "";
		
		String[] strAry = text.split("\\n");
		for(int i=0;i<strAry.length;i++){
			String[] aryStr =  strAry[i].replaceAll("\r|\n", "").split(" ");
			if(aryStr.length > 1)
				map.put(aryStr[1], aryStr[0]);
		}
		
		return text;
		
	}

	/**
	 * Example: for "/img/a.png", the leading slash is stripped. A path missing from the current
	 * map returns "pass", a current version equal to the local one returns "", and any other
	 * version is returned.
	 */
	public static String getVersion(String str){
		String value = "";
		if(str.indexOf("/") == 0){
			str = str.replaceFirst("/", "");
		}
		
		if(curVersionMap != null && !curVersionMap.isEmpty()){
			value = getValue(curVersionMap, str);
			if(value == ""){
				return "pass";
			}

			String localVersion = getValue(localVersionMap, str);
			if(value.equals(localVersion)){
				value = "";
			}			
		}
		return value;
	}
	private static String getValue(HashMap<String,String> map,String str){
		if(map.containsKey(str)){
			return map.get(str);
		}else{
			return "";
		}
	}
	/**
	 * Rewrites the whole file in HashMap iteration order, using the same "version path" lines that
	 * readVersion parses.
	 */
	public static void updateVersion(String key,String value){
		if(value.equals(""))
			return;
		StringBuilder versionStr=new StringBuilder(); 
		synchronized(mapLock){		
		

			localVersionMap.put(key, value);
			for(Map.Entry<String, String> entry : localVersionMap.entrySet()) {  
				versionStr.append(entry.getValue()).append(" ");  
				versionStr.append(entry.getKey()).append("\n");
			}
		
			String filePath = ResManager.resPath + "/localVersionMap.txt";

			byte[] bytes = versionStr.toString().getBytes();
			if(bytes.length > 0)
				FileUtils.writeFile(new File(filePath), bytes);
		}	
	
	}

}
