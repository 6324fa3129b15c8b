package stubserver;

import com.google.gson.Gson;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import swin.com.iapp.AppConfig;
import swin.com.iapp.util.CryptoUtils;

/**
 * Part of the app server stand-in: membership (card keys: billing answers unpaid unless a test's
 * own call has registered the key), invites, withdrawals and phone binding. Every answer is
 * computed from the request and this server's state.
 */
public class UserEndpoints {

    public static final int INVITE_LIMIT = 5;
    public static final int INVITE_AWARD = 2;

    private final AppServer server;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> paidCardKeys = new HashSet<>();
    private final Set<String> members = new HashSet<>();
    private final Map<String, Integer> invites = new HashMap<>();
    private final Map<String, Integer> balances = new HashMap<>();
    private final Map<String, Integer> withdrawals = new HashMap<>();
    private final Map<String, Integer> withdrawnYuan = new HashMap<>();
    private final Map<String, String> lastWechat = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final Map<String, String> boundMobiles = new HashMap<>();

    UserEndpoints(AppServer server) {
        this.server = server;
        server.route("/user/v2/openVip", this::openVip);
        server.route("/user/v2/getInviteInfo", this::getInviteInfo);
        server.route("/user/v2/openActiveVip", this::openActiveVip);
        server.route("/user/v2/getWithDrawInfo", this::getWithDrawInfo);
        server.route("/user/v2/withDraw", this::withDraw);
        server.route("/bind/v2/sendCaptcha", this::sendCaptcha);
        server.route("/bind/v2/checkMobile", this::checkMobile);
        server.route("/bind/v2/bindMobile", this::bindMobile);
        server.route("/user/v2/checkUser", this::checkUser);
    }

    // ---- calls a test makes, as the shop, the invitees or the SMS gateway would ----

    public synchronized void registerPaidCardKey(String cardKey) {
        paidCardKeys.add(cardKey);
    }

    public synchronized void addMember(String deviceId) {
        members.add(deviceId);
    }

    public synchronized boolean isMember(String deviceId) {
        return members.contains(deviceId);
    }

    public synchronized void setInvites(String deviceId, int count) {
        invites.put(deviceId, count);
    }

    public synchronized void setBalance(String deviceId, int money) {
        balances.put(deviceId, money);
    }

    public synchronized int balance(String deviceId) {
        return balances.getOrDefault(deviceId, 0);
    }

    /** The code last sent to this mobile, as the SMS would show it. */
    public synchronized String captchaFor(String mobile) {
        return captchas.get(mobile);
    }

    public synchronized void bind(String deviceId, String mobile) {
        boundMobiles.put(deviceId, mobile);
    }

    // ---- endpoints ----

    private static String device(Map<String, Object> request) {
        Object id = request.get("deviceId");
        return id == null ? "" : id.toString();
    }

    private static String text(Map<String, Object> request, String field) {
        Object value = request.get(field);
        return value == null ? "" : value.toString().trim();
    }

    private Map<String, Object> membership(String deviceId, String message) {
        members.add(deviceId);
        Map<String, Object> vip = new HashMap<>();
        vip.put("isVip", true);
        vip.put("deviceId", deviceId);
        return AppServer.result("00000", message, CryptoUtils.encrypt(AppConfig.cryptoKey, new Gson().toJson(vip)));
    }

    private synchronized Object openVip(Map<String, Object> request) {
        String cardKey = text(request, "screatId");
        if (!paidCardKeys.remove(cardKey)) {
            return AppServer.result("00001", "卡密无效或未支付，请检查后重试", null);
        }
        return membership(device(request), "会员开通成功！绑定手机后可在其他设备恢复会员");
    }

    private static String inviteCode(String deviceId) {
        return String.format("%06X", deviceId.hashCode() & 0xFFFFFF);
    }

    private synchronized Object getInviteInfo(Map<String, Object> request) {
        String deviceId = device(request);
        if (!members.contains(deviceId)) {
            return AppServer.result("77777", "开通会员后才可以邀请好友", null);
        }
        int count = invites.getOrDefault(deviceId, 0);
        int money = count / INVITE_LIMIT * INVITE_AWARD;
        String code = inviteCode(deviceId);
        Map<String, Object> invite = new HashMap<>();
        invite.put("inviteCode", code);
        invite.put("inviteCount", count);
        invite.put("inviteMoney", money);
        invite.put("withDraw", Math.max(0, money - withdrawnYuan.getOrDefault(deviceId, 0)));
        invite.put("inviteLimit", INVITE_LIMIT);
        invite.put("inviteAward", INVITE_AWARD);
        invite.put("shareUrl", "快来和我一起用千变语音，填写邀请码" + code + "：" + server.baseUrl() + "/invite?code=" + code);
        return AppServer.result("00000", "获取成功", invite);
    }

