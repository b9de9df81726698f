/*
 * Sends JSON requests to SGameSdkBridge the way the game scripts would and collects every answer
 * per request id. Between requests the main looper runs, so posted work and callbacks finish. Each
 * test starts from a consented, fully created game activity whose startup registers the channel
 * provider, starts its init and installs its QuickSDK notifiers. Tests change what the channel
 * answers by wrapping those notifiers. Events the channel starts itself are read from Unity-tagged
 * log lines.
 */
package com.welvinor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.quicksdk.QuickSDK;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.unity3d.player.UnityPlayer;
import com.welvinor.sdk.providers.SGameQuickSdkProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The game scripts' requests, through SGameSdkBridge to the channel provider that it registers by
 * itself, with the Activity that SGameUnityActivity hands over, over the channel SDK stand-in.
 * The game activity is never destroyed here: the channel provider's onDestroy ends the process.
 */
@RunWith(RobolectricTestRunner.class)
public class SGameSdkBridgeTest {
    /**
     * Holds a list per id rather than one value, so only can fail when a request is answered
     * twice.
     */
    private final Map<String, List<JSONObject>> results = new HashMap<>();
    private final SGameSdkCallback callback = new SGameSdkCallback() {
        @Override
        public void onResult(String requestId, String resultJson) {
            try {
                results.computeIfAbsent(requestId, k -> new ArrayList<>()).add(new JSONObject(resultJson));
            } catch (JSONException e) {
                throw new AssertionError(resultJson, e);
            }
        }
    };
    private Activity game;
    /**
     * The provider's own notifiers, kept so wrappers can forward to them and the After step can
     * put them back on the shared QuickSDK instance.
     */
    private LoginNotifier keptLogin;
    private PayNotifier keptPay;

    @Before
    public void setUp() {
        // Without stored consent, the game activity would finish and forward to PrivacyActivity
        // instead of starting the game.
        PrivacyConsent.setAccepted(RuntimeEnvironment.getApplication(), PrivacyConsent.CURRENT_POLICY_VERSION);
        game = Robolectric.buildActivity(SGameUnityActivity.class).setup().get();
        // Runs what startup posted to the main looper, so the tests begin after it and the
        // notifiers read next are the ones startup set.
        idle();
        keptLogin = QuickSDK.getInstance().getLoginNotifier();
        keptPay = QuickSDK.getInstance().getPayNotifier();
    }

    @After
    public void restoreChannel() {
        QuickSDK.getInstance().setLoginNotifier(keptLogin).setPayNotifier(keptPay);
    }

    @Test
    public void routesByNormalizedIdAndAnswersRoutingErrors() throws Exception {
        // " Channel " reaches the provider registered as channel, so ids are trimmed and compared
        // without case; THROWER below matches " Thrower " the same way.
        JSONObject info = call("1", "channel_info", "{\"provider_id\":\" Channel \"}");
        assertTrue(info.getBoolean("success"));
        JSONObject data = info.getJSONObject("data");
        assertTrue(data.has("channel_type") && data.has("parent_channel_type"));
        assertFalse(data.getBoolean("has_channel_dialog"));

        // A parse failure, an empty id and an unknown id are each answered with an error instead
        // of reaching a provider.
        assertTrue(call("2", "init", "{bad").getString("error").startsWith("payload JSON parse failed"));
        assertEquals("provider_id is empty", call("3", "init", "{}").getString("error"));
        assertEquals("provider not registered: nope", call("4", "init", "{\"provider_id\":\"nope\"}").getString("error"));

        SGameSdkBridge.registerProvider(new SGameSdkProvider() {
            @Override
            public String providerId() {
                return " Thrower ";
            }

            @Override
            public void request(Activity activity, String requestId, String action, JSONObject params,
                    SGameSdkCallback callback) {
                throw new IllegalStateException("boom");
            }
        });
        JSONObject thrown = call("5", "pay", "{\"provider_id\":\"THROWER\"}");
        assertEquals("boom", thrown.getString("error"));
        assertEquals(0, thrown.getJSONObject("data").length());

        SGameSdkBridge.setActivity(null);
        UnityPlayer.currentActivity = null;
        // With both the bridge's Activity and UnityPlayer.currentActivity cleared, there is
        // nothing to hand a provider, so the request fails.
        JSONObject noActivity = call("6", "init", channel(""));
        assertFalse(noActivity.getBoolean("success"));
        assertEquals("current Activity is null", noActivity.getString("error"));
        SGameSdkBridge.setActivity(game);
    }

