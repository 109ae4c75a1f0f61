/*
 * Downloads images for map tiles on a background thread and hands each one to a listener.
 * loadTiles stores the array and starts a thread that runs run. For every visible tile without an
 * image, run builds a static-map URL, fetches it with download and dispatches it as type 100 with
 * the tile's index. A final dispatch with null data marks the end. download performs an HTTP GET
 * and returns the body bytes, or null on a non-200 status or any error.
 */
package com.sp.app.services.map;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import com.sp.app.AppSettings;

import lib.com.sp.common.gis.map.MapTile;
import lib.com.sp.common.services.ServiceData;
import lib.com.sp.common.services.ServiceListener;

public final class MapService implements Runnable {
	private final ServiceListener callback;

	/**
	 * Written by loadTiles and read by the worker thread it starts.
	 */
	MapTile[] tiles = null;

	public MapService(ServiceListener cb) {
		callback = cb;
	}

	/**
	 * A null or empty array starts no thread, so the listener gets no end-of-batch dispatch.
	 */
	public final synchronized void loadTiles(Object data) {
		tiles = null;

		tiles = (MapTile[])data;
		if(tiles != null && tiles.length > 0) {
			try {
				new Thread(this).start();
			}
			catch(Exception e) {
	            e.printStackTrace();
			}
		}
	}

	public final void run() {
		String mapType;

        try {
			StringBuffer downloadURL;
			// The map type for every tile comes from tile 0's layer: 1 is satellite, 2 is
			// terrain, anything else is mobile.
			int layer = tiles[0].getLayer();

			mapType = "mobile";

			if(layer == 1) {
				mapType = "satellite";
			}
			else if(layer == 2) {
				mapType = "terrain";
			}

            for(int i = 0; i < tiles.length; i++) {
				downloadURL = new StringBuffer();

				downloadURL.append("http://maps.google.com/staticmap?center=");

                if(tiles[i].isVisible() && tiles[i].getImage() == null) {
					// Latitude comes before longitude here, the reverse of GisRequest's order. The
					// zoom sent is 17 minus the tile's zoom.
					downloadURL.append(tiles[i].getCenterLatLon().getLatitude()).append(",").append(tiles[i].getCenterLatLon().getLongitude());

					downloadURL.append("&zoom=").append(17 - tiles[i].getZoom());

					downloadURL.append("&size=").append("256x256");

					downloadURL.append("&maptype=").append(mapType);

					downloadURL.append("&format=").append("png8");

					downloadURL.append("&key=").append("YOUR_MAPS_API_KEY");

					byte[] imageData = MapService.download(downloadURL.toString());

					// imageData is null when the download failed. The last flag is always false
					// because the end is signalled separately below.
					callback.dispatch((byte)100, (byte)100, new ServiceData(i, imageData, false));
				}
            }

            // Null data tells the listener the batch is finished. It is skipped if an exception
            // escapes the loop.
            callback.dispatch((byte)100, (byte)100, (Object) null);
		}
		catch(Exception e) {
            e.printStackTrace();
		}
	}

    private static byte[] download(String url) {
		HttpConnection hc = null;
		InputStream input = null;
		byte[] data;

		try {
			hc = (HttpConnection)Connector.open(url);
			hc.setRequestMethod(HttpConnection.GET);

			AppSettings.lastError += url.length();
			int rc = hc.getResponseCode();

			// The finally block below still closes the connection on this early return.
			if(rc != HttpConnection.HTTP_OK) {
				return null;
			}

			//download data
			input = hc.openInputStream();

	        int bufLen = 512;
	        byte[] buffer = new byte[bufLen];
	        byte[] imgData;
	        int chunk;
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();

	    	// Only the bytes actually read are copied, so a short final chunk adds no padding.
	    	while((chunk = input.read(buffer)) != -1) {
	    		if(chunk < bufLen){
	    			bos.write(buffer, 0, chunk);
	    		}
	    		else{
	    			bos.write(buffer);
	    		}

	    		buffer = new byte[bufLen];
	        }

			AppSettings.errorCount += bos.size();
	    	imgData = bos.toByteArray();

			data = imgData;
		}
    	catch(Exception e) {
			// Any failure while connecting or reading makes download return null.
			data = null;
    		AppSettings.Logger.appendLog("ServiceDispatcher(1).Exception->" + e);
    	}
		finally {
			try {
			    if(input != null) {
			    	input.close();
			    }
			    if (hc != null)  {
			    	hc.close();
			    }
			}
			catch(Exception e) {
	    		AppSettings.Logger.appendLog("ServiceDispatcher(2).Exception->" + e);
			}

			Runtime.getRuntime().gc();
			System.gc();
		}

    	return(data);    	
    }
}
