/*
 * Covers editing the profile from the account screen. A merchant gets userEditController and a
 * personal user gets userEditController2, each opened with editable set to 1. The category or
 * occupation comes from a picker list, which returns result 5 to the editor. The avatar comes from
 * the album or the camera and is uploaded; afterwards the server's uploads map holds the image
 * under the name now stored in the preferences. Form checks stop a blank contact, a bad mobile or
 * a missing occupation before any dialog opens, and a broken picker refresh keeps the rows already
 * shown.
 */
package com.torranor.accountinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.ab.view.pullview.AbPullToRefreshView;
import com.torranor.AppTestBase;
import com.torranor.scanpay.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ProfileTest extends AppTestBase {

	/** Logged in as the stand-in's user; account screen → 编辑 → the edit screen it opens. */
	private <T extends Activity> T openEditor(String mobile, Class<T> screen) {
		logIn(mobile);
		userController account = launch(userController.class);
		click(account, R.id.editbtn);
		T edit = follow(account, screen);
		// Every test starts from an editable form; openEditor fails here if the account screen
		// passes anything else.
		assertEquals(1, edit.getIntent().getIntExtra("editable", 0));
		return edit;
	}

	/** Waits for the list, taps a row and hands result 5 back. */
	private void pick(Activity edit, Activity list, int row) {
		final ListView table = (ListView) list.findViewById(R.id.tableView);
		waitFor(() -> table.getAdapter().getCount() > 0);
		// The row is chosen by position alone; no row view is built for the click.
		table.performItemClick(null, row, 0);
		// Result 5 is the code the editors take a pick from, the same one RegisterTest feeds back
		// by hand.
		assertEquals(5, shadowOf(list).getResultCode());
		back(edit, list);
	}

	@Test
	public void merchantEditsProfileAndPicksCategory() {
		userEditController edit = openEditor(MERCHANT, userEditController.class);
		assertEquals("晨光便利店", text(edit, R.id.company));
		// The region field shows province, city and district joined by spaces, but the server's
		// regin keeps only the district.
		assertEquals("广东省 深圳市 南山区", text(edit, R.id.regin));
		type(edit, R.id.company, "晨光超市");
		click(edit, R.id.category);
		// the seed's first category is 餐饮美食, id 1
		pick(edit, follow(edit, getCateListView.class), 0);
		assertEquals("餐饮美食", text(edit, R.id.category));
		press(edit, "提交");
		waitFor(() -> "恭喜！资料修改成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject u = server.users.get(MERCHANT);
		assertEquals("晨光超市", u.optString("name"));
		// The pick is saved on the server by id and name, and cached in the preferences together
		// with the new company name.
		assertEquals("1", u.optString("cat_id"));
		assertEquals("餐饮美食", u.optString("cat_name"));
		assertEquals("南山区", u.optString("regin"));
		assertEquals("晨光超市", prefs().getString("name", null));
		assertEquals("1", prefs().getString("cat_id", null));
	}

	@Test
	public void personalEditsProfileAndPicksOccupation() {
		userEditController2 edit = openEditor(PERSONAL, userEditController2.class);
		// The seeded personal user's occupation before the pick.
		assertEquals("自由职业", text(edit, R.id.category));
		type(edit, R.id.contact, "张小华");
		click(edit, R.id.category);
		// the seed's second occupation is 医生, id 2
		pick(edit, follow(edit, getZhiyeListView.class), 1);
		press(edit, "提交");
		waitFor(() -> "恭喜！资料修改成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject u = server.users.get(PERSONAL);
		assertEquals("张小华", u.optString("contact"));
		assertEquals("2", u.optString("cat_id"));
		assertEquals("医生", prefs().getString("cat_name", null));
		assertEquals("张小华", prefs().getString("contact", null));
	}

	// a refresh whose reply holds an item without cat_name keeps the rows shown, in both pickers
	@Test
	public void brokenPickerReplyKeepsRows() throws Exception {
		// Both pickers start with four rows from the seeded cate and zhiye lists.
		Activity[] pickers = { launch(getCateListView.class), launch(getZhiyeListView.class) };
		for (Activity picker : pickers) {
			waitFor(() -> ((ListView) picker.findViewById(R.id.tableView)).getAdapter().getCount() == 4);
		}
		// The seed is read by reflection and changed in place, so each picker's next request gets
		// item 2 without cat_name.
		JSONObject seed = ReflectionHelpers.getField(server, "seed");
		seed.getJSONArray("cate").put(2, new JSONObject().put("cat_id", "3"));
		seed.getJSONArray("zhiye").put(2, new JSONObject().put("cat_id", "3"));
		for (Activity picker : pickers) {
			AbPullToRefreshView refresh = (AbPullToRefreshView) picker.findViewById(R.id.homeMainView);
			// The header is shown by hand so that its return to GONE marks the refresh as handled.
			refresh.getHeaderView().setVisibility(View.VISIBLE);
			((AbPullToRefreshView.OnHeaderRefreshListener) picker).onHeaderRefresh(refresh);
			waitFor(() -> refresh.getHeaderView().getVisibility() == View.GONE);
			// Still four rows: the bad reply did not replace the rows shown.
			assertEquals(4, ((ListView) picker.findViewById(R.id.tableView)).getAdapter().getCount());
		}
	}

	@Test
	public void avatarFromAlbumIsUploaded() throws Exception {
		userEditController edit = openEditor(MERCHANT, userEditController.class);
		// The old image name, kept to show the upload replaced it.
		String before = prefs().getString("image", null);
		click(edit, R.id.avatarbtntop);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 of the avatar menu is the album, which starts an ACTION_PICK.
		shadowOf(menu).clickOnItem(0);
		Intent pick = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File png = File.createTempFile("photo", ".png");
		// A real 400×320 PNG in a temp file, returned as the picked URI so the editor has an image
		// to read.
		ImageIO.write(new BufferedImage(400, 320, BufferedImage.TYPE_INT_RGB), "png", png);
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		waitFor(() -> "头像更新成功".equals(ShadowToast.getTextOfLatestToast()));
		String image = prefs().getString("image", null);
		assertNotEquals(before, image);
		assertEquals(image, server.users.get(MERCHANT).optString("image"));
		// The upload is stored under the new image name and is not empty.
		assertTrue(server.uploads.get(image).length > 0);
	}

	@Test
	public void avatarFromCameraIsUploaded() {
		userEditController2 edit = openEditor(PERSONAL, userEditController2.class);
		photo(edit);
		waitFor(() -> "头像更新成功".equals(ShadowToast.getTextOfLatestToast()));
		String image = prefs().getString("image", null);
		assertEquals(image, server.users.get(PERSONAL).optString("image"));
		assertTrue(server.uploads.containsKey(image));
	}

	// no storage to keep the photo in: both editors say so and send nothing
	@Test
	public void avatarWithoutStorageIsNotUploaded() {
		// External storage points at a path that does not exist, so the photo has nowhere to be
		// saved.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/nonexistent"));
		photo(openEditor(MERCHANT, userEditController.class));
		assertEquals("上传图片失败，请重试", ShadowToast.getTextOfLatestToast());
		// Clearing the toasts makes sure the second message comes from the second editor.
		ShadowToast.reset();
		photo(openEditor(PERSONAL, userEditController2.class));
		assertEquals("上传图片失败，请重试", ShadowToast.getTextOfLatestToast());
		// Neither editor uploaded anything.
		assertTrue(server.uploads.isEmpty());
	}

	/** 拍照 from the avatar menu; the camera hands back a photo. */
	private void photo(Activity edit) {
		click(edit, R.id.avatarbtntop);
		// Item 1 of the avatar menu is 拍照, which starts the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(edit).getNextStartedActivity();
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Without an output URI, ACTION_IMAGE_CAPTURE returns a bitmap in the data extra; here it
		// is 320×240.
		Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, photo);
	}

	@Test
	public void merchantFormChecksEmptyFieldAndMobile() {
		userEditController edit = openEditor(MERCHANT, userEditController.class);
		// A single space counts as empty, so the contact field takes the focus.
		type(edit, R.id.contact, " ");
		press(edit, "提交");
		assertTrue(edit.findViewById(R.id.contact).hasFocus());
		type(edit, R.id.contact, "李明");
		// Eleven digits but starting with 12, which the form refuses as a mobile.
		type(edit, R.id.mobile, "12800138001");
		press(edit, "提交");
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		assertTrue(edit.findViewById(R.id.mobile).hasFocus());
		// No dialog at all, so no request was started.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void personalFormChecksOccupationAndMobile() {
		userEditController2 edit = openEditor(PERSONAL, userEditController2.class);
		type(edit, R.id.mobile, "1390013900");
		press(edit, "提交");
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.mobile, "13900139002");
		// With the mobile now valid, the empty occupation is the next check to fire.
		type(edit, R.id.category, "");
		press(edit, "提交");
		assertEquals("请选择职业", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
