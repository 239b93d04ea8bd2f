package com.drasavia.httpcommunication;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How an app uses the library: one map sent by each method to the back end named by the system
 * property "url", each reply or error printed as it arrives on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * Counts replies and errors together, so the wait below ends once all four requests have
	 * answered either way.
	 */
	private int answers;

	@Test
	public void run() throws InterruptedException {
		HttpCommunicator communicator = new HttpCommunicator(System.getProperty("url", "http://localhost:8080/"),
				new IResponseReceiver() {
					public void receive(String message) {
						answers++;
						System.out.println("reply: " + message);
					}

					public void onError(int errId, String errMsg) {
						answers++;
						System.out.println("error " + errId + ": " + errMsg);
					}
				});
		Map<String, String> params = new HashMap<String, String>();
		params.put("name", "kim");
		params.put("city", "Seoul");
		communicator.post(params);
		communicator.get(params);
		// If this request fails, onError reports 3 as its id.
		communicator.put(3, params);
		communicator.delete(params);

		// Stops after four answers or ten seconds, so an unreachable back end cannot hang the run.
		long end = System.currentTimeMillis() + 10000;
		while (answers < 4 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			// Replies only arrive while the main looper is idled here.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
