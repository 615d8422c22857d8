/*
 * Builds a card of views that shows one of three registration states and runs the register, poll
 * and redeem exchanges behind it. refresh reads RegistryStore to pick the state, and a stored
 * credential takes priority over a pending request. Network calls run one at a time on the
 * single-thread executor through RegistryFlow. Each result is posted back to the main-looper
 * handler, which saves or clears store state and then calls refresh again. While a request is
 * pending, refresh schedules the poll runnable, and its result leads back to refresh, so checks
 * repeat every five seconds until the state changes or stopPolling runs.
 */
package com.drasano.autoturnwifi;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 诊断客户端凭证注册的入口。
 *
 * 状态：未注册 → 等待批准 → 已注册。
 */
final class RegistryCard {
    /** 单线程池，注册相关的网络请求依次执行；detach 时关闭。 */
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor();
    /**
     * Brings network results and the poll timer back onto the main thread, where the views and the
     * busy flag are touched.
     */
    private final Handler handler =
            new Handler(Looper.getMainLooper());

    private final Activity activity;

    /**
     * These view fields stay null until build runs, and refresh and the poll runnable rely on them
     * being set.
     */
    private LinearLayout card;
    private TextView statusText;
    private TextView deviceCodeText;
    private TextView capabilityText;
    private Button registerButton;
    private Button clearButton;

    /** 再入守卫：避免用户连点出两组并发请求。只在主线程读写。 */
    private final AtomicBoolean busy =
            new AtomicBoolean(false);

    /** 停止轮询并回收线程池。 */
    void detach() {
        // Polling is stopped first so that no queued poll starts new work. After the executor is
        // shut down, claimBusy refuses every later request.
        stopPolling();
        executor.shutdownNow();
    }

    RegistryCard(Activity activity) {
        this.activity = activity;
    }

