/*
 * Callbacks an agent reports through: connection changes, subscribe and publish outcomes keyed by
 * topic or message id, failures carrying their exception, and incoming messages as topic and text
 * strings.
 */
package com.dorrevex.push;

/** What an MQTT agent reports to its caller. */
public interface IMQTTEvent {
	void connected();
	void disconnected();
	void failConnect(Exception e);
	void generalFail(Exception e);
	void topicSubscribed(String topicName, int qos);
	void failSubscribe(String topicName, Exception e);
	void messagePublished(String msgid);
	void failPublish(String msgid, Exception e);
	void messageArrived(String topicName, String message);
}
