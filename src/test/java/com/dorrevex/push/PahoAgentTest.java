/*
 * Integration tests of PahoAgent against an in-process Moquette broker that listens on plain TCP
 * and on TLS, with client certificates required. startBroker uses the JDK's keytool to create key
 * pairs in a temp directory and adds the client certificate to the server key store. It then turns
 * the server certificate, the client certificate and the client private key into the base64 DER
 * strings that PahoAgent's TLS constructor takes. Each test passes an Events recorder and waits
 * for the string entries written by the agent's callbacks.
 */
package com.dorrevex.push;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.*;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

public class PahoAgentTest {
	private static final String PASS = "secret";
	private static File dir;
	/**
	 * One broker serves the whole class; it is started once before all tests and stopped after
	 * them.
	 */
	private static Server broker = new Server();
	private static int tcpPort, sslPort;
	/**
	 * Base64 DER strings. The server certificate is self-signed, so it doubles as the CA
	 * certificate.
	 */
	private static String ca, client, clientKey;

	@BeforeClass
	public static void startBroker() throws Exception {
		// This must be set before the first keytool call, because keytool runs in this directory
		// and resolves the relative store and file names there.
		dir = Files.createTempDirectory("tls").toFile();
		// The server key pair carries CN=localhost and a SAN of dns:localhost so that it matches
		// the host the agents connect to. The JKS type matches key_store_type in the broker
		// settings.
		keytool("-genkeypair", "-alias", "server", "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-keystore", "server.jks", "-storetype", "JKS");
		// No -storetype is given, so keytool uses its default, PKCS12 on current JDKs, which
		// matches the .p12 name.
		keytool("-genkeypair", "-alias", "client", "-dname", "CN=client", "-keystore", "client.p12");
		keytool("-exportcert", "-alias", "client", "-keystore", "client.p12", "-file", "client.crt");
		// The client certificate goes into server.jks, the only store named in the broker
		// settings, so that the broker can accept the certificate that need_client_auth demands.
		keytool("-importcert", "-noprompt", "-alias", "client", "-file", "client.crt", "-keystore", "server.jks");
		// This overload of KeyStore.getInstance detects the store type from the file's contents.
		KeyStore server = KeyStore.getInstance(new File(dir, "server.jks"), PASS.toCharArray());
		KeyStore clients = KeyStore.getInstance(new File(dir, "client.p12"), PASS.toCharArray());
		Base64.Encoder base64 = Base64.getEncoder();
		ca = base64.encodeToString(server.getCertificate("server").getEncoded());
		client = base64.encodeToString(clients.getCertificate("client").getEncoded());
		// An RSA private key's getEncoded form is PKCS#8 DER, which is what PahoSocketFactory
		// reads with PKCS8EncodedKeySpec.
		clientKey = base64.encodeToString(clients.getKey("client", PASS.toCharArray()).getEncoded());
		Properties props = new Properties();
		// Keys and values alternate in one array. Both ports are 0 so the broker picks free ones,
		// and persistence is off so the broker writes no files.
		String[] settings = { "host", "localhost", "port", "0", "ssl_port", "0",
				"jks_path", dir + "/server.jks", "key_store_type", "jks", "key_store_password", PASS,
				"key_manager_password", PASS, "need_client_auth", "true", "persistence_enabled", "false",
				"allow_anonymous", "true" };
		// The loop steps by two, taking settings[i] as a key and settings[i + 1] as its value.
		for (int i = 0; i < settings.length; i += 2)
			props.setProperty(settings[i], settings[i + 1]);
		broker.startServer(new MemoryConfig(props));
		// The getters return the ports actually bound, not the 0 from the settings.
		tcpPort = broker.getPort();
		sslPort = broker.getSslPort();
	}

	@AfterClass
	public static void stopBroker() {
		broker.stopServer();
	}

	private static void keytool(String... args) throws Exception {
		// The base command is keytool -keyalg RSA -storepass secret. For any command but
		// -genkeypair, subList(1, 3) drops "-keyalg RSA", which only key generation uses. The
		// arguments are then inserted at index 1. For example, "-exportcert" yields keytool
		// -exportcert -alias client ... -storepass secret.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool", "-keyalg", "RSA", "-storepass", PASS));
		if (!args[0].equals("-genkeypair"))
			command.subList(1, 3).clear();
		command.addAll(1, List.of(args));
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		process.getOutputStream().close(); // the key password prompt takes the store's
		// Stderr is merged into stdout, and the whole output is read before waitFor so a full pipe
		// cannot stall the process. A non-zero exit fails the test, with keytool's output as the
		// message.
		assertEquals(new String(process.getInputStream().readAllBytes()), 0, process.waitFor());
	}

	@Test
	public void tcpConnectsAndSubscribesFirstTopic() throws Exception {
		Events events = new Events();
		PahoAgent agent = new PahoAgent("localhost", tcpPort, "tcp-agent", "first", events);
		// The && short-circuits, so if "connected" never arrives the test does not also wait ten
		// seconds for the subscription.
		assertTrue(events.await("connected") && events.await("subscribed first 2"));
		assertEquals(MQTTConnectionStatus.Connected, agent.getStatus());
		agent.disconnect();
	}

