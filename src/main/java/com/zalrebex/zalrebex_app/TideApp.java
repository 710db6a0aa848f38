/*
 * On process start, creates the high-importance push channel, registers a self-managed phone
 * account tied to CallConnectionService, and passes stored push credentials to PushRegistrar. The
 * steps do not depend on each other: the channel and account steps are skipped below Android 8.0,
 * account errors are swallowed, and push setup returns early when either credential is blank.
 */
package com.zalrebex.zalrebex_app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import unnamed.PushRegistrar;
import unnamed.Texts;

/**
 * 应用入口：注册 {@code tide_push} 通知渠道与来电 PhoneAccount，并在已保存推送凭据时初始化推送。
 */
public final class TideApp extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();

        // Creating a channel whose id already exists updates its name and description but keeps
        // the user's importance setting, so running this on every start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                final NotificationChannel push =
                        new NotificationChannel(
                                "tide_push",
                                "消息提醒",
                                NotificationManager.IMPORTANCE_HIGH);
                push.setDescription("订单、聊天和通话提醒");
                push.enableVibration(true);
                nm.createNotificationChannel(push);
            }
        }

        // Android 8.0+ 注册来电使用的自管理 PhoneAccount，失败时静默忽略。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try { registerPhoneAccount(); } catch (Exception ignored) {}
        }

        // 仅在 App Key 与 App Secret 均已配置时初始化推送。
        final SharedPreferences push = getSharedPreferences("tide_aliyun_push", MODE_PRIVATE);
        final String aliAppKey = push.getString("app_key", "");
        final String aliAppSecret = push.getString("app_secret", "");
        // Missing keys read as empty and count as blank, so nothing is registered when no
        // credentials are stored.
        if (aliAppKey == null || Texts.isBlank(aliAppKey)) return;
        if (aliAppSecret == null || Texts.isBlank(aliAppSecret)) return;
        PushRegistrar.register(this, aliAppKey, aliAppSecret);
    }

    /** 以 CallConnectionService 注册自管理通话账户，已注册则跳过。 */
    private void registerPhoneAccount() {
        final Context context = getApplicationContext();
        final ComponentName cn = new ComponentName(context, CallConnectionService.class);
        final PhoneAccountHandle handle = new PhoneAccountHandle(cn, "yibo");

        final TelecomManager tm = context.getSystemService(TelecomManager.class);
        // A missing TelecomManager or an account already registered for this handle ends the
        // method, so work is skipped after the first successful registration.
        if (tm == null || tm.getPhoneAccount(handle) != null) return;

        final PhoneAccount account = PhoneAccount
                .builder(handle, "示例应用")
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .build();
        tm.registerPhoneAccount(account);
    }
}
