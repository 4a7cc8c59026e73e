/*
 * Static helpers that share no state: hashing, time and amount formatting, density conversion,
 * network and device lookups, a number check and a toast.
 */
package com.torranor.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Toast;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class Tools {

	/**
	 * MD5，小写十六进制
	 */
	public static String MD5(String str) {
		try {
			byte[] bytes = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Each byte is masked to 0 to 255 and printed as two lowercase hex digits, so byte
				// -1 gives "ff" and the digest gives 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 秒数转为日期时间
	 */
	public static String convertTime2(long seconds) {
		// The argument is in seconds, and times 1000 it gives the milliseconds Date expects. The
		// result is formatted in the device's time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(seconds * 1000));
	}

	/**
	 * 当前时间戳
	 */
	public static String getCurrentTime() {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
	}

	/**
	 * dp 转像素
	 */
	public static int getDpValue(View view, int dp) {
		// Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus 0.5 is 5.0,
		// which becomes 5.
		return (int) (dp * view.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 金额，两位小数
	 */
	public static String getFormatText(float money) {
		return String.format(Locale.CHINA, "%.2f", money);
	}

	/**
	 * 本机 IPv4 地址
	 */
	public static String getLocalIpAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					// Returns the first non-loopback IPv4 address in enumeration order, or null if
					// there is none or on error.
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 设备号
	 */
	public static String getPhoneImei(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * 手机号码，11位
	 */
	public static boolean isMobileNum(String mobile) {
		// matches needs the whole string: 1, a digit 3 to 9, then nine digits, eleven in all.
		// Spaces or a country prefix fail, and a null argument throws.
		return mobile.matches("1[3-9]\\d{9}");
	}

	public static void showFaild(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

}
