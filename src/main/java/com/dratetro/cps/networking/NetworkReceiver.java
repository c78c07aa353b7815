package com.dratetro.cps.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkReceiver extends BroadcastReceiver {    
    
    @Override
    public void onReceive(Context context, Intent intent) {
        new StringBuilder().append("Received broadcast: ").append(intent.toString());
        
        //starts the download service if a connection is available
	  	Intent dockintent = new Intent(Intent.ACTION_GET_CONTENT ,null,context,DownloadService.class);	

  		// Starts DownloadService with no data URI and no request extras, and only when
  		// Connection.hasDratetro reports a connection.
  		if(Connection.hasDratetro(context)){
  			context.startService(dockintent);
  		}
    }    

}
