/*
 * Places a phone call from whichever activity is in the foreground. Before the call it binds
 * RecordService with BIND_AUTO_CREATE, which creates the service if it is not running.
 * getCurrentActivity finds that activity by reading the activity thread's mActivities map through
 * reflection. startListener calls it three times: once for the service intent, once for the bind
 * and once to start the call.
 */
package com.zenterex.yipeitong;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class startCallListener {

    private RecordService recordService = new RecordService();
    /**
     * Its callbacks do nothing; the connection only keeps the binding in place.
     */
    private MyServiceConnection myServiceConnection = new MyServiceConnection();

    public void startListener(String phoneNumberExt) {
        Intent intent = new Intent(getCurrentActivity(), RecordService.class);
        getCurrentActivity().bindService(intent, myServiceConnection, Context.BIND_AUTO_CREATE);
        Intent call = new Intent(Intent.ACTION_CALL);
        // The extension is appended after tel: as given. ACTION_CALL dials without a confirmation
        // screen and needs the CALL_PHONE permission.
        call.setData(Uri.parse("tel:" + phoneNumberExt));
        getCurrentActivity().startActivity(call);
    }

    private class MyServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    public static Activity getCurrentActivity() {
        try {
            Log.d("caller", "1");
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            Log.d("caller", "2");
            // Returns the first record, in map order, whose paused flag is false. If every
            // activity is paused, the loop ends and null is returned.
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
            Log.d("caller", "3");
        } catch (ClassNotFoundException e) {
            Log.e("caller", e.toString());
        } catch (InvocationTargetException e) {
            Log.e("caller", e.toString());
        } catch (NoSuchMethodException e) {
            Log.e("caller", e.toString());
        } catch (NoSuchFieldException e) {
            Log.e("caller", e.toString());
        } catch (IllegalAccessException e) {
            Log.e("caller", e.toString());
        }
        // Each reflection failure is only logged and the method returns null. startListener then
        // throws NullPointerException on its first use of the result.
        return null;
    }
}
