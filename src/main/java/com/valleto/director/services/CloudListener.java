/*
 * Bridges the director to an AWS IoT MQTT broker: start opens a mutual-TLS connection, subscribes
 * to the command topic and then parks its thread. Each incoming command is parsed from JSON and
 * run through the command router, and its result is published to the shadow update topic on the
 * service executor. updateDeviceData turns the device list into state JSON for the same topic and
 * publishes only when its hash differs from the last one sent. start must run before any publish,
 * since publishing uses the connection it stores.
 */
package com.valleto.director.services;

import com.valleto.common.console.CommonCommandHandler;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.command.CommandRouter;
import com.valleto.director.domains.Device;
import com.valleto.director.domains.IOTDeviceData;
import com.valleto.director.domains.IOTState;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.apache.commons.codec.digest.DigestUtils;

import software.amazon.awssdk.crt.CRT;
import software.amazon.awssdk.crt.io.ClientBootstrap;
import software.amazon.awssdk.crt.io.EventLoopGroup;
import software.amazon.awssdk.crt.io.HostResolver;
import software.amazon.awssdk.crt.mqtt.MqttClientConnection;
import software.amazon.awssdk.crt.mqtt.MqttClientConnectionEvents;
import software.amazon.awssdk.crt.mqtt.MqttMessage;
import software.amazon.awssdk.crt.mqtt.QualityOfService;
import software.amazon.awssdk.iot.AwsIotMqttConnectionBuilder;

public class CloudListener extends DirectorServiceBase {
	private String shadowTopic = "$aws/things/thunder-director1/shadow/update";

	/**
	 * Uppercase MD5 hex of the last state JSON handed to publishDeviceData; null makes the next
	 * updateDeviceData call publish.
	 */
	private String lastPublishedHash;
	private MqttClientConnection connection;

	public void start() {
		connection = createConnection();

		// Messages on the command topic are decoded as UTF-8 and handled inside this callback;
		// with QoS 1 a command may be delivered more than once.
		CompletableFuture<Integer> subscribed = connection.subscribe("thunder-director-cmd", QualityOfService.AT_LEAST_ONCE,
				(message) -> {
					String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
					handleCommand(payload);
				});

		try {
			// Blocks until the broker acknowledges the subscription; a failure is only logged and
			// the method still goes on to park.
			subscribed.get();
		} catch (InterruptedException | ExecutionException e) {
			LogManager.logError("[IOT] Error", e);
		}
		// Keeps start from returning, so the listener stays alive while commands arrive through
		// the subscription callback.
		Utils.threadSleep(Long.MAX_VALUE);
	}

	private MqttClientConnection createConnection() {
		LogManager.logDebug("Starting Cloud Listener");
		MqttClientConnectionEvents callbacks = new MqttClientConnectionEvents() {
			@Override
			public void onConnectionInterrupted(int errorCode) {
				if (errorCode != 0) {
					LogManager.logDebug("Connection interrupted: " + errorCode + ": " + CRT.awsErrorString(errorCode));
				}
			}

			@Override
			public void onConnectionResumed(boolean sessionPresent) {
				LogManager.logDebug("Connection resumed: " + (sessionPresent ? "existing session" : "clean session"));
			}
		};

		MqttClientConnection connection = null;
		try (EventLoopGroup eventLoopGroup = new EventLoopGroup(1); HostResolver resolver = new HostResolver(eventLoopGroup);
				ClientBootstrap clientBootstrap = new ClientBootstrap(eventLoopGroup, resolver);
				AwsIotMqttConnectionBuilder builder = AwsIotMqttConnectionBuilder.newMtlsBuilderFromPath(
						"certs/thunder-director-certificate.pem.crt", "certs/thunder-director-private.pem")) {
			builder.withCertificateAuthorityFromPath(null, "certs/AmazonRootCA1.pem");
			builder.withBootstrap(clientBootstrap)
					.withConnectionEventCallbacks(callbacks)
					.withClientId("director")
					.withEndpoint(getConfigService().getStringValue("cloudEndpoint"))
					.withCleanSession(true);

			connection = builder.build();
			CompletableFuture<Boolean> connected = connection.connect();
			try {
				// Any connect failure becomes an unchecked RuntimeException, so start stops before
				// subscribing.
				connected.get();
			} catch (Exception ex) {
				throw new RuntimeException("Exception occurred during connect", ex);
			}
		}
		return connection;
	}

	public void updateDeviceData(List<Device> devices) {
		IOTState state = new IOTState();
		for (Device device : devices) {
			state.addDevice(toIotDeviceData(device));
		}
		String message = Utils.writeJson(state);
		// Example: calling twice with an unchanged device list yields identical JSON and hash, so
		// the second call sends nothing; the hash is stored before the publish is attempted.
		String md5Hex = DigestUtils.md5Hex(message).toUpperCase();
		if (!Utils.checkEquals(md5Hex, this.lastPublishedHash)) {
			this.lastPublishedHash = md5Hex;
			publishDeviceData(message);
		}
	}

	private void publishDeviceData(String message) {
		LogManager.logDebug("[IOT] Publish Device data");
		CompletableFuture<Integer> published = connection.publish(new MqttMessage(shadowTopic, message.getBytes()),
				QualityOfService.AT_LEAST_ONCE, false);

		try {
			published.get();
		} catch (InterruptedException | ExecutionException e) {
			// Forget the stored hash, so the next device update publishes the state again.
			this.lastPublishedHash = null;
			LogManager.logError("Error publishing iot", e);
		}
	}

	private void handleCommand(String message) {
		// Expects a JSON object with a cmd field naming the command and an id field that is echoed
		// back to pair the response with the request.
		Map map = Utils.readJson(message, Map.class);
		String cmd = (String) map.get("cmd");
		String uniqueId = (String) map.get("id");
		LogManager.logDebug("[IOT] Cmd: " + cmd);
		CommonCommandHandler handler = CommandRouter.getInstance().parseCommand(cmd);
		String response = handler.handle();
		IOTState state = new IOTState();
		state.addResult(uniqueId, response);
		String responseMessage = Utils.writeJson(state);
		// Publishing is handed to the service executor so the subscription callback returns
		// without waiting on the blocking get in publishDeviceData.
		serviceManager.getThreadExecutor().execute(new Runnable() {
			@Override
			public void run() {
				LogManager.logDebug("[IOT] Response: " + response);
				publishDeviceData(responseMessage);
			}

		});

	}

	/**
	 * Only MAC, name, IP, status and the encoder and decoder flags are copied, so only these reach
	 * the cloud state.
	 */
	private IOTDeviceData toIotDeviceData(Device device) {
		IOTDeviceData iotDeviceData = new IOTDeviceData();
		iotDeviceData.setMacAddress(device.getMacAddress());
		iotDeviceData.setName(device.getName());
		iotDeviceData.setIpAddress(device.getIpAddress());
		iotDeviceData.setStatus(device.getStatus());
		iotDeviceData.setEncoder(device.isEncoder());
		iotDeviceData.setDecoder(device.isDecoder());
		return iotDeviceData;
	}

	public static void main(String[] args) {
		new CloudListener().start();
	}
}
