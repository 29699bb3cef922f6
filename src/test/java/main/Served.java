/*
 * Serves as the base for tests against the stub server. Before each test, BoxRun.serve resets the
 * app state and points the proxy at a new server, and afterwards the server is stopped. Subclasses
 * read server for its recorded addresses and clock.
 */
package main;

import gamebox.server.GameBoxServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tests of the app against the game box server's replacement, started afresh for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class Served {
	protected GameBoxServer server;

	@Before
	public void serve() throws Exception {
		server = BoxRun.serve();
	}

	@After
	public void stop() {
		server.stop();
	}
}
