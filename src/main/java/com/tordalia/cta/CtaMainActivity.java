/*
 * Shows CtaFragment as the whole content of this activity, first making sure the shared
 * WifiManager that the fragment uses is set.
 */
package com.tordalia.cta;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.tordalia.mptool.ArticleActivity;

public class CtaMainActivity extends FragmentActivity {
    CtaFragment mCta = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment reads ArticleActivity.mWifiMgr when it builds its view, so this must be set
        // before the fragment is added.
        if(ArticleActivity.mWifiMgr == null) {
            ArticleActivity.mWifiMgr = (WifiManager) getBaseContext().getSystemService(Context.WIFI_SERVICE);
        }
        mCta = new CtaFragment();
        // A recreated activity gets the fragment back from the fragment manager.
        if(savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, mCta).commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
