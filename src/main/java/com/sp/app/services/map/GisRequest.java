/*
 * Builds and parses requests to the GIS broker for three request types: 100 asks for images of map
 * tiles, 15 sends a longitude/latitude point and 16 sends an encoded address. The constructor
 * casts params to the kind its type needs (MapTile[], LatLon or String) and builds the query.
 * getUrl puts the broker URL in front of that query, and the request has no body. onResponse reads
 * a binary tile stream for type 100 and an "ok"-prefixed text reply for the other types,
 * dispatching each result with requestType as the code or each failure with -1.
 */
package com.sp.app.services.map;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import com.sp.app.AppSettings;

import lib.com.sp.common.gis.items.LatLon;
import lib.com.sp.common.gis.map.MapTile;
import lib.com.sp.common.services.ServiceData;
import lib.com.sp.common.services.ServiceListener;
import lib.com.sp.common.utils.TextCodec;

public final class GisRequest implements lib.com.sp.common.services.ServiceRequest {
	private final ServiceListener callback;
	private StringBuffer query;
	private byte requestType = -1;
	/**
	 * Index of the most recently read tile. It is reported when a tile reply fails, and it stays 0
	 * if no tile was read.
	 */
	long lastId = 0;

	public GisRequest(ServiceListener cb, byte id, Object params) {
		callback = cb;
		requestType = id;
		query = new StringBuffer();

		switch(requestType) {
			case 100: {
				MapTile[] tiles = (MapTile[])params;
				int tilesToProcess = 0;
				int layer = 0;
				StringBuffer data = new StringBuffer();

                // Only visible tiles that have no image are included. Each adds
                // "index$lon$lat$level$", where the index is the tile's position in the array and
                // level is 17 minus zoom. For example, tile 3 at zoom 5, lon 10, lat 20 adds
                // "3$10$20$12$".
                for(int i = 0; i < tiles.length; i++) {
                    if(tiles[i].isVisible() && tiles[i].getImage() == null) {
						tilesToProcess++;

						// Only the layer of the last pending tile is sent as "t".
						layer = tiles[i].getLayer();//one value is sent for all tiles

						data.append(i).append("$").append(tiles[i].getCenterLatLon().getLongitude()).append("$").append(tiles[i].getCenterLatLon().getLatitude()).append("$").append(17 - tiles[i].getZoom()).append("$");
					}
				}

				// Callers must pass at least one pending tile, because with an empty buffer this
				// index is -1 and the call throws.
				data.deleteCharAt(data.length() - 1);//remove the last "$"

				query.append("?iid=6");
				query.append("&t=").append(layer);
				query.append("&ts=").append(MapTile.tileSize).append("x").append(MapTile.tileSize);
				query.append("&imf=").append("png8");
				query.append("&cnt=").append(tilesToProcess);
				query.append("&sd=").append(data.toString());

                break;
			}

			case 15: {
				LatLon pt = (LatLon)params;

				query.append("?iid=").append(15);
				query.append("&x=").append(pt.getLongitude());
				query.append("&y=").append(pt.getLatitude());

				break;
			}

			case 16: {
				String address = (String)params;

				query.append("?iid=").append(16);
				query.append("&addr=").append(TextCodec.encode(address));

				break;
			}
		}
	}

	public final String getUrl() {
		return new StringBuffer().append(callback.getApp().getGisBrokerUrl()).append(query.toString()).toString();
	}

	public final byte[] getBody() {
		return null;
	}

	public final void onResponse(byte[] responseData) {
        try {
			String resp;

			switch(requestType) {
				case 100: {
					// A first byte of 1 marks success. An empty reply, or any other first byte,
					// dispatches a failure carrying lastId as text.
					if(responseData.length > 0 && responseData[0] == 1) {
						ByteArrayInputStream data = new ByteArrayInputStream(responseData);
						DataInputStream reader = new DataInputStream(data);

						// skip the status byte
						reader.readByte();

						// Each record is an int tile index, an int size and then that many bytes.
						// An index of -1 ends the list early.
						while(reader.available() > 0) {
							int tileIndex = reader.readInt();

							if(tileIndex == -1) {
								break;
							}

							lastId = tileIndex;

							int tileSize = reader.readInt();
							AppSettings.errorCount += tileSize;

							if(tileSize > 0) {
								// Capping the array at the bytes still available means a size
								// larger than what remains yields a shorter array instead of
								// reading past the end.
								byte[] tiledata = new byte[Math.min(tileSize, reader.available())];

								int bytesRead = reader.read(tiledata);
								if(bytesRead > 0) {
									// The third argument is true when no bytes follow this tile,
									// which marks the last one in the reply.
									callback.dispatch(requestType, requestType, new ServiceData(lastId, tiledata, reader.available() < 1));
								}
								else {
									callback.dispatch(requestType, requestType, new ServiceData(lastId, null, reader.available() < 1));
								}
							}
							else {
								callback.dispatch(requestType, requestType, new ServiceData(lastId, null, reader.available() < 1));
							}

                            Runtime.getRuntime().gc();
						}

						reader.close();
					}
					else {
						callback.dispatch(requestType, (byte)-1, String.valueOf(lastId));
					}

					break;
				}

				case 15: {
					resp = new String(responseData, "UTF-8");

					if(AppSettings.debugEnabled) {
						AppSettings.Logger.appendLog(new StringBuffer().append("GISHelperService(").append(requestType).append(").processResponse->").append(resp).toString());
					}

					if(resp.toLowerCase().startsWith("ok")) {
						String data = "";

						// As with type 16, the first six characters are dropped. Type 15 also
						// decodes the rest with TextCodec, and a reply of six characters or fewer
						// gives an empty string.
						if(resp.length() > 6) {
							data = resp.substring(6);
						}

						callback.dispatch(requestType, requestType, (Object) TextCodec.decode(data));
					}
					else {
						// Unlike ServiceRequest, failures here pass an empty string rather than
						// the reply text.
						callback.dispatch(requestType, (byte)-1, "");
					}

					break;
				}

				default: {
					resp = new String(responseData, "UTF-8");
					if(AppSettings.debugEnabled) {
						AppSettings.Logger.appendLog(new StringBuffer().append("GISHelperService(").append(requestType).append(").processResponse->").append(resp).toString());
					}

					if(resp.toLowerCase().startsWith("ok")) {
						String data = "";

						if(resp.length() > 6) {
							data = resp.substring(6);
						}

						callback.dispatch(requestType, requestType, (Object) data);
					}
					else {
						callback.dispatch(requestType, (byte)-1, "");
					}

					break;
				}
			}
        }
        catch(Exception e) {
			if(AppSettings.debugEnabled) {
				AppSettings.Logger.appendLog(new StringBuffer().append("GISHelperService.Exception->").append(e.toString()).toString());
			}

			// Any exception, including a truncated tile stream that makes readInt fail, is
			// reported as code -1 with its text.
			callback.dispatch(requestType, (byte)-1, e.toString());
        }
	}
}
