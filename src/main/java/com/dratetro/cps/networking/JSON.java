package com.dratetro.cps.networking;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSon object constants and helpers used for creating JSon requests in order
 * to retrieve and store BSSID information.
 * 
 */
public abstract class JSON {
	/**
	 * Name used as the tag for every log line written by this class.
	 */
	private static final String logTag = JSON.class.getSimpleName();
	private static String defaultUsername = "android-api";
	private static String defaultPassword = "YOUR_API_PASSWORD";
	
	/**
	 * Creates an basic JSON object for network communication
	 */
	public static JSONObject createBasicJSON()
	{
		JSONObject jsonDratetro = new JSONObject();
		try 
		{
			// Every request body starts with this API key entry, and the login and request
			// builders add their entries to it.
			jsonDratetro.put(ApiKey.NAME.toString(),ApiKey.VALUE.toString());
		} 
		catch (JSONException e) 
		{
			Log.println(Log.ASSERT, logTag, "Failed to add API key to request JSON");
			// On failure the caller gets null rather than a partly filled object.
			jsonDratetro = null;
		}
		
		return jsonDratetro;
	}
	
	public static JSONObject createLoginJSON()
	{
		// Uses the class-level default credentials. Each call builds a new object, so callers may
		// change the result freely.
		return createLoginJSON(defaultUsername,defaultPassword);
	}
	
	public static JSONObject createLoginJSON(String username,String password)
	{
		// Built on the basic object, so the login entry also carries the API key.
		JSONObject jsonDratetro = JSON.createBasicJSON();
		try 
		{
			jsonDratetro.put(Login.USERNAME.toString(),username);
			jsonDratetro.put(Login.PASSWORD.toString(),password);
		} 
		catch (JSONException e) 
		{
			Log.println(Log.ASSERT, logTag, "Failed to add username and password to request JSON");
			jsonDratetro = null;
		}
		
		return jsonDratetro;		
	}
	
	/**
	 * Enumeration of general constants used for authentication
	 */
	public enum Login
	{
		PASSWORD("password"),
		/**
		 * Request also uses this key to point the batch token at the result of a login call.
		 */
		TOKEN("userToken"),
		USERNAME("username");
		
		private String key;
		
		private Login(String key) 
		{
			this.key = key;
		}

		/**
		 * Returns the wire key, so constants can be passed straight to JSONObject.put. Renaming a
		 * constant does not change the JSON.
		 */
		@Override
		public String toString() 
		{
			return key;
		}
	}
	

	/**
	 * Enumeration of general constants used for building JSon objects for
	 * data exchange.
	 * 
	 */
	private enum ApiKey {
		NAME("apiKey"), 
		VALUE("YOUR_API_KEY");
		
		private String key;
		
		private ApiKey(String key) 
		{
			this.key = key;
		}

		@Override
		public String toString() 
		{
			return key;
		}
	}

	/**
	 * Enumeration of constants used for building JSon objects for transmitting WiFi
	 * data from a client to a server.
	 * 
	 */
	public enum WriteWiFiData {
		BSSID("bssid"), 
		POSITION_LAT("lat"), 
		POSITION_LON("lon"),
		DEVICE("device");
		
		private String key;
		
		private WriteWiFiData(String key) 
		{
			this.key = key;
		}

		@Override
		public String toString() 
		{
			return key;
		}
	}
	
	/**
	 * Enumeration of constants used for building JSon objects for requesting WiFi
	 * data from a server.
	 * 
	 */
	public enum GetWiFiData {
		IDENTIFIER("identifier"), 
		POSITION_LAT("lat"), 
		POSITION_LON("lon"),
		DEVICE("device");			
		
		private String key;
		
		private GetWiFiData(String key) 
		{
			this.key = key;
		}

		@Override
		public String toString() 
		{
			return key;
		}
	}
}
