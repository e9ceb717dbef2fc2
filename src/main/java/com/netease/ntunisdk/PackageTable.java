/*
 * Loads a JSON sharing config on a background thread and answers lookups of package lists, app
 * names and class names by platform key or share type. init gets the file's text, parses each
 * top-level entry and fills four static tables. The parse block and every getter lock on the
 * class, so a lookup made while parsing waits for it to end. A lookup made before the thread takes
 * the lock, or after a failed parse, finds empty tables and gets null.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 透传包名列表
 * 资源文件 share_compat_config.json 中写明了总共涵盖的平台，
 * 透传支持的分享类型，对应的包名，以及类型对应的类名
 */
class PackageTable {

    private static final String TAG = "PackageTable";
    // 透传分享asset配置文件名
    private static final String CONFIG_FILE_NAME = "share_compat_config.json";

    // 存储所有支持透传平台和对应包名信息
    private static Map<String, List<String>> sPlatformMap = new HashMap<>();
    // 存储所有支持的透传分享类型和对应包名信息
    private static SparseArray<List<String>> sTypeMap = new SparseArray<>();
    // 分享类型对应支持的app名
    private static SparseArray<String> sAppNameMap = new SparseArray<>();
    // 分享类型对应的类名（来自配置中的 mapping）
    private static SparseArray<String> sClassMap = new SparseArray<>();

    /**
     * 在后台线程读取配置文件，填充平台、类型、app名和类名表
     */
    static void init(final Context context) {
        UniSdkUtils.i(TAG, "init");
        // init returns at once because the file I/O and parsing run on this new thread, so callers
        // cannot rely on the tables being filled yet.
        new Thread() {
            @Override
            public void run() {

                // 配置文件地址
                File shareFile = new File(context.getFilesDir(), CONFIG_FILE_NAME);
                // If the copy and read both fail, content is empty, the JSONObject constructor
                // below throws, and the catch leaves the tables empty.
                String content = copyAndReadAssets(context, CONFIG_FILE_NAME, shareFile.getPath());
                UniSdkUtils.i(TAG, "content=" + content);
                synchronized (PackageTable.class) {
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        Iterator<String> iterator = jsonObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();

                            JSONObject packsObject = jsonObject.optJSONObject(key);
                            String appName = packsObject.optString("name");
                            JSONArray array = packsObject.optJSONArray("packages");
                            // One list instance is stored under the platform key and under every
                            // type of the entry, so a change made through one getter's result
                            // shows under the others.
                            List<String> newList = new LinkedList<>();
                            int i;
                            for (i = 0; i != array.length(); i++) {
                                newList.add(array.optString(i));
                            }

                            JSONArray typesArray = packsObject.optJSONArray("types");
                            JSONObject typeIntentMap = packsObject.optJSONObject("mapping");
                            // Example: {"types":[1,3],"mapping":{"1":"X"}} puts this list and name
                            // under types 1 and 3 but a class only under 1. A type listed by two
                            // entries keeps the values of whichever entry is parsed later.
                            for (i = 0; i != typesArray.length(); i++) {
                                int type = typesArray.optInt(i);
                                sTypeMap.put(type, newList);
                                sAppNameMap.put(type, appName);
                                if (typeIntentMap != null) {
                                    // Mapping keys are the type as a decimal string, so type 7
                                    // looks up "7". An empty or missing value stores no class, and
                                    // getClassName then returns null.
                                    String className = typeIntentMap.optString("" + type);
                                    if (!TextUtils.isEmpty(className)) {
                                        sClassMap.put(type, className);
                                    }
                                }
                            }
                            sPlatformMap.put(key, newList);
                        }

                        UniSdkUtils.i(TAG, String.valueOf(sPlatformMap));
                        UniSdkUtils.i(TAG, String.valueOf(sTypeMap));
                        UniSdkUtils.i(TAG, String.valueOf(sAppNameMap));
                    } catch (Exception e) {
                        // An entry that fails part-way stops the loop, but entries already put
                        // stay in the tables.
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * 获取对应平台的包列表
     * @param target 平台名
     * @return 分享平台包列表
     */
    static synchronized List<String> getPackageSet(String target) {
        // Keys are stored exactly as written in the config while the query is lowercased, so
        // "Share" looks up "share". This means a key with capitals in the config can never be
        // found.
        return TextUtils.isEmpty(target) ? null : sPlatformMap.get(target.toLowerCase());
    }

    /**
     * 获取对应透传类型所有APP包列表
     * @param type 分享类型
     * @return 包列表
     */
    static synchronized List<String> getPackageSet(int type) {
        return sTypeMap.get(type);
    }

    // 获取所有支持该分享类型的APP名称
    static synchronized String getAppName(int type) {
        return sAppNameMap.get(type);
    }

    /**
     * Gives the class name from the entry's mapping object, or null if that type had none.
     */
    static synchronized String getClassName(int type) {
        return sClassMap.get(type);
    }

    // 读取 targetFile 内容；文件不存在时先从assets拷贝到 targetFile 指定路径
    private static String copyAndReadAssets(Context ctx, String assetsFilePath, String targetFile) {

        // With no copy on disk, each chunk read from the asset goes both to the buffer and to the
        // new file, so one pass copies and returns the content. Later runs read only the copy, so
        // an asset changed in a newer build is not seen while the copy exists.
        InputStream myInput = null;
        OutputStream myOutput = null;
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        try {
            File file = new File(targetFile);
            boolean fileExists = file.exists();
            byte[] buf = new byte[1024];
            if (!fileExists) {
                myInput = ctx.getAssets().open(assetsFilePath);
                boolean result = file.createNewFile();
                Log.d(TAG, "createNewFile result=" + result);
                myOutput = new FileOutputStream(file);
            } else {
                myInput = new FileInputStream(file);
            }

            int length = myInput.read(buf);
            while (length > 0) {
                sb.write(buf, 0, length);
                if (myOutput != null) {
                    myOutput.write(buf, 0, length);
                }
                length = myInput.read(buf);
            }
            if (myOutput != null) {
                myOutput.flush();
            }
        } catch (FileNotFoundException e) {
            // A file that cannot be opened leaves the buffer empty, so the caller gets an empty
            // string.
            Log.w(TAG, "" + e);
        } catch (IOException e) {
            Log.w(TAG, "" + e);
            if (myOutput != null) {
                // a copy cut short is not kept, so the next run copies the asset again
                new File(targetFile).delete();
            }
        } finally {
            try {
                if (myInput != null) {
                    myInput.close();
                }
                if (myOutput != null) {
                    myOutput.close();
                }
            } catch (IOException e) {
                Log.w(TAG, "close: " + e);
            }
        }

        // Decodes with the platform default charset, which on Android is UTF-8.
        return sb.toString();
    }
}
