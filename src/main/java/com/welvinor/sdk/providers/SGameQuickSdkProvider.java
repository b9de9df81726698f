/*
 * Connects game requests to QuickSDK and reports each outcome through SGameSdkBridge. request
 * posts every action to the main thread, where handleOnMainThread dispatches it. The SDK answers
 * asynchronously through the notifiers set in registerNotifiers, which post back to the main
 * thread. The waiting init requests sit in a queue, and each waiting login, logout, pay or exit
 * sits in its own single pending slot until a notifier settles and clears it. Logout only does
 * real work once init has succeeded, and role report, pay and exit refuse to run before that,
 * while login queues itself behind init. Callbacks that match no waiting request become Unity
 * events (switch_account, force_exit_to_login), and the activity lifecycle methods forward to the
 * SDK, with onCreate also starting init.
 */
package com.welvinor.sdk.providers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.quicksdk.Extend;
import com.quicksdk.Payment;
import com.quicksdk.QuickSDK;
import com.quicksdk.Sdk;
import com.quicksdk.User;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;
import com.welvinor.sdk.SGameSdkBridge;
import com.welvinor.sdk.SGameSdkCallback;
import com.welvinor.sdk.SGameSdkProvider;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * SGame 渠道 Provider：在主线程驱动 QuickSDK 的生命周期与 Init/Login/Logout/Pay/Exit 回调。
 */
public final class SGameQuickSdkProvider implements SGameSdkProvider {

    private static final String TAG = "SGameQuickSdk";
    /**
     * request() and every notifier post their work here, so the init state, pending slots and
     * queue are read and written on the main thread without locks.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    // AndroidManifest 中 QuickSDK 产品参数的 meta-data 键。
    private static final String META_PRODUCT_CODE = "sgame.quick_product_code";
    /**
     * Both meta-data values are read again on each startInit attempt, and if either is missing or
     * blank, init fails before the SDK is called.
     */
    private static final String META_PRODUCT_KEY = "sgame.quick_product_key";

    /** 超过该时长仍无 login 结果视为回调丢失，下次 login 前自动结清（避免永久阻塞）。 */
    private static final long LOGIN_STALE_MS = 90_000L;

    /**
     * Moves IDLE to RUNNING in startInit, then to SUCCESS in succeedInit or FAILED in failInit.
     * FAILED is not final: a later init, login or onCreate starts init again.
     */
    private int initState = INIT_IDLE;
    /**
     * Message of the last failed init, passed to every request drained by failInit, and reset to
     * empty when a new attempt starts or init succeeds.
     */
    private String initError = "";
    /**
     * Callers waiting for the current init attempt, plain init requests and login wrappers alike;
     * succeedInit or failInit answers and empties it.
     */
    private final List<PendingRequest> pendingInitRequests = new ArrayList<>();
    /**
     * Each slot holds at most one waiting request of its kind; the finish/fail methods clear the
     * slot before replying so a duplicate SDK callback finds it null and does nothing.
     */
    private PendingRequest pendingLogin;
    private PendingRequest pendingLogout;
    private PendingRequest pendingPay;
    private PendingRequest pendingExit;
    /** 最近一次可用的 Activity，供未传入 Activity 的请求使用。 */
    private Activity currentActivity;

    /** 保证 QuickSDK 的各类回调只注册一次。 */
    private boolean notifiersRegistered;

    @Override
    public String providerId() {
        return "channel";
    }

