/*
 * Carries per-device network, serial-over-IP and video settings as nullable values, so each
 * setting can be left unset independently of the others. Each field has a plain getter and setter,
 * and clear resets all fifteen fields to null at once. The class is Serializable, and every field
 * is a String, a boxed number or Boolean, or an enum, all of which Java can serialize.
 */
package com.valleto.director.domains;

import com.valleto.director.enums.IpMode;
import com.valleto.director.enums.SoipFeedbackMode;
import com.valleto.director.enums.SoipParity;
import com.valleto.director.enums.SoipProtocol;

import java.io.Serializable;

public class DeviceSettings  implements Serializable {

    /**
     * Fixed version stamp for Java serialization; changing it makes instances serialized under the
     * old value fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every field uses a wrapper or reference type, so null is a separate state from 0 or false,
     * and clear uses that state for all of them.
     */
    private IpMode ipMode;

    private String netmask;

    private String gatewayIp;

    private String ipAddress;

    /**
     * Serial line parameters and the soip settings below are boxed, so a caller reading them into
     * primitives must handle null first, or unboxing throws NullPointerException.
     */
    private Integer baudRate;

    private Integer dataBits;

    private Integer stopBits;

    private SoipParity soipParity;

    private SoipFeedbackMode soipFeedbackMode;

    private SoipProtocol soipProtocol;

    private Integer soipTokenTimeout;
    
    private Boolean videoPreviewEnabled;
    
    private Boolean detectVideoLossEnabled;

    private Boolean turnOffDisplayEnabled;

    private Integer videoTimeout;

    public IpMode getIpMode() {
        return ipMode;
    }

    public String getNetmask() {
        return netmask;
    }

    public String getGatewayIp() {
        return gatewayIp;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpMode(IpMode ipMode) {
        this.ipMode = ipMode;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public void setGatewayIp(String gatewayIp) {
        this.gatewayIp = gatewayIp;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Integer getBaudRate() {
        return baudRate;
    }

    public Integer getDataBits() {
        return dataBits;
    }

    public Integer getStopBits() {
        return stopBits;
    }

    public SoipParity getSoipParity() {
        return soipParity;
    }

    public SoipFeedbackMode getSoipFeedbackMode() {
        return soipFeedbackMode;
    }

    public SoipProtocol getSoipProtocol() {
        return soipProtocol;
    }

    public Integer getSoipTokenTimeout() {
        return soipTokenTimeout;
    }

    public void setSoipTokenTimeout(Integer soipTokenTimeout) {
        this.soipTokenTimeout = soipTokenTimeout;
    }

    public void setBaudRate(Integer baudRate) {
        this.baudRate = baudRate;
    }

    public void setDataBits(Integer dataBits) {
        this.dataBits = dataBits;
    }

    public void setStopBits(Integer stopBits) {
        this.stopBits = stopBits;
    }

    public void setSoipParity(SoipParity soipParity) {
        this.soipParity = soipParity;
    }

    public void setSoipFeedbackMode(SoipFeedbackMode soipFeedbackMode) {
        this.soipFeedbackMode = soipFeedbackMode;
    }

    public void setSoipProtocol(SoipProtocol soipProtocol) {
        this.soipProtocol = soipProtocol;
    }

    public Boolean getDetectVideoLossEnabled() {
        return detectVideoLossEnabled;
    }

    public Boolean getTurnOffDisplayEnabled() {
        return turnOffDisplayEnabled;
    }

    public Integer getVideoTimeout() {
        return videoTimeout;
    }

    public void setDetectVideoLossEnabled(Boolean detectVideoLossEnabled) {
        this.detectVideoLossEnabled = detectVideoLossEnabled;
    }

    public void setTurnOffDisplayEnabled(Boolean turnOffDisplayEnabled) {
        this.turnOffDisplayEnabled = turnOffDisplayEnabled;
    }

    public void setVideoTimeout(Integer videoTimeout) {
        this.videoTimeout = videoTimeout;
    }
    
    public Boolean getVideoPreviewEnabled() {
		return videoPreviewEnabled;
	}

	public void setVideoPreviewEnabled(Boolean videoPreviewEnabled) {
		this.videoPreviewEnabled = videoPreviewEnabled;
	}

	/**
	 * Sets all fifteen fields to null, in an order unrelated to the declarations;
	 * videoPreviewEnabled, declared among the video fields, is reset last. A field added to the
	 * class is not reset unless a line for it is added here.
	 */
	public void clear() {
        ipAddress = null;
        gatewayIp = null;
        ipMode = null;
        netmask = null;
        baudRate = null;
        dataBits = null;
        stopBits = null;
        soipParity = null;
        soipFeedbackMode = null;
        soipProtocol = null;
        soipTokenTimeout = null;
        detectVideoLossEnabled = null;
        turnOffDisplayEnabled = null;
        videoTimeout = null;
        videoPreviewEnabled = null;
    }

}
