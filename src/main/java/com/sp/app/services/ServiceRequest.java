/*
 * Builds a query string for a numbered service request, sends it to one of two server URLs and
 * turns the text reply into a call to the listener's dispatch. The constructor chooses query keys
 * by request type: params[0] always supplies the first value, and higher indexes fill the keys for
 * that type. getUrl puts the registration gateway URL in front of the query for type 0 and the
 * other server URL for every other type, and getBody sends the payload captured at construction.
 * onResponse restores that payload, parses replies that start with "ok" and reports every outcome,
 * exceptions included, through callback.dispatch.
 */
package com.sp.app.services;

import com.sp.app.sobjects.Message;

import lib.com.sp.common.services.ServiceListener;

public final class ServiceRequest implements lib.com.sp.common.services.ServiceRequest {
	private final ServiceListener callback;

	/**
	 * Holds only the part after the base URL. The constructor fills it, and getUrl reads it for
	 * each call.
	 */
	private StringBuffer query = new StringBuffer();
	/**
	 * Static, so one payload is shared by every ServiceRequest: the caller sets it just before
	 * making a request. Each request keeps the value it had then (item), sends it from getBody and
	 * puts it back before its reply is handled, so a reply to an earlier request cannot clobber it.
	 * onResponse resets it to null only when no exception is thrown.
	 */
	public static Object payload = null;
	private final Object item = payload;
	private byte requestType = -1;
	/**
	 * Set only for types 5 and 8. It is passed back with their non-ok replies.
	 */
	private String itemName = null;

	public ServiceRequest(ServiceListener cb, byte id, String[] params) {
		callback = cb;
		requestType = id;

		// Every type except 0 starts with "?sid=<type>&uid=<params[0]>", so the cases below only
		// add "&key=value" pairs. For example, type 2 with {"7","x"} gives "?sid=2&uid=7&ud=x".
		if(requestType != 0) {
			query.append("?sid=").append(requestType).append("&uid=").append(params[0]);
		}

		// A type with no case here, such as 6, keeps just the sid/uid prefix, as type 1 does.
		// params must reach the highest index its case reads, or the constructor throws.
		switch(id) {
			case 0: {
				// Type 0 skipped the sid/uid prefix, so it starts its own query with "?rid=".
				query.append("?rid=").append(requestType).append("&pn=").append(params[0]).append("&mod=").append(params[1]);

				break;
			}

			case 1: {
				break;
			}

			case 2: {
				query.append("&ud=").append(params[1]);

				break;
			}

			case 3: {
				query.append("&l=").append(params[1]).append("&rid=").append(params[2]).append("&s=").append(params[3]).append("&trc=").append(params[4]);

				break;
			}

			case 4: {
				query.append("&r=").append(params[1]).append("&l=").append(params[2]);

				break;
			}

			case 5: {
				itemName = params[1];

				query.append("&pn=").append(params[1]);

				break;
			}

			case 10: {
				query.append("&l=").append(params[1]);
				query.append("&p=").append(params[2]);

				break;
			}

			case 12: {
				query.append("&grid=").append(params[1]);

				break;
			}

			case 11: {
				query.append("&grid=").append(params[1]);
				query.append("&grn=").append(params[2]);
				query.append("&prm=").append(params[3]);
				query.append("&vis=").append(params[4]);
				query.append("&frl=").append(params[5]);

                break;
			}

			case 8: {
				itemName = params[1];

				query.append("&frid=").append(params[1]);
				query.append("&frn=").append(params[2]);
				query.append("&prm=").append(params[3]);
				query.append("&vis=").append(params[4]);
				query.append("&grp=").append(params[5]);

                break;
			}

			case 9: {
				query.append("&frid=").append(params[1]);

                break;
			}

			case 17: {
				query.append("&rl=").append(params[1]);
				query.append("&m=").append(params[2]);
				query.append("&al=").append(params[3]);

				break;
			}

			case 18: {
				query.append("&mid=").append(params[1]);
				query.append("&lim=").append(params[2]);
				query.append("&atypes=NaN");

				break;
			}

			case 19: {
				query.append("&moid=").append(params[1]);
				query.append("&mid=").append(params[2]);
				query.append("&lim=").append(params[3]);
				query.append("&atypes=NaN");

				break;
			}

			case 20: {
				query.append("&moid=").append(params[1]);
				query.append("&mid=").append(params[2]);
				query.append("&aidl=").append(params[3]);				

				break;
			}

			case 21: {
				query.append("&m=").append(params[1]);

				break;
			}

			case 22: {
				query.append("&mid=").append(params[1]);

                break;
            }

			case 23: {
				query.append("&banlist=").append(params[1]);

                break;
            }

			case 24: {
				query.append("&banlist=").append(params[1]);

                break;
            }
		}
	}

	public final String getUrl() {
		if(requestType == 0) {
			return new StringBuffer().append(callback.getApp().getRegGatewayUrl()).append(query.toString()).toString();
		}
		return new StringBuffer().append(callback.getApp().getFmServerUrl()).append(query.toString()).toString();
	}

	public final byte[] getBody() {
		// Returns null unless the request's payload is a Message. A failure in attachmentBody also
		// gives null, so the request is sent with no body.
		if(item != null && item instanceof Message) {
			try {
				return ((Message)item).attachmentBody();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	public final void onResponse(byte[] responseData) {
        try {
            // Done first so the payload global holds this request's item while the listener
            // handles the reply.
            payload = item;
            String resp = new String(responseData, "UTF-8");

            if(resp.toLowerCase().startsWith("ok")) {
                String data = "";

                // Types below 10 drop the first five characters and types 10 and up drop six. For
                // example, type 3 replying "OK - 42" (length 7) dispatches "42". Replies too short
                // for the cut dispatch an empty string.
                if(resp.length() > 4 && requestType < 10) {
                    data = resp.substring(5);
                }
                else if(resp.length() > 6 && requestType > 9) {
                    data = resp.substring(6);
                }

				callback.dispatch(requestType, requestType, (Object) data);
            }
            else {
                switch(requestType) {
					case 5:
					case 8: {
						// From index 6 on, the reply must parse as a byte. For example, "error:3"
						// gives 3, which is dispatched with itemName. A shorter reply or a
						// non-numeric tail throws and is reported by the catch below.
						String byte_ = resp.substring(6);

						callback.dispatch(requestType, Byte.parseByte(byte_), itemName);

						break;
					}

					default: {
						// Other non-ok replies pass the full reply text with code -1.
						callback.dispatch(requestType, (byte)-1, resp);
					}
                }
            }

			// Reached only when nothing above threw. After an exception, payload still holds this
			// request's item.
			payload = null;
        }
        catch (Exception e) {
			System.out.println(new StringBuffer().append("ServiceHelper.Exception->").append(e.toString()).toString());
			// Any failure, including decoding, byte parsing or an exception thrown by the listener
			// itself, is reported as code -1 with the exception text.
			callback.dispatch(requestType, (byte)-1, e.toString());
        }
	}
}
