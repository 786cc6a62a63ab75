package dimes;

import static org.junit.Assert.*;

import dimes.comm2server.Communicator;
import dimes.comm2server.ConnectionException;
import dimes.comm2server.ConnectionHandlerFactory;
import dimes.gui.registration.UpdateDetailsParentFrame;
import dimes.state.user.RegistrationStatus;
import dimes.state.user.UpdateDetailsStatus;
import dimes.util.properties.PropertiesBean;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.MeasurementServer;

public class AccountTest implements UpdateDetailsParentFrame {
	static MeasurementServer server;
	static File dir;
	static Agent agent;
	LinkedBlockingQueue answers = new LinkedBlockingQueue();

	@BeforeClass
	public static void setUp() throws Exception {
		dir = TestSupport.init();
		// Port 0 lets the system pick a free port, which getPort reads back for the URL.
		server = new MeasurementServer(0, new File(dir, "srv"), new File(dir, "scripts"));
		server.start();
		PropertiesBean.setProperty("init.urls.server", "http://127.0.0.1:" + server.getPort() + "/a");
		agent = new Agent(null, "test");
	}

	@AfterClass
	public static void tearDown() {
		server.stop();
	}

	public void returnUpdateState(UpdateDetailsStatus stat) {
		// The details are stored before the status is queued, so by the time update or password
		// returns, prop already sees the new values.
		agent.writeUpdatedDetails(stat); // as the properties window does
		answers.add(stat);
	}

	public void allowExitUpdateFrame() {
	}

	/**
	 * A new Communicator is built from the current init.urls.server on each call, so changing that
	 * property redirects every later registration. The returned string is used as the agent ID.
	 */
	static String register(String user, String pswd) throws Exception {
		return Agent.accountExchange(new Communicator(PropertiesBean.getProperty("init.urls.server"),
				ConnectionHandlerFactory.HTTP), "register", "", new String[] {"UserName", "Password"},
				new String[] {user, pswd});
	}

	/**
	 * A ConnectionException is rethrown before the IOException branch, so an unreachable server
	 * fails the test instead of passing as a refusal. Any other IOException passes only if its
	 * message contains reason.
	 */
	static void refused(String user, String reason) throws Exception {
		try {
			register(user, "");
			fail();
		} catch (ConnectionException e) {
			throw e;
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(reason));
		}
	}

	static void login(String user, String pswd) throws Exception {
		RegistrationStatus reg = new RegistrationStatus();
		// Every identity field gets the user name, and hasPassword is true only for a non-empty
		// password.
		reg.userName = reg.agentName = reg.email = reg.country = reg.group = user;
		reg.hasPassword = pswd.length() > 0;
		reg.agentID = register(user, pswd);
		agent.writeRegistrationDetails(reg);
	}

	static String prop(String key) throws Exception {
		return PropertiesBean.getProperty("state." + key);
	}

	Vector update(String user, String agentName, String group, String action) throws Exception {
		UpdateDetailsStatus s = new UpdateDetailsStatus();
		s.userName = user;
		s.agentName = agentName;
		s.group = group;
		s.groupAction = action;
		agent.applyDetails(this, null, s, new Vector(), new Vector());
		// If no answer arrives within ten seconds, poll returns null and reading errorMessages
		// fails the test.
		s = (UpdateDetailsStatus) answers.poll(10, TimeUnit.SECONDS);
		return s.errorMessages;
	}

	UpdateDetailsStatus password(String current, String pswd) throws Exception {
		agent.applyPasswordChange(this, null, current, pswd);
		return (UpdateDetailsStatus) answers.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void registerGivesAgentIDAndRefusesBadNames() throws Exception {
		login("ann", "");
		assertTrue(Integer.parseInt(prop("agentID")) > 0);
		assertEquals("ann", prop("userName"));
		refused("ann", "taken");
		refused(" ", "empty");
	}

	@Test
	public void updateDetailsAndGroups() throws Exception {
		login("bob", "");
		register("carl", "");
		// Creating g1 gives no error. A second create of g1, joining the unknown group nope,
		// renaming to the already-registered carl and renaming to an empty name each give exactly
		// one error, and userName stays bob.
		assertEquals(0, update(null, "b2", "g1", "create").size());
		assertEquals("b2", prop("agentName"));
		assertEquals("g1", prop("group"));
		assertEquals(1, update(null, null, "g1", "create").size());
		assertEquals(1, update(null, null, "nope", "join").size());
		assertEquals(1, update("carl", null, null, null).size());
		assertEquals(1, update("", null, null, null).size());
		assertEquals("bob", prop("userName"));
		// A free name and a join of the existing g1 succeed together, and the rename then makes
		// bob3 unavailable for registration.
		assertEquals(0, update("bob3", null, "g1", "join").size());
		assertEquals("bob3", prop("userName"));
		refused("bob3", "taken");
	}

	@Test
	public void passwordCreateAndChange() throws Exception {
		login("dan", "");
		// A null current password creates one. A wrong current password is answered with a "wrong"
		// message, and after p1 is changed to p2, giving p1 again is one error.
		UpdateDetailsStatus s = password(null, "p1");
		assertEquals(0, s.errorMessages.size());
		assertEquals("true", prop("hasPswd"));
		s = password("bad", "p2");
		assertTrue(s.errorMessages.get(0).toString().contains("wrong"));
		assertNotNull(s.hasPassword);
		assertEquals(0, password("p1", "p2").errorMessages.size());
		assertEquals(1, password("p1", "p3").errorMessages.size());
	}

	@Test
	public void proxyIsUsedWhenSet() throws Exception {
		// Opening and closing a socket on port 0 yields a port number that nothing listens on.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		PropertiesBean.setProperty("init.policies.comm.useProxy", "true");
		PropertiesBean.setProperty("init.policies.comm.proxyHost", "127.0.0.1");
		try {
			PropertiesBean.setProperty("init.policies.comm.proxyPort", "" + server.getPort());
			assertNotNull(register("eve", ""));
			PropertiesBean.setProperty("init.policies.comm.proxyPort", "" + closed.getLocalPort());
			try {
				register("eve2", "");
				fail();
			} catch (ConnectionException e) {
			}
		} finally {
			PropertiesBean.setProperty("init.policies.comm.useProxy", "false");
		}
	}

	@Test
	public void stoppedServerCannotBeReached() throws Exception {
		login("fay", "");
		String url, old = PropertiesBean.getProperty("init.urls.server");
		// A second server is started only to learn a port and is stopped at once, leaving a URL
		// that cannot be reached. The update then reports one error, agentName stays fay, and
		// registration must throw ConnectionException.
		MeasurementServer gone = new MeasurementServer(0, new File(dir, "srv"), dir);
		gone.start();
		url = "http://127.0.0.1:" + gone.getPort() + "/a";
		gone.stop();
		PropertiesBean.setProperty("init.urls.server", url);
		try {
			assertEquals(1, update(null, "f2", null, null).size());
			assertEquals("fay", prop("agentName"));
			register("fay2", "");
			fail();
		} catch (ConnectionException e) {
		} finally {
			PropertiesBean.setProperty("init.urls.server", old);
		}
	}
}
