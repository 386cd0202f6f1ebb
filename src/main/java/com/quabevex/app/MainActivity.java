package com.quabevex.app;

import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import base.BaseActivity;
import base.FlutterEngine;

import bridge.BridgeCallback;
import bridge.BridgeHelper;

import app.core2.CoreInitializer;
import app.plugin.channel.PlatformChannelPlugin;

import com.telderio.core.android.Android;

import app.core.CoreManager;
import app.core.InitState;

import events.EventForwarder;

import java.util.Iterator;
import java.util.LinkedHashMap;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

import messaging.CallChannel;
import messaging.CallResult;
import messaging.StandardCallCodec;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";

    public static final int INITIAL_STATE = 0;

    public PlatformChannelPlugin scopeHolder;
    public BridgeHelper helper;
    public CallResult pendingResult;
    public BridgeCallback pendingCallback;

    /**
     * Converts nested objects recursively into insertion-ordered maps. Arrays and scalars are
     * stored as their JSON values and are not converted.
     */
    public static LinkedHashMap<String, Object> jsonToMap(JSONObject obj) throws JSONException {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();

        for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = obj.get(key);
            if (value instanceof JSONObject) {
                value = jsonToMap((JSONObject) value);
            }
            map.put(key, value);
        }

        return map;
    }


    /**
     * Registers the native-call channel and the core event channel, then starts core init. Only
     * the VPN consent call stays here, since its screen needs this activity.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine engine) {
        CallChannel channel = new CallChannel(engine, "com.quabevex.app/native", StandardCallCodec.INSTANCE);
        scopeHolder = new PlatformChannelPlugin(this, channel);
        channel.setHandler((call, result) -> {
            if (!"vpnRequestPermission".equals(call.getMethod())) {
                scopeHolder.onMethodCall(call, result);
                return;
            }
            Intent consent = VpnService.prepare(this);
            if (consent == null) {
                result.success("{\"code\":0,\"data\":{\"granted\":true}}");
            } else {
                pendingResult = result;
                startActivityForResult(consent, 1000);
            }
        });
        helper = new BridgeHelper(engine, "com.quabevex.app/events");
        helper.setStreamHandler(sink -> {
            pendingCallback = sink;
            CoreManager.eventSink = new EventForwarder(sink);
        });
        BuildersKt.launch(CoreManager.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) new CoreInitializer(this, 3));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1000 is the request code that is matched as the VPN permission result. Any other code
        // falls through to the base class only.
        if (requestCode == 1000) {
            boolean granted = resultCode == RESULT_OK;
            Log.i(TAG, "VPN permission result: granted=" + granted);

            CallResult result = pendingResult;
            if (result != null) {
                // The reply uses the same shape as the other results, with code 0 and the grant
                // flag under data, so a refusal still counts as a successful call.
                String event = "{"
                    + "\"code\":0,"
                    + "\"data\":{"
                        + "\"granted\":" + granted
                    + "}"
                + "}";
                result.success(event);
            }

            // The pending result is cleared even when it was null, so a later result with the same
            // code can't complete an old request twice.
            this.pendingResult = null;
        }
    }

    @Override
    public final void onDestroy() {
        Log.i(TAG, "Activity onDestroy");
        PlatformChannelPlugin scopeHolder = this.scopeHolder;
        if (scopeHolder != null) {
            // Cancel the activity's coroutine scope
            CoroutineScope scope = (CoroutineScope) scopeHolder.secondary;
            Job job = (Job) scope.getCoroutineContext().get(Job.Key);
            if (job == null) {
                // A scope without a Job can't be cancelled. This is treated as a programming
                // error, not ignored.
                throw new IllegalStateException(("Scope cannot be cancelled because it does not have a job: " + scope)
                        .toString());
            }
            job.cancel(null);
        }
        // Tear down the native core
        if (!CoreManager.initialized) {
            Log.w("CoreManager", "Core not initialized, skip destroy");
        } else {
            try {
                Log.i("CoreManager", "Destroying core");
                Android.destroy();
                // The flags are reset only after destroy returns. If destroy throws, CoreManager
                // keeps reporting itself as initialized.
                CoreManager.initialized = false;
                CoreManager.state = InitState.PENDING;
                Log.i("CoreManager", "Core destroyed successfully");
            } catch (Exception e) {
                Log.e("CoreManager", "Core destroy exception", e);
            }
        }
        super.onDestroy();
    }
}
