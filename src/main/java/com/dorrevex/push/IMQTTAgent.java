/*
 * Contract for an MQTT agent with a single operation, connect.
 */
package com.dorrevex.push;

public interface IMQTTAgent {
	void connect();
}
