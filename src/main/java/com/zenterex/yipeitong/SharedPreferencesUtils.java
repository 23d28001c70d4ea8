/*
 * Stores and reads single values in one private preferences file, choosing the typed accessor from
 * the runtime class of the value or default passed in. setParam writes with a synchronous commit.
 * getParam must be given a default of the same boxed type the value was saved with, for example an
 * Integer default for a key saved from an Integer.
 */
package com.zenterex.yipeitong;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
    private static final String FILE_NAME = "share_date";
    /**
     * 保存数据的方法
     * 拿到 SharedPreferences中的edit（），编辑，提交。
     */
    public static void setParam(Context context, String key, Object object) {
        // Dispatch is on the simple class name, so only String, Integer, Boolean, Float and Long
        // are stored. Any other type writes nothing, yet commit still runs. A null object throws
        // NullPointerException here.
        String type = object.getClass().getSimpleName();
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        if ("String".equals(type)){
            editor.putString(key,(String)object);
        } else if ("Integer".equals(type)) {
            editor.putInt(key, (Integer) object);
        } else if ("Boolean".equals(type)) {
            editor.putBoolean(key,(Boolean) object);
        } else if ("Float".equals(type)) {
            editor.putFloat(key, (Float) object);
        } else if ("Long".equals(type)) {
            editor.putLong(key, (Long) object);
        }
        editor.commit();
    }

    /**
     * 得到保存的数据的方法，我们根据默认值得到对应的数据的类型，然后调用相对于的方法获取值
     */
    public static Object getParam(Context context,String key,Object object) {
        String type = object.getClass().getSimpleName();
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        if ("String".equals(type)) {
            return sharedPreferences.getString(key, (String)object);
        } else if ("Integer".equals(type)) {
            return sharedPreferences.getInt(key, (Integer)object);
        } else if ("Boolean".equals(type)) {
            return sharedPreferences.getBoolean(key, (Boolean)object);
        } else if ("Float".equals(type)) {
            return sharedPreferences.getFloat(key, (Float) object);
        } else if ("Long".equals(type)) {
            return sharedPreferences.getLong(key, (Long)object);
        }
        // Reached for a default of any other type, whatever the key holds.
        return null;
    }

}
