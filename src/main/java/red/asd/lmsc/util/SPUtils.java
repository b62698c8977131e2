/*
 * Wraps one private SharedPreferences file. put picks a typed setter from the value's runtime
 * class, and get picks a typed getter from the default's class. A key must therefore be read with
 * a default of the same type it was written with. Serializable objects are stored as Base64
 * strings through the same put and get. Writes use apply, so reads see them at once while the disk
 * write happens later.
 */
package red.asd.lmsc.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 本地数据存储(一个SharedPreferences文件)
 */
public class SPUtils {
    private static final String FILE_NAME = "lmsc_data";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 按值的类型保存: String, Boolean, Integer, Long, Float
     */
    public static void put(Context context, String key, Object object) {
        SharedPreferences.Editor editor = getSp(context).edit();
        // Anything unmatched, such as a Double, is stored through toString. For example, 2.5d
        // becomes "2.5" and must be read back with a String default. A null value makes putString
        // remove the key.
        if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else {
            editor.putString(key, object == null ? null : object.toString());
        }
        editor.apply();
    }

    /**
     * 按默认值的类型读取
     */
    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = getSp(context);
        if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        }
        // A null default returns null for a missing key. A key stored under another type makes the
        // getter throw ClassCastException.
        return sp.getString(key, (String) defaultObject);
    }

    public static void remove(Context context, String key) {
        getSp(context).edit().remove(key).apply();
    }

    /**
     * 保存可序列化对象(序列化后Base64)
     */
    public static void putSerializableEntity(Context context, String key, Serializable entity) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Every object in the graph must be serializable. On failure the error is printed and
            // nothing is stored.
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(entity);
            oos.close();
            // NO_WRAP keeps the text on one line and matches the flag used when decoding.
            put(context, key, Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取可序列化对象,不存在或无法读取时返回null
     */
    public static Object getSerializableEntity(Context context, String key) {
        // The empty default makes a missing key come back as "", which is handled like null.
        String text = (String) get(context, key, "");
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            // Any Base64, stream or class error gives null, so unreadable data looks the same as a
            // missing key.
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
            try {
                return ois.readObject();
            } finally {
                ois.close();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