    @Test
    public void initQueuesRequestsAndLoginWaitsForIt() throws Exception {
        // A fresh provider under the same id as the one from startup, so these requests reach a
        // provider whose init has not run yet.
        SGameSdkBridge.registerProvider(new SGameQuickSdkProvider());
        // All four are sent before the looper runs, so the second init and both logins arrive
        // while the first init is still pending.
        send("1", "init", channel(""));
        send("2", "init", channel(""));
        send("3", "login", channel(""));
        send("4", "login", channel(""));
        idle();

        assertTrue(only("1").getJSONObject("data").has("channel_type"));
        assertTrue(only("2").getBoolean("success"));
        JSONObject login = only("3");
        assertTrue(login.getBoolean("success"));
        for (String key : new String[]{"uid", "token", "username", "channel_type"}) {
            assertTrue(key, login.getJSONObject("data").getString(key).length() > 0);
        }
        // Both logins waited for init. The first then ran, and the second was refused because a
        // login was still in progress.
        assertEquals("QuickSDK 登录正在进行中", only("4").getString("error"));
    }

    @Test
    public void initWithoutProductKeyFails() throws Exception {
        SGameSdkBridge.registerProvider(new SGameQuickSdkProvider());
        // Removes the product key from the manifest meta-data that the provider checks at init;
        // the error message covers code and key alike.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                .applicationInfo.metaData.remove("sgame.quick_product_key");

        JSONObject init = call("1", "init", channel(""));
        assertFalse(init.getBoolean("success"));
        assertEquals("QuickSDK product_code/product_key is empty", init.getString("error"));
    }

    @Test
    public void beforeInitRoleAndExitAreRefusedAndLogoutAnswers() throws Exception {
        SGameSdkBridge.registerProvider(new SGameQuickSdkProvider());
        // Against the uninitialised provider, role reports and exit are refused with errors, while
        // logout still succeeds.
        assertEquals("QuickSDK 未初始化，无法上报角色", call("1", "report_role", channel("")).getString("error"));
        assertEquals("QuickSDK 未初始化，无法退出", call("2", "exit", channel("")).getString("error"));
        assertTrue(call("3", "logout", channel("")).getBoolean("success"));
        assertFalse(game.isFinishing());
    }

    @Test
    public void loginRefusesSecondWhileWaitingAndAnswersCancelAndFailure() throws Exception {
        send("1", "login", channel(""));
        send("2", "login", channel(""));
        idle();
        // The provider from startup is already initialised, so the first login is answered with
        // the channel's account, whose uid here starts with guest.
        assertTrue(only("1").getJSONObject("data").getString("uid").startsWith("guest"));
        assertEquals("QuickSDK 登录正在进行中", only("2").getString("error"));

        channelAnswersLogin(true);
        // The channel's cancel becomes an error answer; a failure passes the channel's own message
        // through.
        assertEquals("用户取消登录", call("3", "login", channel("")).getString("error"));
        channelAnswersLogin(false);
        assertEquals("账号已冻结", call("4", "login", channel("")).getString("error"));
    }

    @Test
    public void logoutAnswersAndChannelLogoutSendsForceExit() throws Exception {
        assertTrue(call("1", "logout", channel("")).getBoolean("success"));
        // A logout the game asks for is answered only through its callback; nothing is pushed to
        // Unity.
        assertTrue(unityMessages().isEmpty());

        // Firing the provider's logout notifier plays a logout started by the channel, which the
        // game hears as a force_exit_to_login event.
        QuickSDK.getInstance().getLogoutNotifier().onSuccess();
        idle();
        JSONObject event = unityEvent();
        assertEquals("force_exit_to_login", event.getString("event"));
        assertEquals(0, event.getJSONObject("data").getInt("code"));
    }