    /**
     * Creates the card views and wires both buttons to onChanged, which may be null and runs after
     * local registration state changes. The closing refresh makes the card open in the current
     * state.
     */
    View build(Runnable onChanged) {
        DiagnosticsPrefs.removeLegacyUploadSettings(activity.getApplicationContext());

        card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16),dp(16),dp(16),dp(16));
        card.setBackground(roundRect());

        statusText = label("",14,Color.rgb(16,29,46));
        statusText.setLineSpacing(0,1.2f);
        card.addView(statusText);

        deviceCodeText = label("",26,Color.rgb(22,125,119));
        deviceCodeText.setTypeface(Typeface.MONOSPACE,Typeface.BOLD);
        deviceCodeText.setPadding(0,dp(10),0,dp(2));
        deviceCodeText.setTextIsSelectable(true); // 让用户能复制设备码
        card.addView(deviceCodeText);

        capabilityText = label("",13,Color.rgb(98,111,124));
        capabilityText.setPadding(0,dp(2),0,0);
        card.addView(capabilityText);

        registerButton = new Button(activity);
        registerButton.setTextSize(15);
        registerButton.setAllCaps(false);
        registerButton.setMinHeight(dp(52));
        // onChanged is passed down so that results arriving later from the executor can still
        // notify the caller.
        registerButton.setOnClickListener(v -> onRegisterPressed(onChanged));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,dp(52));
        params.topMargin = dp(12);
        card.addView(registerButton,params);

        clearButton = new Button(activity);
        clearButton.setTextSize(15);
        clearButton.setAllCaps(false);
        clearButton.setMinHeight(dp(48));
        clearButton.setText("取消本机注册");
        clearButton.setTextColor(Color.rgb(178,63,63));
        clearButton.setBackground(roundStroke());
        clearButton.setOnClickListener(v -> {
            // 丢弃本机的待批准状态和已存凭据。
            RegistryStore.clearPending(activity.getApplicationContext());
            RegistryStore.clearCredential(activity.getApplicationContext());
            // stopPolling also resets pollStartedAt, so a later registration starts a fresh
            // deadline.
            stopPolling();
            if (onChanged != null) onChanged.run();
        });
        LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,dp(48));
        clearParams.topMargin = dp(8);
        card.addView(clearButton,clearParams);

        refresh();
        return card;
    }

    /** 重新读取注册状态，更新卡片显示。在 UI 事件或后台请求回到主线程之后调用。 */
    void refresh() {
        // The order of checks sets the priority: a saved credential is shown even if a pending
        // request is still stored.
        Context context = activity.getApplicationContext();
        RegistryStore.Credential credential = RegistryStore.credential(context);
        if (credential != null) {
            statusText.setText("已注册" + describeRegisteredAt(context));
            deviceCodeText.setVisibility(View.GONE);
            capabilityText.setText("凭据可用于：" + describeCapabilities(credential.capabilities)
                    + "\n凭据 ID " + credential.clientId + "（吊销后本机需重新注册）");
            registerButton.setText("重新注册");
            registerButton.setEnabled(true);
            clearButton.setVisibility(View.VISIBLE);
            // Leaving the pending state resets pollStartedAt, so the next wait gets a full
            // deadline again.
            stopPolling();
            return;
        }

        // The current time is handed to the store with the lookup. A null result means there is no
        // request to show.
        RegistryStore.Pending pending = RegistryStore.pending(context, System.currentTimeMillis());
        if (pending != null) {
            statusText.setText("等待批准。请在下载站或管理端批准这个设备码；批准后本机会自动领取凭据。");
            // An empty device code shows a dash placeholder instead of a blank line.
            deviceCodeText.setText(pending.deviceCode.isEmpty() ? "——" : pending.deviceCode);
            deviceCodeText.setVisibility(View.VISIBLE);
            capabilityText.setText("有效期至 " + formatTime(pending.expiresAt) + "，过期后需重新注册。");
            registerButton.setText("检查批准状态");
            registerButton.setEnabled(true);
            clearButton.setVisibility(View.VISIBLE);
            // 等待期间定时轮询批准状态。
            startPolling();
            return;
        }

        // With neither a credential nor a pending request, the card offers a first registration
        // and hides the clear button.
        statusText.setText("本机尚未注册。注册后本机会获得一个只属于自己的凭据，"
                + "用于上传诊断日志；凭据可单独吊销，不影响其它设备。");
        deviceCodeText.setVisibility(View.GONE);
        capabilityText.setText("注册需要人工批准一次。");
        registerButton.setText("注册本机");
        registerButton.setEnabled(true);
        clearButton.setVisibility(View.GONE);
        // This cancels any poll left over from a pending request that has just been cleared.
        stopPolling();
    }

    /**
     * One button serves all three states. Re-registering drops the credential and starts a new
     * request, a pending request only gets one status check, and no state starts registration.
     */
    private void onRegisterPressed(Runnable onChanged) {
        Context context = activity.getApplicationContext();

        if (RegistryStore.credential(context) != null) {
            // 重新注册：先丢弃本机旧凭据。
            RegistryStore.clearCredential(context);
        }

        // 已有待批准的请求时只检查一次状态。
        if (RegistryStore.pending(context, System.currentTimeMillis()) != null) {
            if (onChanged != null) onChanged.run();
            // pollOnce claims busy itself, so a press while a request is running does nothing.
            pollOnce();
            return;
        }

        // 防连点：只允许一笔注册请求在途。
        if (!claimBusy()) return;

        // The button is disabled before the background work starts. The posted result re-enables
        // it through refresh.
        registerButton.setEnabled(false);
        registerButton.setText("正在注册…");

        executor.execute(() -> {
            String version = appVersion();
            String installationId = DiagnosticsLogStore.installationIdForRegistration(context);
            RegistryFlow flow = new RegistryFlow(RegistryStore.site(context));
            RegistryFlow.Result<RegistryProtocol.Registration> registered =
                    flow.register(version,installationId);
            // Busy is released before refresh, so the delayed poll that refresh schedules for the
            // new pending request finds it free.
            handler.post(() -> {
                if (registered.isSuccess()) {
                    RegistryProtocol.Registration registration = registered.value();
                    // The server's expiresAt text is converted using the current time before the
                    // pending request is stored.
                    RegistryStore.savePending(context,registration,
                            RegistryStore.parseExpiry(registration.expiresAt,System.currentTimeMillis()));
                } else {
                    // On failure nothing is stored. The credential was already cleared and no
                    // request was pending, so refresh falls back to the unregistered view.
                    toast(registered.error().message);
                }
                releaseBusy();
                refresh();
                if (onChanged != null) onChanged.run();
            });
        });
    }

    /**
     * Runs a single status check. With no pending request it only refreshes; otherwise it queries
     * the server in the background and passes the answer to handlePollResult on the main thread.
     * The pending object read here is the one used later, even if the store changes in the
     * meantime.
     */
    private void pollOnce() {
        Context context = activity.getApplicationContext();
        RegistryStore.Pending pending = RegistryStore.pending(context,System.currentTimeMillis());
        if (pending == null) {
            refresh();
            return;
        }
        // If busy is held, the call returns at once. The refresh that ends the running request
        // schedules the next poll if a request is still pending.
        if (!claimBusy()) return;

        executor.execute(() -> {
            RegistryFlow flow = new RegistryFlow(RegistryStore.site(context));
            RegistryFlow.Result<RegistryProtocol.Poll> poll = flow.poll(pending.requestId,pending.pollSecret);
            handler.post(() -> {
                // Busy is released before handling because an approved result goes straight into
                // redeem, which must claim busy again.
                releaseBusy();
                handlePollResult(context,pending,poll);
            });
        });
    }

    /**
     * Maps a poll outcome onto local state. Every branch except approval ends in refresh, which
     * re-arms the five-second timer only while a pending request remains.
     */
    private void handlePollResult(Context context,RegistryStore.Pending pending,
                                  RegistryFlow.Result<RegistryProtocol.Poll> poll) {
        if (!poll.isSuccess()) {
            RegistryError error = poll.error();
            // Only credential-invalid and expired errors drop the request. For example, a 503
            // without an error code becomes MISCONFIGURED_SERVER, and the next poll retries five
            // seconds later.
            if (error.invalidatesCredential() || error.kind == RegistryError.Kind.EXPIRED) {
                // 过期或失效没必要继续轮询，清空本机状态。
                RegistryStore.clearPending(context);
                toast(error.message);
            }
            // 其它错误：保留状态，下一次轮询再试。
            refresh();
            return;
        }

        RegistryProtocol.Poll result = poll.value();
        if (result.isPending()) {
            // 墙钟预算：等待批准超时后清掉请求，让用户重新注册。
            if (System.currentTimeMillis() - pollStartedAt > POLL_DEADLINE_MS) {
                RegistryStore.clearPending(context);
                toast("注册请求已超时，请重新注册");
            }
            refresh();
            return;
        }
        if (result.isApproved()) {
            // There is no refresh here, so no new poll is scheduled until redeem finishes and
            // refreshes.
            redeem(context,pending);
            return;
        }
        if (RegistryProtocol.STATUS_DENIED.equals(result.status)) {
            // 被拒时附带服务端给的说明（若有）。
            RegistryStore.clearPending(context);
            // An empty note gives the short message; otherwise the note follows a colon.
            toast(result.note.isEmpty()
                    ? "本次注册已被拒绝"
                    : "本次注册已被拒绝：" + result.note);
            refresh();
            return;
        }
        if (RegistryProtocol.STATUS_EXPIRED.equals(result.status)) {
            RegistryStore.clearPending(context);
            toast("本次注册已过期，请重新注册");
            refresh();
            return;
        }
        // 其它状态：只刷新，不改本机状态。
        refresh();
    }

    /**
     * Exchanges an approved request for the credential. On success it stores the credential with
     * the current time. An EXPIRED error drops the request. Any other error keeps it, so refresh
     * re-arms polling, and the next approved answer calls redeem again.
     */
    private void redeem(Context context,RegistryStore.Pending pending) {
        if (!claimBusy()) return;
        executor.execute(() -> {
            RegistryFlow flow = new RegistryFlow(RegistryStore.site(context));
            RegistryFlow.Result<RegistryProtocol.Credential> redeemed =
                    flow.redeem(pending.requestId,pending.pollSecret);
            handler.post(() -> {
                releaseBusy();
                if (redeemed.isSuccess()) {
                    RegistryStore.saveCredential(context,redeemed.value(),System.currentTimeMillis());
                    toast("注册完成，本机已获得独立凭据");
                } else if (redeemed.error().kind == RegistryError.Kind.EXPIRED) {
                    RegistryStore.clearPending(context);
                    toast("批准已过期，请重新注册");
                } else {
                    toast(redeemed.error().message);
                }
                refresh();
            });
        });
    }

    // ---- 轮询调度 ----
    // 注册流程：poll（每 5 秒一次）→ approved → redeem。
    // pollStartedAt 记录本轮等待的开始时间，超过 POLL_DEADLINE_MS 视为超时。
    private static final long POLL_INTERVAL_MS = 5_000;
    private static final long POLL_DEADLINE_MS = 31 * 60_000;
    /**
     * Zero means no wait is being timed. startPolling sets this only from zero, so rescheduling
     * keeps the first start time.
     */
    private long pollStartedAt;

    /**
     * Each run performs one check. The next run is scheduled by refresh, not by this runnable.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (deviceCodeText == null) return; // 卡片尚未 build
            pollOnce();
        }
    };

    private void startPolling() {
        if (pollStartedAt == 0) pollStartedAt = System.currentTimeMillis();
        // Removing the callback before posting keeps at most one poll queued, however often
        // refresh runs.
        handler.removeCallbacks(poll);
        handler.postDelayed(poll,POLL_INTERVAL_MS);
    }

    private void stopPolling() {
        pollStartedAt = 0;
        handler.removeCallbacks(poll);
    }

    /**
     * Returns true only if this caller flipped busy from false to true, so a second claim fails
     * until releaseBusy runs.
     */
    private boolean claimBusy() {
        // After detach() the executor is shut down, so a late result's poll or redeem sends nothing.
        return !executor.isShutdown() && busy.compareAndSet(false,true);
    }

    private void releaseBusy() {
        busy.set(false);
    }

    private String appVersion() {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(),0);
            // A null versionName, like a failed package lookup, yields an empty version string.
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception error) {
            return "";
        }
    }

    private String describeRegisteredAt(Context context) {
        long epochMs = RegistryStore.registeredAt(context);
        // A non-positive time adds nothing, so the status reads just 已注册.
        if (epochMs <= 0) return "";
        return "（" + formatTime(epochMs) + "）";
    }

    /**
     * Joins the names with 、 and shows （无） for an empty list. For example, the known capability
     * followed by an unknown name gives 上传诊断日志、 and then that name unchanged.
     */
    private static String describeCapabilities(List<String> capabilities) {
        if (capabilities.isEmpty()) return "（无）";
        StringBuilder out = new StringBuilder();
        for (String cap : capabilities) {
            // The separator goes only between items, never before the first.
            if (out.length() > 0) out.append("、");
            // 把已知的技术名词换成用户看得懂的描述，其余原样显示。
            if (RegistryProtocol.CAPABILITY.equals(cap)) {
                out.append("上传诊断日志");
            } else {
                out.append(cap);
            }
        }
        return out.toString();
    }

    /** 按本机时区格式化为“M月d日 HH:mm”。 */
    private static String formatTime(long epochMs) {
        // Uses the device's default zone, so the same instant prints differently on devices set to
        // different zones.
        return Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("M月d日 HH:mm", Locale.CHINA));
    }

    private TextView label(String text,int size,int color) {
        TextView item = new TextView(activity);
        item.setText(text);
        item.setTextSize(size);
        item.setTextColor(color);
        return item;
    }

    private GradientDrawable roundRect() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.WHITE);
        drawable.setCornerRadius(dp(18));
        return drawable;
    }

    private GradientDrawable roundStroke() {
        // Starts from roundRect, so the clear button keeps the white fill and 18dp corners and
        // adds a 1dp grey border.
        GradientDrawable drawable = roundRect();
        drawable.setStroke(dp(1),Color.rgb(201,211,218));
        return drawable;
    }

    private void toast(String message) {
        Toast.makeText(activity,message,Toast.LENGTH_LONG).show();
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding. For example, dp(16) is 32 px at density 2.0 and 42
        // px at density 2.625.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
