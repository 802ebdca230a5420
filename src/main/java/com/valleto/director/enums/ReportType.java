package com.valleto.director.enums;

/**
 * Represents the types of reports.
 */
public enum ReportType {

	/**
	 * values() lists the report types in exactly this declared order.
	 */
	SOURCE_AVAILABILITY,
	DISPLAY_AVAILABILITY,
	NETWORK_DOWNTIME,
	SOURCE_COUNT,
	DISPLAY_COUNT,
	DISPLAY_SOURCE_CHANGE,
	SOURCE_RESOLUTION
}
