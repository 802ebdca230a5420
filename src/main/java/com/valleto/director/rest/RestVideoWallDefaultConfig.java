/*
 * Serializable default limits for video-wall layout: bezel limit and minimum bezel limit, minimum
 * display width and height, and a default height-to-width ratio. It has only getters and setters.
 */
package com.valleto.director.rest;

import java.io.Serializable;

public class RestVideoWallDefaultConfig implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * All values are Double wrappers, so each may be null, and no ordering between bezelLimit and
	 * minBezelLimit is checked here.
	 */
	private Double bezelLimit;
	private Double minBezelLimit;
	private Double minDisplayWidth;
	private Double minDisplayHeight;
	/**
	 * Named height over width, so a display twice as wide as it is tall has a ratio of 0.5.
	 */
	private Double defaultHeightWidthRatio;
	
	public Double getBezelLimit() {
		return bezelLimit;
	}
	public Double getMinBezelLimit() {
		return minBezelLimit;
	}
	public Double getMinDisplayWidth() {
		return minDisplayWidth;
	}
	public Double getMinDisplayHeight() {
		return minDisplayHeight;
	}
	public Double getDefaultHeightWidthRatio() {
		return defaultHeightWidthRatio;
	}
	public void setBezelLimit(Double bezelLimit) {
		this.bezelLimit = bezelLimit;
	}
	public void setMinBezelLimit(Double minBezelLimit) {
		this.minBezelLimit = minBezelLimit;
	}
	public void setMinDisplayWidth(Double minDisplayWidth) {
		this.minDisplayWidth = minDisplayWidth;
	}
	public void setMinDisplayHeight(Double minDisplayHeight) {
		this.minDisplayHeight = minDisplayHeight;
	}
	public void setDefaultHeightWidthRatio(Double defaultHeightWidthRatio) {
		this.defaultHeightWidthRatio = defaultHeightWidthRatio;
	}

}
