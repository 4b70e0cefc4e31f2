/*
 * Exposes a JavaScript-callable sign-in flow. It opens a URL in the browser and resolves with the
 * redirect URL once the app is reopened with the expected scheme. start cancels any earlier
 * pending call, launches the view, and keeps the call alive, storing its id and scheme in two
 * fields. handleOnNewIntent matches incoming data against those fields. Every path that finishes a
 * call clears both fields, so at most one sign-in is pending.
 */
package com.lorlevia.audio;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "WebAuth")
public class WebAuthPlugin extends Plugin {

    private static final String CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION";

    private String pendingCallId;
    private String pendingScheme;

    @PluginMethod
    public void ping(PluginCall call) {
        JSObject res = new JSObject();
        res.put("ok", true);
        res.put("scheme", getContext().getPackageName());
        call.resolve(res);
    }

    @PluginMethod
    public void start(PluginCall call) {
        String url = call.getString("url");
        String callbackScheme = call.getString("callbackScheme");
        // The check runs before rejectPending, so invalid arguments leave an earlier pending
        // sign-in intact.
        if (url == null || callbackScheme == null) {
            call.reject("thiếu url hoặc callbackScheme");
            return;
        }
        // Bỏ phiên đang chờ dở (nếu có) trước khi bắt đầu cái mới.
        rejectPending("đã mở phiên đăng nhập mới");

        // Gắn extra session rỗng để trình duyệt mở dưới dạng Custom Tab.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Bundle extras = new Bundle();
        extras.putBinder(CUSTOM_TABS_SESSION, null);
        intent.putExtras(extras);
        try {
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            call.reject("máy không có trình duyệt để đăng nhập");
            return;
        }

        // Keep-alive plus saveCall hold the call open after this method returns. The fields are
        // set only after a successful launch.
        call.setKeepAlive(true);
        getBridge().saveCall(call);
        pendingCallId = call.getCallbackId();
        pendingScheme = callbackScheme;
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        Uri data = intent == null ? null : intent.getData();
        if (data == null || pendingCallId == null) return;
        // A URI without a scheme compares false. Non-matching intents are ignored and the call
        // stays pending.
        if (!pendingScheme.equalsIgnoreCase(data.getScheme())) return;

        PluginCall call = getBridge().getSavedCall(pendingCallId);
        // Clearing happens before the null check, so a call the bridge no longer holds leaves no
        // stale pending state.
        clearPending();
        if (call == null) return;

        JSObject res = new JSObject();
        res.put("callbackUrl", data.toString());
        call.resolve(res);
        // The call is released explicitly because keep-alive left it saved on the bridge.
        getBridge().releaseCall(call);
    }

    private void rejectPending(String reason) {
        if (pendingCallId == null) return;
        PluginCall call = getBridge().getSavedCall(pendingCallId);
        clearPending();
        if (call == null) return;
        call.reject(reason);
        getBridge().releaseCall(call);
    }

    private void clearPending() {
        pendingCallId = null;
        pendingScheme = null;
    }
}
