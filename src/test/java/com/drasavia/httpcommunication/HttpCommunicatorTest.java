/*
 * Tests HttpCommunicator against a local EchoServer, whose one-line echo of method, URI and body
 * lets each test check exactly what was sent. Before each test, startServer binds a free port and
 * fills params; stopServer shuts the server down afterwards. Each test sends requests through a
 * Recorder, then calls await, which keeps the Robolectric main looper running until the expected
 * number of callbacks has arrived or ten seconds have passed.
 */
package com.drasavia.httpcommunication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import backend.EchoServer;

@RunWith(RobolectricTestRunner.class)
public class HttpCommunicatorTest {
	/** A non-ASCII value and one that needs encoding, as form or query fields. */
	private static final String FIELDS = "name=%EA%B9%80&note=a+b%26c%3Dd";

	private HttpServer server;
	private String url;
	/**
	 * A LinkedHashMap keeps name before note, so the encoded fields come out in the order FIELDS
	 * expects.
	 */
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	/** Records each reply as "receive: message" and each error as "onError: id message". */
	private static class Recorder implements IResponseReceiver {
		final List<String> calls = new ArrayList<String>();

		public void receive(String message) { calls.add("receive: " + message); }

		public void onError(int errId, String errMsg) { calls.add("onError: " + errId + " " + errMsg); }
	}

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which the next line reads back.
		server = EchoServer.start(0);
		url = "http://localhost:" + server.getAddress().getPort();
		params.put("name", "김");
		params.put("note", "a b&c=d");
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Idles the main looper, where replies arrive, until the recorder holds the given count. */
	private static List<String> await(Recorder recorder, int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// On timeout the loop still returns the partial list, so a test fails on its assertion
		// instead of hanging.
		while (recorder.calls.size() < count && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return recorder.calls;
	}

	@Test
	public void postSendsFormBody() throws Exception {
		Recorder recorder = new Recorder();
		new HttpCommunicator(url, recorder).post(params);
		// The expected message leaves out the echo's trailing newline.
		assertEquals("receive: POST / " + FIELDS, await(recorder, 1).get(0));
	}

	@Test
	public void getSendsQueryString() throws Exception {
		Recorder recorder = new Recorder();
		new HttpCommunicator(url, recorder).get(params);
		// The query is expected to end in "&", followed by the space and an empty body from the
		// echo.
		assertEquals("receive: GET /?" + FIELDS + "& ", await(recorder, 1).get(0));
	}

	@Test
	public void putSendsFormBodyAsUtf8() throws Exception {
		Recorder recorder = new Recorder();
		new HttpCommunicator(url, recorder).put(params);
		assertEquals("receive: PUT / " + FIELDS, await(recorder, 1).get(0));
	}

	@Test
	public void deleteSendsQueryString() throws Exception {
		Recorder recorder = new Recorder();
		new HttpCommunicator(url, recorder).delete(params);
		assertEquals("receive: DELETE /?" + FIELDS + "& ", await(recorder, 1).get(0));

		// A reply with no body, such as 204 No Content, reaches receive as an empty message.
		server.createContext("/gone", exchange -> {
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		// The more specific "/gone" context handles this request instead of the echoing "/"
		// context.
		new HttpCommunicator(url + "/gone", recorder).delete(params);
		assertEquals("receive: ", await(recorder, 2).get(1));
	}

	@Test
	public void failedRequestsReachOnErrorWithTheirIds() throws Exception {
		// Binding and then closing a socket yields a port with no listener, so every request is
		// refused.
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		Recorder recorder = new Recorder();
		HttpCommunicator communicator = new HttpCommunicator("http://localhost:" + closedPort, recorder);
		communicator.post(7, params);
		communicator.get(params);
		communicator.put(params);
		communicator.delete(9, params);
		List<String> calls = await(recorder, 4);
		assertEquals(4, calls.size());
		List<String> ids = new ArrayList<String>();
		for (String call : calls) {
			assertTrue(call, call.contains("refused"));
			// In "onError: id message" the second space-separated token is the id; requests sent
			// without one report -1.
			ids.add(call.split(" ")[1]);
		}
		// AsyncTask runs its tasks one after another, so the errors come in the order sent.
		assertEquals(Arrays.asList("7", "-1", "-1", "9"), ids);
	}

	@Test
	public void retargetsLaterRequests() throws Exception {
		Recorder first = new Recorder();
		HttpCommunicator communicator = new HttpCommunicator(url + "/api", first);
		// The constructor is expected to add a trailing slash, but setUrl below is expected to
		// keep "/other" as given.
		assertEquals(url + "/api/", communicator.getUrl());
		communicator.post(params);
		assertEquals("receive: POST /api/ " + FIELDS, await(first, 1).get(0));

		Recorder second = new Recorder();
		communicator.setUrl(url + "/other");
		communicator.registerReceiveListener(second);
		communicator.post(params);
		assertEquals("receive: POST /other " + FIELDS, await(second, 1).get(0));
		// The first recorder gets no second reply, so the new listener replaces the old one.
		assertEquals(1, first.calls.size());
	}
}
