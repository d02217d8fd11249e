package com.lanratra.ibraceletplus.smartwristband2.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband2.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;


/**
 * Receives WeChat's answers (the SDK opens this class by name). A refused sign-in that
 * LoginActivity asked for (isLoginThird) is reported, and the screen closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String APP_ID = "YOUR_WX_APP_ID";

    /** Set by LoginActivity before it asks WeChat to sign in; other answers are not logins. */
    public static boolean isLoginThird = false;

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, APP_ID, false);
        // WeChat's answer arrives in the intent that started this screen; handleIntent passes it
        // to onReq or onResp.
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Kept as the current intent so a later getIntent() sees the newest answer rather than the
        // first.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat are not handled; the screen only closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (isLoginThird) {
            // Cleared first, so that a later answer, such as a share result, is not taken for a
            // sign-in.
            isLoginThird = false;
            // WeChat's own sign-in service is not part of this build: its SDK stand-in refuses, so
            // only the refused answer reaches here.
            if (!(resp instanceof SendAuth.Resp) || resp.errCode != 0) {
                // errCode 0 is success; any other code, or an answer that is not SendAuth.Resp, is
                // reported as a failed sign-in.
                Toast.makeText(this, R.string.screens_wx_login_error, Toast.LENGTH_SHORT).show();
            }
        }
        finish();
    }
}
