package com.dratetro.cps.networking;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dratetro.app.android.dratetro.base.persistence.database.DAO;
import com.dratetro.cps.helper.LatLong;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * request to the cps webservice, holding the url and the JSON body
 * 
 *
 */
public class Request extends DAO<Request> implements Parcelable {
	private static final String className = Request.class.getSimpleName();
	/**
	 * Both fields are set once. The json field is null when building the body threw JSONException.
	 */
	private final JSONObject json;
	private final Uri url;
	
	/**
	 * Adds the entries needed for authentication
	 * @param json
	 * @param apiMethodList
	 * @param apiMethodCount
	 * @param userToken
	 * @return incremented apiMethodCount if a login call was added
	 * @throws JSONException
	 */
	private static Integer addAuthEntries(	JSONObject json,
											List<ApiMethod> apiMethodList,
											Integer apiMethodCount,
											String userToken
											) throws JSONException 
	{
		// A null or empty token puts a login call at the current index, and the token entry then
		// refers to that call's result instead of a literal value.
		if (TextUtils.isEmpty(userToken)) 
		{
			//build a login json with the default credentials
			json.put(apiMethodCount.toString(), JSON.createLoginJSON());
			
			String key = JSON.Login.TOKEN.toString();								//get the "userToken" string
			Connection.DratetroApiUrl tokenApi = Connection.DratetroApiUrl.Login;
			// If getMethodName() returned "login", the value would be "$login.userToken".
			String value = "$" + tokenApi.getMethod().getMethodName() + "." + JSON.Login.TOKEN; //reference to the token returned by the login call
			
			json.put(key, value);
			// The list order follows the numeric keys: login first, then the data call.
			apiMethodList.add(tokenApi.getMethod());
			
			// Moves the index on, so with a start of 0 login sits under "0" and the next call
			// under "1".
			apiMethodCount++;
		} else {
			json.put(JSON.Login.TOKEN.toString(), userToken);
		}

		return apiMethodCount;
	}

	/**
	 * Creates a request for the wifi data at a position
	 * 
	 * @param userToken
	 * @param position
	 * @param device
	 * @return
	 */
	public static Request createWiFiDataDownload(String userToken, LatLong position, String device) 
	{					
		Integer apiMethodCount = 0;						//number of api calls in batch				
		List<ApiMethod> apiMethodList = new LinkedList<ApiMethod>();	//list of api calls in batch
		
		JSONObject dratetroJson = JSON.createBasicJSON();					//fetch the basic JSON format for the webservice api calls
		JSONObject wifiDataJson = null; 								//batch request
		Uri url = null;
		
		try 
		{
			// Integer is immutable, so the raised count reaches this method only through the
			// return value, hence the reassignment.
			apiMethodCount = addAuthEntries(dratetroJson, apiMethodList, apiMethodCount, userToken);
			
			// Add wifi data request
			wifiDataJson = new JSONObject();
			
			//add the position
			wifiDataJson.put(JSON.GetWiFiData.POSITION_LAT.toString(), position.latitude);
			wifiDataJson.put(JSON.GetWiFiData.POSITION_LON.toString(), position.longitude);
			wifiDataJson.put(JSON.GetWiFiData.DEVICE.toString(), device); 
			// With a login added this key is "1", otherwise "0".
			dratetroJson.put(apiMethodCount.toString(), wifiDataJson);	//add the position as last api method call
			
			//store an alias for the group
			apiMethodList.add(Connection.DratetroApiUrl.GetWiFiData.getMethod());							
												
		}
		catch(JSONException e)
		{
			// The URL is still built from whatever methods were listed before the failure.
			dratetroJson = null;
		}
		
		//build the url after all entries are set
		url = ApiMethod.getUrl(apiMethodList.toArray(new ApiMethod[] {} ));
		
		return new Request(url, dratetroJson);
	}
	
