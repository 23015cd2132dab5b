/*
 * Turns audit log entries into jCharts data sets for the admin report graphs over a day, week,
 * month or year. Each of the four axis-series builders takes its x-axis labels from
 * getDatexAxisLabels and its bar heights from a private data method. That method builds an
 * AuditLogFilter from an action, a data type and a date range, fetches the log through LogService,
 * and hands it to getSortedData, which uses getRecordsCount to count entries per time bucket.
 * Labels and counts are computed separately, so both must give the same number of buckets for a
 * period. The pie builder instead counts uses per form and case template. Titles and legends come
 * from the shared resource bundle.
 */
package net.torterex.selfservice.util;

import java.awt.Color;
import java.awt.Paint;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.AuditLog;
import net.torterex.selfservice.data.AuditLogEntry;
import net.torterex.selfservice.data.CaseTemplate;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.filters.AuditLogFilter;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.services.LogService;

import org.jCharts.axisChart.customRenderers.axisValue.renderers.ValueLabelPosition;
import org.jCharts.axisChart.customRenderers.axisValue.renderers.ValueLabelRenderer;
import org.jCharts.chartData.AxisChartDataSet;
import org.jCharts.chartData.ChartDataException;
import org.jCharts.chartData.DataSeries;
import org.jCharts.chartData.PieChartDataSet;
import org.jCharts.chartData.interfaces.IAxisDataSeries;
import org.jCharts.properties.BarChartProperties;
import org.jCharts.properties.ClusteredBarChartProperties;
import org.jCharts.properties.PieChart2DProperties;
import org.jCharts.test.TestDataGenerator;
import org.jCharts.types.ChartType;
import org.jCharts.types.PieLabelType;

/**
 * Utility methods for creating report data.
 * 
 */
public class ReportDataUtil {

	/**
	 * Loaded once when the class initializes. Every getString call below needs its key in this
	 * bundle, since ResourceBundle throws MissingResourceException for an absent key.
	 */
	private static final ResourceBundle rb = LocaleUtil.getResourceBundle("admin.reports");

	/**
	 * Gets case creation / modification data.
	 */
	protected static enum CaseDataType {
		/**
		 * getCaseData maps these to the audit actions CREATE, UPDATE and SEND, with one filtered
		 * log fetch per value.
		 */
		CREATED, MODIFIED, SENT
	}

	/**
	 * Report period. Used to limit graphical data to a certain date range.
	 */
	public static enum ReportPeriod {
		/**
		 * Sets both the range and the bucket size: DAY gives 24 hourly buckets, WEEK 7 daily
		 * buckets ending today, MONTH one bucket per day of the current month, and YEAR 12 monthly
		 * buckets from January.
		 */
		DAY, WEEK, MONTH, YEAR
	}

	/**
	 * A report showing the number of logins for the given period.
	 * 
	 * @param period
	 *            Report period.
	 * @return A bar chart data series.
	 * @throws ChartDataException
	 * @throws SelfServiceException
	 */
	public static final IAxisDataSeries getUserDataSeries(ReportPeriod period) throws ChartDataException, SelfServiceException {

		// The label count must equal the length of the array from getUserData; getSortedData makes
		// them equal for each period, for example 24 for DAY.
		String[] xAxisLabels = getDatexAxisLabels(period);
		String xAxisTitle = null;
		String yAxisTitle = rb.getString("usergraph.yaxis");
		String title = rb.getString("usergraph.title");

		IAxisDataSeries dataSeries = new DataSeries(xAxisLabels, xAxisTitle, yAxisTitle, title);

		// One empty legend label and one paint, matching the single data row built below.
		String[] legendLabels = { "" };
		Paint[] paints = { new Color(0xE2EDF7) };
		BarChartProperties barChartProperties = new BarChartProperties();

		// Registered below as a post-render listener, so each bar's value is drawn above it as
		// horizontal text.
		ValueLabelRenderer valueLabelRenderer = new ValueLabelRenderer(false, false, false, 0);
		valueLabelRenderer.setValueLabelPosition(ValueLabelPosition.ON_TOP);
		valueLabelRenderer.useVerticalLabels(false);

		// Bars fill 90 percent of each category slot.
		barChartProperties.setWidthPercentage(.9f);
		barChartProperties.addPostRenderEventListener(valueLabelRenderer);

		double[] userData = getUserData(period);
		// AxisChartDataSet expects one row per legend label, so the single series is wrapped as a
		// one-row matrix.
		double[][] data = { userData };

		dataSeries.addIAxisPlotDataSet(new AxisChartDataSet(data, legendLabels, paints, ChartType.BAR, barChartProperties));

		return dataSeries;
	}

