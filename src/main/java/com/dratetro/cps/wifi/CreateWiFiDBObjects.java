/*
 * Seeds the cache database with a fixed set of hotspots, each given as a BSSID, a coordinate pair
 * and a radius; constructing the class opens the adapter and writes the whole set at once.
 */
package com.dratetro.cps.wifi;

import android.content.Context;

import com.dratetro.cps.database.CacheDBAdapter;
import com.dratetro.cps.database.Hotspot;
import com.dratetro.cps.helper.LatLong;

public class CreateWiFiDBObjects {
    private Context context = null;
    private CacheDBAdapter dbAdapter = null;



    public CreateWiFiDBObjects(Context context){
        this.context = context;
        this.dbAdapter = new CacheDBAdapter(context);
        this.dbAdapter.open();
        this.createStations();
    }

    public void createHotSpot(String bssid, double latitude, double longitude, double radius){
        LatLong latLong = new LatLong(latitude,longitude);
        Hotspot hotspot = new Hotspot(bssid,latLong,radius);
        this.dbAdapter.addHotSpot(hotspot);
    }

    public void createStations() {
        // Each construction adds these four entries again, all with radius 1000; the last two
        // share one coordinate pair.
        this.createHotSpot("64:70:02:8e:ef:7a", 51.9431691,7.6255779, 1000 );
        this.createHotSpot("28:18:78:48:56:55", 51.9431957,7.6254634, 1000 );
        this.createHotSpot("02:1a:11:fa:da:9c", 51.9432013,7.6255983, 1000 );
        this.createHotSpot("c0:ee:fb:25:9a:fc", 51.9432013,7.6255983, 1000 );
    }
}