    @Override
    public void request(final Activity activity, final String requestId, final String action,
            final JSONObject payload, final SGameSdkCallback callback) {
        // 渠道回调会改 pending 引用；串行主线程可避免跨线程读脏数据。
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                // A throw from the dispatch, including one from the SDK, is turned into a failed
                // reply carrying the exception message instead of leaving the caller unanswered.
                try {
                    handleOnMainThread(activity, requestId, action, payload, callback);
                } catch (Throwable e) {
                    Log.e(TAG, "request failed: " + action, e);
                    SGameSdkBridge.send(callback, requestId, false, e.getMessage(), null);
                }
            }
        });
    }

    private void handleOnMainThread(Activity activity, String requestId, String action,
            JSONObject payload, SGameSdkCallback callback) {
        // Only a non-null Activity replaces the remembered one, so a request without an Activity
        // keeps the last one given by a request or lifecycle call.
        if (activity != null) {
            currentActivity = activity;
        }
        if ("init".equals(action)) {
            requestInit(activity, requestId, callback);
        } else if ("login".equals(action)) {
            requestLogin(activity, requestId, callback);
        } else if ("logout".equals(action)) {
            requestLogout(activity, requestId, callback);
        } else if ("report_role".equals(action)) {
            requestReportRole(activity, requestId, payload, callback);
        } else if ("pay".equals(action)) {
            requestPay(activity, requestId, payload, callback);
        } else if ("exit".equals(action)) {
            requestExit(activity, requestId, callback);
        } else if ("channel_info".equals(action)) {
            // Channel info needs no init; if the SDK throws while reading it, buildChannelInfo
            // returns whatever fields it had managed to set, possibly none.
            SGameSdkBridge.send(callback, requestId, true, "", buildChannelInfo());
        } else {
            // Any other action string, including null, gets a failed reply naming the action.
            SGameSdkBridge.send(callback, requestId, false,
                    "QuickSDK action not supported: " + action, null);
        }
    }

    /**
     * Declared after first use but static, so the field initializer above already sees INIT_IDLE.
     */
    private static final int INIT_IDLE = 0;
    private static final int INIT_RUNNING = 1;
    private static final int INIT_SUCCESS = 2;
    private static final int INIT_FAILED = 3;

    private void requestInit(Activity activity, String requestId, SGameSdkCallback callback) {
        // Once init has succeeded, repeat init calls answer immediately with fresh channel info
        // and never re-run the SDK init.
        if (initState == INIT_SUCCESS) {
            SGameSdkBridge.send(callback, requestId, true, "", buildChannelInfo());
            return;
        }
        // Queued before startInit so that a synchronous failure inside startInit (no Activity,
        // empty product keys, init throwing) drains and answers this request too.
        pendingInitRequests.add(new PendingRequest(requestId, callback));
        // While an attempt is running, later callers only join the queue; three init calls during
        // one attempt all get the same single result.
        if (initState == INIT_RUNNING) {
            return;
        }
        startInit(activity == null ? currentActivity : activity);
    }

    private void startInit(Activity activity) {
        // Failing here still marks init FAILED and answers every queued request, so callers never
        // wait on an init that was never started.
        if (activity == null) {
            failInit("QuickSDK init 缺少 Activity");
            return;
        }
        final String productCode = readManifestMetaString(activity, META_PRODUCT_CODE);
        final String productKey = readManifestMetaString(activity, META_PRODUCT_KEY);
        if (productCode.length() == 0 || productKey.length() == 0) {
            failInit("QuickSDK product_code/product_key is empty");
            return;
        }

        // RUNNING is set before the SDK call so requests that arrive before the init notifier
        // fires join the queue instead of starting a second init.
        initState = INIT_RUNNING;
        initError = "";
        // Notifiers must be in place before init, since the init result only arrives through the
        // InitNotifier.
        registerNotifiers();

        try {
            // Success or failure is reported later through the InitNotifier; only a synchronous
            // throw is handled here.
            Sdk.getInstance().init(activity, productCode, productKey);
        } catch (Throwable e) {
            Log.e(TAG, "QuickSDK init 调用失败", e);
            failInit(e.getMessage());
        }
    }

    private void registerNotifiers() {
        if (notifiersRegistered) {
            return;
        }
        // The flag is set before the setters run, so even if one of them throws, a later init
        // attempt does not register again.
        notifiersRegistered = true;

        // The SDK setters return the QuickSDK instance, so all notifiers are chained on it; false
        // is passed for landscape.
        QuickSDK.getInstance().setIsLandScape(false);
        QuickSDK.getInstance()
                .setInitNotifier(new InitNotifier() {
                    @Override
                    public void onSuccess() {
                        // SDK callbacks may arrive off the main thread, so each one re-posts its
                        // work to MAIN_HANDLER to keep state changes on a single thread.
                        MAIN_HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                succeedInit();
                            }
                        });
                    }

                    @Override
                    public void onFailed(final String message, final String trace) {
                        Log.w(TAG, "QuickSDK init failed: " + message + ", trace=" + trace);
                        MAIN_HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                failInit(message);
                            }
                        });
                    }
                })
                .setLoginNotifier(new LoginNotifier() {
                    @Override
                    public void onSuccess(final UserInfo userInfo) {
                        MAIN_HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                finishLogin(userInfo);
                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                        MAIN_HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                // Cancellation settles the waiting login as a failure with its own
                                // message, the same path as an SDK error.
                                failLogin("用户取消登录");
                            }
                        });
                    }

                    @Override
                    public void onFailed(final String message, final String trace) {
                        Log.w(TAG, "QuickSDK login failed: " + message + ", trace=" + trace);
                        MAIN_HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                failLogin(message);
                            }
                        });
                    }
                })
                .setLogoutNotifier(new LogoutNotifier() {
                    @Override
                    public void onSuccess() {
                        MAIN_HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                finishLogout(true, "");
                            }
                        });
                    }

                    @Override
                    public void onFailed(final String message, final String trace) {
                        Log.w(TAG, "QuickSDK logout failed: " + message + ", trace=" + trace);
                        MAIN_HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                finishLogout(false, message);
                            }
                        });
                    }
                })
                .setSwitchAccountNotifier(new SwitchAccountNotifier() {
                    @Override
                    public void onSuccess(final UserInfo userInfo) {
                        MAIN_HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                // Switch-account success never touches pendingLogin; it is pushed
                                // to Unity as an event instead of answering a request.
                                notifySwitchAccount(userInfo);
                            }
                        });
                    }

                    @Override
                    public void onFailed(final String message, final String trace) {
                        // A failed switch is only logged: no event is sent and no pending request
                        // changes.
                        Log.w(TAG, "QuickSDK switch account failed: " + message + ", trace=" + trace);
                    }

                    @Override
                    public void onCancel() {
                        // 用户取消切号：不做处理。
                    }
                })
                .setPayNotifier(new PayNotifier() {
                    @Override
                    public void onSuccess(final String sdkOrderId, final String cpOrderId, final String extra) {
                        MAIN_HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                finishPaySuccess(sdkOrderId, cpOrderId);
                            }
                        });
                    }

                    @Override
                    public void onCancel(final String cpOrderId) {
                        MAIN_HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                finishPayCancel(cpOrderId);
                            }
                        });
                    }

                    @Override
                    public void onFailed(final String cpOrderId, final String message, final String trace) {
                        Log.w(TAG, "QuickSDK pay failed: order=" + cpOrderId
                                + ", message=" + message + ", trace=" + trace);
                        MAIN_HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                // Failures that look like a user cancel, or that only echo the
                                // order id with no trace, settle as cancelled; any other failure
                                // settles as pending because the outcome is unknown.
                                if (isUserCancelPayMessage(message)
                                        || isOrderIdEchoPayFailure(cpOrderId, message, trace)) {
                                    // 用户取消，或渠道只回显订单号而没有失败原因时，按取消结清。
                                    finishPayCancel(cpOrderId);
                                    return;
                                }
                                finishPayPending(cpOrderId, message);
                            }
                        });
                    }
                })
                .setExitNotifier(new ExitNotifier() {
                    @Override
                    public void onSuccess() {
                        MAIN_HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                // Exit success both answers the waiting exit request and finishes
                                // the remembered Activity.
                                finishExitAndQuit();
                            }
                        });
                    }

                    @Override
                    public void onFailed(final String message, final String trace) {
                        Log.w(TAG, "QuickSDK exit failed: " + message + ", trace=" + trace);
                        MAIN_HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                finishExitFailed(message);
                            }
                        });
                    }
                });
    }

    /**
     * Channel info is rebuilt for each queued caller. Queued login wrappers see a success here and
     * post doLogin, so those logins start only after this loop has answered everyone.
     */
    private void succeedInit() {
        initState = INIT_SUCCESS;
        initError = "";
        List<PendingRequest> pending = drainPendingInitRequests();
        for (int i = 0; i < pending.size(); i++) {
            PendingRequest item = pending.get(i);
            SGameSdkBridge.send(item.callback, item.requestId, true, "", buildChannelInfo());
        }
    }

    private void failInit(String message) {
        initState = INIT_FAILED;
        // A null SDK message becomes an empty error string, which is passed as-is to every waiting
        // caller.
        initError = message == null ? "" : message;
        List<PendingRequest> pending = drainPendingInitRequests();
        for (int i = 0; i < pending.size(); i++) {
            PendingRequest item = pending.get(i);
            SGameSdkBridge.send(item.callback, item.requestId, false, initError, null);
        }
    }

    private List<PendingRequest> drainPendingInitRequests() {
        // The loop runs on a copy taken before clearing, so requests added to the queue while
        // callers are answered belong to the next attempt rather than being lost or answered
        // twice.
        ArrayList<PendingRequest> result = new ArrayList<>(pendingInitRequests);
        pendingInitRequests.clear();
        return result;
    }

    private void requestLogin(final Activity activity, final String requestId, final SGameSdkCallback callback) {
        // Only one login may wait at a time. A new login is refused unless the waiting one is
        // stale, in which case it is failed first to free the slot.
        if (pendingLogin != null) {
            // 旧 login 回调可能丢失；超过 LOGIN_STALE_MS 视为丢失，先结清再重登。
            if (!pendingLogin.olderThan(LOGIN_STALE_MS)) {
                SGameSdkBridge.send(callback, requestId, false, "QuickSDK 登录正在进行中", null);
                return;
            }
            Log.w(TAG, "QuickSDK 上次登录超时未回调，按失败结清后重新拉起登录");
            failLogin("QuickSDK 登录超时未回调");
        }
        // 未传 Activity 时使用最近的 currentActivity。
        final Activity target = activity != null ? activity : currentActivity;
        if (initState != INIT_SUCCESS) {
            // The wrapper waits for init. On a success result (JSON field success true) it posts
            // doLogin; on any other result it forwards the init failure to the caller as the login
            // reply.
            pendingInitRequests.add(new PendingRequest(requestId, new SGameSdkCallback() {
                @Override
                public void onResult(String rid, String resultJson) {
                    if (isSuccessResponse(resultJson)) {
                        MAIN_HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                doLogin(target, requestId, callback);
                            }
                        });
                    } else {
                        callback.onResult(rid, resultJson);
                    }
                }
            }));
            // If init is IDLE or FAILED, this login starts an attempt; if one is already running,
            // it just rides on that attempt.
            if (initState != INIT_RUNNING) {
                startInit(target);
            }
            return;
        }
        doLogin(target, requestId, callback);
    }

    private void doLogin(Activity activity, String requestId, SGameSdkCallback callback) {
        // A login with no Activity at all is refused here, after init, rather than when the
        // request arrived.
        if (activity == null) {
            SGameSdkBridge.send(callback, requestId, false, "QuickSDK login 缺少 Activity", null);
            return;
        }
        // 同一次 init 队列里的后一个 login 到这里时，前一个已在等待回调：拒绝后者。
        if (pendingLogin != null) {
            SGameSdkBridge.send(callback, requestId, false, "QuickSDK 登录正在进行中", null);
            return;
        }
        // 开始新 login 前先结清残留的 logout 请求。
        settleStaleLogout();
        // The slot is filled before calling the SDK so that a callback firing during the call, or
        // the catch below, finds the request to settle.
        pendingLogin = new PendingRequest(requestId, callback);
        try {
            User.getInstance().login(activity);
        } catch (Throwable e) {
            Log.e(TAG, "QuickSDK login 调用失败", e);
            failLogin(e.getMessage());
        }
    }

    private void settleStaleLogout() {
        // A leftover logout still in its slot is answered as success and cleared, so it cannot
        // swallow a later logout callback.
        PendingRequest stale = pendingLogout;
        if (stale == null) {
            return;
        }
        pendingLogout = null;
        SGameSdkBridge.send(stale.callback, stale.requestId, true, "", null);
    }

    private void finishLogin(UserInfo userInfo) {
        PendingRequest pending = pendingLogin;
        // Cleared first, so any outcome below frees the slot; a callback with nothing waiting,
        // such as one for a login already timed out, is dropped.
        pendingLogin = null;
        if (pending == null) {
            return;
        }
        // Missing or blank uid or token makes the login a failure even though the SDK reported
        // success; a blank username is sent as an empty string.
        if (userInfo == null || isEmpty(userInfo.getUID()) || isEmpty(userInfo.getToken())) {
            SGameSdkBridge.send(pending.callback, pending.requestId, false,
                    "QuickSDK 登录返回信息不完整", null);
            return;
        }
        try {
            // The reply carries the channel info fields plus uid, token and username in one
            // object.
            JSONObject data = buildChannelInfo();
            data.put("uid", userInfo.getUID());
            data.put("token", userInfo.getToken());
            data.put("username", userInfo.getUserName() == null ? "" : userInfo.getUserName());
            // Only the uid and token lengths are logged, never their values.
            Log.i(TAG, "QuickSDK login ok uidLen=" + userInfo.getUID().length()
                    + " tokenLen=" + userInfo.getToken().length()
                    + " channel_type=" + data.optInt("channel_type", 0)
                    + " parent_channel_type=" + data.optInt("parent_channel_type", 0));
            SGameSdkBridge.send(pending.callback, pending.requestId, true, "", data);
        } catch (Throwable e) {
            SGameSdkBridge.send(pending.callback, pending.requestId, false, e.getMessage(), null);
        }
    }

    private void failLogin(final String message) {
        PendingRequest pending = pendingLogin;
        pendingLogin = null;
        if (pending == null) {
            return;
        }
        SGameSdkBridge.send(pending.callback, pending.requestId, false,
                isEmpty(message) ? "QuickSDK 登录失败" : message, null);
    }

    /**
     * 渠道切号时向 Unity 推送 switch_account 事件，附带渠道信息与新账号的 uid/token/username。
     */
    private void notifySwitchAccount(final UserInfo userInfo) {
        // Blank fields are sent as empty strings; with no UserInfo, the event carries only the
        // channel info and reason.
        try {
            JSONObject data = buildChannelInfo();
            data.put("reason", "渠道请求切换账号");
            if (userInfo != null) {
                data.put("uid", userInfo.getUID() == null ? "" : userInfo.getUID());
                data.put("token", userInfo.getToken() == null ? "" : userInfo.getToken());
                data.put("username", userInfo.getUserName() == null ? "" : userInfo.getUserName());
            }
            SGameSdkBridge.sendUnityEvent("switch_account", data);
        } catch (Throwable e) {
            Log.e(TAG, "推送切号事件失败", e);
        }
    }

    private void requestLogout(Activity activity, String requestId, SGameSdkCallback callback) {
        // Without an Activity from the request or lifecycle, logout fails immediately.
        final Activity target = activity != null ? activity : currentActivity;
        if (target == null) {
            SGameSdkBridge.send(callback, requestId, false, "QuickSDK logout 缺少 Activity", null);
            return;
        }
        // Before a successful init the SDK has no session to end, so logout reports success
        // without calling it.
        if (initState != INIT_SUCCESS) {
            SGameSdkBridge.send(callback, requestId, true, "", null);
            return;
        }
        // The slot is set before either logout path, because both finish through finishLogout,
        // including the asynchronous one.
        pendingLogout = new PendingRequest(requestId, callback);
        // When the channel adapter is present, its authorization is cancelled first and the
        // QuickSDK logout runs from its completion listener; otherwise logout runs at once.
        if (beginHuaweiLogout(target)) {
            return;
        }
        continueQuickLogout(target);
    }

    private void continueQuickLogout(Activity activity) {
        try {
            // The result arrives through the LogoutNotifier; only a synchronous throw is settled
            // here as a failure.
            User.getInstance().logout(activity);
        } catch (Throwable e) {
            Log.e(TAG, "QuickSDK logout 调用失败", e);
            finishLogout(false, e.getMessage());
        }
    }

    /** 华为渠道：通过反射先取消授权，完成后再走 QuickSDK logout；不可用时返回 false。 */
    private boolean beginHuaweiLogout(final Activity activity) {
        try {
            // Everything runs by reflection, so channels without these classes simply get false
            // and the plain QuickSDK logout.
            Class<?> adapter = findHuaweiUserAdapter();
            if (adapter == null) {
                return false;
            }
            Object instance = adapter.getMethod("getInstance").invoke(null);

            // The adapter's activity field is overwritten with the current Activity, and its
            // service field is created and stored if still null, before authorization is
            // cancelled.
            Field activityField = adapter.getDeclaredField("activity");
            activityField.setAccessible(true);
            activityField.set(instance, activity);

            Field serviceField = adapter.getDeclaredField("service");
            serviceField.setAccessible(true);
            Object service = serviceField.get(instance);
            if (service == null) {
                service = createHuaweiAuthService(adapter, activity);
                serviceField.set(instance, service);
            }
            // cancelAuthorization returns a task object, and the listener built below is attached
            // to it.
            Object task = service.getClass().getMethod("cancelAuthorization").invoke(service);
            Class<?> listenerClass = Class.forName("com.huawei.hmf.tasks.OnCompleteListener");
            // A dynamic proxy implements the listener interface, so no compile-time dependency on
            // those classes is needed.
            Object listener = Proxy.newProxyInstance(
                    listenerClass.getClassLoader(),
                    new Class[]{listenerClass},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            // Object methods on the proxy also reach this handler and are answered
                            // by identity so the task can store and compare the listener.
                            if (method.getDeclaringClass() == Object.class) {
                                String methodName = method.getName();
                                if ("hashCode".equals(methodName)) {
                                    return System.identityHashCode(proxy);
                                }
                                if ("equals".equals(methodName)) {
                                    return proxy == args[0];
                                }
                                if ("toString".equals(methodName)) {
                                    return "HuaweiCancelAuthorizationListener";
                                }
                            }
                            // Any other method of the listener, such as one named onComplete,
                            // reaches here; the task outcome is not inspected, so logout follows
                            // cancellation whether or not it succeeded.
                            if ("onComplete".equals(method.getName())) {
                                MAIN_HANDLER.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // If the logout was already settled, for instance by a
                                        // login clearing it, the QuickSDK logout is skipped.
                                        if (pendingLogout == null) {
                                            return;
                                        }
                                        continueQuickLogout(activity);
                                    }
                                });
                            }
                            return null;
                        }
                    });
            task.getClass().getMethod("addOnCompleteListener", listenerClass)
                    .invoke(task, listener);
            Log.d(TAG, "华为切号：已取消授权，等待完成后再 logout");
            return true;
        } catch (Throwable e) {
            Log.w(TAG, "华为切号预处理未完成，改为直接 logout", e);
            return false;
        }
    }

    private static Class<?> findHuaweiUserAdapter() {
        // Tried in order; the first class that loads is used, and null means the channel has no
        // such adapter.
        String[] candidates = {
                "com.hundunjidianhuawei.apiadapter.huawei.UserAdapter",
                "com.quicksdk.apiadapter.huawei.UserAdapter",
        };
        for (int i = 0; i < candidates.length; i++) {
            try {
                return Class.forName(candidates[i]);
            } catch (ClassNotFoundException ignored) {
                // 尝试下一个候选包名；都找不到时返回 null。
            }
        }
        return null;
    }

    /** 按渠道 AppConfig 的 no_authentication 配置创建华为 AccountAuthService。 */
    private static Object createHuaweiAuthService(Class<?> adapterClass, Activity activity)
            throws Exception {
        String adapterName = adapterClass.getName();
        // The package prefix is taken from the adapter's class name up to ".apiadapter.".
        int marker = adapterName.indexOf(".apiadapter.");
        // Example: com.quicksdk.apiadapter.huawei.UserAdapter yields com.quicksdk, so
        // com.quicksdk.utility.AppConfig is read; a name without the marker also falls back to
        // com.quicksdk.
        String pkg = marker > 0 ? adapterName.substring(0, marker) : "com.quicksdk";
        String noAuthentication = "";
        try {
            Class<?> configClass = Class.forName(pkg + ".utility.AppConfig");
            Object config = configClass.getMethod("getInstance").invoke(null);
            Object raw = configClass.getMethod("getConfigValue", String.class)
                    .invoke(config, "no_authentication");
            if (raw != null) {
                noAuthentication = String.valueOf(raw);
            }
        } catch (ClassNotFoundException ignored) {
            // 渠道缺少 AppConfig 时按默认参数处理。
        }

        Class<?> helperClass = Class.forName(
                "com.huawei.hms.support.account.request.AccountAuthParamsHelper");
        Class<?> paramsClass = Class.forName(
                "com.huawei.hms.support.account.request.AccountAuthParams");
        Object helper;
        // The value "1" builds the parameters from an empty helper with only setId; any other
        // value, including a missing one, starts from the default game auth parameters.
        if ("1".equals(noAuthentication)) {
            Object baseHelper = helperClass.getConstructor().newInstance();
            helper = helperClass.getMethod("setId").invoke(baseHelper);
        } else {
            Object defaultParam = paramsClass.getField("DEFAULT_AUTH_REQUEST_PARAM_GAME").get(null);
            helper = helperClass.getConstructor(paramsClass).newInstance(defaultParam);
        }
        Object authParams = helperClass.getMethod("createParams").invoke(helper);
        Class<?> managerClass = Class.forName("com.huawei.hms.support.account.AccountAuthManager");
        // getService is static, so it is invoked with a null receiver and returns the service that
        // is then stored in the adapter.
        return managerClass.getMethod("getService", Activity.class, paramsClass)
                .invoke(null, activity, authParams);
    }

    private void finishLogout(boolean success, String errorMessage) {
        PendingRequest pending = pendingLogout;
        // Cleared before replying so a second callback for the same logout cannot answer twice.
        pendingLogout = null;
        if (pending != null) {
            SGameSdkBridge.send(pending.callback, pending.requestId, success,
                    success ? "" : (isEmpty(errorMessage) ? "QuickSDK 注销失败" : errorMessage), null);
            return;
        }
        // An unmatched failure is dropped; only an unmatched success is treated as the channel
        // ending the session.
        if (!success) {
            return;
        }
        // 回调无法关联主动注销时，视为渠道侧主动注销，通知 Unity 回到登录页。
        try {
            JSONObject data = new JSONObject();
            data.put("code", 0);
            data.put("reason", "渠道账号已注销");
            SGameSdkBridge.sendUnityEvent("force_exit_to_login", data);
        } catch (Throwable e) {
            Log.e(TAG, "推送注销事件失败", e);
        }
    }

    private void requestReportRole(Activity activity, String requestId, JSONObject payload,
            SGameSdkCallback callback) {
        // Role report needs an Activity and a successful init, and it is not queued behind init
        // the way login is.
        final Activity target = activity != null ? activity : currentActivity;
        if (target == null) {
            SGameSdkBridge.send(callback, requestId, false, "QuickSDK report_role 缺少 Activity", null);
            return;
        }
        if (initState != INIT_SUCCESS) {
            SGameSdkBridge.send(callback, requestId, false, "QuickSDK 未初始化，无法上报角色", null);
            return;
        }
        // create_role defaults to false when the payload is null or the key is absent.
        final boolean createRole = payload != null && payload.optBoolean("create_role", false);
        try {
            // Success is reported right after the SDK call returns, since this path has no
            // notifier to wait for.
            User.getInstance().setGameRoleInfo(target, buildGameRoleInfo(payload), createRole);
            SGameSdkBridge.send(callback, requestId, true, "", null);
        } catch (Throwable e) {
            Log.e(TAG, "QuickSDK 角色上报失败", e);
            SGameSdkBridge.send(callback, requestId, false, e.getMessage(), null);
        }
    }

    private GameRoleInfo buildGameRoleInfo(JSONObject payload) {
        // Every field falls back to a fixed default when its key is missing or blank, so a null
        // payload yields a role of defaults only.
        GameRoleInfo role = new GameRoleInfo();
        role.setServerID(optString(payload, "server_id", "1"));
        role.setServerName(optString(payload, "server_name", "default"));
        role.setGameRoleName(optString(payload, "role_name", "default"));
        role.setGameRoleID(optString(payload, "role_id", "0"));
        role.setGameUserLevel(optString(payload, "role_level", "1"));
        role.setVipLevel(optString(payload, "vip_level", "0"));
        role.setGameBalance(optString(payload, "role_balance", "0"));
        role.setPartyName(optString(payload, "party_name", "default"));
        role.setRoleCreateTime(optString(payload, "role_create_time", "0"));
        role.setPartyId(optString(payload, "party_id", "0"));
        role.setGameRoleGender(optString(payload, "role_gender", "default"));
        role.setGameRolePower(optString(payload, "role_power", "0"));
        role.setPartyRoleId(optString(payload, "party_role_id", "0"));
        role.setPartyRoleName(optString(payload, "party_role_name", "default"));
        role.setProfessionId(optString(payload, "profession_id", "0"));
        role.setProfession(optString(payload, "profession", "default"));
        role.setFriendlist(optString(payload, "friend_list", "default"));
        return role;
    }

    /**
     * Pay needs an Activity and a successful init. One pay waits at a time, and a newer request
     * replaces an unanswered one.
     */
    private void requestPay(Activity activity, String requestId, JSONObject payload, SGameSdkCallback callback) {
        final Activity target = activity != null ? activity : currentActivity;
        if (target == null) {
            SGameSdkBridge.send(callback, requestId, false, "QuickSDK pay 缺少 Activity", null);
            return;
        }
        if (initState != INIT_SUCCESS) {
            SGameSdkBridge.send(callback, requestId, false, "QuickSDK 未初始化，无法支付", null);
            return;
        }
        if (pendingPay != null) {
            Log.w(TAG, "QuickSDK 上次支付未回调，按取消结清后重新拉起: order=" + pendingPay.orderId);
            // The old pay is settled as cancelled with its own order id, so isOtherPayOrder lets
            // it through; this runs before the new payload is checked, so even an invalid new pay
            // clears the old one.
            finishPayCancel(pendingPay.orderId);
        }
        final String orderId = optString(payload, "order_id", "");
        final int amountCent = payload == null ? 0 : payload.optInt("amount_cent", 0);
        // A blank order id or an amount of zero or less fails before any order is built, and no
        // pay is left waiting.
        if (orderId.length() == 0 || amountCent <= 0) {
            SGameSdkBridge.send(callback, requestId, false, "QuickSDK 支付参数不完整", null);
            return;
        }

        OrderInfo order = new OrderInfo();
        order.setCpOrderID(orderId);
        order.setGoodsID(optString(payload, "product_id", "0"));
        order.setGoodsName(optString(payload, "product_name", "钻石"));
        // The description falls back to the product name, which in turn falls back to the default.
        order.setGoodsDesc(optString(payload, "product_desc", optString(payload, "product_name", "钻石")));
        // A count below one, such as 0 or -3, is raised to 1; a null payload gives 1.
        order.setCount(payload == null ? 1 : Math.max(1, payload.optInt("count", 1)));
        order.setQuantifier(optString(payload, "quantifier", "个"));
        order.setExtrasParams(optString(payload, "extra", ""));
        // The payload carries cents and the order carries units: amount_cent 648 gives 6.48 for
        // both amount and price.
        double amount = amountCent / 100.0d;
        order.setAmount(amount);
        order.setPrice(amount);

        // orderId is kept so that a later retry can report which order it settled as cancelled,
        // and so that a callback for another order does not settle this one.
        pendingPay = new PendingRequest(requestId, callback, orderId);
        try {
            // The role info is rebuilt from the same pay payload and sent with the order.
            Payment.getInstance().pay(target, order, buildGameRoleInfo(payload));
        } catch (Throwable e) {
            Log.e(TAG, "QuickSDK pay 调用失败", e);
            // A synchronous throw settles this pay at once as a plain failure, without the
            // cancelled or pending flags.
            finishPayFailed(orderId, e.getMessage());
        }
    }

    private void finishPayFailed(String orderId, String message) {
        PendingRequest pending = pendingPay;
        pendingPay = null;
        if (pending == null) {
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("order_id", orderId == null ? "" : orderId);
            SGameSdkBridge.send(pending.callback, pending.requestId, false,
                    isEmpty(message) ? "QuickSDK 支付调用失败" : message, data);
        } catch (Throwable e) {
            SGameSdkBridge.send(pending.callback, pending.requestId, false, e.getMessage(), null);
        }
    }

    private void finishPaySuccess(final String sdkOrderId, final String cpOrderId) {
        PendingRequest pending = pendingPay;
        // A callback naming a different order is ignored and leaves the slot intact; only a
        // matching or empty order id reaches the clear below.
        if (isOtherPayOrder(pending, cpOrderId)) {
            return;
        }
        pendingPay = null;
        if (pending == null) {
            return;
        }
        try {
            JSONObject data = new JSONObject();
            // The order id in the reply is the one from the callback, and the SDK order id is
            // passed along beside it.
            data.put("order_id", cpOrderId == null ? "" : cpOrderId);
            data.put("sdk_order_id", sdkOrderId == null ? "" : sdkOrderId);
            SGameSdkBridge.send(pending.callback, pending.requestId, true, "", data);
        } catch (Throwable e) {
            SGameSdkBridge.send(pending.callback, pending.requestId, false, e.getMessage(), null);
        }
    }

    private void finishPayCancel(final String cpOrderId) {
        PendingRequest pending = pendingPay;
        // Same order check as for success, so a late cancel for a replaced order cannot settle the
        // newer pay.
        if (isOtherPayOrder(pending, cpOrderId)) {
            return;
        }
        pendingPay = null;
        if (pending == null) {
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("order_id", cpOrderId == null ? "" : cpOrderId);
            data.put("cancelled", true);
            // Cancellation is a failed reply with cancelled true in its data, so callers can tell
            // it apart from an error.
            SGameSdkBridge.send(pending.callback, pending.requestId, false, "支付已取消", data);
        } catch (Throwable e) {
            SGameSdkBridge.send(pending.callback, pending.requestId, false, e.getMessage(), null);
        }
    }

    /**
     * Used for SDK failures not recognised as cancels: a failed reply with pending true, and the
     * SDK message or a default text.
     */
    private void finishPayPending(final String cpOrderId, final String message) {
        PendingRequest pending = pendingPay;
        if (isOtherPayOrder(pending, cpOrderId)) {
            return;
        }
        pendingPay = null;
        if (pending == null) {
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("order_id", cpOrderId == null ? "" : cpOrderId);
            data.put("pending", true);
            SGameSdkBridge.send(pending.callback, pending.requestId, false,
                    isEmpty(message) ? "支付未确认" : message, data);
        } catch (Throwable e) {
            SGameSdkBridge.send(pending.callback, pending.requestId, false, e.getMessage(), null);
        }
    }

    /**
     * A callback that names another order than the waiting pay, such as a late one for an order
     * that a newer pay replaced, leaves the waiting pay alone. An empty order id still settles it.
     */
    private static boolean isOtherPayOrder(PendingRequest pending, String cpOrderId) {
        // Example: waiting on order A, a callback for B returns true and is ignored; a callback
        // with a blank id or for A returns false; with no waiting pay it returns false.
        return pending != null && !isEmpty(cpOrderId) && !cpOrderId.equals(pending.orderId);
    }

    private static boolean isOrderIdEchoPayFailure(String orderId, String message, String trace) {
        // Example: order id A1, message A1 and a blank trace count as an echo; any non-blank trace
        // or a different message does not.
        return !isEmpty(orderId) && orderId.equals(message) && isEmpty(trace);
    }

    private static boolean isUserCancelPayMessage(String message) {
        if (isEmpty(message)) {
            return false;
        }
        // Trimmed and lower-cased once so the fixed markers below match regardless of case or
        // surrounding spaces.
        String normalized = message.trim().toLowerCase();
        if (normalized.contains("pay failed(canceled)")) {
            return true;
        }
        if ("pay failed(failed):pay failed".equals(normalized)) {
            return true;
        }
        // Both markers must appear in the same message for this case to count as a cancel.
        if (normalized.contains("errorcode=800010")
                && normalized.contains("resultcode is not result_ok")) {
            return true;
        }
        // The Chinese word for cancel is checked on the original text and the English word on the
        // lower-cased copy, so any message mentioning either is treated as a cancel.
        return message.contains("取消") || normalized.contains("cancel");
    }

    private void requestExit(Activity activity, String requestId, SGameSdkCallback callback) {
        final Activity target = activity != null ? activity : currentActivity;
        if (target == null) {
            SGameSdkBridge.send(callback, requestId, false, "QuickSDK exit 缺少 Activity", null);
            return;
        }
        if (initState != INIT_SUCCESS) {
            SGameSdkBridge.send(callback, requestId, false, "QuickSDK 未初始化，无法退出", null);
            return;
        }
        // An exit left unanswered, for example by a dialog closed with no callback, is failed with
        // a fixed message so the new exit can take the slot.
        if (pendingExit != null) {
            // 上次 exit 未回调：先按失败结清旧请求，再重新拉起退出。
            Log.w(TAG, "QuickSDK 上次退出未回调，结清后重新拉起退出");
            finishExitFailed("exit retry after dialog dismissed without callback");
        }
        // Set before calling the SDK so the exit notifier, which may call back at any time, finds
        // the request.
        pendingExit = new PendingRequest(requestId, callback);
        try {
            Sdk.getInstance().exit(target);
        } catch (Throwable e) {
            Log.e(TAG, "QuickSDK exit 调用失败", e);
            finishExitFailed(e.getMessage());
        }
    }

    private void finishExitAndQuit() {
        // The reply is sent before the Activity is finished, and the Activity is finished even if
        // no exit request was waiting.
        PendingRequest pending = pendingExit;
        pendingExit = null;
        if (pending != null) {
            SGameSdkBridge.send(pending.callback, pending.requestId, true, "", null);
        }
        Activity activity = currentActivity;
        if (activity != null) {
            activity.finish();
        }
    }

    private void finishExitFailed(String message) {
        PendingRequest pending = pendingExit;
        pendingExit = null;
        // Nothing waiting means nothing to report; the failure text is only logged by the
        // notifier.
        if (pending == null) {
            return;
        }
        SGameSdkBridge.send(pending.callback, pending.requestId, false,
                isEmpty(message) ? "QuickSDK 退出失败" : message, null);
    }

    public void onCreate(final Activity activity) {
        // Runs inline when already on the main thread, otherwise posts, so the SDK's onCreate and
        // the init check stay on the same thread as the rest of the state.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            handleOnCreate(activity);
            return;
        }
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                handleOnCreate(activity);
            }
        });
    }

    private void handleOnCreate(Activity activity) {
        currentActivity = activity;
        Sdk.getInstance().onCreate(activity);
        // 尚未初始化（或初始化失败）时立即启动 init。
        if (initState != INIT_SUCCESS && initState != INIT_RUNNING) {
            // No request is queued here, so a successful init started by onCreate only updates the
            // state, and a failed one leaves FAILED for the next init or login to retry.
            startInit(activity);
        }
    }

    /**
     * onStart, onRestart and onResume refresh the remembered Activity and forward to the SDK on
     * the calling thread without posting.
     */
    public void onStart(Activity activity) {
        currentActivity = activity;
        Sdk.getInstance().onStart(activity);
    }

    public void onRestart(Activity activity) {
        currentActivity = activity;
        Sdk.getInstance().onRestart(activity);
    }

    public void onResume(Activity activity) {
        currentActivity = activity;
        Sdk.getInstance().onResume(activity);
    }

    /**
     * Pause and stop only forward and keep the remembered Activity.
     */
    public void onPause(Activity activity) {
        Sdk.getInstance().onPause(activity);
    }

    public void onStop(Activity activity) {
        Sdk.getInstance().onStop(activity);
    }

    public void onDestroy(Activity activity) {
        try {
            // A failure in the SDK's onDestroy is logged so the process shutdown below still runs.
            Sdk.getInstance().onDestroy(activity);
        } catch (Throwable e) {
            Log.e(TAG, "QuickSDK onDestroy 失败", e);
        }
        // 结束整个进程。
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        // The SDK takes only the intent and does not receive the Activity passed here.
        Sdk.getInstance().onNewIntent(intent);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Sdk.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode,
            String[] permissions, int[] grantResults) {
        // The Activity argument is not passed on; the SDK receives only the request code and
        // results.
        Sdk.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 组装透出给 Unity 的渠道上下文：
     * <ul>
     *   <li>{@code channel_type} / {@code parent_channel_type}：渠道类型</li>
     *   <li>{@code has_channel_dialog}：渠道是否自带退出对话框</li>
     * </ul>
     */
    private JSONObject buildChannelInfo() {
        // Fields are added one by one inside one try, so a throw leaves the fields set before it
        // and drops the rest instead of failing the caller.
        JSONObject data = new JSONObject();
        try {
            data.put("channel_type", Extend.getInstance().getChannelType());
            data.put("parent_channel_type", Extend.getInstance().getParentChannelType());
            data.put("has_channel_dialog", QuickSDK.getInstance().isShowExitDialog());
        } catch (Throwable e) {
            Log.w(TAG, "读取渠道信息失败: " + e.getMessage());
        }
        return data;
    }

    /**
     * True only for a JSON object whose success field is true; null, empty or unparseable text
     * gives false.
     */
    private static boolean isSuccessResponse(String json) {
        if (json == null || json.length() == 0) {
            return false;
        }
        try {
            return new JSONObject(json).optBoolean("success", false);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * A null payload, missing key or blank value all give the fallback; other values are returned
     * trimmed.
     */
    private static String optString(JSONObject data, String key, String fallback) {
        if (data == null) {
            return fallback;
        }
        String value = data.optString(key, "");
        return value == null || value.trim().length() == 0 ? fallback : value.trim();
    }

    private static boolean isEmpty(String value) {
        // Whitespace-only strings count as empty, so messages such as "  " fall back to the
        // default texts.
        return value == null || value.trim().length() == 0;
    }

    private static String readManifestMetaString(Activity activity, String key) {
        if (activity == null || key == null || key.length() == 0) {
            return "";
        }
        try {
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = info == null ? null : info.metaData;
            if (bundle == null || !bundle.containsKey(key)) {
                return "";
            }
            // getString yields null for meta-data stored as a non-string, such as a number, so the
            // raw value is turned into text instead.
            String value = bundle.getString(key);
            if (value == null) {
                Object raw = bundle.get(key);
                value = raw == null ? "" : raw.toString();
            }
            return value == null ? "" : value.trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Pairs a caller's request id and callback with its start time; pay also keeps its order id,
     * and other kinds store an empty one.
     */
    private static final class PendingRequest {
        final String requestId;
        final SGameSdkCallback callback;
        final String orderId;
        /**
         * Taken from elapsedRealtime, which keeps counting in deep sleep and ignores wall-clock
         * changes, so staleness follows real elapsed time.
         */
        private final long startedAt = SystemClock.elapsedRealtime();

        PendingRequest(String requestId, SGameSdkCallback callback) {
            this(requestId, callback, "");
        }

        PendingRequest(String requestId, SGameSdkCallback callback, String orderId) {
            this.requestId = requestId;
            this.callback = callback;
            this.orderId = orderId == null ? "" : orderId;
        }

        boolean olderThan(long ms) {
            // Example: started at 10,000 ms and checked at 100,000 ms gives 90,000 ms, which meets
            // the 90,000 ms login limit and counts as stale.
            return SystemClock.elapsedRealtime() - startedAt >= ms;
        }
    }

}