	/**
	 * Creates a request with the wifi data at a position
	 * 
	 * @param userToken
	 * @param mac
	 * @param position
	 * @param device
	 * @return
	 */
	public static Request createWiFiDataUpload(String userToken, String mac, LatLong position, String device) 
	{					
		Integer apiMethodCount = 0;						//number of api calls in batch				
		List<ApiMethod> apiMethodList = new LinkedList<ApiMethod>();	//list of api calls in batch
		
		JSONObject dratetroJson = JSON.createBasicJSON();					//fetch the basic JSON format for the webservice api calls
		JSONObject wifiDataJson = null; 
		Uri url = null;
		
		try 
		{
			apiMethodCount = addAuthEntries(dratetroJson, apiMethodList, apiMethodCount, userToken);
			
			// Add wifi data upload
			wifiDataJson = new JSONObject();
			
			//add the hotspot's mac and the position
			wifiDataJson.put(JSON.WriteWiFiData.BSSID.toString(), mac);
			wifiDataJson.put(JSON.GetWiFiData.POSITION_LAT.toString(), position.latitude);
			wifiDataJson.put(JSON.GetWiFiData.POSITION_LON.toString(), position.longitude);
			wifiDataJson.put(JSON.GetWiFiData.DEVICE.toString(), device); 
			dratetroJson.put(apiMethodCount.toString(), wifiDataJson);	//add the position as last api method call
			
			//store an alias for the group
			apiMethodList.add(Connection.DratetroApiUrl.WriteWiFiData.getMethod());							
												
		}
		catch(JSONException e)
		{
			dratetroJson = null;
		}
		
		//build the url after all entries are set
		url = ApiMethod.getUrl(apiMethodList.toArray(new ApiMethod[] {} ));
		
		return new Request(url, dratetroJson);
	}
	
	
	/**
	 * Creates a request for the wifi data of an identifier
	 * 
	 * @param userToken
	 * @param identifier
	 * @param device
	 * @return
	 */
	public static Request createWiFiDataDownload(String userToken, String identifier, String device) 
	{					
		Integer apiMethodCount = 0;						//number of api calls in batch				
		List<ApiMethod> apiMethodList = new LinkedList<ApiMethod>();	//list of api calls in batch
		
		JSONObject dratetroJson = JSON.createBasicJSON();					//fetch the basic JSON format for the webservice api calls
		JSONObject wifiDataJson = null; 
		Uri url = null;
		
		try 
		{
			apiMethodCount = addAuthEntries(dratetroJson, apiMethodList, apiMethodCount, userToken);
			
			// Add wifi data request
			wifiDataJson = new JSONObject();
			
			//add the identifier (IP adress or BSSID)
			wifiDataJson.put(JSON.GetWiFiData.IDENTIFIER.toString(), identifier);
			// Unlike the position request, this one sends no lat or lon entries, only identifier
			// and device.
			wifiDataJson.put(JSON.GetWiFiData.DEVICE.toString(), device); 
			dratetroJson.put(apiMethodCount.toString(), wifiDataJson);	//add the identifier as last api method call
			
			//store an alias for the group
			apiMethodList.add(Connection.DratetroApiUrl.GetWiFiData.getMethod());							
												
		}
		catch(JSONException e)
		{
			dratetroJson = null;
		}
		
		//build the url after all entries are set
		url = ApiMethod.getUrl(apiMethodList.toArray(new ApiMethod[] {} ));
		
		return new Request(url, dratetroJson);
	}
	
	
	
	
	@Override
	protected Request inflate(Cursor cursor) {

		// Requests are never read from a cursor; this always returns null.
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the URL first and then the JSON text. Request(Parcel) reads them back in the same
		// order, so both must change together.
		dest.writeParcelable(url, 0);
		dest.writeString(json.toString());
	}
	
	/**
	 * Lets the service rebuild the Request from the intent extra "request".
	 */
	public static final Parcelable.Creator<Request> CREATOR = new Parcelable.Creator<Request>() {
		public Request createFromParcel(Parcel in) {
			return new Request(in);
		}
		
		public Request[] newArray(int size) {
			return new Request[size];
		}
	};

	/**
	 * 
	 * @param url
	 * @param json
	 */
	protected Request(Uri url, JSONObject json) 
	{
		this.json = json;
		this.url = url;
	}
	
	private Request(Parcel parcel) {
		this.url = readUrl(parcel);
		this.json = readJson(parcel);
	}

	private Uri readUrl(Parcel parcel) {	
		return parcel.readParcelable(Uri.class.getClassLoader());
	}
	
	private JSONObject readJson(Parcel parcel) {
		String jsonString = parcel.readString();
		
		try	{
			// A malformed string gives a null json instead of an exception.
			return new JSONObject(jsonString);
		} catch (JSONException e) {
			return null;
		}		
	}

	public JSONObject getJson() {
		return json;
	}

	public Uri getUrl() {
		return url;
	}
}
