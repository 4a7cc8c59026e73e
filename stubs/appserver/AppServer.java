/*
 * Stands in for the app's backend (app2/app.php, app2/appCommon.php, app2/appPay.php on several
 * made-up hosts), which can't be had. A JDK HTTP server on 127.0.0.1 with a free port, its state in
 * memory, loaded from stubs/appserver/seed.json (read relative to the working directory, the
 * project root under Maven); files named in answers are served from stubs/appserver/files/ and
 * uploaded avatars from memory. Requests are routed by path alone, whatever the host name.
 * In the seed, a time written "-Nh" is N hours before the start.
 *
 * API for the start and the tests:
 *   AppServer.start()   loads the seed, starts, returns the server
 *   getPort(), stop()
 *   pointJvmAtIt()      sets http.proxyHost/http.proxyPort to this server
 *   lastCode(mobile)    the last SMS code sent to a mobile (also printed to stdout); it is not in the
 *                       answer, and a login without a token, a register and a pay password change must send it
 *   users               profiles by mobile (bankData inside each), phones, feedback, withdrawals,
 *                       orders, messages, uploads (image path -> bytes): the state as it now is
 *   requests            each request's URI as it came in (absolute, with its scheme, through the proxy setting)
 * Alipay and WeChat are billing services: orders stay unpaid.
 */
package appserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {
	static final String DIR = "stubs/appserver";
	static final String HOST = "http://www.app-server.example/";
	static final String MOBILE = "1[3-9]\\d{9}";
	static final String WRONG_CODE = "验证码输入错误，请检查手机短信";

	public final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	public final List<JSONObject> phones = new ArrayList<JSONObject>();
	public final List<JSONObject> feedback = new ArrayList<JSONObject>();
	public final List<JSONObject> withdrawals = new ArrayList<JSONObject>();
	public final List<JSONObject> orders = new ArrayList<JSONObject>();
	public final List<JSONObject> messages = new ArrayList<JSONObject>();
	public final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	final List<JSONObject> pages = new ArrayList<JSONObject>();
	final Map<String, String> codes = new HashMap<String, String>();
	final Random random = new Random();
	JSONObject seed;
	HttpServer server;

	public static AppServer start() {
		try {
			AppServer s = new AppServer();
			s.seed = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR, "seed.json")), StandardCharsets.UTF_8));
			for (JSONObject u : s.list("users")) {
				s.users.put(u.getString("mobile"), u);
			}
			s.phones.addAll(s.list("phones"));
			s.feedback.addAll(s.list("feedback"));
			s.withdrawals.addAll(s.list("withdrawals"));
			s.orders.addAll(s.list("orders"));
			s.messages.addAll(s.list("messages"));
			s.pages.addAll(s.list("pages"));
			s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			s.server.createContext("/", s::handle);
			s.server.start();
			return s;
		} catch (IOException | JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void pointJvmAtIt() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
	}

	public String lastCode(String mobile) {
		return codes.get(mobile);
	}

	List<JSONObject> list(String key) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		JSONArray a = seed.getJSONArray(key);
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			for (Iterator<String> k = o.keys(); k.hasNext();) {
				String n = k.next(), v = o.optString(n);
				if (v.matches("-\\d+h")) {
					o.put(n, String.valueOf(now() - 3600L * Long.parseLong(v.substring(1, v.length() - 1))));
				}
			}
			l.add(o);
		}
		return l;
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		requests.add(ex.getRequestURI().toString());
		byte[] in = ex.getRequestBody().readAllBytes();
		Map<String, String> p = new HashMap<String, String>();
		form(ex.getRequestURI().getRawQuery(), p);
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] file = null;
		if (ct != null && ct.startsWith("multipart/form-data")) {
			file = multipart(in, ct.substring(ct.indexOf("boundary=") + 9), p);
		} else {
			form(new String(in, StandardCharsets.UTF_8), p);
		}
		byte[] out = null;
		String type = "application/json; charset=utf-8";
		int code = 200;
		try {
			if (path.startsWith("/app2/path/")) {
				out = uploads.get(path.substring(1));
				if (out == null) {
					out = Files.readAllBytes(Paths.get(DIR, "files", path.substring(11)));
				}
				type = URLConnection.guessContentTypeFromName(path);
				if (type == null) {
					type = "application/octet-stream";
				}
			} else if (path.equals("/app2/wxpay/qr.php")) {
				out = qr("weixin://wxpay/bizpayurl?pr=" + p.get("sn"));
				type = "image/png";
			} else if (path.startsWith("/app2/")) {
				JSONObject r;
				try {
					r = api(path.substring(6), p, file);
				} catch (JSONException e) {
					r = st("0", "参数错误");
				}
				if (r == null) {
					code = 404;
				} else {
					out = r.toString().getBytes(StandardCharsets.UTF_8);
				}
			} else {
				code = 404;
			}
		} catch (NoSuchFileException e) {
			code = 404;
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out == null ? -1 : out.length);
		if (out != null) {
			ex.getResponseBody().write(out);
		}
		ex.close();
	}

	/** Whether the request carries the SMS code last sent to the mobile. */
	boolean sentCode(String mobile, JSONObject d) {
		return d.optString("code").equals(codes.get(mobile));
	}

	JSONObject api(String name, Map<String, String> p, byte[] file) throws Exception {
		JSONObject d = p.containsKey("data") ? new JSONObject(p.get("data")) : new JSONObject();
		for (Map.Entry<String, String> e : p.entrySet()) {
			if (!d.has(e.getKey())) {
				d.put(e.getKey(), e.getValue());
			}
		}
		JSONObject u = users.get(d.optString("mobile"));
		if (u != null && !u.optString("id").equals(d.optString("id"))) {
			u = null;
		}
		String id = d.optString("id");
		switch (name) {
		case "app.php/getValidateCode": {
			String m = d.optString("mobile");
			if (!m.matches(MOBILE)) {
				return st("0", "手机号码有误");
			}
			String c = String.format("%04d", random.nextInt(10000));
			codes.put(m, c);
			System.out.println("SMS to " + m + ": 您的验证码是" + c);
			return st("1", null);
		}
		case "app.php/login": {
			String m = d.optString("username"), t = d.optString("token");
			u = users.get(m);
			if (!m.matches(MOBILE)) {
				return st("0", "手机号码有误");
			} else if (t.isEmpty() && !sentCode(m, d)) {
				return st("4", WRONG_CODE);
			} else if (u == null) {
				return st("2", "手机号未注册");
			} else if (u.optString("lock").equals("1")) {
				return st("4", "您的账号已被冻结，请联系客服");
			} else if (u.optString("name").isEmpty()) {
				return incomplete(u, "3", "请先完善资料");
			}
			if (!t.isEmpty() && !t.equals(u.optString("token"))) {
				return st("5", "您的账号已在其他设备登录，请重新登录");
			}
			if (t.isEmpty()) {
				u.put("token", token());
			}
			return profile(u);
		}
		case "app.php/register": {
			String m = d.optString("username");
			u = users.get(m);
			if (!m.matches(MOBILE)) {
				return st("0", "手机号码有误");
			} else if (!sentCode(m, d)) {
				return st("0", WRONG_CODE);
			} else if (u == null) {
				u = new JSONObject("{\"token\":\"\",\"name\":\"\",\"address\":\"\",\"reginCode\":\"\",\"contact\":\"\",\"phone\":\"\",\"province\":\"\",\"city\":\"\",\"regin\":\"\",\"cat_id\":\"\",\"cat_name\":\"\",\"image\":\"\",\"price\":\"0.00\",\"enable\":\"0\",\"enableTixian\":\"0\","
						+ "\"bankData\":{\"id\":\"0\",\"cardNum\":\"\",\"cardName\":\"\",\"cardBankName\":\"\",\"password\":\"\"}}");
				u.put("id", next(new ArrayList<JSONObject>(users.values()), "id")).put("mobile", m).put("utype", d.optString("utype"));
				users.put(m, u);
				return incomplete(u, "1", "注册成功");
			} else if (u.optString("name").isEmpty()) {
				return incomplete(u, "3", "手机号已注册，请先完善资料");
			}
			u.put("token", token());
			return profile(u).put("status", "2");
		}
		case "app.php/updateUserData": {
			u = users.get(d.optString("username"));
			if (u == null || !u.optString("id").equals(id)) {
				return st("0", "账号有误，请重新登录");
			}
			for (String k : new String[] { "name", "address", "reginCode", "contact", "phone", "cat_name", "province", "city", "regin" }) {
				u.put(k, d.optString(k));
			}
			if (!d.optString("cat_id").equals("null")) {
				u.put("cat_id", d.optString("cat_id"));
			}
			if (u.optString("token").isEmpty()) {
				u.put("token", token());
			}
			return profile(u);
		}
		case "app.php/uploadAvatar": {
			if (u == null) {
				return st("0", "账号有误，请重新登录");
			} else if (file == null) {
				return st("0", "请选择头像图片");
			}
			String img = "app2/path/avatar/" + id + "_" + (uploads.size() + 1) + ".jpg";
			uploads.put(img, file);
			u.put("image", img);
			return st("1", null).put("image", img);
		}
		case "app.php/validatePassword": {
			if (u == null) {
				return st("2", "账号有误，请重新登录");
			}
			JSONObject b = u.getJSONObject("bankData");
			if (b.optString("password").isEmpty() || !b.optString("password").equalsIgnoreCase(d.optString("password"))) {
				return st("0", "支付密码错误");
			}
			return st("1", null).put("bankData", b.toString());
		}
		case "app.php/changePayPassword": {
			if (u == null) {
				return st("0", "账号有误，请重新登录");
			} else if (!sentCode(u.optString("mobile"), d)) {
				return st("0", WRONG_CODE);
			}
			JSONObject b = u.getJSONObject("bankData");
			b.put("password", d.optString("newPassword"));
			if (b.optString("id").equals("0")) {
				b.put("id", id);
				return st("3", null).put("id", id);
			}
			return st("1", null).put("bankData", b.toString());
		}
		case "app.php/changeBankAccound": {
			if (u == null) {
				return st("2", "账号有误，请重新登录");
			}
			JSONObject b = u.getJSONObject("bankData");
			String pw = b.optString("password"), sent = d.optString("password");
			if (pw.isEmpty() || !pw.equalsIgnoreCase(sent)) {
				return st("0", "支付密码有误，请先设置支付密码");
			}
			b.put("cardNum", d.optString("cardNum")).put("cardName", d.optString("cardName")).put("cardBankName", d.optString("cardBankName"));
			return st("1", null).put("bankData", b.toString());
		}
		case "app.php/tixian":
			return tixian(u, d);
		case "app.php/getTixianList": {
			if (u == null) {
				return st("0", "账号有误，请重新登录");
			}
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject w : withdrawals) {
				if (w.optString("uid").equals(id)) {
					rows.add(0, w);
				}
			}
			return page(rows, d, "id", "uid", "mobile", "addtime", "money", "yue", "shouxufei", "cardNum", "cardName", "cardBankName", "remark", "daozhangDate", "status");
		}
		case "app.php/getPhoneList": {
			if (u == null) {
				return st("0", "账号有误，请重新登录");
			}
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject ph : phones) {
				if (ph.optString("uid").equals(id)) {
					rows.add(0, ph);
				}
			}
			return page(rows, d, "id", "phone", "name", "enable", "remark");
		}
		case "app.php/addPhone":
		case "app.php/editPhone": {
			if (u == null) {
				return st("4", "账号有误，请重新登录");
			} else if (!d.optString("phone").matches(MOBILE)) {
				return st("0", "手机号码有误");
			}
			boolean edit = name.endsWith("editPhone");
			JSONObject ph = edit ? phone(id, d.optString("pid"), null) : phone(id, null, d.optString("phone"));
			if (edit && ph == null) {
				return st("0", "号码不存在");
			} else if (!edit) {
				if (ph != null) {
					return st("0", "该号码已绑定");
				}
				ph = new JSONObject().put("id", next(phones, "id")).put("uid", id);
				phones.add(ph);
			}
			ph.put("phone", d.optString("phone")).put("name", d.optString("name")).put("remark", d.optString("remark")).put("enable", d.optString("enable"));
			return st("1", null).put("phoneData", ph.toString());
		}
		case "app.php/deletePhone": {
			if (u == null) {
				return st("2", "账号有误，请重新登录");
			}
			JSONObject ph = phone(id, d.optString("pid"), null);
			if (ph == null) {
				return st("0", "号码不存在");
			}
			phones.remove(ph);
			return st("1", null);
		}
		case "app.php/getCateList":
			return st("1", null).put("cate", seed.getJSONArray("cate"));
		case "app.php/getZhiyeList":
			return st("1", null).put("cate", seed.getJSONArray("zhiye"));
		case "app.php/appCheckUpdate": {
			JSONObject v = seed.getJSONObject("version");
			if (d.optInt("versioncode") >= v.getInt("versionCode")) {
				return st("0", "已是最新版本");
			}
			return st("1", v.getString("reson")).put("url", HOST + "app2/path/" + v.getString("file"));
		}
		case "appCommon.php/getBannerData":
			return st("1", null).put("data", seed.getJSONArray("banners"));
		case "appCommon.php/getMessageList": {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject m : messages) {
				if (m.optString("uid").equals("0") || m.optString("uid").equals(id)) {
					rows.add(m);
				}
			}
			rows.sort(Comparator.comparingLong((JSONObject m) -> m.optLong("add_time")).reversed());
			return page(rows, d, "id", "title", "type", "uid", "mobile", "image", "add_time");
		}
		case "appCommon.php/getMessageDetail":
			for (JSONObject m : d.optString("type").equals("1") ? pages : messages) {
				if (m.optString("id").equals(id)) {
					return st("1", null).put("title", m.optString("title")).put("add_time", m.optString("add_time"))
							.put("content", m.optString("content")).put("image", m.optString("image"));
				}
			}
			return st("0", "内容不存在");
		case "appCommon.php/getFeedbackList": {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject f : feedback) {
				if (f.optString("uid").equals(id)) {
					rows.add(f);
				}
			}
			return page(rows, d, "id", "add_time", "name", "content");
		}
		case "appCommon.php/addFeedBack":
			if (u == null) {
				return st("0", "账号有误，请重新登录");
			}
			feedback.add(new JSONObject().put("id", next(feedback, "id")).put("uid", id).put("name", d.optString("name"))
					.put("content", d.optString("content")).put("add_time", String.valueOf(now())));
			return st("1", null);
		case "appPay.php/addPayOrder":
			return addPayOrder(u, d);
		case "appPay.php/getMyIncomList": {
			if (u == null) {
				return st("0", "账号有误，请重新登录");
			}
			List<JSONObject> rows = income(id, d.optInt("type"), false);
			rows.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("add_time")).reversed());
			return page(rows, d, "order_id", "order_sn", "user_id", "user_name", "uid", "telphone", "contact", "address", "remark", "pay_type",
					"income_type", "pay_name", "product_amount", "status", "add_time");
		}
		case "appPay.php/getTotalIncome": {
			if (u == null) {
				return st("0", "账号有误，请重新登录");
			}
			List<JSONObject> rows = income(id, d.optInt("type"), true);
			return st("1", null).put("total", money(sum(rows))).put("totalNum", String.valueOf(rows.size()));
		}
		default:
			return null;
		}
	}

	JSONObject tixian(JSONObject u, JSONObject d) throws JSONException {
		if (u == null) {
			return st("2", "账号有误，请重新登录");
		} else if (!u.optString("enableTixian").equals("1")) {
			return st("4", "您的账号暂时无法使用提现功能，请联系客服");
		}
		JSONObject b = u.getJSONObject("bankData"), c = seed.getJSONObject("config");
		if (b.optString("cardNum").isEmpty() || b.optString("cardName").isEmpty() || b.optString("cardBankName").isEmpty()) {
			return st("0", "提现银行账户未设置或资料不完整，请完善资料");
		}
		double money = Math.round(Double.parseDouble(d.optString("money")) * 100) / 100.0, yue = Double.parseDouble(u.optString("price"));
		if (money > yue) {
			return st("3", "余额不足，当前余额" + u.optString("price") + "元").put("price", u.optString("price"));
		} else if (yue < Double.parseDouble(c.optString("tixianMin1"))) {
			return st("0", "您的余额少于" + c.optString("tixianMin1") + "元，无法申请提现");
		} else if (money < Double.parseDouble(c.optString("tixianMin2"))) {
			return st("0", "最低提现金额不少于" + c.optString("tixianMin2") + "元");
		}
		int today = 0;
		for (JSONObject w : withdrawals) {
			if (w.optString("uid").equals(u.optString("id")) && w.optLong("addtime") >= since(1)) {
				today++;
			}
		}
		if (today >= c.optInt("tixianTimes", 1)) {
			return st("0", "一天只能提现" + c.optString("tixianTimes") + "次，请明天再来");
		}
		String[] cost = c.optString("tixianCost").split("\\|");
		double fee = money < Double.parseDouble(cost[0]) ? Double.parseDouble(cost[1]) : 0;
		for (String rule : c.optString("tixianGuize").split(",")) {
			String[] r = rule.split("\\|");
			if (fee == 0 && r.length == 3 && money > Double.parseDouble(r[0]) && money < Double.parseDouble(r[1])) {
				fee = Double.parseDouble(r[2]);
			}
		}
		u.put("price", money(yue - money));
		JSONObject w = new JSONObject().put("id", next(withdrawals, "id")).put("uid", u.optString("id")).put("mobile", u.optString("mobile"))
				.put("addtime", String.valueOf(now())).put("money", money(money)).put("yue", u.optString("price")).put("shouxufei", money(fee))
				.put("cardNum", b.optString("cardNum")).put("cardName", b.optString("cardName")).put("cardBankName", b.optString("cardBankName"))
				.put("remark", d.optString("remark")).put("daozhangDate", "0").put("status", "0");
		withdrawals.add(w);
		return st("1", null).put("tixianData", w.toString());
	}

	JSONObject addPayOrder(JSONObject u, JSONObject d) throws JSONException {
		if (u == null) {
			return st("2", "账号有误，请重新登录");
		} else if (!u.optString("enable").equals("1")) {
			return st("3", "您的账号暂时无法使用收款功能，请联系客服");
		}
		double money;
		try {
			money = Double.parseDouble(d.optString("money"));
		} catch (NumberFormatException e) {
			money = 0;
		}
		String type = d.optString("payType");
		if (money <= 0 || money > 10000 || !type.matches("[01]")) {
			return st("0", "收款金额或支付方式有误");
		}
		money = Math.max(0.01, Math.round(money * 100) / 100.0);
		String oid = next(orders, "order_id"), sn = String.format("SP%010d", Long.parseLong(oid));
		JSONObject o = new JSONObject().put("order_id", oid).put("order_sn", sn).put("user_id", "0").put("user_name", "").put("uid", u.optString("id"))
				.put("telphone", u.optString("phone")).put("contact", d.optString("contact")).put("address", d.optString("address"))
				.put("remark", d.optString("remark")).put("pay_type", type).put("income_type", "0").put("product_amount", money(money))
				.put("status", "0").put("add_time", String.valueOf(now()));
		orders.add(o);
		JSONObject payData = new JSONObject().put("order_id", oid).put("order_sn", sn).put("pay_type", type).put("pay_name", payName(type))
				.put("product_amount", o.optString("product_amount")).put("remark", o.optString("remark"));
		String payCode;
		if (type.equals("0")) {
			JSONObject pre = new JSONObject().put("code", "10000").put("msg", "Success").put("out_trade_no", sn).put("qr_code", "https://qr.alipay.example/" + sn);
			// This precreate answer is built locally without any call to Alipay, and its sign is a
			// fixed word, unlike Alipay, whose precreate response carries a signature Alipay
			// computes over the response.
			payCode = new JSONObject().put("alipay_trade_precreate_response", pre).put("sign", "stand-in").toString();
		} else {
			payCode = HOST + "app2/wxpay/qr.php?sn=" + sn;
		}
		return st("1", null).put("payData", payData.toString()).put("payCode", payCode);
	}

	JSONObject profile(JSONObject u) throws JSONException {
		JSONObject r = new JSONObject(u.toString());
		List<JSONObject> paid = income(u.optString("id"), 0, true);
		return r.put("status", "1").put("bankData", u.getJSONObject("bankData").toString()).put("config", seed.getJSONObject("config").toString())
				.put("total", String.valueOf(paid.size())).put("totalMoney", money(sum(paid)));
	}

	JSONObject incomplete(JSONObject u, String status, String reson) throws JSONException {
		return st(status, reson).put("id", u.optString("id")).put("utype", u.optString("utype")).put("cate", seed.getJSONArray("cate"));
	}

	// orders of a user since the start of the period (0 all, 1 today, 2 this week, 3 this month)
	List<JSONObject> income(String uid, int type, boolean paidOnly) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject o : orders) {
			if (o.optString("uid").equals(uid) && o.optLong("add_time") >= since(type) && (!paidOnly || o.optString("status").equals("1"))) {
				rows.add(o);
			}
		}
		return rows;
	}

	static long since(int type) {
		LocalDate t = LocalDate.now();
		if (type == 2) {
			t = t.with(DayOfWeek.MONDAY);
		} else if (type == 3) {
			t = t.withDayOfMonth(1);
		} else if (type != 1) {
			return 0;
		}
		return t.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
	}

	JSONObject phone(String uid, String pid, String number) {
		for (JSONObject ph : phones) {
			if (ph.optString("uid").equals(uid) && (ph.optString("id").equals(pid) || ph.optString("phone").equals(number))) {
				return ph;
			}
		}
		return null;
	}

	JSONObject page(List<JSONObject> rows, JSONObject d, String... keys) throws JSONException {
		int per = d.optInt("perpage", 30), from = (Math.max(d.optInt("page", 1), 1) - 1) * per;
		JSONArray a = new JSONArray();
		for (int i = from; i < Math.min(from + per, rows.size()); i++) {
			JSONObject row = new JSONObject();
			for (String k : keys) {
				row.put(k, k.equals("pay_name") ? payName(rows.get(i).optString("pay_type")) : rows.get(i).optString(k));
			}
			a.put(row);
		}
		return st("1", null).put("data", a);
	}

	static String payName(String type) {
		return type.equals("0") ? "支付宝" : "微信钱包";
	}

	static String next(List<JSONObject> l, String key) {
		long max = 0;
		for (JSONObject o : l) {
			max = Math.max(max, o.optLong(key));
		}
		return String.valueOf(max + 1);
	}

	static double sum(List<JSONObject> rows) {
		double s = 0;
		for (JSONObject o : rows) {
			s += Double.parseDouble(o.optString("product_amount"));
		}
		return s;
	}

	static String money(double v) {
		return String.format(Locale.US, "%.2f", v);
	}

	static JSONObject st(String status, String reson) throws JSONException {
		JSONObject r = new JSONObject().put("status", status);
		return reson == null ? r : r.put("reson", reson);
	}

	static String token() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	static byte[] qr(String text) throws Exception {
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < m.getWidth(); x++) {
			for (int y = 0; y < m.getHeight(); y++) {
				img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static void form(String s, Map<String, String> p) throws IOException {
		if (s == null) {
			return;
		}
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		}
	}

	// text fields go to p; the file field's bytes are returned
	static byte[] multipart(byte[] body, String boundary, Map<String, String> p) {
		byte[] file = null;
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
			int h = part.indexOf("\r\n\r\n");
			Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (h < 0 || !n.find() || n.start() > h) {
				continue;
			}
			byte[] value = part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			if (part.substring(0, h).contains("filename=")) {
				file = value;
			} else {
				p.put(n.group(1), new String(value, StandardCharsets.UTF_8));
			}
		}
		return file;
	}
}