    @Test
    public void channelSwitchAccountSendsNewAccount() throws Exception {
        UserInfo user = new UserInfo();
        user.setUID("u-2");
        user.setToken("t-2");
        QuickSDK.getInstance().getSwitchAccountNotifier().onSuccess(user);
        idle();
        JSONObject event = unityEvent();
        assertEquals("switch_account", event.getString("event"));
        assertEquals("u-2", event.getJSONObject("data").getString("uid"));
        // No username was set on the user, and the event carries an empty string for it.
        assertEquals("", event.getJSONObject("data").getString("username"));
    }

    @Test
    public void reportRoleHandsPayloadRoleWithDefaults() throws Exception {
        // server_id arrives padded with spaces; server_name and the role id are left out.
        assertTrue(call("1", "report_role",
                channel(",\"server_id\":\" 7 \",\"role_name\":\"阿青\",\"create_role\":true")).getBoolean("success"));
        String log = lastLog("QuickSDK");
        assertTrue(log, log.contains("createRole=true"));
        // The trailing comma shows the value ends there: " 7 " was trimmed to 7.
        assertTrue(log, log.contains("ServerID=7,") && log.contains("GameRoleName=阿青,"));
        // Fields the payload leaves out get defaults: the server name default and the role id 0.
        assertTrue(log, log.contains("ServerName=default,") && log.contains("GameRoleID=0,"));
    }

    @Test
    public void payChecksOrderAndAnswersStandInUnpaid() throws Exception {
        String missingOrder = call("1", "pay", channel(",\"amount_cent\":648")).getString("error");
        assertEquals("QuickSDK 支付参数不完整", missingOrder);
        // A missing order id and a zero amount both fail the same parameter check.
        assertEquals(missingOrder, call("2", "pay", channel(",\"order_id\":\"A1\",\"amount_cent\":0")).getString("error"));
        // No pay log line means these requests never reached QuickSDK's Payment.
        assertTrue(ShadowLog.getLogsForTag("QuickSDK").stream().noneMatch(log -> log.msg.startsWith("pay")));

        JSONObject pay = call("3", "pay", channel(",\"order_id\":\"A1\",\"amount_cent\":648,\"count\":0"));
        // Defaults and conversions in one line: goods id 0 and name 钻石 when absent, count 0 raised
        // to 1, and 648 cents sent as 6.48.
        assertTrue(lastLog("QuickSDK").contains("pay order=A1 goods=0/钻石 count=1 amount=6.48"));
        assertEquals("支付已取消", pay.getString("error"));
        assertEquals("A1", pay.getJSONObject("data").getString("order_id"));
        // Payment in this build answers every pay with onCancel, which comes back as a cancelled
        // error that keeps the order id.
        assertTrue(pay.getJSONObject("data").getBoolean("cancelled"));
    }

    @Test
    public void payAnswersFollowTheChannel() throws Exception {
        String order = channel(",\"order_id\":\"B7\",\"amount_cent\":100");
        channelAnswersPay("paid");
        JSONObject paid = call("1", "pay", order);
        assertTrue(paid.getBoolean("success"));
        assertEquals("sdk-B7", paid.getJSONObject("data").getString("sdk_order_id"));

        channelAnswersPay("Pay Failed(Canceled)");
        // That exact failure message counts as a cancel.
        assertTrue(call("2", "pay", order).getJSONObject("data").getBoolean("cancelled"));

        channelAnswersPay("渠道维护中");
        JSONObject pending = call("3", "pay", order);
        assertEquals("渠道维护中", pending.getString("error"));
        // Any other failure keeps its message and is marked pending rather than cancelled.
        assertTrue(pending.getJSONObject("data").getBoolean("pending"));

        channelAnswersPay(null);
        call("4", "pay", channel(",\"order_id\":\"OLD\",\"amount_cent\":100"));
        // With no channel answer, request 4 stays open and call returns null.
        assertFalse(results.containsKey("4"));
        send("5", "pay", order);
        idle();
        assertEquals("OLD", only("4").getJSONObject("data").getString("order_id"));
        // The new pay closed the waiting one as cancelled and answered 4 with its own order id.
        assertTrue(only("4").getJSONObject("data").getBoolean("cancelled"));

        // The late success for the already closed order OLD must not answer the open request 5;
        // only the success naming B7 does.
        keptPay.onSuccess("sdk-OLD", "OLD", "");
        idle();
        assertFalse(results.containsKey("5"));
        keptPay.onSuccess("sdk-B7", "B7", "");
        idle();
        assertEquals("sdk-B7", only("5").getJSONObject("data").getString("sdk_order_id"));
    }

