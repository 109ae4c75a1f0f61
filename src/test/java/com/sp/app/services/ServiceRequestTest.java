/*
 * Feeds raw reply bytes straight into ServiceRequest.onResponse, with a listener that records each
 * dispatch, so no server or emulator is needed. Each reply call builds a new request with the
 * given id and six fixed arguments.
 */
package com.sp.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.sp.app.AppSettings;

import lib.com.sp.common.services.ServiceListener;

public class ServiceRequestTest {

	private final List<String> calls = new ArrayList<String>();

	private final ServiceListener listener = new ServiceListener() {
		public AppSettings getApp() { return null; }
		// The two dispatch overloads record "ok" or "fail" lines, so the order of calls and their
		// arguments can be asserted.
		public void dispatch(byte id, byte status, Object data) { calls.add("ok " + id + " " + status + " " + data); }
		public void dispatch(byte id, byte status, String error) { calls.add("fail " + id + " " + status + " " + error); }
	};

	private void reply(int id, String reply) throws Exception {
		new ServiceRequest(listener, (byte) id, new String[] { "1", "2", "3", "4", "5", "6" })
				.onResponse(reply == null ? null : reply.getBytes("UTF-8"));
	}

	/** The reply envelope "ok;id;data": success reaches the Object overload, anything else the String one. */
	@Test
	public void successAndFailureReachTheirHandlers() throws Exception {
		// An upper-case "OK" is accepted too, and the status passed on equals the id: "ok 1 1".
		reply(1, "OK;1;J\u0101nis$1");
		// Everything after the second ';' is kept as the data, so "a;b" arrives whole.
		reply(10, "ok;10;a;b");
		// A reply without the envelope goes to the failure overload with status -1 and the whole
		// reply as the error.
		reply(4, "error");
		reply(4, null); // the dispatcher's failure
		assertEquals("ok 1 1 J\u0101nis$1", calls.get(0));
		assertEquals("ok 10 10 a;b", calls.get(1));
		assertEquals("fail 4 -1 error", calls.get(2));
		assertTrue(calls.get(3).startsWith("fail 4 -1 "));
		assertEquals(4, calls.size());
	}
}