	/**
	 * User registration report.
	 * 
	 * @param period
	 *            Report period.
	 * @return A bar chart for the given period.
	 * @throws ChartDataException
	 * @throws SelfServiceException
	 */
	public static IAxisDataSeries getRegistrationDataSeries(ReportPeriod period) throws ChartDataException, SelfServiceException {
		// Same chart setup as the login report; only the bundle keys and the data source (USER
		// CREATE entries) differ.
		String[] xAxisLabels = getDatexAxisLabels(period);
		String xAxisTitle = null;
		String yAxisTitle = rb.getString("registergraph.yaxis");
		String title = rb.getString("registergraph.title");

		IAxisDataSeries dataSeries = new DataSeries(xAxisLabels, xAxisTitle, yAxisTitle, title);

		String[] legendLabels = { "" };
		Paint[] paints = { new Color(0xE2EDF7) };
		BarChartProperties barChartProperties = new BarChartProperties();

		ValueLabelRenderer valueLabelRenderer = new ValueLabelRenderer(false, false, false, 0);
		valueLabelRenderer.setValueLabelPosition(ValueLabelPosition.ON_TOP);
		valueLabelRenderer.useVerticalLabels(false);

		barChartProperties.setWidthPercentage(.9f);
		barChartProperties.addPostRenderEventListener(valueLabelRenderer);

		double[] userData = getRegistrationData(period);
		double[][] data = { userData };

		dataSeries.addIAxisPlotDataSet(new AxisChartDataSet(data, legendLabels, paints, ChartType.BAR, barChartProperties));

		return dataSeries;
	}

	/**
	 * Case creation/modification report.
	 * 
	 * @param period
	 *            Report period.
	 * @return Chart data series.
	 * @throws ChartDataException
	 * @throws SelfServiceException
	 */
	public static final IAxisDataSeries getCaseDataSeries(ReportPeriod period) throws ChartDataException, SelfServiceException {
		String[] xAxisLabels = getDatexAxisLabels(period);
		String xAxisTitle = null;
		String yAxisTitle = rb.getString("casegraph.yaxis");
		String title = rb.getString("casegraph.title");

		IAxisDataSeries dataSeries = new DataSeries(xAxisLabels, xAxisTitle, yAxisTitle, title);

		// Legend labels, paints and the data rows below must stay in the same order: created,
		// saved (UPDATE entries), sent.
		String[] legendLabels = { rb.getString("casegraph.created"), rb.getString("casegraph.saved"), rb.getString("casegraph.sent") };
		Paint[] paints = { new Color(0xFF7A1F), new Color(0xAFB527), new Color(0x78C74D) };

		// Three separate audit log fetches, one per action. Each returns an array of the same
		// length for the period, so the clusters line up with the labels.
		double[] caseDataCreated = getCaseData(period, CaseDataType.CREATED);
		double[] caseDataModified = getCaseData(period, CaseDataType.MODIFIED);
		double[] caseDataSent = getCaseData(period, CaseDataType.SENT);
		double[][] data = { caseDataCreated, caseDataModified, caseDataSent };

		ClusteredBarChartProperties clusteredBarChartProperties = new ClusteredBarChartProperties();

		// BAR_CLUSTERED draws the rows side by side within each x-axis category.
		AxisChartDataSet axisChartDataSet = new AxisChartDataSet(data, legendLabels, paints, ChartType.BAR_CLUSTERED,
				clusteredBarChartProperties);
		dataSeries.addIAxisPlotDataSet(axisChartDataSet);

		return dataSeries;
	}