    private synchronized Object openActiveVip(Map<String, Object> request) {
        String deviceId = device(request);
        int count = invites.getOrDefault(deviceId, 0);
        if (count < INVITE_LIMIT) {
            return AppServer.result("00001", "邀请满" + INVITE_LIMIT + "人才可以免费领取会员，当前" + count + "人", null);
        }
        return membership(deviceId, "免费会员领取成功！");
    }

    private synchronized Object getWithDrawInfo(Map<String, Object> request) {
        String deviceId = device(request);
        Map<String, Object> info = new HashMap<>();
        info.put("currentMoney", balances.getOrDefault(deviceId, 0));
        info.put("withDraw", withdrawals.getOrDefault(deviceId, 0));
        info.put("wechatNumber", lastWechat.get(deviceId));
        return AppServer.result("00000", "获取成功", info);
    }

    private synchronized Object withDraw(Map<String, Object> request) {
        String deviceId = device(request);
        int money = AppServer.number(request, "money");
        String wechat = text(request, "wechatNumber");
        int balance = balances.getOrDefault(deviceId, 0);
        if (money <= 0 || wechat.isEmpty()) {
            return AppServer.result("00001", "提现信息不完整", null);
        }
        if (money > balance) {
            return AppServer.result("00002", "余额不足，当前余额" + balance + "元", null);
        }
        balances.put(deviceId, balance - money);
        withdrawals.merge(deviceId, 1, Integer::sum);
        withdrawnYuan.merge(deviceId, money, Integer::sum);
        lastWechat.put(deviceId, wechat);
        return AppServer.result("00000", "提现" + money + "元申请已提交，将转入微信" + wechat, null);
    }

    private synchronized Object sendCaptcha(Map<String, Object> request) {
        String mobile = text(request, "mobile");
        if (!mobile.matches("1[3-9]\\d{9}")) {
            return AppServer.result("00001", "手机号码格式不正确", null);
        }
        captchas.put(mobile, String.format("%04d", random.nextInt(10000)));
        return AppServer.result("00000", "验证码已发送", null);
    }

    private synchronized Object checkMobile(Map<String, Object> request) {
        String mobile = boundMobiles.get(device(request));
        if (mobile == null) {
            return AppServer.result("00001", "当前设备未绑定手机号，绑定后可在其他设备恢复会员", null);
        }
        return AppServer.result("00000", "当前设备已绑定手机号" + mobile.substring(0, 3) + "****" + mobile.substring(7), null);
    }

    private synchronized Object bindMobile(Map<String, Object> request) {
        String mobile = text(request, "mobile");
        String code = captchas.get(mobile);
        if (code == null || !code.equals(text(request, "captchaCode"))) {
            return AppServer.result("00001", "验证码错误", null);
        }
        captchas.remove(mobile);
        String deviceId = device(request);
        boundMobiles.put(deviceId, mobile);
        // a mobile bound before on a member's device restores the membership here
        for (Map.Entry<String, String> entry : boundMobiles.entrySet()) {
            if (entry.getValue().equals(mobile) && members.contains(entry.getKey())) {
                members.add(deviceId);
            }
        }
        return AppServer.result("00000", "绑定成功！", null);
    }

    private synchronized Object checkUser(Map<String, Object> request) {
        String deviceId = device(request);
        boolean member = members.contains(deviceId);
        Map<String, Object> flags = new HashMap<>();
        flags.put("isVip", member);
        flags.put("userFlag", member ? "1" : "0");
        flags.put("inviteFlag", member ? "1" : "0");
        flags.put("taobaoFlag", "0");
        flags.put("yingshiFlag", "0");
        flags.put("kefuQQ", "800000001");
        flags.put("qqGroup", "600000001");
        flags.put("mainShareUrl", server.baseUrl() + "/share?code=" + inviteCode(deviceId));
        flags.put("qbFromartUrl", server.baseUrl() + "/helpme/help.html");
        flags.put("freeTimes", member ? 0 : 3);
        flags.put("floatingToast", "1");
        flags.put("wechatOld", "0");
        return AppServer.result("00000", "ok", CryptoUtils.encrypt(AppConfig.cryptoKey, new Gson().toJson(flags)));
    }
}
