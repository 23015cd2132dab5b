/*
 * Checks that the caller is an administrator, turns the period parameter into a
 * ReportDataUtil.ReportPeriod, picks the series named by chart and writes it to the response as a
 * 600 by 300 PNG. Case types become a pie chart and the other four series become axis charts. An
 * unknown period or chart answers 404, and any failure while fetching data or drawing is logged
 * and rethrown as ServletException.
 */
package net.torterex.selfservice.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.torterex.selfservice.util.ReportDataUtil;

import org.apache.log4j.Logger;
import org.jCharts.Chart;
import org.jCharts.axisChart.AxisChart;
import org.jCharts.chartData.interfaces.IAxisDataSeries;
import org.jCharts.encoders.ServletEncoderHelper;
import org.jCharts.nonAxisChart.PieChart2D;
import org.jCharts.properties.AxisProperties;
import org.jCharts.properties.ChartProperties;
import org.jCharts.properties.LegendProperties;

/**
 * Draws the charts of the admin reports page (ss:reports) as PNG from the ReportDataUtil series:
 * chart=users|registrations|cases|documents|casetypes and period=day|week|month|year, the period
 * ids the page lists. Administrators only.
 */
public class ReportChartServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(ReportChartServlet.class);
	private static final int WIDTH = 600;
	private static final int HEIGHT = 300;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Checked before any parameter is read, so a non-administrator gets 403 even for an
		// unknown chart or period.
		if (!request.isUserInRole("administrator")) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		String chart = request.getParameter("chart");
		String period = request.getParameter("period");
		ReportDataUtil.ReportPeriod reportPeriod;
		try {
			// A missing period means day, and the value is upper-cased to match the constant
			// names, so "week" and "Week" both give WEEK; any other value makes valueOf throw and
			// ends in 404.
			reportPeriod = ReportDataUtil.ReportPeriod.valueOf((period == null ? "day" : period).toUpperCase());
		} catch (IllegalArgumentException ex) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		try {
			Chart image;
			// A null or unknown chart name falls through to the axis branch, whose last else
			// answers 404.
			if ("casetypes".equals(chart)) {
				image = new PieChart2D(ReportDataUtil.getCaseTypeSeries(reportPeriod), new LegendProperties(), new ChartProperties(), WIDTH, HEIGHT);
			} else {
				IAxisDataSeries series;
				// The sign-in and registration series are single and unlabelled, so they get no legend.
				LegendProperties legend = null;
				if ("users".equals(chart)) {
					series = ReportDataUtil.getUserDataSeries(reportPeriod);
				} else if ("registrations".equals(chart)) {
					series = ReportDataUtil.getRegistrationDataSeries(reportPeriod);
				} else if ("cases".equals(chart)) {
					series = ReportDataUtil.getCaseDataSeries(reportPeriod);
					legend = new LegendProperties();
				} else if ("documents".equals(chart)) {
					series = ReportDataUtil.getSubDocumentDataSeries(reportPeriod);
					legend = new LegendProperties();
				} else {
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				// When legend is still null, the chart is drawn without a legend.
				image = new AxisChart(series, new ChartProperties(), new AxisProperties(), legend, WIDTH, HEIGHT);
			}
			ServletEncoderHelper.encodePNG(image, response);
		} catch (Exception ex) {
			logger.error("Error drawing report chart " + chart, ex);
			throw new ServletException(ex);
		}
	}
}
