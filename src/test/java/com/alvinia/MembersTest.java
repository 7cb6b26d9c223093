package com.alvinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvinia.activity.UserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Family list, add member, user devices, guardian numbers, family numbers. */
public class MembersTest extends AppTestBase {

	/** Clicks a view and starts the screen it asked for, keeping its controller (to resume it). */
	static ActivityController<? extends Activity> ctl(Activity from, int id) throws Exception {
		// Building from the started intent lets the caller keep the controller, and setup() runs
		// create through resume.
		click(from, id);
		Intent i = shadowOf(from).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup();
	}

	/** Waits for the list to hold n rows and lays it out so that its rows exist as views. */
	static ListView rows(Activity a, int id, int n) throws Exception {
		ListView lv = (ListView) a.findViewById(id);
		// Waits for the exact count, so an extra or missing row times out instead of passing.
		idleUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == n);
		// The list is laid out at 480 x 2000 px so that every expected row exists for getChildAt.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 2000);
		return lv;
	}

	static void toast(String text) throws Exception {
		// Only the latest toast is compared, so a matching toast followed by another does not
		// count.
		idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Work posted by the positive button runs here, before the caller checks its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Adds a member through the family list's add screen; returns the list, resumed. */
	static ActivityController<? extends Activity> addMember(Activity home, String idcard, String rel, String mobile, int rowsAfter) throws Exception {
		ActivityController<? extends Activity> fam = ctl(home, R.id.ib_title_right);
		// The count before the add is rowsAfter - 1, so the list is settled before the new member
		// goes in.
		rows(fam.get(), R.id.lv_contact_list, rowsAfter - 1);
		Activity add = open(fam.get(), R.id.ib_title_right);
		type(add, R.id.et_user_idcard, idcard);
		type(add, R.id.et_user_relation_ship, rel);
		type(add, R.id.et_user_phone, mobile);
		click(add, R.id.btn_title_right);
		// The add screen finishes only on success, so a refused add times out here instead of
		// passing.
		idleUntil(add::isFinishing);
		// The list is expected to refresh on resume, and rows() then waits for the new count.
		fam.pause().resume();
		rows(fam.get(), R.id.lv_contact_list, rowsAfter);
		return fam;
	}

	@Test
	public void addMemberRefusesAnUnknownIdCard() throws Exception {
		Activity home = login(SEED_MOBILE, SEED_PASSWORD);
		Activity fam = open(home, R.id.ib_title_right);
		rows(fam, R.id.lv_contact_list, 1);
		Activity add = open(fam, R.id.ib_title_right);
		type(add, R.id.et_user_idcard, "310101190001010000");
		click(add, R.id.btn_title_right);
		toast("未找到该身份证号对应的人员");
		// A refused ID card keeps the add screen open.
		assertTrue(!add.isFinishing());
	}

	@Test
	public void familyListTapMakesTheMemberCurrentAndLongPressDeletes() throws Exception {
		Activity home = login(SEED_MOBILE, SEED_PASSWORD);
		Activity fam = addMember(home, "310104194811050035", "父亲", "13900000002", 2).get();
		ListView lv = rows(fam, R.id.lv_contact_list, 2);
		// The empty text line between relation and mobile is part of the expected row.
		assertTrue(screen(lv).contains("父亲\ntext: \ntext: 13900000002"));
		lv.performItemClick(lv.getChildAt(1), 1, 0);
		// The toast shows the registry name, not the relation typed.
		assertEquals("您已选择李建国为当绑定用户", ShadowToast.getTextOfLatestToast());
		SharedPreferences p = fam.getSharedPreferences("api_key", 0);
		// Picking stores the member as current in api_key. device_sn is stored as an empty string,
		// not left absent.
		assertEquals(2, p.getInt("person_id_key", 0));
		assertEquals("cam_ljg", p.getString("video_name", null));
		assertEquals("ljg12345", p.getString("video_pwd", null));
		assertEquals("", p.getString("device_sn", null));
		// A tap also closes the family list.
		assertTrue(fam.isFinishing());

		Activity again = open(home, R.id.ib_title_right);
		lv = rows(again, R.id.lv_contact_list, 2);
		assertEquals(View.VISIBLE, lv.getChildAt(1).findViewById(R.id.ib_make_phone_call).getVisibility());
		// The long press goes straight to the list's listener.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(1), 1, 0);
		assertEquals("是否把父亲的用户中删除！", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		confirm();
		toast("删除成功");
		assertEquals(1, lv.getAdapter().getCount());
		// A freshly opened list confirms the delete held after reloading, not only in the adapter.
		rows(open(home, R.id.ib_title_right), R.id.lv_contact_list, 1);
	}

	@Test
	public void userDevicesBindToAPickedMemberRefuseBadSerialsAndUnbind() throws Exception {
		Activity home = login(SEED_MOBILE, SEED_PASSWORD);
		addMember(home, "310104194811050035", "父亲", "13900000002", 2);
		Activity ue = open(home, R.id.relative_user_equipment);
		ListView lv = rows(ue, R.id.lv_contact_list, 1);
		// The seeded device AV1000001 belongs to the mother.
		assertTrue(screen(lv).contains("家人:母亲\ntext: 定位手表\ntext: ID:AV1000001"));
		click(ue, R.id.ib_title_right);
		assertEquals(View.VISIBLE, ue.findViewById(R.id.linear_add_user_info).getVisibility());

		click(ue, R.id.relative_person);
		// The person picker runs for a result, which is handed back by hand below.
		Intent pick = shadowOf(ue).getNextStartedActivityForResult().intent;
		Activity user = start(pick);
		assertEquals(UserActivity.class, user.getClass());
		ListView people = rows(user, R.id.lv_contact_list, 2);
		people.performItemClick(people.getChildAt(1), 1, 0);
		shadowOf(ue).receiveResult(pick, shadowOf(user).getResultCode(), shadowOf(user).getResultIntent());
		assertEquals("李建国", ((TextView) ue.findViewById(R.id.tv_person_name_show)).getText().toString());

		// Order matters: an unknown serial, then the seeded one already bound, then a free one.
		type(ue, R.id.ed_device_name_show, "AV9999999");
		click(ue, R.id.btn_title_right);
		toast("设备编号不存在");
		type(ue, R.id.ed_device_name_show, "AV1000001");
		click(ue, R.id.btn_title_right);
		toast("该设备已被绑定");
		type(ue, R.id.ed_device_name_show, "AV1000002");
		click(ue, R.id.btn_title_right);
		toast("绑定成功");
		lv = rows(ue, R.id.lv_contact_list, 2);
		assertTrue(screen(lv).contains("家人:父亲\ntext: 定位手表\ntext: ID:AV1000002"));
		// The add button opens the form again after a bind.
		click(ue, R.id.ib_title_right);
		assertEquals(View.VISIBLE, ue.findViewById(R.id.linear_add_user_info).getVisibility());
		assertEquals(View.GONE, ue.findViewById(R.id.Linear_contact_list).getVisibility());

		// Row 1 is the device just bound to the father.
		lv.getChildAt(1).findViewById(R.id.tv_unbind).performClick();
		assertEquals("是否把父亲的设备解除绑定", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		confirm();
		toast("解绑成功");
		assertEquals(1, lv.getAdapter().getCount());
		rows(open(home, R.id.relative_user_equipment), R.id.lv_contact_list, 1);
	}

	@Test
	public void guardianNumbersAreSavedAndShownAgain() throws Exception {
		Activity home = login(SEED_MOBILE, SEED_PASSWORD);
		Activity ue = open(home, R.id.relative_user_equipment);
		ListView lv = rows(ue, R.id.lv_contact_list, 1);
		// The row's title opens the guardian numbers screen.
		lv.getChildAt(0).findViewById(R.id.relative_title).performClick();
		Activity phones = next(ue);
		type(phones, R.id.et_user_phone_first, "13911112222");
		// The second number is left blank and must come back empty.
		type(phones, R.id.et_user_phone_third, "02161234567");
		click(phones, R.id.btn_title_right);
		toast("保存成功");
		assertTrue(phones.isFinishing());

		lv.getChildAt(0).findViewById(R.id.relative_title).performClick();
		Activity again = next(ue);
		EditText third = (EditText) again.findViewById(R.id.et_user_phone_third);
		// The form fills asynchronously; a non-empty field is the only sign the load has ended.
		idleUntil(() -> third.getText().length() > 0);
		assertEquals("13911112222", ((EditText) again.findViewById(R.id.et_user_phone_first)).getText().toString());
		assertEquals("", ((EditText) again.findViewById(R.id.et_user_phone_second)).getText().toString());
		assertEquals("02161234567", third.getText().toString());
	}

	@Test
	public void familyNumbersShowTheAddedMembersRegistryNameAskThenCallAndToastAMemberWithoutMobile() throws Exception {
		Activity home = login(SEED_MOBILE, SEED_PASSWORD);
		// The member is added with an empty mobile, which row 1 relies on below.
		addMember(home, "310105195207200048", "姑姑", "", 2);
		Activity numbers = open(open(home, R.id.relative_smart_call), R.id.relative_family_number);
		ListView lv = rows(numbers, R.id.lv_contact_list, 2);
		assertTrue(screen(lv), screen(lv.getChildAt(1)).contains("王秀英"));
		// Row 0 has a mobile: a confirm dialog, then ACTION_CALL with a tel: URI.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertEquals("是否拨打电话：13900139001", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		confirm();
		Intent call = shadowOf(numbers).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900139001", call.getDataString());

		// A member with no mobile gets a toast and no dialog.
		lv.performItemClick(lv.getChildAt(1), 1, 0);
		assertEquals("当前用户还没添加手机号", ShadowToast.getTextOfLatestToast());
	}
}
