/*
 * Wraps a blocking Paho MqttClient for push delivery. Construction builds the broker URI, creates
 * the client, connects and then subscribes to the initial topic. Results of connect, disconnect,
 * publish and subscribe, and incoming messages, go to the IMQTTEvent listener rather than being
 * thrown. The status field tracks the connection lifecycle. The three requested flags hold a
 * connect, disconnect or terminate that arrives while the opposite transition is running, and
 * connect and disconnect replay it once they finish. The agent is also the client's callback, so a
 * lost connection triggers a reconnect.
 */
package com.dorrevex.push;

import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class PahoAgent implements IMQTTAgent, MqttCallback{

	public static final Logger logger = Logger.getLogger(PahoAgent.class.getName());
	/**
	 * Static and never assigned here, so every client is created with null persistence.
	 */
	private static MqttClientPersistence persistence = null;
	private MqttClient mqttClient = null;
	private IMQTTEvent listener = null;
	private String hostName;
	private int port;
	private String clientId;
	private String initTopic;
	private boolean secure;
	private MQTTConnectionStatus status = MQTTConnectionStatus.Disconnect;
	/**
	 * Deferred requests, set when a call arrives mid-transition and cleared or acted on when that
	 * transition completes.
	 */
	private boolean connectRequested = false;
	private boolean disconnectRequested = false;
	private boolean terminateRequested = false;
	private String caCrtBase64, clientCrtBase64, clientKeyBase64, keyStoreType;

	public PahoAgent(String mqttHostName, int mqttPort, String mqttClientID, String initTopic, IMQTTEvent event) {
		this(mqttHostName, mqttPort, false, null, null, null, mqttClientID, initTopic, event);
	}

	//CA+Cli+CliKeyList for Android
	public PahoAgent(String mqttHostName, int mqttPort, String caCrtBase64, String clientCrtBase64, String clientKeyBase64, String mqttClientID, String initTopic, 
	        IMQTTEvent event) {
        this(mqttHostName, mqttPort, true, caCrtBase64, clientCrtBase64, clientKeyBase64, 
                mqttClientID, initTopic, event);
    }

    public PahoAgent(String mqttHostName, int mqttPort, boolean secure, String caCrtBase64, String clientCrtBase64, 
            String clientKeyBase64, String mqttClientID, String initTopic, IMQTTEvent event){
        this(mqttHostName, mqttPort, secure, caCrtBase64, clientCrtBase64, clientKeyBase64, 
                mqttClientID, initTopic, event, "JKS");
    }
    
	public PahoAgent(String mqttHostName, int mqttPort, boolean secure, String caCrtBase64, String clientCrtBase64, 
			String clientKeyBase64, String mqttClientID, String initTopic, IMQTTEvent event, String keyStoreType){

		this.hostName = mqttHostName;
		this.port = mqttPort;
		this.secure = secure;
		clientId = mqttClientID;
		this.initTopic = initTopic;
		this.listener = event;
		this.caCrtBase64 = caCrtBase64;
        this.clientCrtBase64 = clientCrtBase64;
        this.clientKeyBase64 = clientKeyBase64;
        this.keyStoreType = keyStoreType;

		String sslString = secure ? "ssl" : "tcp";
		String serverUri = sslString + "://" + hostName + ":" + port;
		try {
			// If construction fails, the listener gets generalFail and the agent has no client.
			mqttClient = new MqttClient(serverUri, clientId, persistence);
        } catch (MqttException e) {
            if (listener != null) {        	
                listener.generalFail(e);
            }
            return;
        }
		mqttClient.setCallback(this);
		
		// MqttClient.connect blocks, so the connection attempt has finished, successfully or not,
		// before the initial subscribe runs.
		connect(keyStoreType);
		subscribeToTopic(initTopic);
	}
	
	/**
	 * Returns null after logging if the base64 material cannot be turned into a socket factory, so
	 * connect is not interrupted by an exception here.
	 */
	private final SSLSocketFactory createSocketFactory(String keyStoreType)  {
	    try {
	        return PahoSocketFactory.getSocketFactoryFromBase64(caCrtBase64, clientCrtBase64, clientKeyBase64, "", keyStoreType);
	    } catch (Exception ex) {
	        logger.error("Failed on getSocketFactory().", ex);
	        return null;
	    }
	}
	
    @Override
	public void connect() {
    	connect(keyStoreType);
    }
	
	public void connect(String keyStoreType){
		// A connect during a disconnect is only recorded; disconnect() calls connect again once it
		// finishes.
		if (getStatus().equals(MQTTConnectionStatus.Disconnecting)) {
			connectRequested = true;
			return;
		}
		// Connecting is set before the blocking call so that a disconnect or terminate arriving
		// meanwhile is queued as a flag.
		setStatus(MQTTConnectionStatus.Connecting);
		try {
			MqttConnectOptions options = new MqttConnectOptions();
			options.setCleanSession(PushConstants.MQTT_CLEAN_START);
			options.setKeepAliveInterval(PushConstants.MQTT_KEEP_ALIVE);
			if (this.secure)
				options.setSocketFactory(createSocketFactory(keyStoreType));
			mqttClient.connect(options);
			setStatus(MQTTConnectionStatus.Connected);
			if (this.listener != null) {
				this.listener.connected();
				this.connectRequested = false;
				// Terminate takes priority over a pending disconnect; the pending requests are
				// only replayed when a listener is set.
				if (this.terminateRequested)
					terminate();
				else if (this.disconnectRequested)
					disconnect();
			}
		} catch (Exception e) {
			setStatus(MQTTConnectionStatus.Problematic);
			if (this.listener != null)
				this.listener.failConnect(e);
		}
	}

	public void disconnect(){
		// Mirrors connect: a disconnect during a connect is queued and handled when connect
		// succeeds.
		if (getStatus().equals(MQTTConnectionStatus.Connecting)) {
			disconnectRequested = true;
			return;
		}
		setStatus(MQTTConnectionStatus.Disconnecting);
		try {
			mqttClient.disconnect();
			setStatus(MQTTConnectionStatus.Disconnect);
			if (listener != null) {
				this.listener.disconnected();
				this.disconnectRequested = false;
				if (this.terminateRequested)
					terminate();
				else if (this.connectRequested)
					connect(keyStoreType);
			}
		} catch (Exception e) {
			setStatus(MQTTConnectionStatus.Problematic);
			if (this.listener != null)
				this.listener.failConnect(e);
		}
	}

	public void terminate(){
		// During either transition the terminate is only flagged; connect or disconnect call
		// terminate() again after they finish.
		if ((getStatus().equals(MQTTConnectionStatus.Connecting)) || (getStatus().equals(MQTTConnectionStatus.Disconnecting))){
			this.terminateRequested = true;
		} else {
			try {
				if (mqttClient.isConnected())
					mqttClient.disconnect();
				mqttClient.close();
			} catch (Exception e) {
			}
			// The client is dropped even if disconnect or close threw, so any later call on this
			// agent needs a new agent.
			mqttClient = null;
			setStatus(MQTTConnectionStatus.Disconnect);
		}
	}

	public void publish(String msgid, String topicName, String payload) {
		this.publish(msgid, topicName, payload, PushConstants.DEFAULT_MQTT_RETAINED_PUBLISH);
	}

	public void publish(String msgid, String topicName, String payload, boolean retained) {
		this.publish(msgid, topicName, payload, retained, PushConstants.DEFAULT_MQTT_PUBLISH_QOS);
	}

	public void publish(String msgid, String topicName, String payload, boolean retained, int qos){
		try {
			// waitForCompletion blocks until the publish finishes for the chosen QoS, so
			// messagePublished means the delivery completed; getBytes uses the platform default
			// charset.
			mqttClient.getTopic(topicName).publish(payload.getBytes(), qos, retained).waitForCompletion();
			if (this.listener != null)
				this.listener.messagePublished(msgid);
		} catch (Exception e) {
			if (this.listener != null)
				this.listener.failPublish(msgid, e);
		}
	}

	public void sendKeepAlive(){
		// For example, clientId "abc" publishes "keepalive" to "keepalive/abc", not retained, at
		// the default QoS 2.
		publish("keepalive", "keepalive/" + this.clientId, "keepalive", false);
	}

	public void subscribeToTopic(String topicName) {
		try {
			mqttClient.subscribe(topicName, PushConstants.DEFAULT_MQTT_SUBSCRIBE_QOS);
			if (listener != null) {
				this.listener.topicSubscribed(topicName, PushConstants.DEFAULT_MQTT_SUBSCRIBE_QOS);
			}
		} catch (Exception e) {
			if (this.listener != null)
				this.listener.failSubscribe(topicName, e);
		}
	}

	public void clearSession(String topicName)
	{
		// In MQTT, a retained message with an empty payload removes the broker's retained message
		// for that topic; QoS 0 sends it once without acknowledgement.
		publish("clearSession", topicName, "", true, 0);
	}

	public MQTTConnectionStatus getStatus() {
		return this.status;
	}

	public void setStatus(MQTTConnectionStatus newStatus) {
		this.status = newStatus;
	}

	public void connectionLost(Throwable cause) {
		if (this.listener != null)
			this.listener.disconnected();
		// Reconnects only if the status was still Connected, so a loss during the agent's own
		// disconnect or after a failed connect does not trigger one.
		if (getStatus().equals(MQTTConnectionStatus.Connected))
			this.connect(keyStoreType);
	}

	public void messageArrived(String topic, MqttMessage message) throws Exception{
		if (this.listener != null)
			this.listener.messageArrived(topic, new String(message.getPayload()));
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {}
}
