/*
 * Exercises the health screens for a chosen family member against the per-test backend.
 * homeWithMember logs in and picks the first family row, so later screens query that member, and
 * it returns the home page to open them from. Screens that load data show a dialog while their
 * request runs; answered waits until the latest dialog is gone or hidden before any view is read.
 * Lists are compared as screen() text, one "kind: text" line per visible view. Dates come from
 * LocalDate.now(), so the seeded readings are placed relative to today. The last two tests call
 * the API and utility classes directly.
 */
package com.alvinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.alvinia.activity.HealthWebViewActivity;
import com.alvinia.api.OneCardPassApi;
import com.alvinia.bean.TradingRecordBean;
import com.alvinia.util.Constants;
import com.alvinia.util.JSONUtil;
import com.alvinia.util.TimeUtil;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Health archive, remote guard (health information, alarm settings, articles) and one-card pass. */
public class HealthTest extends AppTestBase {

	/** Logs in and picks the seed member in the family list (home's title button), as a user does. */
	private static Activity homeWithMember() throws Exception {
		Activity home = login(SEED_MOBILE, SEED_PASSWORD);
		Activity family = open(home, R.id.ib_title_right);
		ListView people = family.findViewById(R.id.lv_contact_list);
		// The adapter is filled only after the backend replies, and a click before then would find
		// no row to pick.
		idleUntil(() -> people.getAdapter() != null && people.getAdapter().getCount() > 0);
		shadowOf(people).performItemClick(0);
		return home;
	}

