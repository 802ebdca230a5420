/*
 * Finds devices on the network over UDP and decodes their replies. discoverDevices binds a fixed
 * local port, sends one fixed request to the configured remote address and port, and collects each
 * distinct reply as a RawDeviceData holding the sender's IP and its parsed properties. parseDevice
 * reads fixed-position fields of a hex-encoded reply into a UDPDeviceData using the hex helpers
 * inherited from BaseUdpDeviceDiscovery. Replies are handled as hex strings, with two characters
 * per byte.
 */
package com.valleto.director.services;

import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.api.DirectorConstants;
import com.valleto.director.domains.Device;
import com.valleto.director.domains.RawDeviceData;
import com.valleto.director.domains.UDPDeviceData;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;

public class UdpDeviceDiscovery extends BaseUdpDeviceDiscovery {

    // Sends a multicast discovery request and reads replies until a duplicate, a timeout or a closed socket
    private List<RawDeviceData> discoverDevices() {

        List<RawDeviceData> devices = new ArrayList<RawDeviceData>();
        DatagramSocket socket = null;
        try {
            // Binding a fixed local port fails if it is already in use; the exception is logged
            // below and an empty list is returned.
            socket = new DatagramSocket(DirectorConstants.UDP_NODE_QUERY_LOCAL_PORT);
            InetAddress inetAddress = InetAddress.getByName(DirectorConstants.UDP_NODE_QUERY_REMOTE_IP);

            // The request is kept as hex text and decoded to raw bytes before sending.
            String code =
                    "45444f4e0000c0001a000000a9e47e9d5245504c595f545950" +
                            "453d657373656e7469616c0000";

            byte[] outData = Hex.decodeHex(code.toCharArray());
            DatagramPacket sendPkt = new DatagramPacket(outData, outData.length, inetAddress, DirectorConstants.UDP_NODE_QUERY_REMOTE_PORT);

            socket.send(sendPkt);
            // Set after sending; it limits each receive call to the configured number of
            // milliseconds, so a quiet network ends the loop through the timeout.
            socket.setSoTimeout(getConfigService().getIntValue("devices.udpWaitTimeout"));

            // Replies seen so far, as hex; the first repeated reply ends collection, e.g. a device
            // answering twice stops the loop at its second answer.
            Set<String> dataset = new HashSet<String>();
            while (true) {
                try {
                    RawDeviceData device = new RawDeviceData();
                    // A datagram longer than 1024 bytes is truncated to fit this buffer.
                    byte[] inData = new byte[1024];
                    DatagramPacket packet = new DatagramPacket(inData, inData.length);
                    socket.receive(packet);

                    byte[] byteData = new byte[packet.getLength()];
                    // Copies only the received bytes, so the hex string has no trailing zeros from
                    // the buffer.
                    System.arraycopy(packet.getData(), packet.getOffset(), byteData, 0, packet.getLength());

                    String receivedData = Hex.encodeHexString(byteData);
                    if (dataset.contains(receivedData)) {
                        break;
                    }
                    dataset.add(receivedData);

                    device.setIpAddress(packet.getAddress().getHostAddress());

                    // More than 32 hex characters means more than 16 bytes, i.e. data beyond the
                    // header that parseProperties skips.
                    if (receivedData.length() > 32) {
                        parseProperties(device, receivedData);
                    }
                    devices.add(device);
                } catch (SocketTimeoutException e) {
                    // A timeout is the normal end of collection and keeps every device gathered so
                    // far.
                    socket.close();
                    break;
                }
                if (socket.isClosed()) {
                    break;
                }
            }

            if (!socket.isClosed()) {
                socket.close();
            }

        } catch (Exception e) {
            LogManager.logError("Error in getting UDP devices Info", e);
        }

        // Also closes the socket when an exception skipped the close above.
        if (socket != null && !socket.isClosed()) {
            socket.close();
        }
        return devices;
    }

    @Override
    public void parseDevice(UDPDeviceData device, String receivedData) {

        // Type and function are both derived from the first 2 bytes (4 hex characters).
        device.setType(Device.convertType(convertHexToInt(receivedData.substring(0, 4))));
        device.setFunction(Device.convertFunction(convertHexToInt(receivedData.substring(0, 4))));

        // The following fields are read at consecutive bounds 8–40, 40–104, 104–136 and 136–152
        // passed to convertHexToStr.
        String statusStr = convertHexToStr(receivedData, 8, 40, false);
        device.setStatus(Device.convertStatus(statusStr));

        device.setName(convertHexToStr(receivedData, 40, 104, false));
        device.setModel(convertHexToStr(receivedData, 104, 136, false));

        // For a name such as "ABC-1A2B3C" the part after the first dash becomes the MAC, and the
        // name is rebuilt as model plus "-" plus that MAC; with more dashes only the second part
        // is used.
        String[] tokens = device.getName().split("-");
        if (tokens.length >= 2) {
            device.setMacAddress(tokens[1]);
            device.setName(device.getModel() + "-" + device.getMacAddress());
        }

        device.setFirmware(convertHexToStr(receivedData, 136, 152, false));
    }


    /**
     * Skips the 32-character header and splits the rest on the "00" separator using
     * Utils.getValueAsList.
     */
    private void parseProperties(RawDeviceData device, String receivedData) {
        receivedData = receivedData.substring(32);
        Map<String, String> props = new HashMap<String, String>();
        List<String> tokens = Utils.getValueAsList(receivedData, "00");
        for (String token : tokens) {
            String[] nameValue = convertHexToStr(token, 0, token.length() / 2, false).split("=");
            // Keeps only tokens with exactly one "=", so "A=B" is stored and "A=B=C" or "A" is
            // dropped.
            if (nameValue.length == 2) {
                props.put(nameValue[0], nameValue[1]);
            }
        }


    }

    /**
     * Runs the inherited multicast-notification parser once on a fixed sender address and hex
     * payload.
     */
    public static void main(String[] args) throws Exception {
        UdpDeviceDiscovery service = new UdpDeviceDiscovery();
        service.parseMulticastNotificationData("172.30.20.108", "00000040000020010000000000000001000000000000000000000018495045353030302d333431423232464546453135000000000f48656c6c6f20496e646961");
    }

}
