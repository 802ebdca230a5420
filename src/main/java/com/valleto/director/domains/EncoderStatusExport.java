/*
 * Extends the device snapshot with encoder-only values: video quality, audio source and a list of
 * streams.
 */
package com.valleto.director.domains;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.valleto.director.enums.AudioSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Jackson writes the listed properties in this order, mixing inherited and own fields;
 * videoQuality and audioSource sit among the base fields and streams comes last.
 */
@JsonPropertyOrder(value={"ipAddress","macAddress","status","firmware","hostName","model","encoder","decoder",
        "displayStatus","name","alias","defaultName","groups","icon",
        "ipMode","netmask","gatewayIp","videoQuality","resolution","videoFormat","videoPreviewEnabled",
        "videoPreviewUrl","edid","audioSource","analogAudioVolume","baudRate","dataBits","stopBits",
        "soipParity","soipFeedbackMode","soipProtocol","soipTokenTimeout","channelsMap","frameConverter","streams"})
public class EncoderStatusExport extends DeviceStatusExport {

    private Integer videoQuality;
    private AudioSource audioSource;
    private List<Stream> streams = new ArrayList<>();

    public EncoderStatusExport() {

    }

    public EncoderStatusExport(Device device) {
        // Copies only the base fields; videoQuality and audioSource stay null and streams stays
        // empty until set.
        super(device);
    }

    public Integer getVideoQuality() {
        return videoQuality;
    }

    public void setVideoQuality(Integer videoQuality) {
        this.videoQuality = videoQuality;
    }

    public AudioSource getAudioSource() {
        return audioSource;
    }

    public void setAudioSource(AudioSource audioSource) {
        this.audioSource = audioSource;
    }

    public List<Stream> getStreams() {
        return streams;
    }

    public void setStreams(List<Stream> streams) {
        this.streams = streams;
    }
}
