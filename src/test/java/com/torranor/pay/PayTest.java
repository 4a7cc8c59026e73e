/*
 * Covers taking a payment: the amount form and its checks, the order confirmation, the QR screen
 * showing the new order's code, the enable gate on home, and saving the fixed QR to storage. The
 * order helper drives the form until an order is placed and returns the QR screen. decode reads an
 * ImageView's bitmap back through ZXing, so assertions compare the encoded text rather than
 * pixels. Orders land in server.orders, so a test checks the last entry for what the form sent and
 * the total count for what it did not send.
 */
package com.torranor.pay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torranor.AppTestBase;
import com.torranor.scanpay.R;
import com.torranor.scanpay.homeViewController;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

public class PayTest extends AppTestBase {

	// 收款 → amount, remark, Alipay → order → the QR of qr_code and the remark shown; its back arrow closes it
	@Test
	public void collectPaymentShowsAlipayQr() throws Exception {
		logIn(MERCHANT);
		homeViewController home = launch(homeViewController.class);
		click(home, R.id.menu01);
		showQRController form = follow(home, showQRController.class);
		showQRController2 qr = order(form, "25.5", "午餐", 0);
		assertEquals("支付费用：￥25.50", text(qr, R.id.payMoneyView));
		assertEquals("午餐，通过支付宝支付", text(qr, R.id.payDesc));
		// The new order is the last one added, with the amount formatted to two places and a
		// status of 0, whereas the paid orders carry 1.
		JSONObject order = server.orders.get(server.orders.size() - 1);
		assertEquals("午餐", order.getString("remark"));
		assertEquals("25.50", order.getString("product_amount"));
		assertEquals("0", order.getString("status"));
		// The QR text is the prefix followed by this order's order_sn, so the code is tied to the
		// order just made.
		assertEquals("https://qr.alipay.example/" + order.getString("order_sn"), decode(bitmap(qr, R.id.qrimageview)));
		click(qr, R.id.backbtn);
		assertTrue(qr.isFinishing());
	}

