/*
 * Singleton data access for analytics events. It runs caller-supplied SELECT statements, mapping
 * rows to AnalyticEvent beans, and it inserts one AnalyticEvent as a single row into the REPORT
 * table. All database work goes through the query runner inherited from CommonDatabaseManager. A
 * SQLException is logged and not rethrown, so failures show up only as a null result or a missing
 * row.
 */
package com.valleto.director.analytics;

import com.valleto.common.db.CommonDatabaseManager;
import com.valleto.common.util.LogManager;
import com.valleto.director.domains.AnalyticEvent;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.dbutils.handlers.BeanListHandler;

public class DatabaseAccess extends CommonDatabaseManager {

    /**
     * Created eagerly when the class loads, and the private constructor allows no other instance.
     */
    private static DatabaseAccess INSTANCE= new DatabaseAccess();
    /**
     * Placeholders are bound by position, so the column order here must match the order of getters
     * in insertEvent. Adding a column means adding its name, a placeholder and a getter, each at
     * the same position.
     */
    private static final String INSERT_QUERY = "INSERT INTO REPORT(DATETIME, TYPE, SOURCE, DESTINATION, SOURCE_MAC, DESTINATION_MAC, COMMAND," +
            "SOURCE_VIDEO_INPUT, SOURCE_VIDEO_DETECTED, SOURCE_VIDEO_WIDTH, SOURCE_VIDEO_HEIGHT, SOURCE_VIDEO_STATUS_FPS, " +
            "SOURCE_VIDEO_SCANMODE, SOURCE_MAIN_VIDEO_STREAM_STATUS, SOURCE_MAIN_HDMI_AUDIO_STREAM_STATUS," +
            " SOURCE_MAIN_ANALOG_AUDIO_STREAM_STATUS, SOURCE_SCALER_STATUS_WIDTH, SOURCE_SCALER_STATUS_HEIGHT, " +
            "SOURCE_SCALER_STATUS_FPS, SOURCE_SCALER_FRAME_RATE_CONVERTER, SOURCE_SCALER_VIDEO_STREAM_STATUS, ANALOG_AUDIO_DIRECTION," +
            "DESTINATION_VIDEO_STATUS_MODE, DESTINATION_VIDEO_STATUS_WIDTH,DESTINATION_VIDEO_STATUS_HEIGHT ," +
            "DESTINATION_VIDEO_FPS,DESTINATION_DISPLAY_DETECTED, DESTINATION_ANALOG_AUDIO_OUTPUT_SIGNAL_SOURCE," +
            "DESTINATION_HDMI_AUDIO_OUTPUT_SIGNAL_SOURCE, DESTINATION_DEVICE_STATUS) VALUES " +
            "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    private DatabaseAccess() {
    }

    static {
        // Static initializers run in textual order, so INSTANCE is already built here. This hands
        // the singleton to the inherited static instance field.
        instance = INSTANCE;
    }

    public static DatabaseAccess getInstance() {
        return INSTANCE;
    }

    /**
     * Runs any query with positional parameters. BeanListHandler turns each row into an
     * AnalyticEvent by matching column names to bean properties, so an empty result gives an empty
     * list.
     */
    public List<AnalyticEvent> fetchEvents(String query, Object... params) {
        BeanListHandler<AnalyticEvent> handler = new BeanListHandler<AnalyticEvent>(AnalyticEvent.class);
        try {
            return getQueryRunner().query(query, handler, params);
        } catch (SQLException e) {
            LogManager.logError("Error in executing query " + query, e);
        }
        // Reached only after a SQLException has been logged, so callers must tell this null apart
        // from an empty list.
        return null;
    }

    public void insertEvent(AnalyticEvent evt) {
        try {
            // Thirty values in the same order as the thirty columns in INSERT_QUERY; a swapped
            // pair would silently store values in the wrong columns.
            Object[] params = new Object[] { evt.getDatetime(), evt.getType(),
                    evt.getSource(), evt.getDestination(),
                    evt.getSourceMac(), evt.getDestinationMac(),
                    evt.getCommand(),
                    evt.getSourceVideoInput(),
                    evt.getSourceVideoDetected(),
                    evt.getSourceVideoWidth(),
                    evt.getSourceVideoHeight(),
                    evt.getSourceVideoStatusFps(),
                    evt.getSourceVideoScanMode(),
                    evt.getSourceMainVideoStreamStatus(),
                    evt.getSourceMainHdmiAudioStreamStatus(),
                    evt.getSourceMainAnalogAudioStreamStatus(),
                    evt.getSourceScalerStatusWidth(),
                    evt.getSourceScalerStatusHeight(),
                    evt.getSourceScalerStatusFps(),
                    evt.getSourceScalerFrameRateConverter(),
                    evt.getSourceScalerVideoStreamStatus(),
                    evt.getAnalogAudioDirection(),
                    evt.getDestinationVideoStatusMode(),
                    evt.getDestinationVideoStatusWidth(),
                    evt.getDestinationVideoStatusHeight(),
                    evt.getDestinationVideoFps(),
                    evt.getDestinationDisplayDetected(),
                    evt.getDestinationAnalogAudioOutputSignalSource(),
                    evt.getDestinationHdmiAudioOutputSignalSource(),
                    evt.getDestinationDeviceStatus()
            };

            getQueryRunner().update(INSERT_QUERY, params);

        } catch (SQLException e) {
            // Not rethrown, so insertEvent returns normally whether or not the row was written.
            LogManager.logError("Error in executing query " + INSERT_QUERY, e);
        }

    }
}
