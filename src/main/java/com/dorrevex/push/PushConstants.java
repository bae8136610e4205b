/*
 * Shared settings for the push code: coordinator endpoint paths, request retry limits, the broker
 * client-ID suffix, and the MQTT options that PahoAgent reads when connecting, subscribing and
 * publishing.
 */
package com.dorrevex.push;

public class PushConstants {
    public static final String COORDINATOR_URL = "push-coordinator.example"; 
    public static final String API_VERSION = "v1";
    
    public static final String DEVICE_TOKEN_URL = "push_notification/device_token.json";
    public static final String HOST_URL = "push_notification/host.json";
    
    public static final int MAX_REQUEST_TIME = 5;
    public static final int REQUEST_RETRY_TIME = 5;
    public static final int MAX_REQUEST_RETRY_TIME = 30 * 60;
    
    public static final String BROKER_CLIENTID_SUFFIX = "AN";
    
    /**
     * PahoAgent's connect options, subscriptions and default publishing.
     */
    public static final boolean MQTT_CLEAN_START = false;
    /**
     * Passed to setKeepAliveInterval, which Paho treats as seconds: 900 is fifteen minutes.
     */
    public static final short MQTT_KEEP_ALIVE = 900;
    /**
     * QoS 2 is MQTT's exactly-once delivery level.
     */
    public static final int DEFAULT_MQTT_SUBSCRIBE_QOS = 2;
    public static final int DEFAULT_MQTT_PUBLISH_QOS = 2;
    public static final boolean DEFAULT_MQTT_RETAINED_PUBLISH = false;
}
