/*
 * Plays the cloud end of the program's MQTT link. A broker started from a shell script listens
 * with client-certificate TLS on port 443, and the test connects to it with the AWS IoT SDK using
 * the certificate files under certs. It sends a status command on thunder-director-cmd and expects
 * the answer on the thing's shadow update topic. It then enables cloud sync and expects a device
 * change on that topic too. The listener runs on its own thread, and stopBroker turns cloud sync
 * off and ends the broker process.
 */
package com.valleto.director.updates;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valleto.director.TestServer;
import com.valleto.director.services.DirectorServiceManager;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.crt.mqtt.MqttClientConnection;
import software.amazon.awssdk.crt.mqtt.MqttMessage;
import software.amazon.awssdk.crt.mqtt.QualityOfService;
import software.amazon.awssdk.iot.AwsIotMqttConnectionBuilder;

/**
 * The cloud listener against the cloud stand-in (mosquitto with client-certificate TLS, started
 * here by stubs/cloud/broker.sh). The test plays the cloud side: it watches the device shadow topic
 * and sends a console command.
 */
class CloudListenerTest {

    static final DirectorServiceManager SM = DirectorServiceManager.getInstance();
    static Process broker;

    @BeforeAll
    static void startBroker() throws Exception {
        TestServer.start();
        broker = new ProcessBuilder("sh", "stubs/cloud/broker.sh", "target/cloud-broker").redirectErrorStream(true)
                .redirectOutput(new File("target/cloud-broker.log")).start();
        // Makes up to 100 tries, 100 ms apart, for port 443 to accept a TCP connection; if it
        // never does, the loop simply ends and the MQTT connect reports the failure.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", 443)) {
                break;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopBroker() {
        SM.getConfigService().setValue("cloudEnabled", false, false);
        broker.destroy();
    }

    @Test
    void listenerPublishesTheDeviceShadowAndRunsCloudCommands() throws Exception {
        BlockingQueue<String> shadow = new LinkedBlockingQueue<>();
        MqttClientConnection cloud;
        // The builder is closed right after build; the connection itself is disconnected in the
        // finally block.
        try (AwsIotMqttConnectionBuilder builder = AwsIotMqttConnectionBuilder.newMtlsBuilderFromPath(
                "certs/thunder-director-certificate.pem.crt", "certs/thunder-director-private.pem")) {
            cloud = builder.withCertificateAuthorityFromPath(null, "certs/AmazonRootCA1.pem").withClientId("cloud-side")
                    .withEndpoint("localhost").build();
        }
        cloud.connect().get();
        // The subscription is made and acknowledged before the listener starts, so no shadow
        // message can slip past the queue.
        cloud.subscribe("$aws/things/thunder-director1/shadow/update", QualityOfService.AT_LEAST_ONCE,
                m -> shadow.add(new String(m.getPayload(), StandardCharsets.UTF_8))).get();

        SM.getConfigService().setValue("cloudEndpoint", "localhost", false);
        // Runs on a daemon thread so that a start() which does not return neither blocks the test
        // nor keeps the JVM alive.
        Thread listener = new Thread(() -> SM.getIotService().start());
        listener.setDaemon(true);
        listener.start();
        // repeated until the listener has subscribed and answers
        String reply = null;
        // At most 40 rounds of publishing and then waiting 500 ms, about 20 s in all.
        for (int i = 0; i < 40 && reply == null; i++) {
            cloud.publish(new MqttMessage("thunder-director-cmd", "{\"cmd\":\"status\",\"id\":\"c1\"}".getBytes()),
                    QualityOfService.AT_LEAST_ONCE, false).get();
            reply = shadow.poll(500, TimeUnit.MILLISECONDS);
        }
        // The result is keyed by the command id c1 and must equal what the console prints for
        // status.
        assertTrue(reply != null && reply.contains("\"results\":{\"c1\":\"" + TestServer.console("status") + "\"}"), reply);

        SM.getConfigService().setValue("cloudEnabled", true, false);
        // That helper names the device IPE5000-test, which the shadow check below looks for under
        // the MAC.
        UpdatesTest.addDevice("AA:BB:CC:00:00:03", "IPE5000");
        try {
            SM.getDataService().devicesUpdated();
            String devices = shadow.poll(10, TimeUnit.SECONDS);
            assertTrue(devices != null && devices.contains("\"AA:BB:CC:00:00:03\":{") && devices.contains("\"name\":\"IPE5000-test\""), devices);
        } finally {
            SM.getDataService().removeDevice("AA:BB:CC:00:00:03");
            cloud.disconnect().get();
        }
    }
}
