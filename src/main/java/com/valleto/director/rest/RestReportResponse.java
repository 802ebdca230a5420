/*
 * Serializable report result. It holds the report type, group name, start, end and creation dates,
 * and a map of named Double values; it has only getters and setters.
 */
package com.valleto.director.rest;

import com.valleto.director.enums.ReportType;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RestReportResponse implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private ReportType reportType;
	private String groupName;
	/**
	 * Stored as given, with no check that start precedes end or that created is set.
	 */
	private Date start;
	private Date end;
	private Date created;
	/**
	 * Keys and values are whatever the report builder puts in. The same map reference is stored
	 * and returned, so changes through getData affect this response.
	 */
	private Map<String,Double> data;
	
	public ReportType getReportType() {
		return reportType;
	}
	public String getGroupName() {
		return groupName;
	}	
	public Date getStart() {
		return start;
	}
	public Date getEnd() {
		return end;
	}
	public Date getCreated() {
		return created;
	}

	public void setReportType(ReportType reportType) {
		this.reportType = reportType;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public void setStart(Date start) {
		this.start = start;
	}
	public void setEnd(Date end) {
		this.end = end;
	}
	public void setCreated(Date created) {
		this.created = created;
	}

	public Map<String, Double> getData() {
		return data;
	}

	public void setData(Map<String, Double> data) {
		this.data = data;
	}
	
	
	
}
