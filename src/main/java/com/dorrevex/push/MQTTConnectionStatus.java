/*
 * Agent connection states; the tests expect Problematic after a refused TLS connect and Disconnect
 * after disconnect().
 */
package com.dorrevex.push;

public enum MQTTConnectionStatus {
	Disconnect, Disconnecting, Connecting, Connected, Problematic
}
