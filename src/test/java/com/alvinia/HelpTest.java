/*
 * Drives the smart-call screens and the message list against the per-test backend. It reads lists
 * back through screen() text and through their row views. Help history is held as an
 * ActivityController. After a request is sent from the inform screen, the test pauses and resumes
 * history and then checks the new row. Row clicks open their pages through next, which starts the
 * activity the click fired.
 */
package com.alvinia;

import static com.alvinia.MembersTest.ctl;
import static com.alvinia.MembersTest.rows;
import static com.alvinia.MembersTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvinia.activity.FamilyNumberActivity;
import com.alvinia.activity.HelpHistoryActivity;
import com.alvinia.activity.HelpNoticeListActivity;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Smart call, SOS records, help history, messages. */
public class HelpTest extends AppTestBase {

	@Test
	public void smartCallRowsOpenTheirScreens() throws Exception {
		// Each open clicks a row on the same smart-call screen, so that screen can be reused for
		// all three checks.
		Activity smart = open(login(SEED_MOBILE, SEED_PASSWORD), R.id.relative_smart_call);
		assertEquals(FamilyNumberActivity.class, open(smart, R.id.relative_family_number).getClass());
		assertEquals(HelpNoticeListActivity.class, open(smart, R.id.relative_help_inform).getClass());
		assertEquals(HelpHistoryActivity.class, open(smart, R.id.relative_history).getClass());
	}

	@Test
	public void sosRecordsListTheCurrentPersonsEvents() throws Exception {
		LocalDate today = LocalDate.now();
		Activity home = login(SEED_MOBILE, SEED_PASSWORD);
		ListView family = rows(open(home, R.id.ib_title_right), R.id.lv_contact_list, 1);
		// Clicking the first family row makes the seed member current, and the SOS records that
		// follow are that member's.
		family.performItemClick(family.getChildAt(0), 0, 0);
		Activity sos = open(open(home, R.id.relative_smart_call), R.id.relative_help_inform);
		// The expected text is the whole list: two events, today's first, then the one from two
		// days earlier.
		assertEquals("text: " + today + " 08:31:40\ntext: 上海市黄浦区九江路120号\ntext: "
				+ today.minusDays(2) + " 16:20:05\ntext: 上海市徐汇区天平路100号\n",
				screen(rows(sos, R.id.lv_help_notice, 2)));
	}

	@Test
	public void helpRequestIsSentListedAndOpened() throws Exception {
		LocalDate today = LocalDate.now();
		Activity smart = open(login(SEED_MOBILE, SEED_PASSWORD), R.id.relative_smart_call);
		// The controller is kept so that history's lifecycle can be driven after the request is
		// sent.
		ActivityController<? extends Activity> history = ctl(smart, R.id.relative_history);
		Activity h = history.get();
		assertTrue(screen(rows(h, R.id.lv_help_notice, 1)).contains("已处理\ntext: 血压计无法开机"));

		Activity inform = open(h, R.id.ib_title_right);
		click(inform, R.id.btn_title_right);
		// These refusals are read straight after the click, without waiting, so they come before
		// any request is sent.
		assertEquals("请输入您的疑惑...", ShadowToast.getTextOfLatestToast());
		type(inform, R.id.et_title, "轮椅坏了");
		click(inform, R.id.btn_title_right);
		assertEquals("把您的来龙去脉说清楚...", ShadowToast.getTextOfLatestToast());
		type(inform, R.id.et_content, "左轮松动，需要上门维修。");
		click(inform, R.id.btn_title_right);
		toast("求助已发送");
		assertTrue(inform.isFinishing());

		// Pausing and resuming makes history load its list again, which now holds the new request
		// above the seeded one.
		history.pause().resume();
		ListView lv = rows(h, R.id.lv_help_notice, 2);
		assertTrue(screen(lv.getChildAt(0)).startsWith("text: 待处理\ntext: 轮椅坏了\ntext: " + today));
		lv.getChildAt(0).findViewById(R.id.relative_bg).performClick();
		Activity info = next(h);
		TextView title = (TextView) info.findViewById(R.id.tv_notice_title);
		// The detail fields are filled after the backend replies; the lines with empty text are
		// the answer fields of a request no one has answered yet.
		idleUntil(() -> title.getText().length() > 0);
		assertEquals("text: 历史记录\ntext: 轮椅坏了\ntext: 问：\ntext: 左轮松动，需要上门维修。\ntext: 答：\ntext: \ntext: \n",
				screen(info.getWindow().getDecorView()));

		// The second row is the seeded request that has been handled, and its reply and remark
		// come from the backend.
		lv.getChildAt(1).findViewById(R.id.relative_bg).performClick();
		Activity answered = next(h);
		TextView reply = (TextView) answered.findViewById(R.id.tv_answer_notice_content);
		idleUntil(() -> reply.getText().length() > 0);
		assertEquals("已为您更换电池，请再试一次。", reply.getText().toString());
		assertEquals("客服 王敏", ((TextView) answered.findViewById(R.id.tv_help_remark)).getText().toString());
	}

	@Test
	public void messagesShowReadOnesGreyAndOpenTheirPage() throws Exception {
		Activity msg = open(login(SEED_MOBILE, SEED_PASSWORD), R.id.relative_message);
		ListView lv = rows(msg, R.id.lv_health_promotion, 3);
		int[] colors = new int[3];
		for (int i = 0; i < 3; i++)
			colors[i] = ((TextView) lv.getChildAt(i).findViewById(R.id.tv_health_promotion_title)).getCurrentTextColor();
		assertEquals(Color.BLACK, colors[0]);
		assertEquals(Color.BLACK, colors[1]);
		// Read state shows in the title color: the first two messages are black and the third uses
		// the grey font color.
		assertEquals(msg.getResources().getColor(R.color.color_gray_font), colors[2]);
		assertTrue(screen(lv).startsWith("text: 冬季老人保暖提示\ntext: 近期气温下降"));

		lv.getChildAt(1).findViewById(R.id.relative_health_promotion_bg).performClick();
		Activity web = next(msg);
		assertEquals(backend.url() + "page/message/2", shadowOf((WebView) web.findViewById(R.id.wv_health)).getLastLoadedUrl());
		assertEquals("消息", ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
	}
}
