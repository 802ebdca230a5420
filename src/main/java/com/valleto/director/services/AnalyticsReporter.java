/*
 * Builds analytics reports for a device group from the REPORT table. getReport picks a per-device
 * calculation by report type, and each private helper loads the group's devices, runs a SQL query
 * through DatabaseAccess and folds the rows into a name-to-number map of hours, percentages or
 * counts. getCsvReport exports raw rows instead, calling initCSVWriter, exportCsvRows and writeCSV
 * in that order, so the file named by the fileName and dataDirectory fields is written and closed
 * before it is read back and deleted. The retention-period methods keep a config value and the
 * clean-up job schedule in step.
 */
package com.valleto.director.services;

import com.valleto.common.exceptions.DataException;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.analytics.DatabaseAccess;
import com.valleto.director.domains.Device;
import com.valleto.director.enums.AnalyticEventType;
import com.valleto.director.enums.ReportType;
import com.valleto.director.jobs.DbCleanJob;
import com.valleto.director.rest.RestReportResponse;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.JobKey;

public class AnalyticsReporter extends DirectorServiceBase
{
	/**
	 * Writer shared across the CSV export calls; writeRowsToCsv closes it, so each new export
	 * needs initCSVWriter to open a fresh one.
	 */
	private CSVWriter csvWriter;
	/**
	 * Set by initCSVWriter together with dataDirectory; getCsvReport joins the two to find the
	 * file it reads back.
	 */
	private String fileName = "";
	private String dataDirectory = "";

	/**
	 * Dates are epoch-millisecond strings. A null or empty bound falls back to a window of the
	 * last seven days ending now (7 × 86,400,000 = 604,800,000 ms back), and only supplied bounds
	 * are set on the response. A report type matched by none of the branches returns an empty data
	 * map.
	 */
	public RestReportResponse getReport(ReportType reportType, String groupName, String startDate,
			String endDate)
	{
		RestReportResponse restReportResponse = new RestReportResponse();
		restReportResponse.setGroupName(groupName);
		restReportResponse.setReportType(reportType);
		Long startLong = System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 7);
		Long endLong = System.currentTimeMillis();
		if (!Utils.checkNullEmpty(startDate))
		{
			startLong = Utils.getLong(startDate);
			restReportResponse.setStart(new Date(startLong));
		}
		if (!Utils.checkNullEmpty(endDate))
		{
			endLong = Utils.getLong(endDate);
			restReportResponse.setEnd(new Date(endLong));
		}
		Map<String, Double> data = new HashMap<>();
		if (reportType == ReportType.SOURCE_AVAILABILITY)
		{
			// The boolean picks encoders (sources) when true and non-encoders (displays) when
			// false in each helper.
			data = getAvailability(groupName, startLong, endLong, true, AnalyticEventType.SOURCE_TRUE, AnalyticEventType.SOURCE_FALSE);
		}
		else if (reportType == ReportType.DISPLAY_AVAILABILITY)
		{
			data = getAvailability(groupName, startLong, endLong, false, AnalyticEventType.DISPLAY_TRUE, AnalyticEventType.DISPLAY_FALSE);

		}
		else if (reportType == ReportType.NETWORK_DOWNTIME)
		{
			data = getNetworkDowntime(groupName, startLong, endLong);

		}
		else if (reportType == ReportType.SOURCE_COUNT)
		{
			data = getDeviceCount(groupName, startLong, endLong, true, AnalyticEventType.SOURCE_TRUE);

		}
		else if (reportType == ReportType.DISPLAY_COUNT)
		{
			data = getDeviceCount(groupName, startLong, endLong, false, AnalyticEventType.DISPLAY_TRUE);
		}