	/**
	 * Gets memo / file submissions report.
	 * 
	 * @param period
	 *            Report period.
	 * @return Chart data series.
	 * @throws ChartDataException
	 * @throws SelfServiceException
	 */
	public static IAxisDataSeries getSubDocumentDataSeries(ReportPeriod period) throws ChartDataException, SelfServiceException {
		String[] xAxisLabels = getDatexAxisLabels(period);
		String xAxisTitle = null;
		String yAxisTitle = rb.getString("documentgraph.yaxis");
		String title = rb.getString("documentgraph.title");

		IAxisDataSeries dataSeries = new DataSeries(xAxisLabels, xAxisTitle, yAxisTitle, title);

		// The legend order, memos then files, matches the row order of the data matrix below.
		String[] legendLabels = { rb.getString("documentgraph.memos"), rb.getString("documentgraph.files") };
		Paint[] paints = { new Color(0x3F89B5), new Color(0xA582EB) };

		// Despite the variable names, the first array holds MEMO creation counts and the second
		// holds EXTERNAL_DOCUMENT creation counts.
		double[] caseDataCreated = getDocumentData(period, AuditLogEntry.DataType.MEMO);
		double[] caseDataModified = getDocumentData(period, AuditLogEntry.DataType.EXTERNAL_DOCUMENT);
		double[][] data = { caseDataCreated, caseDataModified };

		ClusteredBarChartProperties clusteredBarChartProperties = new ClusteredBarChartProperties();

		AxisChartDataSet axisChartDataSet = new AxisChartDataSet(data, legendLabels, paints, ChartType.BAR_CLUSTERED,
				clusteredBarChartProperties);
		dataSeries.addIAxisPlotDataSet(axisChartDataSet);

		return dataSeries;
	}

	/**
	 * Case/form type report.
	 * 
	 * @param period
	 *            Report period.
	 * @return Chart data set.
	 * @throws SelfServiceException
	 * @throws ChartDataException
	 */
	public static PieChartDataSet getCaseTypeSeries(ReportPeriod period) throws SelfServiceException, ChartDataException {
		// Unlike the axis reports, this produces one total per template for the whole period, with
		// no time buckets.
		String title = rb.getString("casetypegraph.title");

		// All form and case templates are loaded, and each one then triggers its own audit log
		// query below.
		List<FormTemplate> templateList = FormService.getFormTemplates();
		List<CaseTemplate> caseTemplateList = CaseService.getCaseTemplates();

		// get form type counts
		Hashtable<String, Integer> chartData = new Hashtable<>();

		// Counts are keyed by template subject, so a later put with the same subject replaces the
		// earlier count. A case template that shares a form's subject overwrites the form's value
		// rather than adding to it.
		for (FormTemplate formTemplate : templateList) {
			int caseCount = getFormTypeDate(period, formTemplate.getId());
			// Templates with no uses in the period are left out, so the pie has no zero slices. If
			// nothing matches, the arrays below are empty.
			if (caseCount > 0)
				chartData.put(formTemplate.getSubject(), caseCount);
		}

		// get case type counts; ignore system case templates
		for (CaseTemplate ct : caseTemplateList) {
			// System templates are skipped and never queried.
			if (!ct.isSystemTemplate()) {
				int caseCount = getCaseTypeDate(period, ct.getId());
				if (caseCount > 0)
					chartData.put(ct.getSubject(), caseCount);
			}
		}

		// Hashtable key order is unspecified, so slice order can vary. Each value is read back by
		// its own label, which keeps labels and values aligned.
		String[] labels = chartData.keySet().toArray(new String[chartData.size()]);
		double[] data = new double[labels.length];

		for (int i = 0; i < labels.length; i++)
			data[i] = chartData.get(labels[i]);

		// Colors come from the jCharts test data generator and are random, so slice colors change
		// on each call.
		Paint[] paints = TestDataGenerator.getRandomPaints(labels.length);
		PieChart2DProperties properties = new PieChart2DProperties();
		// Slices show their count values as labels.
		properties.setPieLabelType(PieLabelType.VALUE_LABELS);

		return new PieChartDataSet(title, data, labels, paints, properties);
	}

