/*
 * Drives the withdrawal screen (tixianApplyView) over a stored balance and config. One test takes
 * the full path from the account screen through the pay password to a confirmed withdrawal and
 * checks balance and record on both sides. The rest check the toast refusals for missing bank
 * data, low balance and amounts too large or too small, and the fee text for each fee rule. Most
 * use open, which logs in and then overwrites the stored price and config before launching, and
 * tryAmount, which types an amount, clicks and returns the latest toast.
 */
package com.torranor.tixian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.torranor.AppTestBase;
import com.torranor.accountinfo.userController;
import com.torranor.scanpay.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class WithdrawTest extends AppTestBase {

	// the login answer's config, as the stand-in's seed has it
	static final String CONFIG = "{\"tixianCost\":\"50|2\",\"tixianTimes\":\"1\",\"tixianGuize\":\"50|100|1\",\"tixianMin1\":\"10\",\"tixianMin2\":\"10\"}";

	// 60 lies in the tier 50|100|1 of tixianGuize: a fee of 1
	@Test
	public void withdrawLowersBalanceWithTierFee() throws Exception {
		logIn(MERCHANT);
		prefs().edit().putString("config", CONFIG).commit();
		userController account = launch(userController.class);
		click(account, R.id.tixianBtn);
		enterPassword("123456");
		waitFor(() -> shadowOf(account).peekNextStartedActivity() != null);
		tixianApplyView apply = follow(account, tixianApplyView.class);
		// Built from CONFIG: 1 time a day and 50.0 and 2.0 from tixianCost printed as doubles,
		// then the tier 50|100|1 written as integers.
		assertEquals("一天只能提现1次，每次提现低于50.0元收取2.0元/笔手续费。高于50元低于100元，收取1元/笔手续费。具体到账时间以银行处理时间为准，如遇节假日顺延", text(apply, R.id.desc));
		// The amount goes in the field with id cardnum, the remark in cardname.
		type(apply, R.id.cardnum, "60");
		type(apply, R.id.cardname, "月初提现");
		click(apply, R.id.tixianBtn);
		assertEquals("您的提现金额为：60.0元，将收取1.0元手续费。手续费将直接从您的提现金额中扣除", message());
		// the fee sent is the one shown
		assertEquals(1f, apply.shouxuCost, 0f);
		// In the fee dialog the negative button goes ahead; the request then runs, and its success
		// shows a second dialog.
		answer(DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> "提现成功！".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, shadowOf(apply).getResultCode());
		// 208.50 = 268.50 − 60: the whole amount leaves the balance, since the fee is taken out of
		// the amount rather than added to it.
		assertEquals("208.50", prefs().getString("price", null));
		assertEquals("208.50", server.users.get(MERCHANT).getString("price"));
		// The newest withdrawal is the last one appended; its money is kept with two decimals.
		JSONObject w = server.withdrawals.get(server.withdrawals.size() - 1);
		assertEquals("60.00", w.getString("money"));
		assertEquals("月初提现", w.getString("remark"));
	}

	@Test
	public void noCardRefused() {
		// the personal seed user has no bank card
		tixianApplyView apply = open(PERSONAL, "15.00", CONFIG);
		assertEquals("提现银行账户未设置或资料不完整，请完善资料", tryAmount(apply, "12"));
	}

	// no bank data stored: the screen still opens with its rules and button, and refuses at the click
	@Test
	public void noBankDataStored() {
		logIn(MERCHANT);
		// One commit both sets config and removes bankData, so the screen opens with rules but no
		// card.
		prefs().edit().putString("config", CONFIG).remove("bankData").commit();
		tixianApplyView apply = launch(tixianApplyView.class);
		assertEquals("确定提现", text(apply, R.id.tixianBtn));
		assertTrue(text(apply, R.id.desc).startsWith("一天只能提现1次"));
		assertEquals("提现银行账户未设置或资料不完整，请完善资料", tryAmount(apply, "12"));
	}

	@Test
	public void balanceBelowTenDisablesButton() {
		tixianApplyView apply = open(MERCHANT, "8.00", CONFIG);
		// At 8.00 the button is already disabled when the screen opens, and its label gives the
		// reason, so no click is tried.
		assertFalse(apply.findViewById(R.id.tixianBtn).isEnabled());
		assertEquals("余额少于10元无法提现", text(apply, R.id.tixianBtn));
	}

	// the stored balance is read again at the click
	@Test
	public void noBalanceRefused() {
		tixianApplyView apply = open(MERCHANT, "50.00", CONFIG);
		// Lowered after the screen opened with 50.00; only a fresh read at the click sees 0.00,
		// and 20 would otherwise fit the balance.
		prefs().edit().putString("price", "0.00").commit();
		assertEquals("你的余额不足，无法提现", tryAmount(apply, "20"));
	}

	@Test
	public void balanceBelowMin1Refused() {
		// Raising tixianMin1 to 100 puts the 50.00 balance below it; the message prints the limit
		// as 100.0.
		tixianApplyView apply = open(MERCHANT, "50.00", CONFIG.replace("\"tixianMin1\":\"10\"", "\"tixianMin1\":\"100\""));
		assertEquals("您的余额少于100.0元，无法申请提现", tryAmount(apply, "20"));
	}

	@Test
	public void amountAboveBalanceRefused() {
		tixianApplyView apply = open(MERCHANT, "50.00", CONFIG);
		// 60 exceeds the 50.00 balance.
		assertEquals("提现金额大于余额，请重新输入", tryAmount(apply, "60"));
	}

	// a lone point is no amount: the field gets the focus
	@Test
	public void amountBelowMin2Refused() {
		tixianApplyView apply = open(MERCHANT, "50.00", CONFIG);
		// No toast has been shown in this test yet, so the latest toast text is null.
		assertNull(tryAmount(apply, "."));
		assertTrue(apply.findViewById(R.id.cardnum).isFocused());
		// 5 is under tixianMin2 of 10, printed as 10.0.
		assertEquals("最低提现金额不少于10.0元", tryAmount(apply, "5"));
	}

	@Test
	public void feeBelowLimit() {
		tixianApplyView apply = open(MERCHANT, "50.00", CONFIG);
		tryAmount(apply, "20");
		// 20 is under the 50 of tixianCost 50|2, so the fee is 2.
		assertEquals("您的提现金额少于50.0元，将收取2.0元手续费，手续费将直接从您的提现金额中扣除", message());
	}

	// without tiers, an amount at or above the limit pays nothing
	@Test
	public void noFeeWithoutTiers() {
		// Replacing 50|100|1 with nothing leaves tixianGuize empty; the 268.50 balance covers 150.
		tixianApplyView apply = open(MERCHANT, "268.50", CONFIG.replace("50|100|1", ""));
		assertEquals("一天只能提现1次，每次提现低于50.0元收取2.0元/笔手续费，高于50.0元不收取任何手续费。具体到账时间以银行处理时间为准，如遇节假日顺延", text(apply, R.id.desc));
		tryAmount(apply, "150");
		// 150 is not under 50 and no tier is left, so the message carries no fee part.
		assertEquals("您的提现金额为：150.0元", message());
	}

	/** Logged in with that balance and the login answer's config, on 提现. */
	private tixianApplyView open(String mobile, String price, String config) {
		logIn(mobile);
		// Written after logIn, so the screen launched next reads these values.
		prefs().edit().putString("price", price).putString("config", config).commit();
		return launch(tixianApplyView.class);
	}

	private String tryAmount(tixianApplyView apply, String amount) {
		type(apply, R.id.cardnum, amount);
		click(apply, R.id.tixianBtn);
		// Null when no toast has been shown in this test.
		return ShadowToast.getTextOfLatestToast();
	}

	private String message() {
		// getMessage returns a CharSequence; String.valueOf turns it into a String for
		// assertEquals, or into "null" when there is none.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