		else if (reportType == ReportType.DISPLAY_SOURCE_CHANGE)
		{
			// Display source changes are counted as any of the four join event types recorded
			// against each display.
			data = getDeviceCount(groupName, startLong, endLong, false, AnalyticEventType.JOIN_ALL, AnalyticEventType.JOIN_AV,
					AnalyticEventType.JOIN_VIDEO, AnalyticEventType.JOIN_VIDEO_KVM);

		}
		else if (reportType == ReportType.SOURCE_RESOLUTION)
		{
			data = getResolutionPercentages(groupName, startLong, endLong);

		}
		restReportResponse.setData(data);
		restReportResponse.setCreated(new Date());
		return restReportResponse;
	}

	/**
	 * Returns the hours each group device spent down: from a NETWORK_FALSE event to the next event
	 * when that is NETWORK_TRUE, plus from a final NETWORK_FALSE to end. Time before a device's
	 * first event in the window counts as up. If the query returns no rows, the map stays empty
	 * rather than holding zeros.
	 */
	private Map<String, Double> getNetworkDowntime(String groupName, Long start, Long end)
	{
		Map<String, Double> dataMap = new HashMap<>();
		List<Device> allDevices = getDataService().getDevicesByGroup(groupName);
		List<String> deviceNames = new ArrayList<>();
		for (Device d : allDevices)
		{
			// Names are quoted, with embedded single quotes doubled, so they fit inside the SQL IN
			// list.
			deviceNames.add("'" + d.getName().replace("'", "''") + "'");
		}
		// No devices in the group means no query is run and an empty map is returned.
		if (Utils.checkNullEmpty(deviceNames))
		{
			return dataMap;
		}
		String query = "select  source, destination,type,datetime from report where (source in (<<DEVICE_NAMES>>) or  destination in (<<DEVICE_NAMES>>) )  and  type in  ('NETWORK_TRUE','NETWORK_FALSE')  and datetime >= <<START>> and datetime <= <<END>> order by datetime asc";
		query = query.replace("<<DEVICE_NAMES>>", Utils.getCommaSeparatedString(deviceNames))
				.replaceAll("<<START>>", Utils.getString(start)).replaceAll("<<END>>", Utils.getString(end));
		LogManager.logInfo("Running Query : " + query);
		List<Object[]> data = DatabaseAccess.getInstance().fetchMultipleObjects(query);
		Map<String, Map<Long, String>> map = new HashMap<>();
		if (!Utils.checkNullEmpty(data))
		{
			for (Object[] objects : data)
			{
				// A row is filed under its source when that is set, else under its destination;
				// rows with neither are dropped.
				String deviceName = null;
				if (objects[0] != null)
				{
					deviceName = (String) objects[0];
				}
				else if (objects[1] != null)
				{
					deviceName = (String) objects[1];

				}
				String type = (String) objects[2];
				if (deviceName != null)
				{
					if (!map.containsKey(deviceName))
					{
						map.put(deviceName, new HashMap<>());
					}
					// Keyed by timestamp, so two events of one device at the same millisecond keep
					// only the row read last.
					map.get(deviceName).put((Long) objects[3], type);

				}
			}
			for (Device device : allDevices)
			{
				if (map.containsKey(device.getName()))
				{
					// Sorted ascending so the walk below sees each device's events in time order.
					List<Long> timeStamps = new ArrayList<Long>(map.get(device.getName()).keySet());
					Collections.sort(timeStamps, new Comparator<Long>()
					{

						@Override
						public int compare(Long o1, Long o2)
						{
							return o1 > o2 ? 1 : o1 == o2 ? 0 : -1;
						}
					});
					Long downTime = 0l;
					AnalyticEventType lastEventType = null;
					Long lastTimeStamp = start;
					for (int i = 0; i < timeStamps.size(); i++)
					{
						Long timeStamp = timeStamps.get(i);
						String type = map.get(device.getName()).get(timeStamps.get(i));
						AnalyticEventType eventType = AnalyticEventType.valueOf(type);
						// The first event only sets the state; nothing is added for the span from
						// start to it.
						if (!Utils.checkNullEmpty(lastEventType))
						{
							// Only a FALSE directly followed by TRUE adds time. With FALSE, FALSE,
							// TRUE only the span from the second FALSE counts, because
							// lastTimeStamp moves on every event.
							if (lastEventType == AnalyticEventType.NETWORK_FALSE && eventType == AnalyticEventType.NETWORK_TRUE)
							{
								downTime += (timeStamp - lastTimeStamp);
							}
						}
						lastTimeStamp = timeStamp;
						lastEventType = eventType;
						// A device still down at its last event accrues time up to end.
						if (i == (timeStamps.size() - 1) && lastEventType == AnalyticEventType.NETWORK_FALSE)
						{
							downTime += (end - timeStamp);
						}
					}
					// Example: start 0, FALSE at 1 h, TRUE at 3 h, FALSE at 5 h, end 6 h gives 2 h
					// + 1 h, so 10,800,000 ms / 3,600,000 = 3.0.
					dataMap.put(device.getName(), (downTime) / 3600000.0);
				}
				else
				{
					dataMap.put(device.getName(), 0.0);
				}
			}
		}

		return dataMap;
	}

	/**
	 * Returns each source or display device's time in the positive state as a percent of the
	 * window. The state at start comes from the newest matching event before it and counts as up
	 * when there is none. Each timeline event then closes the span since the previous event, which
	 * is counted only if the device was up.
	 */
	private Map<String, Double> getAvailability(String groupName, Long start, Long end, boolean isEncoder, AnalyticEventType positiveEventType, AnalyticEventType negativeEventType)
	{

		Map<String, Double> dataMap = new HashMap<>();
		List<Device> allDevices = getDataService().getDevicesByGroup(groupName);
		List<String> deviceNames = new ArrayList<>();
		for (Device d : allDevices)
		{
			if (d.isEncoder() == isEncoder)
			{
				deviceNames.add(d.getName());
			}
		}
		// When end equals start this is zero, and the double division below gives NaN or infinity
		// rather than throwing.
		Long totalDuration = end - start;
		if (Utils.checkNullEmpty(deviceNames))
		{
			return dataMap;
		}
		for (String deviceName : deviceNames)
		{
			Long upTime = 0l;
			AnalyticEventType eventBeforeStartTime = getLastEventBefore(deviceName, start,
					new AnalyticEventType[] { positiveEventType, negativeEventType }, isEncoder);
			List<Object[]> eventTimeStamps = getEventTimeline(deviceName, start, end,
					new AnalyticEventType[] { positiveEventType, negativeEventType }, isEncoder);
			boolean isLastNegative = false;
			if (eventBeforeStartTime != null && eventBeforeStartTime == negativeEventType)
			{
				isLastNegative = true;
			}
			Long lastTimeStamp = start;
			if (!Utils.checkNullEmpty(eventTimeStamps))
			{
				for (Object[] obs : eventTimeStamps)
				{
					AnalyticEventType eventType = AnalyticEventType.valueOf((String) obs[1]);
					Long timeStamp = (Long) obs[0];
					if (!isLastNegative)
					{
						upTime += timeStamp - lastTimeStamp;
					}
					isLastNegative = eventType == negativeEventType;

					lastTimeStamp = timeStamp;

				}
			}
			if (!isLastNegative)
			{
				upTime += end - lastTimeStamp;
			}

			// Example: window 0 to 100, negative before start, positive at 20, negative at 70.
			// Only 20 to 70 is up, so 50 × 100.0 / 100 = 50.0.
			dataMap.put(deviceName, (upTime * 100.0) / totalDuration);
		}
		return dataMap;
	}

	/**
	 * Returns [DATETIME, type] rows for one device within the inclusive window, matched on source
	 * for encoders and on destination otherwise. Rows come back in id order, and getAvailability
	 * walks them as if id order were time order.
	 */
	private List<Object[]> getEventTimeline(String deviceName, Long start, Long end,
			AnalyticEventType[] analyticEventTypes, boolean isEncoder)
	{
		String query = "select DATETIME , type from REPORT where "
				+ (isEncoder ? " source " : " destination ")
				+ "   = '<<DEVICE_NAME>>' and     type in  (<<EVENT_TYPES>>) and DATETIME >= <<START>>  and DATETIME <= <<END>> ORDER BY id asc";

		query = query.replaceAll("<<START>>", Utils.getString(start));
		query = query.replaceAll("<<END>>", Utils.getString(end));
		// Single quotes in the name are doubled because it is placed inside a quoted SQL literal.
		query = query.replace("<<DEVICE_NAME>>", deviceName.replace("'", "''"));
		List<String> eventTypeList = new ArrayList<>();
		for (AnalyticEventType eventType : analyticEventTypes)
		{
			eventTypeList.add("'" + eventType.toString() + "'");
		}
		query = query.replaceAll("<<EVENT_TYPES>>", Utils.getCommaSeparatedString(eventTypeList));
		return DatabaseAccess.getInstance().fetchMultipleObjects(query);

	}

	/**
	 * Returns the type of the highest-id matching event strictly before time for the device, or
	 * null when there is none.
	 */
	private AnalyticEventType getLastEventBefore(String deviceName, Long time,
			AnalyticEventType[] analyticEventTypes, boolean isEncoder)
	{
		String query = "select type from REPORT where "
				+ (isEncoder ? " source " : " destination ")
				+ "   = '<<DEVICE_NAME>>' and     type in  (<<EVENT_TYPES>>) and DATETIME < <<TIME>>  ORDER BY id desc fetch first 1 rows ONLY";

		query = query.replaceAll("<<TIME>>", Utils.getString(time));
		query = query.replace("<<DEVICE_NAME>>", deviceName.replace("'", "''"));
		List<String> eventTypeList = new ArrayList<>();
		for (AnalyticEventType eventType : analyticEventTypes)
		{
			eventTypeList.add("'" + eventType.toString() + "'");
		}
		query = query.replaceAll("<<EVENT_TYPES>>", Utils.getCommaSeparatedString(eventTypeList));
		Object[] objects = DatabaseAccess.getInstance().fetchSingleObject(query);
		if (!Utils.checkNullEmpty(objects))
		{
			return AnalyticEventType.valueOf((String) objects[0]);
		}
		return null;
	}

	/**
	 * Groups encoder report rows in the window by width, height and frame rate, skipping
	 * interlaced scan mode. Returns each combination's share of all counted rows as a percent,
	 * keyed like 1920x1080@60. Example: counts 3 and 1 give 75.0 and 25.0.
	 */
	private Map<String, Double> getResolutionPercentages(String groupName, Long start, Long end)
	{
		List<Device> allDevices = getDataService().getDevicesByGroup(groupName);
		List<String> deviceNames = new ArrayList<>();
		for (Device d : allDevices)
		{
			if (d.isEncoder())
			{
				deviceNames.add("'" + d.getName().replace("'", "''") + "'");
			}
		}
		Map<String, Long> countMap = new HashMap<String, Long>();
		Map<String, Double> percentageMap = new HashMap<String, Double>();
		if (!Utils.checkNullEmpty(deviceNames))
		{

			try
			{
				String query = "    Select SOURCE_VIDEO_WIDTH, SOURCE_VIDEO_HEIGHT,SOURCE_VIDEO_STATUS_FPS , count(*)    from REPORT    where SOURCE_VIDEO_WIDTH    is not null    AND (SOURCE_VIDEO_SCANMODE is null or  SOURCE_VIDEO_SCANMODE!='INTERLACED')         and source in (<<DEVICE_NAMES>>) and  datetime >= <<START>> and datetime <= <<END>>     GROUP by SOURCE_VIDEO_WIDTH,SOURCE_VIDEO_HEIGHT,SOURCE_VIDEO_STATUS_FPS";

				query = query.replace("<<DEVICE_NAMES>>", Utils.getCommaSeparatedString(deviceNames))
						.replaceAll("<<START>>", Utils.getString(start)).replaceAll("<<END>>", Utils.getString(end));
				LogManager.logInfo("Running Query : " + query);
				Long sum = 0l;
				List<Object[]> result = DatabaseAccess.getInstance().fetchMultipleObjects(query);
				for (Object[] row : result)
				{
					sum += ((Number) row[3]).longValue();
					countMap.put(Utils.getString(row[0]) + "x" + Utils.getString(row[1]) + "@"
							+ Utils.getString(row[2]), ((Number) row[3]).longValue());

				}

				// With no rows the sum stays zero and the map is left empty, so there is no
				// division by zero.
				if (sum > 0)
				{
					for (String key : countMap.keySet())
					{
						percentageMap.put(key, (countMap.get(key) * 100.0) / sum);
					}
				}
			}
			catch (Exception e)
			{
				// A failed query or cast is logged, and the percentages gathered so far, possibly
				// none, are returned.
				LogManager.logError("Error getting deviceCount", e);
			}

		}
		return percentageMap;

	}

	/**
	 * Counts matching events per device of the requested kind in the window, keyed by the name in
	 * the SOURCE or DESTINATION column, and returns the counts as doubles.
	 */
	private Map<String, Double> getDeviceCount(String groupName, Long start, Long end, boolean isEncoder,
			AnalyticEventType... eventType)
	{
		LogManager.logDebug("Analytics: getDeviceCount starts with encoder : " + isEncoder);
		List<Device> allDevices = getDataService().getDevicesByGroup(groupName);
		List<String> deviceNames = new ArrayList<>();
		for (Device d : allDevices)
		{
			if (d.isEncoder() == isEncoder)
			{
				deviceNames.add("'" + d.getName().replace("'", "''") + "'");
			}
		}
		Map<String, Double> countMap = new HashMap<String, Double>();
		if (!Utils.checkNullEmpty(deviceNames))
		{

			try
			{
				List<String> types = new ArrayList<>();

				for (AnalyticEventType analyticEventType : eventType)
				{
					types.add("'" + analyticEventType + "'");
				}
				// The same column name fills the select, the filter and the group by.
				String device = isEncoder ? "SOURCE" : "DESTINATION";
				String query = "select <<DEVICE>>, count(*) from report  where <<DEVICE>> in (<<DEVICE_NAMES>>) and  type  in  (<<TYPES>>) and datetime >= <<START>> and datetime <= <<END>> group by <<DEVICE>>";

				query = query.replace("<<DEVICE_NAMES>>", Utils.getCommaSeparatedString(deviceNames))
						.replaceAll("<<START>>", Utils.getString(start)).replaceAll("<<END>>", Utils.getString(end))
						.replaceAll("<<TYPES>>", Utils.getCommaSeparatedString(types))
						.replaceAll("<<DEVICE>>", device);
				LogManager.logInfo("Running Query : " + query);

				List<Object[]> result = DatabaseAccess.getInstance().fetchMultipleObjects(query);
				LogManager.logDebug("Analytics: getSourceCount query ends with encoder " + isEncoder);
				for (Object[] row : result)
				{
					LogManager.logDebug((String) row[0] + " : " + ((Number) row[1]).intValue());
					countMap.put((String) row[0], Utils.getDouble(row[1]));
				}
				LogManager.logDebug("Analytics: getSourceCount ends with encoder " + isEncoder);
			}
			catch (Exception e)
			{
				// The zero fill below still runs after a failure, so each matching device appears,
				// with 0.0 unless its count was stored before the error.
				LogManager.logError("Error getting deviceCount", e);
			}
			// returning all devices list checking. If not in countMap, it will add and set
			// as 0;
			for (Device d : allDevices)
			{
				if (!countMap.containsKey(d.getName()) && d.isEncoder() == isEncoder)
				{
					countMap.put(d.getName(), 0.0);
				}
			}
		}
		return countMap;

	}

	/**
	 * Returns the earliest report timestamp in epoch milliseconds, or the current time when the
	 * table has no rows and MIN yields null.
	 */
	public Long getStartDate()
	{
		String query = "SELECT MIN(DATETIME) from REPORT";
		Object[] row = DatabaseAccess.getInstance().fetchSingleObject(query);
		Object time = row[0];
		if (time == null)
			return System.currentTimeMillis();
		return (Long) time;
	}

	/**
	 * Exports every report row in which a group device is source or destination to a CSV file and
	 * returns the file's bytes. A missing start means epoch 0 and a missing end means now;
	 * non-numeric values make Long.parseLong throw.
	 */
	public byte[] getCsvReport(String startdate, String endDate, String group)
	{
		byte csvBytes[] = null;
		long start = 0;
		long end = System.currentTimeMillis();
		List<Device> allDevices = getDataService().getDevicesByGroup(group);
		List<String> deviceNames = new ArrayList<>();
		for (Device d : allDevices)
		{
			deviceNames.add("'" + d.getName().replace("'", "''") + "'");
		}
		if (startdate != null && !startdate.isEmpty())
			start = Long.parseLong(startdate);
		if (endDate != null && !endDate.isEmpty())
			end = Long.parseLong(endDate);
		// Must run before the export, because it sets the fileName and dataDirectory fields that
		// the File below is built from.
		initCSVWriter("AnalyticsReport.csv");
		exportCsvRows(start, end, Utils.getCommaSeparatedString(deviceNames));
		// code for download csv
		File f = new File(dataDirectory + fileName);
		try
		{
			// Read failures surface as DataException, while export failures are only logged inside
			// exportCsvRows, so a file holding only part of the report can still be returned.
			csvBytes = Utils.readFile(f);
		}
		catch (IOException e)
		{
			LogManager.logError("Error reading csv file", e);
			throw new DataException("Error creating csv file");
		}
		finally
		{
			// The file is removed whether or not reading succeeded, so no export is left in the
			// data directory.
			f.delete();
		}
		return csvBytes;
	}

	/**
	 * Queries the report columns for the device list, with the window bound as parameters, formats
	 * each row and hands the rows with a header to writeCSV. An empty device list skips the query,
	 * so only the header is written.
	 */
	private void exportCsvRows(Long start, Long end, String deviceList)
	{
		try
		{
			LogManager.logInfo("CSV Report starts");
			List<Object[]> result = new ArrayList<>();
			if (!Utils.checkNullEmpty(deviceList))
			{

				String query = "Select ID, DATETIME, COMMAND , SOURCE ,DESTINATION , SOURCE_MAC, SOURCE_VIDEO_INPUT, SOURCE_VIDEO_DETECTED ,SOURCE_VIDEO_WIDTH , SOURCE_VIDEO_HEIGHT , SOURCE_VIDEO_STATUS_FPS , SOURCE_MAIN_VIDEO_STREAM_STATUS ,SOURCE_MAIN_HDMI_AUDIO_STREAM_STATUS,SOURCE_MAIN_ANALOG_AUDIO_STREAM_STATUS, SOURCE_SCALER_STATUS_WIDTH, SOURCE_SCALER_STATUS_HEIGHT,SOURCE_SCALER_STATUS_FPS, SOURCE_SCALER_FRAME_RATE_CONVERTER, SOURCE_SCALER_VIDEO_STREAM_STATUS, ANALOG_AUDIO_DIRECTION,DESTINATION_MAC, DESTINATION_VIDEO_STATUS_MODE, DESTINATION_VIDEO_STATUS_WIDTH,DESTINATION_VIDEO_STATUS_HEIGHT ,DESTINATION_VIDEO_FPS,DESTINATION_DISPLAY_DETECTED, DESTINATION_ANALOG_AUDIO_OUTPUT_SIGNAL_SOURCE,DESTINATION_HDMI_AUDIO_OUTPUT_SIGNAL_SOURCE, DESTINATION_DEVICE_STATUS from REPORT where (SOURCE in ("
						+ deviceList + ")  or DESTINATION in (" + deviceList
						+ ")) AND DATETIME >= ? and DATETIME<= ?";
				result = DatabaseAccess.getInstance().fetchMultipleObjects(query,
						start, end);
			}
			List<List> rows = new ArrayList<>();
			LogManager.logInfo("CSV Report query returned rows:" + result.size());
			// The pattern comes from configuration; an invalid one makes ofPattern throw, which
			// the catch below logs.
			String format = getConfigService().getDateTimeFormat(false);
			LogManager.logInfo("Date format : " + format);
			DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(format);

			String header[] = new String[] { "Id", "Date", "Command", "Source", "Destination", " Source Mac",
					"Source Video Input", "Source Video Detected", "Source Video Status Width", "Source Video Status Height",
					"Source Video Status FPS", "Source Main Video Stream Status", "Source Main HDMI Audio Stream Status",
					"Source Main Analog Audio Stream Status", "Source Scaler Status Width", "Source Scaler Status Height",
					"Source Scaler Status FPS", "Source Scaler Frame Rate Converter", "Source Scaled Video Stream Status",
					"Analog Audio Direction", "Destination Mac", "Destination Video Status Mode",
					"Destination Video Status Width", "Destination Video Status Height", "Destination Video FPS",
					"Destination Display Detected", "Destination Analog Audio Output Signal Source",
					"Destination HDMI Audio Output Signal Source", "Destination Device Status" };

			for (Object[] ob : result)
			{
				List<Object> list = Arrays.asList(ob);
				ArrayList<Object> row = new ArrayList<>();
				// Column 1 holds epoch milliseconds; it is shown in the system default time zone
				// using the configured pattern.
				long datetime = (long) list.get(1);
				LocalDateTime date = LocalDateTime.ofInstant(Instant.ofEpochMilli(datetime), ZoneId.systemDefault());
				row.add(list.get(0));
				row.add(date.format(dateFormatter));
				for (int i = 2; i < list.size(); i++)
				{

					// Null or empty cells become empty strings, so each value stays under its
					// matching header column.
					if (!Utils.checkNullEmpty(list.get(i)))
						row.add(list.get(i));
					else
						row.add("");
				}
				rows.add(row);
			}
			writeCSV(header, rows);

		}
		catch (Exception e)
		{
			LogManager.logError("Error while exporting as CSV", e);
		}
		LogManager.logInfo("CSV Report ends");
	}

	/**
	 * Writes the heading and then the rows, first opening the default file if no writer exists
	 * yet.
	 */
	public void writeCSV(String[] heading, List<List> rows)
	{
		if (csvWriter == null)
			initCSVWriter("AnalyticsReport.csv");
		csvWriter.writeNext(heading);
		writeRowsToCsv(rows);
	}

	/**
	 * Converts each cell to a string and writes all rows without forcing quotes on every field.
	 * The writer is closed in the finally block, which flushes the file before getCsvReport reads
	 * it; close errors are ignored.
	 */
	private void writeRowsToCsv(List<List> rows)
	{
		LogManager.logInfo("Writing CSV data start");
		try
		{
			List<String[]> dataList = new ArrayList<>();
			for (List rowData : rows)
			{
				String queryRowData[] = new String[rowData.size()];

				for (int j = 0; j < rowData.size(); j++)
				{
					queryRowData[j] = Utils.getString(rowData.get(j));
				}
				dataList.add(queryRowData);
			}
			csvWriter.writeAll(dataList, false);
			LogManager.logInfo("Writing CSV data end");
		}
		catch (Exception e)
		{
			LogManager.logError("Error writing csv ", e);
		}
		finally
		{
			try
			{
				csvWriter.close();
			}
			catch (IOException e)
			{

			}
		}
	}

	/**
	 * Opens a writer on <home>/data/<fileName>, replacing any existing file, with comma
	 * separators, double-quote quoting and escaping, and newline line ends. If opening fails, the
	 * error is logged and csvWriter keeps its previous value.
	 */
	public void initCSVWriter(String fileName)
	{
		this.fileName = fileName;
		this.dataDirectory = serviceManager.getConfigService().getHomeDir() + File.separator + "data" + File.separator;
		try
		{
			csvWriter = new CSVWriter(new FileWriter(dataDirectory + this.fileName), ',', '"', '"', "\n");
		}
		catch (IOException e)
		{
			LogManager.logError("Error initializing csvWriter", e);
		}
	}

	/**
	 * A stored value of 0 is treated as unset: it is replaced by 1 and saved before being
	 * returned.
	 */
	public Integer getRetentionPeriod()
	{
		Integer period = serviceManager.getConfigService().getIntValue("dbRetentionPeriod");
		if (period == 0)
		{
			period = 1;
			serviceManager.getConfigService().setValue("dbRetentionPeriod", period);
		}
		return period;
	}

	/**
	 * Saves the new period, then deletes the scheduled clean-up job by its key and starts it again
	 * with the new period. The argument is returned unchanged.
	 */
	public Integer updateRetentionPeriod(int retentionPeriod)
	{
		serviceManager.getConfigService().setValue("dbRetentionPeriod", retentionPeriod);
		commonServiceManager.getCommonEventSchedularService().deleteJob(JobKey.jobKey(DbCleanJob.JOB_KEY));
		commonServiceManager.getCommonEventSchedularService().startDbCleanJob(retentionPeriod);
		return retentionPeriod;
	}

}
