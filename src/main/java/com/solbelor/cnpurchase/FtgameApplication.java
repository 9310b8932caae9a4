/*
 * Application subclass that starts the unipay SDK through Utils and loads a native library when
 * the process starts. getCurProcessName finds this process's name by matching its pid against the
 * running processes, and only a log line depends on that.
 */
package com.solbelor.cnpurchase;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.unicom.dcLoader.Utils;

public class FtgameApplication extends Application
{

    /**
     * Returns "" when no running process matches, so the main-process check in onCreate fails.
     */
    String getCurProcessName(Context context)
    {
        int nPid = android.os.Process.myPid();

        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager
                .getRunningAppProcesses())
            if (appProcess.pid == nPid)
                return appProcess.processName;

        return "";
    }

    @Override
    public void onCreate()
    {

        String sMainProcName = getPackageName();
        String sCurProcName = getCurProcessName(this);

        if (sCurProcName.equals(sMainProcName))
        {
            Log.i("UNICOM", "[unipay] Do application init");
        }

        // SDK init and the library load run in every process of the app, not only the main one.
        Log.i("UNICOM", "[unipay] call unipay sdk init");

        Utils.getInstances().initSDK(this, 0);

        System.loadLibrary("megjb");

    }
}
