/*
 * Holds the lowercase string tokens that commands match their arguments against: stream types,
 * property names, resolution options, audio modes and protocol names. A class that implements the
 * interface, as PropertyCommand does, can use them unqualified. Because they are compile-time
 * constants, they can also label switch cases. Some values repeat under different names: ALL and
 * RESOLUTION_ALL are both "all", and VIDEO is both a stream type and a property name. So the
 * meaning of a token depends on which list it is tested against.
 */
package com.valleto.director.command;

public interface CommandConstants {
  public static final String TERMINATING_CHAR = "\r";
  
  // stream
  public static final String VIDEO = "video";
  public static final String AUDIO = "audio";
  public static final String INFRARED = "ir";
  public static final String SERIAL = "serial";
  public static final String USB = "usb";
  public static final String ALL = "all";
  public static final String AUDIO_VIDEO = "av";
  public static final String KVM = "kvm";
  public static final String VIDEO_KVM = "videokvm";

  public static final String WALL = "wall";

  // property
  public static final String EDID = "edid";
  public static final String AUDIO_SOURCE = "audio_source";
  public static final String VIDEO_QUALITY = "video_quality";
  public static final String VOLUME = "volume";
  public static final String ROTATION = "rotation";
  public static final String VIDEO_MUTE = "video_mute";
  public static final String FRAME_CONVERTER = "frame_converter";
  public static final String VIDEO_STATUS = "video_status";
  public static final String SCALER = "scaler";
  public static final String DISPLAY_STATUS = "display_status";
  public static final String PREFERRED = "preferred";
  public static final String DEVICES = "devices";
  public static final String STATUS = "status";
  public static final String VERSION = "ver";
  public static final String JOINS = "joins";
  
  public static final String RESOLUTION_ALL = "all";
  public static final String WIDTH = "width";
  public static final String HEIGHT = "height";
  public static final String FRAME_RATE = "fps";
  /**
   * Option name for the video format part of a "property video" answer, as read by
   * PropertyCommand.getVideo.
   */
  public static final String VIDEO_FORMAT = "sm";

  public static final String HDMI = "hdmi";
  public static final String ANALOG = "analog";
  public static final String AUTO = "auto";

  public static final String API = "api";
  public static final String CEC = "cec";
  public static final String GC = "gc";
  public static final String TCP = "tcp";

  public static final String[] COMMAND_OPERATORS = new String[] { "reply", "contains", "equals" };
  public static final String[] TRIGGER_PORTS = new String[] { "4999", "5000" };
}
