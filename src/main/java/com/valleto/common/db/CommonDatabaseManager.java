/*
 * Database work goes through one H2 QueryRunner that is built on first use and then shared. Its
 * file location comes from the config service's home directory, so that service must be ready
 * before the first call. initDatabase creates REPORT. update, fetchSingleObject and
 * fetchMultipleObjects bind their params to the "?" placeholders in order. They log any
 * SQLException and return 0 or null, so callers never see the exception.
 */
package com.valleto.common.db;

import com.valleto.common.services.CommonServiceManager;
import com.valleto.common.util.LogManager;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ArrayHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.h2.jdbcx.JdbcDataSource;

/**
 * The embedded database (H2, file homeDir/data/analytics) that holds table REPORT.
 */
public class CommonDatabaseManager {

    protected static CommonDatabaseManager instance;

    /**
     * IF NOT EXISTS lets initDatabase run on every start without error, but it also means that
     * changing a column here does not alter a table already in the file.
     */
    private static final String CREATE_REPORT = "CREATE TABLE IF NOT EXISTS REPORT (ID BIGINT AUTO_INCREMENT PRIMARY KEY, "
            + "DATETIME BIGINT, TYPE VARCHAR(64), SOURCE VARCHAR(255), DESTINATION VARCHAR(255), SOURCE_MAC VARCHAR(32), "
            + "DESTINATION_MAC VARCHAR(32), COMMAND VARCHAR(1024), SOURCE_VIDEO_INPUT VARCHAR(64), "
            + "SOURCE_VIDEO_DETECTED BOOLEAN, SOURCE_VIDEO_WIDTH INT, SOURCE_VIDEO_HEIGHT INT, SOURCE_VIDEO_STATUS_FPS INT, "
            + "SOURCE_VIDEO_SCANMODE VARCHAR(32), SOURCE_MAIN_VIDEO_STREAM_STATUS VARCHAR(32), "
            + "SOURCE_MAIN_HDMI_AUDIO_STREAM_STATUS VARCHAR(32), SOURCE_MAIN_ANALOG_AUDIO_STREAM_STATUS VARCHAR(32), "
            + "SOURCE_SCALER_STATUS_WIDTH INT, SOURCE_SCALER_STATUS_HEIGHT INT, SOURCE_SCALER_STATUS_FPS INT, "
            + "SOURCE_SCALER_FRAME_RATE_CONVERTER INT, SOURCE_SCALER_VIDEO_STREAM_STATUS VARCHAR(32), "
            + "ANALOG_AUDIO_DIRECTION VARCHAR(32), DESTINATION_VIDEO_STATUS_MODE VARCHAR(32), "
            + "DESTINATION_VIDEO_STATUS_WIDTH INT, DESTINATION_VIDEO_STATUS_HEIGHT INT, DESTINATION_VIDEO_FPS INT, "
            + "DESTINATION_DISPLAY_DETECTED BOOLEAN, DESTINATION_ANALOG_AUDIO_OUTPUT_SIGNAL_SOURCE VARCHAR(64), "
            + "DESTINATION_HDMI_AUDIO_OUTPUT_SIGNAL_SOURCE VARCHAR(64), DESTINATION_DEVICE_STATUS VARCHAR(32))";

    private QueryRunner queryRunner;

    /**
     * The home directory is read only on the first call, so a later change to it does not move the
     * database. For example, home "/opt/app" gives the URL jdbc:h2:file:/opt/app/data/analytics.
     */
    protected QueryRunner getQueryRunner() {
        if (queryRunner == null) {
            JdbcDataSource dataSource = new JdbcDataSource();
            String home = CommonServiceManager.getInstance().getCommonConfigService().getHomeDir();
            dataSource.setURL("jdbc:h2:file:" + new File(home, "data" + File.separator + "analytics").getAbsolutePath());
            queryRunner = new QueryRunner(dataSource);
        }
        return queryRunner;
    }

    /**
     * A failure is only logged. Later queries on REPORT will then fail and be logged in turn.
     */
    public void initDatabase() {
        try {
            getQueryRunner().update(CREATE_REPORT);
        }
        catch (SQLException e) {
            LogManager.logError("Error creating table REPORT", e);
        }
    }

    /**
     * Returns the number of rows changed, or 0 on error, so 0 can mean either no match or a
     * failure.
     */
    public int update(String sql, Object... params) {
        try {
            return getQueryRunner().update(sql, params);
        }
        catch (SQLException e) {
            LogManager.logError("Error in executing query " + sql, e);
            return 0;
        }
    }

    /**
     * ArrayHandler gives the column values of the first row only. It gives an empty array when
     * there are no rows and null on error, so callers must check both.
     */
    public Object[] fetchSingleObject(String sql, Object... params) {
        try {
            return getQueryRunner().query(sql, new ArrayHandler(), params);
        }
        catch (SQLException e) {
            LogManager.logError("Error in executing query " + sql, e);
            return null;
        }
    }

    /**
     * Gives one Object[] per row, in result order. It gives an empty list when there are no rows
     * and null on error.
     */
    public List<Object[]> fetchMultipleObjects(String sql, Object... params) {
        try {
            return getQueryRunner().query(sql, new ArrayListHandler(), params);
        }
        catch (SQLException e) {
            LogManager.logError("Error in executing query " + sql, e);
            return null;
        }
    }
}