	/** Runs the looper until the request the screen sent has been answered (its loading dialog closed). */
	private static void answered() throws InterruptedException {
		// A null dialog covers a screen that never showed one; a dialog that is still showing
		// means the reply is still pending.
		idleUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void healthArchiveShowsTheDaysReadingsOfTheChosenType() throws Exception {
		LocalDate today = LocalDate.now();
		Activity archive = open(homeWithMember(), R.id.relative_file_management);
		click(archive, R.id.relative_blood_pressure);
		answered();
		// The date label uses the same yyyy-MM-dd form as LocalDate.toString().
		assertEquals(today.toString(), ((TextView) archive.findViewById(R.id.tv_date)).getText().toString());
		ListView rows = archive.findViewById(R.id.lv_manage);
		assertEquals(2, rows.getAdapter().getCount());
		// Because screen() joins views with newlines, contains checks the label, value and unit as
		// adjacent views in this order.
		assertTrue(screen(rows).contains("07:40 收缩压\ntext: 132\ntext: mmHg"));

		click(archive, R.id.iv_before_day);
		answered();
		assertTrue(screen(archive.getWindow().getDecorView()).contains(today.minusDays(1).toString()));
		assertTrue(screen(rows).contains("08:10 收缩压\ntext: 128"));
		// two days ago the seed has no readings: the list is empty, not yesterday's rows
		click(archive, R.id.iv_before_day);
		answered();
		assertEquals("", screen(rows));
		click(archive, R.id.iv_after_day);
		answered();
		// One step forward lands on yesterday again, whose two rows return.
		assertEquals(2, rows.getAdapter().getCount());

		// The title's left button goes back to the type page inside the same activity, so archive
		// and rows stay valid afterwards.
		click(archive, R.id.ib_title_left); // back to the type page
		click(archive, R.id.relative_blood_ecg);
		answered();
		assertTrue(screen(rows).contains("心率\ntext: 76\ntext: 次/分"));
	}

	@Test
	public void healthInformationShowsTheLatestReadingsAndTheirTime() throws Exception {
		LocalDate today = LocalDate.now();
		Activity guard = open(homeWithMember(), R.id.relative_remote_guard);
		Activity info = open(guard, R.id.relative_health_information);
		answered();
		String shown = screen(info.getWindow().getDecorView());
		// The full screen text is the failure message; the time shown is today's 07:40 reading,
		// the same one the archive lists first.
		assertTrue(shown, shown.contains("text: " + today + " 07:40:00\n"));
		assertTrue(shown, shown.contains("收缩压\ntext: 132\ntext: mmHg"));
		assertTrue(shown, shown.contains("空腹血糖\ntext: 6.1\ntext: mmol/L"));
	}

	@Test
	public void alarmSettingsAreEditedSavedAndShownOnTheNextVisit() throws Exception {
		Activity guard = open(homeWithMember(), R.id.relative_remote_guard);
		Activity set = open(guard, R.id.relative_warning_set);
		answered();
		ListView rows = set.findViewById(R.id.lv_manage);
		assertEquals(5, rows.getAdapter().getCount());
		assertTrue(screen(rows).startsWith("text: 心率上限\nfield: 120\ntext: 次/分\n"));

		// Child 0 is adapter position 0, because the list has just loaded and is not scrolled.
		EditText first = rows.getChildAt(0).findViewById(R.id.et_count_of_score);
		first.setText("110");
		click(set, R.id.btn_title_right);
		answered();
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

		// A new activity loads from the backend, so seeing 110 here proves the save reached the
		// backend and not only the edited field.
		Activity again = open(guard, R.id.relative_warning_set);
		answered();
		assertTrue(screen(again.findViewById(R.id.lv_manage)).startsWith("text: 心率上限\nfield: 110\n"));
	}

	@Test
	public void healthArticlesShowAndOpenTheirPage() throws Exception {
		Activity guard = open(homeWithMember(), R.id.relative_remote_guard);
		Activity articles = open(guard, R.id.relative_health_promotion);
		answered();
		ListView rows = articles.findViewById(R.id.lv_health_promotion);
		assertEquals(3, rows.getAdapter().getCount()); // every seeded article
		View row = rows.getChildAt(0);
		assertTrue(screen(row).contains("老年人高血压的日常管理\ntext: 规律测量、低盐饮食、按时服药是控制血压的关键。"));
		ImageView pic = row.findViewById(R.id.relative_image);
		// The picture is fetched from the backend asynchronously, so this waits for the drawable
		// to be set.
		idleUntil(() -> pic.getDrawable() != null); // the picture the backend serves

		row.findViewById(R.id.relative_health_promotion_bg).performClick();
		Activity page = next(articles);
		assertEquals(HealthWebViewActivity.class, page.getClass());
		assertTrue(screen(page.getWindow().getDecorView()).startsWith("text: 健康宣教\n"));
		// The page URL is backend.url() with page/advice/ and the article id appended.
		assertEquals(backend.url() + "page/advice/1", shadowOf((WebView) page.findViewById(R.id.wv_health)).getLastLoadedUrl());
		// the third article has no picture: scrolled to, it reuses the first row and shows no picture
		for (int p = 1; p <= 2; p++) {
			rows.setSelection(p);
			ShadowLooper.idleMainLooper();
		}
		// The child index is the adapter position minus the first visible position, so position 2
		// maps to the right row view.
		View third = rows.getChildAt(2 - rows.getFirstVisiblePosition());
		assertEquals(null, ((ImageView) third.findViewById(R.id.relative_image)).getDrawable());
	}

	@Test
	public void oneCardPassShowsTheAccountRecordsAndBillPage() throws Exception {
		Activity card = open(homeWithMember(), R.id.relative_one_car_pass);
		// The card number arrives with the account reply, and waiting for it means the other
		// account fields are filled too.
		idleUntil(() -> screen(card.findViewById(R.id.tv_bus_card_number)).contains("3101000012345678"));
		String shown = screen(card.getWindow().getDecorView());
		assertTrue(shown, shown.contains("状态\ntext: 正常\ntext: 余额\ntext: 86.50\n"));
		ListView records = card.findViewById(R.id.lv_trading_record);
		assertEquals(7, records.getAdapter().getCount());
		TradingRecordBean first = (TradingRecordBean) records.getAdapter().getItem(0);
		assertEquals("2015.03.13 09:12 5.75元", first.time + " " + first.cost);

		Activity bill = open(card, R.id.relative_trading_record);
		// This URL is not built from backend.url(); the check is that it ends with the user_key
		// the login stored.
		String key = card.getSharedPreferences("api_key", 0).getString("user_key", null);
		assertEquals("https://www.health-app.example/health/api/card/bill/api_key/" + key,
				shadowOf((WebView) bill.findViewById(R.id.wv_health)).getLastLoadedUrl());
		assertTrue(screen(bill.getWindow().getDecorView()).startsWith("text: 交易记录\n"));
	}

	@Test
	public void accountAndBillRepliesToOneHandlerCarryTheirOwnCodes() throws Exception {
		Activity home = login(SEED_MOBILE, SEED_PASSWORD);
		List<Integer> codes = new ArrayList<Integer>();
		// Bound to the main looper, the handler receives its messages during idleUntil's idle
		// calls, and it keeps only each message's what code.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				codes.add(msg.what);
			}
		};
		// no screen asks for the bill yet, so the API is called as a screen would
		OneCardPassApi.getAccount(home, handler);
		OneCardPassApi.getBill(home, handler);
		idleUntil(() -> codes.size() == 2);
		// The two replies can arrive in either order, so sets are compared; each request has to
		// carry its own success code.
		assertEquals(new HashSet<Integer>(Arrays.asList(Constants.MSG_ACCOUNT_SUCCESS, Constants.MSG_BILL_SUCCESS)),
				new HashSet<Integer>(codes));
	}

	@Test
	public void helpersNoScreenCallsTakeTheWeeksLastDayAndAValueThatIsNoArray() throws Exception {
		// Index 6 is the last day of the week, and the label is followed by a newline.
		assertTrue(TimeUtil.getWeekDay(6).startsWith("星期天\n"));
		// A key that holds a number and not an array gives null.
		assertNull(JSONUtil.getJSONArrayTwoWay(new JSONObject("{\"list\": 1}"), "list"));
	}
}
