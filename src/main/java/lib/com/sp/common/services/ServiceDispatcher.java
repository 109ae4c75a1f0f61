/*
 * Sends HTTP requests on a worker thread that the constructor starts. enqueue adds a request to a
 * static queue and wakes the worker. run takes the oldest request, passes it to send, which does a
 * GET or a POST and reads the reply, and hands the result to the request's onResponse. stop ends
 * that worker's loop.
 */
package lib.com.sp.common.services;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Runs the queued requests one at a time, in the order they were queued, on one worker thread.
 */
public final class ServiceDispatcher implements Runnable {

	/**
	 * Static, so every instance and every enqueue call share one queue; it is also the lock and
	 * monitor that the worker waits on.
	 */
	private static final Vector queue = new Vector();

	private boolean running = true;

	public ServiceDispatcher() {
		new Thread(this).start();
	}

	public static void enqueue(ServiceRequest request) {
		synchronized (queue) {
			queue.addElement(request);
			queue.notifyAll();
		}
	}

	/**
	 * Ends the worker after the request it is running; queued requests are not sent.
	 */
	public final void stop() {
		synchronized (queue) {
			running = false;
			queue.notifyAll();
		}
	}

	public void run() {
		while (true) {
			ServiceRequest request;

			synchronized (queue) {
				// Checked again after each wake-up, since notifyAll also comes from stop; an
				// interrupt only repeats the wait.
				while (running && queue.size() == 0) {
					try {
						queue.wait();
					} catch (InterruptedException e) { }
				}

				if (!running) {
					return;
				}

				// Taken inside the lock so the send below runs without it, and enqueue is not
				// blocked meanwhile.
				request = (ServiceRequest) queue.elementAt(0);
				queue.removeElementAt(0);
			}

			try {
				// onResponse runs on the worker thread; if it throws, the exception is printed and
				// the loop goes on.
				request.onResponse(send(request));
			} catch (Exception e) {
				System.out.println("ServiceDispatcher.Exception->" + e);
			}
		}
	}

	/**
	 * Returns the whole reply body, or null on any failure or a status other than 200.
	 */
	private static byte[] send(ServiceRequest request) {
		HttpConnection hc = null;
		InputStream input = null;
		byte[] data = null;

		try {
			byte[] body = request.getBody();

			hc = (HttpConnection) Connector.open(request.getUrl());

			if (body != null) {
				hc.setRequestMethod(HttpConnection.POST);
				hc.setRequestProperty("Content-Type", "application/octet-stream");
				// Length of the raw bytes, e.g. a 3-byte body sends "3".
				hc.setRequestProperty("Content-Length", String.valueOf(body.length));

				OutputStream output = hc.openOutputStream();
				output.write(body);
				output.close();
			} else {
				hc.setRequestMethod(HttpConnection.GET);
			}

			if (hc.getResponseCode() == HttpConnection.HTTP_OK) {
				input = hc.openInputStream();

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[512];
				int chunk;

				// Reads 512 bytes at a time until end of stream.
				while ((chunk = input.read(buffer)) != -1) {
					bos.write(buffer, 0, chunk);
				}

				data = bos.toByteArray();
			}
		} catch (Exception e) {
			data = null;
			System.out.println("ServiceDispatcher.send().Exception->" + e);
		} finally {
			// Errors while closing are ignored, so they never replace the data already read.
			try {
				if (input != null) {
					input.close();
				}
				if (hc != null) {
					hc.close();
				}
			} catch (Exception e) { }
		}

		return data;
	}
}
