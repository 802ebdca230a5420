/*
 * Serializable network settings for a device. It holds current and default values for a primary
 * interface, the same pairs for a second interface, and a multicast IP, network IP, reboot time,
 * in-range flags and a status for the second interface. It has only getters and setters, so any
 * rule tying current values to defaults is enforced elsewhere. Its bean property names follow the
 * getters, so the current host name appears as hostName while the default one appears as
 * defaultHostname.
 */
package com.valleto.director.rest;

import java.io.Serializable;

public class RestNetworkConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A Boolean wrapper, so it is null until set; defaultDhcp, by contrast, starts false.
     */
    private Boolean dhcp;
    private String ip;
    private String subnet;
    private String gateway;
    private String dns;
    private String hostName;
    private String mac;

    /**
     * Mirrors the current primary-interface fields above; not every default has a matching current
     * field, because there is no default MAC.
     */
    private Boolean defaultDhcp = false;
    private String defaultIp;
    private String defaultSubnet;
    private String defaultGateway;
    private String defaultDns;
    private String defaultHostname;

    /**
     * Second-interface values, suffixed with 2. type2 replaces the DHCP flag and host name that
     * the primary interface has.
     */
    private String ip2;
    private String subnet2;
    private String type2;
    private String mac2;

    /**
     * Defaults for the second interface. Unlike the primary defaults, these include a MAC address.
     */
    private String defaultIp2;
    private String defaultSubnet2;
    private String defaultType2;
    private String defaultMac2;

    private String multicastIp;

    private String networkIp;
    /**
     * A Long wrapper with no unit fixed here, left null unless a caller sets it.
     */
    private Long rebootTime;

    /**
     * Separate null-capable flags for the primary and second interfaces; nothing here computes
     * them from ip, subnet or networkIp.
     */
    private Boolean inRange;
    private Boolean inRange2;

    /**
     * Exists only for the second interface; the primary interface has no matching status field.
     */
    private String status2;

    public Boolean getDhcp() {
        return dhcp;
    }

    public String getGateway() {
        return gateway;
    }

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }

    public String getMulticastIp() {
        return multicastIp;
    }

    public String getNetworkIp() {
        return networkIp;
    }

    public Long getRebootTime() {
        return rebootTime;
    }

    public String getSubnet() {
        return subnet;
    }

    public String getDefaultIp() {
        return defaultIp;
    }

    public String getDefaultSubnet() {
        return defaultSubnet;
    }

    public String getDefaultGateway() {
        return defaultGateway;
    }

    public Boolean getDefaultDhcp() {
        return defaultDhcp;
    }

    public void setDhcp(Boolean dhcp) {
        this.dhcp = dhcp;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setMulticastIp(String multicastIp) {
        this.multicastIp = multicastIp;
    }

    public void setNetworkIp(String networkIp) {
        this.networkIp = networkIp;
    }

    public void setRebootTime(Long rebootTime) {
        this.rebootTime = rebootTime;
    }

    public void setSubnet(String subnet) {
        this.subnet = subnet;
    }

    public void setDefaultIp(String defaultIp) {
        this.defaultIp = defaultIp;
    }

    public void setDefaultSubnet(String defaultSubnet) {
        this.defaultSubnet = defaultSubnet;
    }

    public void setDefaultGateway(String defaultGateway) {
        this.defaultGateway = defaultGateway;
    }

    public void setDefaultDhcp(Boolean defaultDhcp) {
        this.defaultDhcp = defaultDhcp;
    }

    public Boolean getInRange() {
        return inRange;
    }

    public void setInRange(Boolean inRange) {
        this.inRange = inRange;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getDefaultHostname() {
        return defaultHostname;
    }

    public void setDefaultHostname(String defaultHostname) {
        this.defaultHostname = defaultHostname;
    }

    public String getDns() {
        return dns;
    }

    public void setDns(String dns) {
        this.dns = dns;
    }

    public String getDefaultDns() {
        return defaultDns;
    }

    public void setDefaultDns(String defaultDns) {
        this.defaultDns = defaultDns;
    }

    public String getIp2() {
        return ip2;
    }

    public void setIp2(String ip2) {
        this.ip2 = ip2;
    }

    public String getSubnet2() {
        return subnet2;
    }

    public void setSubnet2(String subnet2) {
        this.subnet2 = subnet2;
    }

    public String getType2() {
        return type2;
    }

    public void setType2(String type2) {
        this.type2 = type2;
    }

    public String getMac2() {
        return mac2;
    }

    public void setMac2(String mac2) {
        this.mac2 = mac2;
    }

    public String getDefaultIp2() {
        return defaultIp2;
    }

    public void setDefaultIp2(String defaultIp2) {
        this.defaultIp2 = defaultIp2;
    }

    public String getDefaultSubnet2() {
        return defaultSubnet2;
    }

    public void setDefaultSubnet2(String defaultSubnet2) {
        this.defaultSubnet2 = defaultSubnet2;
    }

    public String getDefaultType2() {
        return defaultType2;
    }

    public void setDefaultType2(String defaultType2) {
        this.defaultType2 = defaultType2;
    }

    public String getDefaultMac2() {
        return defaultMac2;
    }

    public void setDefaultMac2(String defaultMac2) {
        this.defaultMac2 = defaultMac2;
    }

    public Boolean getInRange2() {
        return inRange2;
    }

    public void setInRange2(Boolean inRange2) {
        this.inRange2 = inRange2;
    }

    public String getStatus2() {
        return status2;
    }

    public void setStatus2(String status2) {
        this.status2 = status2;
    }
}
