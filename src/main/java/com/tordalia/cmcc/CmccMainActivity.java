/*
 * Hosts CmccFragment as the activity's whole content. It first makes sure the shared WifiManager
 * in ArticleActivity exists, because the fragment reads it when it builds its view and again for
 * each toggle and refresh.
 */
package com.tordalia.cmcc;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.tordalia.mptool.ArticleActivity;

public class CmccMainActivity extends FragmentActivity {
    CmccFragment mCmcc = null;
     
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fills the shared static only when nothing has set it yet, so an existing instance is
        // reused.
        if (ArticleActivity.mWifiMgr == null) {
            ArticleActivity.mWifiMgr = 
                (WifiManager)getBaseContext().getSystemService(
                    Context.WIFI_SERVICE);
        }
        
        // A new instance is made on every onCreate, but on a recreated activity it is not added,
        // so mCmcc is then not the fragment on screen.
        mCmcc = new CmccFragment();

        FragmentManager fm = getSupportFragmentManager();

        // The fragment is added on the first onCreate; a recreated activity gets it back from the
        // fragment manager.
        if (savedInstanceState == null) {
            fm.beginTransaction().add(android.R.id.content, mCmcc).commit();
        }
    }

    @Override
    public void onStart(){
        super.onStart();
    } 
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }    
}
