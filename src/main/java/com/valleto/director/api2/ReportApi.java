/*
 * Registers analytics report routes under /api/v2/reports: a JSON report by type, a CSV download,
 * the start date, and reading and updating the retention period. All of them delegate to the
 * reports service obtained from director.
 */
package com.valleto.director.api2;

import com.valleto.common.helpers.JsonTransformer;
import com.valleto.common.util.Utils;
import com.valleto.director.enums.ReportType;

import spark.Spark;

public class ReportApi extends ApiBase {

	public ReportApi() {
		Spark.path("/api/v2/reports", () -> {
			Spark.get("/json/:reportType", (req, res) -> {
				// reportType must match a ReportType constant exactly, or valueOf throws
				// IllegalArgumentException; group defaults to ALL_DEVICES, and start and end pass
				// through as unparsed strings that may be null.
				ReportType reportType = ReportType.valueOf(req.params("reportType"));
				String groupName = req.queryParamOrDefault("group", "ALL_DEVICES");
				String startDate = req.queryParams("start");
				String endDate = req.queryParams("end");

				return director.getReportsService().getReport(reportType, groupName, startDate, endDate);
			}, new JsonTransformer());

			Spark.get("/csv", (req, res) -> {
				String groupName = req.queryParamOrDefault("group", "ALL_DEVICES");
				String startDate = req.queryParams("start");
				String endDate = req.queryParams("end");
				// The CSV route has no JsonTransformer, so the service result is sent as returned,
				// as an octet-stream attachment named AnalyticsReport.csv.
				res.raw().setContentType("application/octet-stream");
				res.raw().setHeader("Content-Disposition", "attachment; filename=AnalyticsReport.csv");
				return director.getReportsService().getCsvReport(startDate, endDate, groupName);
			});
			Spark.get("/startDate", (req, res) -> director.getReportsService().getStartDate(), new JsonTransformer());
			Spark.get("/retentionPeriod", (req, res) -> director.getReportsService().getRetentionPeriod(),
					new JsonTransformer());
			Spark.post("/retentionPeriod",
					(req, res) -> director.getReportsService().updateRetentionPeriod(Utils.getIntegerValue(req.body())),
					new JsonTransformer());
		});
	}
}
