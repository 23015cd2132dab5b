/*
 * Creates one application and checks that today's bar in the weekly case series rises by exactly
 * one. It then checks that the reports page marks the requested period, and that the chart URL
 * returns a 600-pixel-wide PNG for every pair of chart name and period. An unknown period or chart
 * name gives 404, and a signed-in citizen is refused with 403.
 */
package net.torterex.selfservice.agents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.communications.MessagingData;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.util.ReportDataUtil;

import org.jCharts.chartData.AxisChartDataSet;
import org.jCharts.types.ChartType;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** The admin reports page's periods and the charts drawn for them from ReportDataUtil's series. */
public class ReportsTest {

	@Rule
	public final TestRule administrator = TestData.administratorActingInEachTest();

	/** Today's count of new cases in the week chart (the last of its seven days). */
	private static double casesCreatedToday() throws Exception {
		// getValue takes the data set index and then the column, so (0, 6) reads the seventh and
		// last day of the first set, which the test treats as today.
		AxisChartDataSet data = (AxisChartDataSet) ReportDataUtil.getCaseDataSeries(ReportDataUtil.ReportPeriod.WEEK)
				.getIAxisPlotDataSet(ChartType.BAR_CLUSTERED);
		return data.getValue(0, 6);
	}

	@Test
	public void reportsPageOffersThePeriodsAndDrawsEachChart() throws Exception {
		User owner = MessagingData.citizen("reported", User.Communications.NONE, null);
		FormTemplate ft = TestData.createFormTemplate(MessagingData.template("Jetty hire"));
		// The count is read before and after, so the check holds whatever cases already exist
		// today; a rise of exactly one shows the new case lands on today's bar.
		double before = casesCreatedToday();
		TestData.createApplication(owner, ft, MessagingData.organization().getId(), true);
		// A delta of 0 demands exact equality, which suits whole-number counts.
		assertEquals(before + 1, casesCreatedToday(), 0);

		Browser admin = new Browser().login("admin", "Admin123!");
		admin.get("/web/ss:reports?period=week");
		assertEquals(200, admin.status);
		assertTrue(admin.body, admin.body.contains("period=\"week\""));
		assertTrue(admin.body, admin.body.contains("<period id=\"month\">This month</period>"));
		// Five charts times four periods make twenty requests. ImageIO.read returns null for bytes
		// it cannot decode, so a non-image reply would fail with a NullPointerException rather
		// than a message.
		for (String chart : new String[] { "users", "registrations", "cases", "documents", "casetypes" }) {
			for (String period : new String[] { "day", "week", "month", "year" }) {
				admin.get("/chart?chart=" + chart + "&period=" + period);
				assertEquals(chart + " " + period, 200, admin.status);
				assertEquals("image/png", admin.contentType);
				assertEquals(600, ImageIO.read(new ByteArrayInputStream(admin.bytes)).getWidth());
			}
		}
		// An unknown period gives 404 instead of falling back to a default, and so does an unknown
		// chart name.
		assertEquals(404, admin.get("/chart?chart=cases&period=decade").status);
		assertEquals(404, admin.get("/chart?chart=pies").status);
		// The citizen created at the start signs in and is refused with 403, so reaching charts
		// depends on the user's role and not only on being signed in.
		assertEquals(403, new Browser().login("reported", TestData.PASSWORD).get("/chart?chart=cases").status);
	}
}
