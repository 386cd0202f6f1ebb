package com.quabevex.app;

import android.content.Intent;
import android.util.Log;

import base.BaseActivity;

import bridge.BridgeCallback;
import bridge.BridgeHelper;

import channel.ResultCallback;

import com.telderio.core.android.Android;

import app.core.CoreManager;
import app.core.InitState;

import coroutine.CoroutineJob;
import coroutine.JobKey;

import holder.PairHolder;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import scope.CoroutineScopeImpl;

public final class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";

    public static final int INITIAL_STATE;

    static {
        INITIAL_STATE = 0;
    }

    public PairHolder scopeHolder;
    public BridgeHelper helper;
    public ResultCallback pendingResult;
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


    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1000 is the request code that is matched as the VPN permission result. Any other code
        // falls through to the base class only.
        if (requestCode == 1000) {
            boolean granted = resultCode == RESULT_OK;
            Log.i(TAG, "VPN permission result: granted=" + granted);

            ResultCallback result = pendingResult;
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
        PairHolder scopeHolder = this.scopeHolder;
        if (scopeHolder != null) {
            // Cancel the activity's coroutine scope
            CoroutineScopeImpl scope = (CoroutineScopeImpl) scopeHolder.second;
            CoroutineJob job = (CoroutineJob) scope.coroutineContext.get(JobKey.INSTANCE);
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
                CoreManager.initState = InitState.PENDING;
                CoreManager.initConfig = null;
                CoreManager.initResult = null;
                Log.i("CoreManager", "Core destroyed successfully");
            } catch (Exception e) {
                Log.e("CoreManager", "Core destroy exception", e);
            }
        }
        super.onDestroy();
    }
}
