/*
 * Writes a CSV file under the configured home directory's data folder, with one heading line
 * followed by data rows. openFile must run first: it sets the file name and creates the shared
 * writer that writeReport uses. writeRows closes that writer in its finally block, so each
 * openFile call allows one writeReport. exportReport reads REPORT rows for a list of source
 * devices and a time window, formats each row's timestamp, blanks empty cells, and passes the
 * result to writeReport. A single shared instance holds the writer and file state.
 */
package com.valleto.director.api;

import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.analytics.DatabaseAccess;
import com.valleto.director.services.DirectorServiceManager;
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
import java.util.List;

public class CsvReportWriter {

	private static final CsvReportWriter instance = new CsvReportWriter();
	/**
	 * Created by openFile and closed after one writeRows call, so it is null until openFile
	 * succeeds.
	 */
	private CSVWriter csvWriter;
	private String fileName = "";
	private String dataDirectory = "";
	public static CsvReportWriter getInstance() {
		return instance;
	}

	private CsvReportWriter() {
	}

	/**
	 * start and end are epoch milliseconds, and both bounds are inclusive in the query. deviceList
	 * is a comma-separated list of device names. When it is null or empty, no query runs and only
	 * the heading is written. Any failure is logged rather than thrown, and the end message is
	 * logged in both cases.
	 */
	private void exportReport(Long start, Long end, String deviceList) {
		try {
			LogManager.logInfo("CSV Report starts");

			LocalDateTime.ofInstant(Instant.ofEpochMilli(end), ZoneId.systemDefault());
			List<Object[]> result = new ArrayList<>();
			if (!Utils.checkNullEmpty(deviceList)) {
				List<Object> params = new ArrayList<>();
				StringBuilder placeholders = new StringBuilder();
				// Each name gets its own bound placeholder. For example, "'a', 'b'" yields "?,?"
				// with parameters a and b, followed by start and end in that order to match the
				// two trailing "?" markers.
				for (String device : deviceList.split(",")) {
					if (placeholders.length() > 0) {
						placeholders.append(",");
					}
					placeholders.append("?");
					params.add(unquoteDevice(device));
				}
				params.add(start);
				params.add(end);
				String query = "Select ID, DATETIME, COMMAND , SOURCE ,DESTINATION , SOURCE_MAC, SOURCE_VIDEO_INPUT, SOURCE_VIDEO_DETECTED ,SOURCE_VIDEO_WIDTH , SOURCE_VIDEO_HEIGHT , SOURCE_VIDEO_STATUS_FPS , SOURCE_MAIN_VIDEO_STREAM_STATUS ,SOURCE_MAIN_HDMI_AUDIO_STREAM_STATUS,SOURCE_MAIN_ANALOG_AUDIO_STREAM_STATUS, SOURCE_SCALER_STATUS_WIDTH, SOURCE_SCALER_STATUS_HEIGHT,SOURCE_SCALER_STATUS_FPS, SOURCE_SCALER_FRAME_RATE_CONVERTER, SOURCE_SCALER_VIDEO_STREAM_STATUS, ANALOG_AUDIO_DIRECTION,"
						+ "DESTINATION_MAC, DESTINATION_VIDEO_STATUS_MODE, DESTINATION_VIDEO_STATUS_WIDTH,"
						+ "DESTINATION_VIDEO_STATUS_HEIGHT ,DESTINATION_VIDEO_FPS,DESTINATION_DISPLAY_DETECTED,"
						+ " DESTINATION_ANALOG_AUDIO_OUTPUT_SIGNAL_SOURCE,DESTINATION_HDMI_AUDIO_OUTPUT_SIGNAL_SOURCE, DESTINATION_DEVICE_STATUS"
						+ " from REPORT "
						+ "where upper(SOURCE) in (" + placeholders + ") AND DATETIME >= ? and DATETIME<= ?";

				result = DatabaseAccess.getInstance().fetchMultipleObjects(query, params.toArray());
			}

			List<List> rows = new ArrayList<>();
			LogManager.logInfo("CSV Report query returned rows:" + result.size());
			DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy hh:mm a");

			// The column order matches the select list. Splitting on commas keeps the leading
			// space in " Source Mac".
			String[] heading = ("Id,Date,Command,Source,Destination, Source Mac,Source Video Input,Source Video Detected,Source Video Status Width,Source Video Status Height,Source Video Status FPS,Source Main Video Stream Status,Source Main HDMI Audio Stream Status,Source Main Analog Audio Stream Status,Source Scaler Status Width,Source Scaler Status Height,Source Scaler Status FPS,Source Scaler Frame Rate Converter,Source Scaled Video Stream Status,Analog Audio Direction,Destination Mac,Destination Video Status Mode,Destination Video Status Width,Destination Video Status Height,Destination Video FPS,Destination Display Detected,Destination Analog Audio Output Signal Source,Destination HDMI Audio Output Signal Source,Destination Device Status").split(",");
			for (Object[] record : result) {
				List<Object> list = Arrays.asList(record);

				ArrayList row = new ArrayList();
				// Column 1 is DATETIME and must hold a long epoch-millisecond value, or this cast
				// fails and the whole export is logged as an error.
				long datetime = (long) list.get(1);
				LocalDateTime date = LocalDateTime.ofInstant(Instant.ofEpochMilli(datetime), ZoneId.systemDefault());

				row.add(list.get(0));
				// Uses the system time zone and a 12-hour clock with an AM/PM marker, for example
				// "05-03-2024 02:30 PM".
				row.add(date.format(dateFormatter));
				// Cells that Utils.checkNullEmpty rejects become empty strings so every row keeps
				// its column positions.
				for (int i = 2; i < list.size(); i++) {
					if (!Utils.checkNullEmpty(list.get(i)))
						row.add(list.get(i));
					else
						row.add("");
				}
				rows.add(row);
			}

			writeReport(heading, rows);

		} catch (Exception e) {
			LogManager.logError("Error while exporting as CSV", e);
		}
		LogManager.logInfo("CSV Report ends");
	}

