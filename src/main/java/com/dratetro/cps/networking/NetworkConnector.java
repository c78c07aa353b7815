package com.dratetro.cps.networking;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Messenger;

import com.dratetro.cps.Configuration;
import com.dratetro.cps.core.Core;
import com.dratetro.cps.database.CacheDBAdapter;
import com.dratetro.cps.helper.LatLong;

import java.io.File;

/**
 * Starts DownloadService with a parcelled Request and two messengers, one wrapping the caller's
 * handler and one wrapping Core.handler.
 */
public class NetworkConnector 
{
	static final String className = CacheDBAdapter.class.getSimpleName();
	
	/**
	 * Application context
	 */
	private Context context;

	/**
	 * Constructor of the NetworkConnector class, requires an application
	 * context to start the download service.
	 */
	public NetworkConnector(Context c) 
	{		
		this.context = c;
	}
	
	private Intent buildIntent(Request request, Configuration.MessageType type, Messenger reply, Messenger receiver, Uri uri) {
		// The explicit component means only DownloadService handles this intent. The cache file
		// URI travels as its data.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, uri, context, DownloadService.class); 
 		intent.putExtra("request", request);
 		intent.putExtra("messenger", receiver);
 		intent.putExtra("reply2messenger",reply);
 		// Sent as an ordinal, so reordering Configuration.MessageType changes the number the
 		// service receives.
 		intent.putExtra("messageType", type.ordinal());
 		
 		return intent;
	}
	
	/**
	 * Try to get wifi data for a location. Use a new request to the cps server.
	 * Nothing is requested if the position is missing or not correct.
	 * @param handler The requesting handler
	 * @param p The position information for the location of the data.
	 * @param device The device the data is requested for.
	 */	
	public void getWifiData(Handler handler, LatLong p, String device) {
		// A null or incorrect position returns silently, with no intent and no message. For device
		// "x" the cache file is JsonCacheDirPath/x.cps.json.
		if(p!=null && p.isCorrect()){
			
			//uri of the cache file for this device
			Uri uri = Uri.parse("file://" + Configuration.JsonCacheDirPath + File.separator + device + ".cps.json");
			
			Messenger messenger = new Messenger(handler);

			//build the response messenger
			Messenger reply = new Messenger(Core.handler);
			
			// Argument order matters: the caller's messenger goes under "reply2messenger" and
			// Core.handler's under "messenger". The empty token makes the request start with a
			// login call.
			Intent intent = buildIntent(Request.createWiFiDataDownload("", p, device), Configuration.MessageType.GetWifiData, messenger,
					reply, uri);
			
			context.startService(intent);
		}
	}
	
	/**
	 * Try to get wifi data for an identifier. Use a new request to the cps server.
	 * Nothing is requested if the identifier is null.
	 * @param handler The requesting handler
	 * @param identifier The identifier of the data.
	 * @param device The device the data is requested for.
	 */	
	public void getWifiData(Handler handler, String identifier, String device) {
				
		// Only the identifier is checked; device goes into the file name as given.
		if(identifier == null){
			return;
		}
		
		//uri of the cache file for this device
		Uri uri = Uri.parse("file://" + Configuration.JsonCacheDirPath + File.separator + device + ".cps.json");
		
		Messenger messenger = new Messenger(handler);

		//build the response messenger
		Messenger reply = new Messenger(Core.handler);
		
		Intent intent = buildIntent(Request.createWiFiDataDownload("", identifier, device), Configuration.MessageType.GetWifiData, messenger,
				reply, uri);
		
		context.startService(intent);
	}
	
	/**
	 * Sending collected WiFi data to the cps server is not implemented; this does nothing.
	 * 
	 * @param handler
	 * @param p
	 * @param device
	 */
	public void sendWifiData(Handler handler, LatLong p, String device) {
	}
}