	// get the number of times a custom form has been used
	private static int getFormTypeDate(ReportPeriod period, String formTemplateId) throws SelfServiceException {
		// Sets today at 00:00 and keeps the current seconds. Only the DAY case uses this calendar;
		// the other cases replace it with a fresh instance at the current time of day.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);

		AuditLog auditLog = null;

		AuditLogFilter filter = new AuditLogFilter();
		filter.addDataType(AuditLogEntry.DataType.CASE);
		filter.addAction(AuditLogEntry.Action.CREATE);
		filter.setFormTemplateId(formTemplateId);

		// Each range ends now. DAY starts at today's midnight; WEEK starts at the same clock time
		// six days ago; MONTH starts on the first of this month and YEAR on January 1, both at the
		// current clock time.
		switch (period) {
		case DAY:
			filter.setDateFilter(cal.getTime(), new Date());
			break;
		case WEEK:
			cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -6);
			filter.setDateFilter(cal.getTime(), new Date());
			break;
		case MONTH:
			cal = Calendar.getInstance();
			cal.set(Calendar.DAY_OF_MONTH, 1);
			filter.setDateFilter(cal.getTime(), new Date());
			break;
		case YEAR:
			cal = Calendar.getInstance();
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.MONTH, Calendar.JANUARY);
			filter.setDateFilter(cal.getTime(), new Date());
			break;
		}

		auditLog = LogService.getAuditLog(filter);

		// Returns the total number of matching CREATE entries for this form template across the
		// whole range.
		return auditLog.getEntries().size();
	}

	// get the number of times a case type has been used
	private static int getCaseTypeDate(ReportPeriod period, String caseTemplateId) throws SelfServiceException {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);

		AuditLog auditLog = null;

		AuditLogFilter filter = new AuditLogFilter();
		filter.addDataType(AuditLogEntry.DataType.CASE);
		filter.addAction(AuditLogEntry.Action.CREATE);
		// Works like getFormTypeDate, except that entries are matched by case template id instead
		// of form template id.
		filter.setCaseTemplateId(caseTemplateId);

		switch (period) {
		case DAY:
			filter.setDateFilter(cal.getTime(), new Date());
			break;
		case WEEK:
			cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -6);
			filter.setDateFilter(cal.getTime(), new Date());
			break;
		case MONTH:
			cal = Calendar.getInstance();
			cal.set(Calendar.DAY_OF_MONTH, 1);
			filter.setDateFilter(cal.getTime(), new Date());
			break;
		case YEAR:
			cal = Calendar.getInstance();
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.MONTH, Calendar.JANUARY);
			filter.setDateFilter(cal.getTime(), new Date());
			break;
		}

		auditLog = LogService.getAuditLog(filter);

		return auditLog.getEntries().size();
	}

	// returns the data for the document data series
	private static double[] getDocumentData(ReportPeriod period, AuditLogEntry.DataType dataType) throws SelfServiceException {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);

		AuditLog auditLog = null;

		AuditLogFilter filter = new AuditLogFilter();
		// The caller's data type (MEMO or EXTERNAL_DOCUMENT in getSubDocumentDataSeries) is
		// combined with the CREATE action.
		filter.addDataType(dataType);
		filter.addAction(AuditLogEntry.Action.CREATE);

		switch (period) {
		case DAY:
			filter.setDateFilter(cal.getTime(), new Date());
			break;
		case WEEK:
			cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -6);
			filter.setDateFilter(cal.getTime(), new Date());
			break;
		case MONTH:
			cal = Calendar.getInstance();
			cal.set(Calendar.DAY_OF_MONTH, 1);
			filter.setDateFilter(cal.getTime(), new Date());
			break;
		case YEAR:
			cal = Calendar.getInstance();
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.MONTH, Calendar.JANUARY);
			filter.setDateFilter(cal.getTime(), new Date());
			break;
		}

		auditLog = LogService.getAuditLog(filter);

		// The fetched entries are split into per-hour, per-day or per-month counts rather than
		// summed.
		return getSortedData(period, auditLog);
	}

	// returns the data for the case creation data series
	private static double[] getCaseData(ReportPeriod period, CaseDataType caseDateType) throws SelfServiceException {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);

		AuditLog auditLog = null;

		AuditLogFilter filter = new AuditLogFilter();
		filter.addDataType(AuditLogEntry.DataType.CASE);

		// Exactly one action is added per call, so the created, updated and sent counts come from
		// three separate log queries.
		switch (caseDateType) {
		case CREATED:
			filter.addAction(AuditLogEntry.Action.CREATE);
			break;
		case MODIFIED:
			filter.addAction(AuditLogEntry.Action.UPDATE);
			break;
		case SENT:
			filter.addAction(AuditLogEntry.Action.SEND);
			break;
		}

		switch (period) {
		case DAY:
			filter.setDateFilter(cal.getTime(), new Date());
			break;
		case WEEK:
			cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -6);
			filter.setDateFilter(cal.getTime(), new Date());
			break;
		case MONTH:
			cal = Calendar.getInstance();
			cal.set(Calendar.DAY_OF_MONTH, 1);
			filter.setDateFilter(cal.getTime(), new Date());
			break;
		case YEAR:
			cal = Calendar.getInstance();

			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.MONTH, Calendar.JANUARY);
			filter.setDateFilter(cal.getTime(), new Date());
			break;
		}

		auditLog = LogService.getAuditLog(filter);

		return getSortedData(period, auditLog);
	}

	// returns the data for the user registration data series
	private static double[] getRegistrationData(ReportPeriod period) throws SelfServiceException {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);

		AuditLog auditLog = null;

		AuditLogFilter filter = new AuditLogFilter();
		// Counts CREATE entries of data type USER.
		filter.addAction(AuditLogEntry.Action.CREATE);
		filter.addDataType(AuditLogEntry.DataType.USER);

		switch (period) {
		case DAY:
			filter.setDateFilter(cal.getTime(), new Date());
			break;
		case WEEK:
			cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -6);
			filter.setDateFilter(cal.getTime(), new Date());
			break;
		case MONTH:
			cal = Calendar.getInstance();
			cal.set(Calendar.DAY_OF_MONTH, 1);
			filter.setDateFilter(cal.getTime(), new Date());
			break;
		case YEAR:
			// Unlike WEEK and MONTH, YEAR reuses the calendar already set to 00:00, so the range
			// starts at January 1 00:00 with the current seconds kept.
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.MONTH, Calendar.JANUARY);
			filter.setDateFilter(cal.getTime(), new Date());
			break;
		}

		auditLog = LogService.getAuditLog(filter);

		return getSortedData(period, auditLog);
	}

	// returns the data for the user login data series
	private static double[] getUserData(ReportPeriod period) throws SelfServiceException {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);

		AuditLog auditLog = null;

		AuditLogFilter filter = new AuditLogFilter();
		// Only the LOGIN action is set; no data type is added to this filter.
		filter.addAction(AuditLogEntry.Action.LOGIN);

		switch (period) {
		case DAY:
			filter.setDateFilter(cal.getTime(), new Date());
			break;
		case WEEK:
			// Here WEEK and YEAR reuse the midnight calendar, so those ranges start at 00:00 six
			// days ago and at January 1 00:00. MONTH starts from a fresh instance at the current
			// clock time.
			cal.add(Calendar.DAY_OF_MONTH, -6);
			filter.setDateFilter(cal.getTime(), new Date());
			break;
		case MONTH:
			cal = Calendar.getInstance();
			cal.set(Calendar.DAY_OF_MONTH, 1);
			filter.setDateFilter(cal.getTime(), new Date());
			break;
		case YEAR:
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.MONTH, Calendar.JANUARY);
			filter.setDateFilter(cal.getTime(), new Date());
			break;
		}

		auditLog = LogService.getAuditLog(filter);

		return getSortedData(period, auditLog);
	}

	// gets the log entry counts for the given period
	private static final double[] getSortedData(ReportPeriod period, AuditLog log) {
		// Bucket boundaries are rebuilt from today at 00:00:00. Milliseconds are not cleared and
		// keep their current value.
		Calendar start = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);

		Calendar end = Calendar.getInstance();

		List<Integer> dataList = new ArrayList<Integer>();

		int counter;

		switch (period) {
		case DAY:
			/*
			 * get counts for each hour of the day
			 */
			end.setTimeInMillis(start.getTimeInMillis());
			// Each hourly bucket runs from start to start plus one hour, for example 00:00 to
			// 01:00, and then both move forward an hour. This gives 24 buckets to match the labels
			// 00 to 23.
			end.add(Calendar.HOUR_OF_DAY, 1);

			for (int i = 0; i < 24; i++) {
				counter = getRecordsCount(period, log.getEntries(), start, end);
				dataList.add(counter);

				start.add(Calendar.HOUR_OF_DAY, 1);
				end.add(Calendar.HOUR_OF_DAY, 1);
			}
			break;
		case WEEK:
			/*
			 * step back and get the last 7 days
			 */
			start.add(Calendar.DAY_OF_MONTH, -6);
			// Going back six days gives seven buckets ending with today. Each end is set to
			// 23:59:59 of the same day, and getRecordsCount later widens it.
			end.setTime(start.getTime());
			end.set(Calendar.HOUR_OF_DAY, 23);
			end.set(Calendar.MINUTE, 59);
			end.set(Calendar.SECOND, 59);

			for (int i = 0; i < 7; i++) {
				counter = getRecordsCount(period, log.getEntries(), start, end);
				dataList.add(counter);

				// After each bucket, end is rebuilt from the new start, which also undoes the
				// changes getRecordsCount made to end.
				start.add(Calendar.DAY_OF_MONTH, 1);
				end.setTime(start.getTime());
				end.set(Calendar.HOUR_OF_DAY, 23);
				end.set(Calendar.MINUTE, 59);
				end.set(Calendar.SECOND, 59);
			}
			break;
		case MONTH:
			/*
			 * get counts for each day of the current month
			 */
			start.set(Calendar.DAY_OF_MONTH, 1);
			end.setTime(start.getTime());
			end.set(Calendar.HOUR_OF_DAY, 23);
			end.set(Calendar.MINUTE, 59);
			end.set(Calendar.SECOND, 59);
			// The number of days in the current month, for example 28, 29, 30 or 31, matching the
			// labels from getDatexAxisLabels.
			int lastDayOfMonth = start.getActualMaximum(Calendar.DAY_OF_MONTH);

			for (int i = 0; i < lastDayOfMonth; i++) {
				counter = getRecordsCount(period, log.getEntries(), start, end);
				dataList.add(counter);

				start.add(Calendar.DAY_OF_MONTH, 1);
				end.setTime(start.getTime());
				end.set(Calendar.HOUR_OF_DAY, 23);
				end.set(Calendar.MINUTE, 59);
				end.set(Calendar.SECOND, 59);
			}
			break;
		case YEAR:
			/*
			 * get counts for each month
			 */
			start.set(Calendar.MONTH, Calendar.JANUARY);
			start.set(Calendar.DAY_OF_MONTH, 1);

			end.setTime(start.getTime());
			// end becomes 00:00:00 on the last day of the month. getRecordsCount then moves it to
			// the next month's first midnight, so January spans Jan 1 00:00:00 to Feb 1 00:00:00.
			end.set(Calendar.DAY_OF_MONTH, start.getActualMaximum(Calendar.DAY_OF_MONTH));

			for (int i = 0; i < 12; i++) {
				counter = getRecordsCount(period, log.getEntries(), start, end);
				dataList.add(counter);

				// Because start is on day 1, adding a month always lands on the 1st of the next
				// month, and getActualMaximum is then read for that month.
				start.add(Calendar.MONTH, 1);
				end.setTime(start.getTime());
				end.set(Calendar.DAY_OF_MONTH, start.getActualMaximum(Calendar.DAY_OF_MONTH));
			}
			break;
		}

		// Copies the counts in bucket order, oldest first, into the double array that jCharts
		// needs.
		double[] retValues = new double[dataList.size()];

		for (int i = 0; i < dataList.size(); i++)
			retValues[i] = dataList.get(i);

		return retValues;
	}

	// gets the count of the audit log entries between two dates
	private static int getRecordsCount(ReportPeriod period, List<AuditLogEntry> entries, Calendar start, Calendar end) {
		int recordCount = 0;

		// For every period except DAY, this changes the calendars the caller passed in. start is
		// forced to midnight, and end is set to hour 24, which a lenient Calendar rolls into the
		// next day's 00:00. For example, a month bucket ending on the 3rd at 23:59:59 instead ends
		// on the 4th at 00:00:59.
		if (!period.equals(ReportPeriod.DAY)) {
			start.set(Calendar.HOUR_OF_DAY, 0);
			start.set(Calendar.MINUTE, 0);
			end.set(Calendar.HOUR_OF_DAY, 24);
			end.set(Calendar.MINUTE, 0);
		}

		for (AuditLogEntry entry : entries) {

			// Both bounds are inclusive. Every entry is scanned once per bucket, so the cost is
			// the number of entries times the number of buckets.
			if (entry.getTimestamp() >= start.getTimeInMillis() && entry.getTimestamp() <= end.getTimeInMillis())
				++recordCount;

		}

		return recordCount;
	}

	// get localized labels for the x axis
	private static final String[] getDatexAxisLabels(ReportPeriod period) {
		// Labels are built from a Calendar read at call time, separately from the data buckets.
		List<String> labels = new ArrayList<>();
		Calendar cal = Calendar.getInstance();

		switch (period) {
		/*
		 * build the labels for the hours of the day
		 */
		case DAY:
			// DAY labels are the zero-padded hours 00 to 23.
			for (int i = 0; i < 24; i++) {
				if (i < 10)
					labels.add("0" + i);
				else
					labels.add(String.valueOf(i));
			}
			break;
		/*
		 * build the labels for the week, sorted by the current date
		 */
		case WEEK:
			// getWeekdays returns an array whose element 0 is empty and whose elements 1 to 7 are
			// Sunday to Saturday, indexed by Calendar.SUNDAY to SATURDAY. Removing element 0
			// leaves seven names starting at Sunday.
			List<String> weekDayList = new ArrayList<>(Arrays.asList(new DateFormatSymbols(LocaleUtil.getLocale()).getWeekdays()));
			weekDayList.remove(0);

			String[] weekDayNames = weekDayList.toArray(new String[weekDayList.size()]);

			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

			// dayOfWeek (1 for Sunday to 7 for Saturday) is the index of the day after today in
			// the zero-based list, so the days after today come first and today comes last. On a
			// Wednesday (4), this takes Thu, Fri and Sat, and the loop below appends Sun to Wed,
			// matching the seven week buckets ending today.
			String[] restOfWeek = Arrays.copyOfRange(weekDayNames, dayOfWeek, weekDayNames.length);

			List<String> sortedDays = new ArrayList<>(Arrays.asList(restOfWeek));

			for (int i = 0; i < dayOfWeek; i++)
				sortedDays.add(weekDayNames[i]);

			for (String label : sortedDays) {
				labels.add(label);
			}
			break;
		/*
		 * build the labels for the days of the current month
		 */
		case MONTH:
			// One zero-padded label per day of the current month, for example 01 to 30 in a 30-day
			// month.
			int lastDayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			for (int i = 1; i <= lastDayOfMonth; i++) {
				if (i < 10)
					labels.add("0" + i);
				else
					labels.add(String.valueOf(i));
			}
			break;
		/*
		 * build the labels for the months of the year
		 */
		case YEAR:
			// getMonths can return a thirteenth element for calendars with thirteen months. Only
			// the first twelve are used, matching the twelve monthly buckets.
			String[] monthNames = new DateFormatSymbols(LocaleUtil.getLocale()).getMonths();
			for (int i = 0; i < 12; i++) {
				labels.add(monthNames[i]);
			}
			break;
		}

		return labels.toArray(new String[labels.size()]);
	}
}