	/**
	 * Trims the name and removes one pair of surrounding single quotes, turning doubled quotes
	 * into single ones. For example, "'ab''c'" becomes ab'c. Text without a surrounding pair is
	 * returned trimmed.
	 */
	private static String unquoteDevice(String device) {
		String value = device.trim();
		if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
			value = value.substring(1, value.length() - 1).replace("''", "'");
		}
		return value;
	}

	public void writeReport(String[] heading, List<List> rows) {
		csvWriter.writeNext(heading);
		writeRows(rows);
	}

	private void writeRows(List<List> rows) {
		LogManager.logInfo("Writing CSV data start");
		try {
			List<String[]> dataList = new ArrayList<>();
			for (List rowData : rows) {
				String[] queryRowData = new String[rowData.size()];
				for (int j = 0; j < rowData.size(); j++) {
					queryRowData[j] = Utils.getString(rowData.get(j));
				}
				dataList.add(queryRowData);
			}
			// The false flag tells opencsv to quote only the fields that need it.
			csvWriter.writeAll(dataList, false);
			LogManager.logInfo("Writing CSV data end");
		} catch (Exception e) {
			LogManager.logError("Error writing csv ", e);
		} finally {
			try {
				// Closing here ends the file, so a new openFile is needed before the next report.
				// Errors on close are ignored.
				csvWriter.close();
			} catch (IOException e) {

			}
		}

	}


	public void openFile(String fileName) throws IOException {
		this.fileName = fileName;
		// The file goes to <homeDir>/data/<fileName>.
		dataDirectory = DirectorServiceManager.getInstance().getConfigService().getHomeDir() + File.separator + "data"
				+ File.separator;

		try {
			// FileWriter truncates any existing file of the same name. Lines end with "\n".
			csvWriter = new CSVWriter(new FileWriter(dataDirectory + this.fileName), CSVWriter.DEFAULT_SEPARATOR,
					CSVWriter.DEFAULT_QUOTE_CHARACTER, CSVWriter.DEFAULT_ESCAPE_CHARACTER, "\n");
		} catch (IOException e) {
			LogManager.logError("Error initializing csvWriter", e);
			// The error is logged and rethrown, and csvWriter keeps its previous value.
			throw e;
		}
	}
}