	@Test
	public void tlsConnectsWithClientKeyAndFailsWithoutValidKey() throws Exception {
		Events events = new Events(), refused = new Events();
		// disconnect follows the constructor at once, yet a "connected" report is still expected.
		new PahoAgent("localhost", sslPort, ca, client, clientKey, "tls-agent", "first", events).disconnect();
		assertTrue(events.await("connected"));
		// A string other than clientKey is passed as the key; the agent must report failConnect
		// and end in Problematic.
		PahoAgent agent = new PahoAgent("localhost", sslPort, ca, client, "bm8ga2V5", "tls-keyless", "first", refused);
		assertTrue(refused.await("failConnect"));
		assertEquals(MQTTConnectionStatus.Problematic, agent.getStatus());
	}

	@Test
	public void publishesToSubscribedTopicsRetainsAndReportsFailures() throws Exception {
		Events events = new Events(), late = new Events();
		PahoAgent agent = new PahoAgent("localhost", tcpPort, "publisher", "news", events);
		// The wildcard subscription makes the agent's own keepalive come back as
		// "keepalive/publisher", with the client id as the last topic level.
		agent.subscribeToTopic("keepalive/#");
		agent.publish("m1", "news", "hello");
		agent.sendKeepAlive();
		// Each await removes the entry it matches, so every report is consumed exactly once.
		assertTrue(events.await("subscribed keepalive/# 2") && events.await("published m1") && events.await("arrived news hello"));
		assertTrue(events.await("published keepalive") && events.await("arrived keepalive/publisher keepalive"));
		// The message is sent retained at QoS 1, so the "late" client that subscribes to "kept"
		// afterwards still receives "retained".
		agent.publish("m2", "kept", "retained", true, 1);
		assertTrue(events.await("published m2"));
		new PahoAgent("localhost", tcpPort, "late", "kept", late);
		assertTrue(late.await("arrived kept retained"));
		agent.clearSession("kept");
		assertTrue(events.await("published clearSession"));
		agent.terminate();
		// The loop polls every 100 ms, for at most 50 tries (about five seconds), until the client
		// id 'publisher' no longer appears in the broker's list of clients.
		for (int i = 0; broker.listConnectedClients().toString().contains("'publisher'"); i++, Thread.sleep(100))
			assertTrue("still connected", i < 50);
		// After terminate, a publish must fail through failPublish instead of reconnecting.
		agent.publish("m3", "news", "gone");
		assertTrue(events.await("failPublish m3"));
	}

	@Test
	public void reconnectsAfterLostConnectionAndDisconnects() throws Exception {
		Events events = new Events();
		PahoAgent agent = new PahoAgent("localhost", tcpPort, "steady", "first", events);
		assertTrue(events.await("connected"));
		// An MQTT broker disconnects the existing session when another client connects with the
		// same client id. The agent must therefore report "disconnected" and then reconnect.
		new MqttClient("tcp://localhost:" + tcpPort, "steady", null).connect(); // takes over the client id
		assertTrue(events.await("disconnected") && events.await("connected"));
		// An explicit disconnect must end in the Disconnect state, with no reconnect afterwards.
		agent.disconnect();
		assertTrue(events.await("disconnected"));
		assertEquals(MQTTConnectionStatus.Disconnect, agent.getStatus());
	}

	/** Records what the agent reports; await takes one report out, waiting up to ten seconds for it. */
	static class Events implements IMQTTEvent {
		/**
		 * A CopyOnWriteArrayList is used because the callbacks add entries from client threads
		 * while the test thread removes them.
		 */
		final List<String> seen = new CopyOnWriteArrayList<>();
		boolean await(String event) throws InterruptedException {
			// There are 100 checks 100 ms apart, so about ten seconds in all. The sleep sits in
			// the update clause, so it runs only after a failed check.
			for (int i = 0; i < 100; i++, Thread.sleep(100))
				if (seen.remove(event))
					return true;
			return false;
		}
		public void connected() { seen.add("connected"); }
		public void disconnected() { seen.add("disconnected"); }
		public void failConnect(Exception e) { seen.add("failConnect"); }
		public void generalFail(Exception e) { seen.add("generalFail"); }
		/**
		 * Entries look like "subscribed first 2", with the topic followed by the granted QoS.
		 */
		public void topicSubscribed(String topic, int qos) { seen.add("subscribed " + topic + " " + qos); }
		public void failSubscribe(String topic, Exception e) { seen.add("failSubscribe " + topic); }
		public void messagePublished(String msgid) { seen.add("published " + msgid); }
		public void failPublish(String msgid, Exception e) { seen.add("failPublish " + msgid); }
		public void messageArrived(String topic, String message) { seen.add("arrived " + topic + " " + message); }
	}
}