	// WeChat: the QR image is downloaded from the stand-in; no remark, no comma; the back key closes it with 1
	@Test
	public void wechatOrderShowsDownloadedQr() throws Exception {
		logIn(MERCHANT);
		// Pay way 1 is the second dialog item; with an empty remark, the description loses its
		// leading remark and comma.
		showQRController2 qr = order(launch(showQRController.class), "8", "", 1);
		assertEquals("通过微信钱包支付", text(qr, R.id.payDesc));
		assertEquals("1", server.orders.get(server.orders.size() - 1).getString("pay_type"));
		ImageView image = qr.findViewById(R.id.qrimageview);
		// This QR arrives as a downloaded image, so the test waits for the drawable before reading
		// its 300 px width.
		waitFor(() -> image.getDrawable() != null);
		assertEquals(300, bitmap(qr, R.id.qrimageview).getWidth());
		// onKeyDown is called directly after recording the focused view, and it must finish the
		// screen with result code 1.
		shadowOf(qr).setCurrentFocus(qr.getWindow().getDecorView().findFocus());
		qr.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(qr).getResultCode());
		assertTrue(qr.isFinishing());
	}

	// 收款 needs enable 1
	@Test
	public void collectNeedsEnable() throws Exception {
		// With the merchant's enable flag set to 0 before login, 收款 shows a toast and starts no
		// screen.
		server.users.get(MERCHANT).put("enable", "0");
		logIn(MERCHANT);
		homeViewController home = launch(homeViewController.class);
		click(home, R.id.menu01);
		assertEquals("您的账号暂时无法使用收款功能，请我们的联系客服", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	// the form's checks: empty amount (or a lone point), amount 0, empty pay way; none posts an order
	@Test
	public void formChecksStopTheOrder() {
		logIn(MERCHANT);
		showQRController form = launch(showQRController.class);
		// Focus is moved to the remark first, so finding it back on the amount field shows that
		// the empty check returned focus there.
		form.findViewById(R.id.remark).requestFocus();
		click(form, R.id.tixianBtn);
		assertTrue(form.findViewById(R.id.money).hasFocus());
		form.findViewById(R.id.remark).requestFocus();
		// A lone point is treated like an empty amount: focus goes back to the amount, and neither
		// a dialog nor a toast appears.
		type(form, R.id.money, ".");
		click(form, R.id.tixianBtn);
		assertTrue(form.findViewById(R.id.money).hasFocus());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(ShadowToast.getTextOfLatestToast());

		type(form, R.id.money, "0");
		click(form, R.id.tixianBtn);
		// An amount of 0 is rejected by the range check with a toast, before any dialog opens.
		assertEquals("请输入0到1000的数字", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		type(form, R.id.money, "5");
		click(form, R.id.tixianBtn);
		// With a valid amount but no pay way chosen, the pay-way picker opens instead, and the
		// order count stays at the seed's 6.
		assertArrayEquals(new CharSequence[] { "支付宝", "微信钱包" }, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		assertEquals(6, server.orders.size());
	}

	// the fixed QR holds the pay URL; 保存 at 512 writes a 512 px JPEG, and says so only once written
	@Test
	public void fixedQrSavesChosenSize() throws Exception {
		logIn(MERCHANT);
		homeViewController home = launch(homeViewController.class);
		click(home, R.id.menu05);
		showQRController3 fixed = follow(home, showQRController3.class);
		// The fixed QR holds a pay URL whose id=1 matches the merchant's uid "1" used for orders,
		// with no order number in it.
		assertEquals("http://www.qrpay.example/app2/wxpay/do/jsapi.php?id=1", decode(bitmap(fixed, R.id.qrimageview)));
		File folder = new File(Environment.getExternalStorageDirectory(), "Boohee");
		// a file in the folder's place: the folder can't be made
		assertTrue(folder.createNewFile());
		click(fixed, R.id.tixianRecord);
		// Item 1 of the size dialog is the 512 choice, and the result is checked below by reading
		// back the saved file's bounds.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("保存失败，请重试", ShadowToast.getTextOfLatestToast());
		assertTrue(folder.delete());
		click(fixed, R.id.tixianRecord);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("已保存，请至相册查看", ShadowToast.getTextOfLatestToast());
		File[] saved = folder.listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpg"));
		BitmapFactory.Options size = new BitmapFactory.Options();
		// inJustDecodeBounds makes decodeFile fill in only the width and height, without decoding
		// pixels.
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(saved[0].getPath(), size);
		assertEquals(512, size.outWidth);
		assertEquals(512, size.outHeight);
	}

	/** Fills the form, picks the pay way, confirms, and opens the QR screen once the order is made. */
	private showQRController2 order(showQRController form, String money, String remark, int payWay) {
		type(form, R.id.money, money);
		type(form, R.id.remark, remark);
		click(form, R.id.payway);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(payWay);
		click(form, R.id.tixianBtn);
		assertEquals("确认支付", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		answer(DialogInterface.BUTTON_POSITIVE);
		// The QR screen starts only after the order request returns, so the helper waits for it
		// before following.
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		// a phone that is tapped is in touch mode, where only views focusable in it take focus
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		return follow(form, showQRController2.class);
	}

	private Bitmap bitmap(Activity screen, int id) {
		// The cast fails unless the image already holds a BitmapDrawable, which is why the
		// download test waits for a drawable first.
		return ((BitmapDrawable) ((ImageView) screen.findViewById(id)).getDrawable()).getBitmap();
	}

	private static String decode(Bitmap b) throws Exception {
		int w = b.getWidth(), h = b.getHeight();
		// The ARGB pixels are copied row by row into one array for RGBLuminanceSource.
		// HybridBinarizer then thresholds them, and QRCodeReader throws if it finds no code, which
		// fails the test.
		int[] px = new int[w * h];
		b.getPixels(px, 0, w, 0, 0, w, h);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
	}
}
