/*
 * Ends the session when an UnauthorizeError broadcast arrives, passing SessionHelper the localized
 * invalid-token message; broadcasts with any other action are ignored.
 */
package com.dordador.imagetalk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dordador.imagetalk.R;
import com.dordador.util.SessionHelper;

public class UnAuthorizedErrorReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if("com.dordador.imagetalk.UnauthorizeError".equals(intent.getAction()))
        {
            SessionHelper.onUnauthorized(context, context.getString(R.string.oauth_token_invalid));
        }      
    }
}