    @Test
    public void exitAnswersAndFinishesGame() throws Exception {
        assertTrue(call("1", "exit", channel("")).getBoolean("success"));
        assertTrue(game.isFinishing());
    }

    /** The channel answers the next login with a cancel, or with a failure. */
    private void channelAnswersLogin(final boolean cancel) {
        // Only onSuccess is redirected: the channel's normal login reaches onSuccess, and the
        // wrapper turns it into a cancel or a failure for the provider's notifier.
        final LoginNotifier kept = keptLogin;
        QuickSDK.getInstance().setLoginNotifier(new LoginNotifier() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                if (cancel) {
                    kept.onCancel();
                } else {
                    kept.onFailed("账号已冻结", "");
                }
            }

            @Override
            public void onCancel() {
                kept.onCancel();
            }

            @Override
            public void onFailed(String message, String trace) {
                kept.onFailed(message, trace);
            }
        });
    }

    /** The channel answers the stand-in's unpaid pay as paid, with a failure message, or not at all (null). */
    private void channelAnswersPay(final String answer) {
        // Only onCancel is changed, because Payment in this build always answers with onCancel;
        // success and failure pass straight through.
        final PayNotifier kept = keptPay;
        QuickSDK.getInstance().setPayNotifier(new PayNotifier() {
            @Override
            public void onSuccess(String sdkOrderId, String cpOrderId, String extra) {
                kept.onSuccess(sdkOrderId, cpOrderId, extra);
            }

            @Override
            public void onCancel(String cpOrderId) {
                if ("paid".equals(answer)) {
                    kept.onSuccess("sdk-" + cpOrderId, cpOrderId, "");
                } else if (answer != null) {
                    // A non-null answer other than paid becomes the failure message.
                    kept.onFailed(cpOrderId, answer, "trace");
                }
            }

            @Override
            public void onFailed(String cpOrderId, String message, String trace) {
                kept.onFailed(cpOrderId, message, trace);
            }
        });
    }

    private static String channel(String more) {
        // more is spliced in before the closing brace, so it must be empty or start with a comma.
        return "{\"provider_id\":\"channel\"" + more + "}";
    }

    private void send(String requestId, String action, String payload) {
        SGameSdkBridge.request(requestId, action, payload, callback);
    }

    private JSONObject call(String requestId, String action, String payload) {
        send(requestId, action, payload);
        idle();
        return results.containsKey(requestId) ? only(requestId) : null;
    }

    private JSONObject only(String requestId) {
        List<JSONObject> answers = results.get(requestId);
        // Exactly one answer is required, so a duplicate answer fails here.
        assertEquals(requestId + " answered once", 1, answers.size());
        return answers.get(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<ShadowLog.LogItem> unityMessages() {
        return ShadowLog.getLogsForTag("Unity");
    }

    private static JSONObject unityEvent() throws JSONException {
        String msg = unityMessages().get(unityMessages().size() - 1).msg;
        String prefix = "SGameSdkBridgeReceiver.OnSdkEvent: ";
        assertTrue(msg, msg.startsWith(prefix));
        return new JSONObject(msg.substring(prefix.length()));
    }

    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.get(logs.size() - 1).msg;
    }
}
