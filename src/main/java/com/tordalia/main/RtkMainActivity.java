/*
 * On creation, decides which Wi-Fi interface name to store under "ifname" in the "mp_settings"
 * preferences and registers itself as the function list's listener. It also acquires a partial
 * wake lock, which onDestroy releases. It then copies the rtwpriv and rtw_pmact binaries for the
 * CPU architecture from assets into the app data directory and opens their permissions. The full
 * paths of those copies are written into RtwprivCmdParser's static fields, so later commands run
 * them. A tapped list position is stored in the static mFuncIdx and mapped to the activity for
 * that test.
 */
package com.tordalia.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;

import com.tordalia.R;
import com.tordalia.cmcc.CmccMainActivity;
import com.tordalia.cta.CtaMainActivity;
import com.tordalia.mptool.ArticleActivity;
import com.tordalia.mptool.RtkMpToolActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Main activity: lists the test functions and unpacks the rtwpriv/rtw_pmact tools
 */
public class RtkMainActivity extends FragmentActivity implements FunctionsFragment.OnHeadlineSelectedListener
{
    /**
     * Static so other screens can read the last chosen function; it holds the raw list position,
     * not an activity.
     */
    public static int mFuncIdx = 0;
    FunctionsFragment mFuctionsFragment;
    private static final String WAKELOCK_TAG = "RtkWiFiTest";    
	/**
	 * Static wake lock, created and acquired in each onCreate and released in onDestroy only while
	 * still held.
	 */
	private static PowerManager.WakeLock mKeepAlive; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);
        
        String wifi_ifname = "";
        String wlan_ifname = "wlan0";
        
        // Fills the WifiManager shared through ArticleActivity only if it is still unset, so later
        // code finds a value there.
        if(ArticleActivity.mWifiMgr == null)
			ArticleActivity.mWifiMgr = (WifiManager)getBaseContext().getSystemService(Context.WIFI_SERVICE);
    	
		// With manual enable, wlan0 is assumed. Otherwise the name is looked up only when Wi-Fi is
		// already enabled, and if Wi-Fi is off it stays empty.
		if(ArticleActivity.MANUAL_ENABLE_WIFI) {
			wifi_ifname = wlan_ifname;		// default wlan0
		}
		else {
			if(ArticleActivity.mWifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
				int retry = 0;
				// Up to three lookups, sleeping one second after each empty result, all on the
				// main thread. For example, a match on the second try costs one sleep, and three
				// misses cost three seconds plus the lookups themselves.
				for (; retry < 3; retry++) {
					wifi_ifname = getWiFiDisplayName(ArticleActivity.mWifiMgr);
					if (wifi_ifname.length() > 0) {
						break;
					}
					else {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
        
        // An empty string is stored when no interface was found; commit writes synchronously
        // before continuing.
        SharedPreferences pref = getSharedPreferences("mp_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
		editor.putString("ifname", wifi_ifname);
		editor.commit();

		// The fragment comes from main_layout, so it can be found only after setContentView has
		// run.
		mFuctionsFragment = ((FunctionsFragment)getSupportFragmentManager().findFragmentById(R.id.functions));
        mFuctionsFragment.setOnHeadlineSelectedListener(this);
        
	    PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        mKeepAlive = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
        mKeepAlive.acquire();

 		// These must be set before any command is built from RtwprivCmdParser, whose defaults are
 		// bare names without a directory.
 		RtwprivCmdParser.CMD_NAME = getApplicationInfo().dataDir + "/rtwpriv";
 		RtwprivCmdParser.PMACT_NAME = getApplicationInfo().dataDir + "/rtw_pmact";
 		
 		// pick the tool binaries matching the CPU architecture
 		String os_arch = System.getProperty("os.arch");
 		Pattern pattern; Matcher matcher;
 		// Check order matters: "arch64" catches aarch64, "x86_64" must come before the x86 pattern
 		// because "x86" also matches inside "x86_64", and mips64 comes before mips for the same
 		// reason. If nothing matches, no binary is copied, but the permission calls below still
 		// run.
 		pattern = Pattern.compile("arch64", Pattern.CASE_INSENSITIVE);
 		matcher = pattern.matcher(os_arch);
        if (matcher.find()) {
     		unpackAssetFile("rtwpriv_arm_64", "rtwpriv");
     		unpackAssetFile("rtw_pmact_arm_64", "rtw_pmact");
        }
        else {
     		pattern = Pattern.compile("arm", Pattern.CASE_INSENSITIVE);
     		matcher = pattern.matcher(os_arch);
            if (matcher.find()) {
         		unpackAssetFile("rtwpriv_arm", "rtwpriv");
         		unpackAssetFile("rtw_pmact_arm", "rtw_pmact");
            }
     		else {
         		pattern = Pattern.compile("x86_64", Pattern.CASE_INSENSITIVE);
         		matcher = pattern.matcher(os_arch);
                if (matcher.find()) {
             		unpackAssetFile("rtwpriv_x86_64", "rtwpriv");
             		unpackAssetFile("rtw_pmact_x86_64", "rtw_pmact");
                }
                else {
             		pattern = Pattern.compile("x86|i386|i686", Pattern.CASE_INSENSITIVE);
             		matcher = pattern.matcher(os_arch);
                    if (matcher.find()) {
                 		unpackAssetFile("rtwpriv_x86", "rtwpriv");
                 		unpackAssetFile("rtw_pmact_x86", "rtw_pmact");
                    }
                    else {
                 		pattern = Pattern.compile("mips64", Pattern.CASE_INSENSITIVE);
                 		matcher = pattern.matcher(os_arch);
                        if (matcher.find()) {
                     		unpackAssetFile("rtwpriv_mips_64", "rtwpriv");
                     		unpackAssetFile("rtw_pmact_mips_64", "rtw_pmact");
                        }
                        else{
                     		pattern = Pattern.compile("mips", Pattern.CASE_INSENSITIVE);
                     		matcher = pattern.matcher(os_arch);
                            if (matcher.find()) {
                         		unpackAssetFile("rtwpriv_mips", "rtwpriv");
                         		unpackAssetFile("rtw_pmact_mips", "rtw_pmact");
                            }
                        }
                    }
                }
            }
        }
 		
		// Both paths get their permissions set even when the copy was skipped because the file
		// already had the asset's length.
		setFileExecutable(getApplicationInfo().dataDir + "/rtwpriv");
		setFileExecutable(getApplicationInfo().dataDir + "/rtw_pmact");
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// The isHeld check avoids releasing a lock that is no longer held, which WakeLock.release
		// rejects with an exception.
		if (mKeepAlive.isHeld())
			mKeepAlive.release();
	}

	@Override
    public void onHeadlineSelected(int position) 
    {
		mFuncIdx = position;
		Intent item = null;
		
		// CTA Test (SRRC) and MP Test both open RtkMpToolActivity.
		switch (mFuncIdx) {
		case FunctionsFragment.CTA_TEST_MAC:
			item = new Intent(this, CtaMainActivity.class);
            break;
		case FunctionsFragment.CTA_TEST_PHY:
			item = new Intent(this, RtkMpToolActivity.class);
            break;
        case FunctionsFragment.CMCC_TEST:
			item = new Intent(this, CmccMainActivity.class);
            break;
		case FunctionsFragment.MP_TEST:
			item = new Intent(this, RtkMpToolActivity.class);
            break;
    	}
    	startActivity(item);
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
	}

     // finds the network interface whose MAC address matches the Wi-Fi connection
     public static String getWiFiDisplayName(WifiManager wifi_mgr){
          // The MAC from the current connection info is the key for matching sysfs address files.
          String wifi_mac = wifi_mgr.getConnectionInfo().getMacAddress();
		StreamGobbler2 output;
		StreamGobbler2 error;
         String output_ifname = "";

         List<String> ifNameList = new ArrayList<String>();
         try
         {
 			// Both output streams are drained on their own threads before waitFor, so a full pipe
 			// cannot stall the process. Each join waits at most three seconds for its reader.
 			Process ls_proc = Runtime.getRuntime().exec("ls /sys/class/net/");
 			error = new StreamGobbler2(ls_proc.getErrorStream());
 			output = new StreamGobbler2(ls_proc.getInputStream());
 			error.start();
 			output.start();
 			ls_proc.waitFor();
 			error.join(3000);
 			output.join(3000);
             // On any caught exception the list stays empty, so no interface is checked and the
             // result is empty.
             ifNameList = output.strList;
         }
         catch(IOException e) { }
         catch(InterruptedException e) { }
         catch(SecurityException e) { }

         for(int i = 0; i < ifNameList.size(); i++) {
             try
             {
     			Runtime rt = Runtime.getRuntime();
     		    // Each interface's address file is read the same way. The break leaves only the
     		    // inner loop, so if several interfaces share the MAC, the last one listed wins.
     		    Process if_proc = rt.exec("cat /sys/class/net/"+ifNameList.get(i)+"/address");
     			error = new StreamGobbler2(if_proc.getErrorStream());
     			output = new StreamGobbler2(if_proc.getInputStream());
     			error.start();
     			output.start();
     			if_proc.waitFor();
     			error.join(3000);
     			output.join(3000);
                 for(int j = 0; j < output.strList.size(); j++) {
                     String mac_addr =  output.strList.get(j);
                     // The case-insensitive compare tolerates upper- or lowercase hex digits on
                     // either side.
                     if(wifi_mac.equalsIgnoreCase(mac_addr)) {
                         output_ifname = ifNameList.get(i);
                         break;
                     }
                 }
             }
             catch(IOException e) { }
             catch(InterruptedException e) { }
             catch(SecurityException e) { }
         }
         // Returns an empty string when nothing matches, which makes onCreate retry.
         return output_ifname;
     }	
	
     public void unpackAssetFile(String file_src, String file_dest) {
 		// The copy is skipped when the target exists and its length equals the asset's available()
 		// count. For example, an existing 500000-byte file and a 500000-byte asset means no copy,
 		// whatever the content. Data moves in 1 MB chunks, and an IOException is only printed.
 		try (InputStream in = getAssets().open(file_src)) {
 	        long filesize = in.available();
 	        File outFile = new File(getApplicationInfo().dataDir+"/"+file_dest);
 	       if(!(outFile.exists() && (outFile.length() == filesize))) {
				try (OutputStream out = new FileOutputStream(outFile)) {
					byte[] b = new byte[1024*1024];
					int len;
					while((len = in.read(b))>0) {
						out.write(b, 0, len);
					}
					out.flush();
				}
 	       }
 		} 
 		catch (IOException e) {
 			e.printStackTrace();
 		} 
     }
     public void setFileExecutable(String path) {
 		File file = new File(path);
 		// Readable and executable by everyone, writable only by the owner, so the binary can be
 		// started as a separate process.
 		file.setReadable(true, false);
 		file.setExecutable(true, false);
 		file.setWritable(true, true);
     }
}
