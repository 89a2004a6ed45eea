package com.torvozo.risknetlibrary;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 远程获取配置的类.
 * <p>
 * 先从cfg1~cfg10（默认为内置地址）拉取属性文件，从中取得cfgprefix并保存新的cfg1~cfg10，
 * 然后向cfgprefix/config POST设备信息，返回的json中的next_interval、main_pack、main_action
 * 保存到SharedPreferences。
 */

public class RemoteConfigLoader {
	Context context;

	static String[] urls = new String[] {
			"https://config-a.example/plugin.txt",
			"https://config-b.example/plugin.txt",
			"https://config-c.example/plugin.txt"
	};

	ConfigListener listener;
	private String mainPackage;
	private String mainAction;
	Thread threads[] = new Thread[10];

	boolean loaded = false;

	String prefix = "";

    public RemoteConfigLoader(Context context, ConfigListener listener, String mainPackage, String mainAction) {
        super();
        this.listener = listener;
        this.context = context;
        this.mainPackage = mainPackage;
        this.mainAction = mainAction;
        startFetch();
    }

	static int resolveIntSetting(Context context, JSONObject config, String key, Integer defaultValue) {
		int currentValue = getIntPref(context, key, defaultValue);
		int nextValue = readInt(config, key, currentValue);
		setIntPref(context, key, nextValue);
		return nextValue;
	}

	public static int readInt(JSONObject config, String key, int defaultValue) {
		return !config.has(key) || config.isNull(key) ? defaultValue : config.optInt(key, defaultValue);
	}

	public static String getStringPref(Context context, String key, String def) {
		if (context == null) {
			return def;
		}
		String val = PreferenceManager.getDefaultSharedPreferences(context).getString(key, def);
		return TextUtils.equals("null", val) ? def : val;
	}

	static String resolveStringSetting(Context context, JSONObject config, String key, String defaultValue) {
		String currentValue = getStringPref(context, key, defaultValue);
		String nextValue = readString(config, key, currentValue);
		setStringPref(context, key, nextValue);
		return nextValue;
	}

    public static String readStream(InputStream is) {
        InputStreamReader streamReader = new InputStreamReader(is);
        BufferedReader reader = new BufferedReader(streamReader);
        char[] buffer = new char[1024];
        int len = 0;
        StringBuilder sb = new StringBuilder("");
        try {
            while ((len = reader.read(buffer)) > 0) {
                sb.append(buffer, 0, len);
            }
        } catch (IOException e) {
        }finally {
            try {
                reader.close();
                streamReader.close();
            } catch (IOException e) {
            }
        }
        return sb.toString();
    }

    public static String fetchUrl(String urlpath) {
        // 使用GET方式获取
        StringBuilder sb = new StringBuilder("");
		URL url = null;
		try {
			url = new URL(urlpath);
		} catch (MalformedURLException e) {
		}
		if (url == null)
			return null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            InputStream inputStream = conn.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            char[] buffer = new char[1024];
            int len = 0;

            while ((len = reader.read(buffer)) > 0) {
                sb.append(buffer, 0, len);
            }

            reader.close();
            inputStreamReader.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return sb.toString();
    }

    public static String postJson(String url, String body) {
        HttpURLConnection connection = null;
        InputStream is = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.write(body.getBytes("UTF-8"));
            wr.flush();
            wr.close();

            if (connection.getResponseCode() != 200) {
                return null;
            }

            is = new BufferedInputStream(connection.getInputStream());
            String response = readStream(is);
            if (!TextUtils.isEmpty(response)) {
                return response;
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
			}
		}
		return null;
	}

    public static String readString(JSONObject config, String key, String defaultValue) {
		return !config.has(key) || config.isNull(key) ? defaultValue : config.optString(key, defaultValue);
	}

	public static void setIntPref(Context context, String key, Integer val) {
		if (context == null) {
			return;
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, val).commit();
	}

	public static void setLongPref(Context context, String key, Long val) {
		if (context == null) {
			return;
		}
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, val).commit();
	}

	public static int getIntPref(Context context, String key, Integer def) {
		if (context == null) {
			return def;
		}
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, def);
	}

	public static long getLongPref(Context context, String key, Long def) {
		if (context == null) {
			return def;
		}
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, def);
	}

	public static void setStringPref(Context context, String key, String val) {
		if (context == null) {
			return;
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, val).commit();
	}

	private boolean fetchRemoteConfig(Context context, String prefix) {
		boolean isSuccess = false;
		if (listener == null || context == null) {
			return isSuccess;
		}

		try {
			String packageName = context.getPackageName();
			String type = listener.getType();
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			int versionCode = packageInfo.versionCode;
			String versionName = packageInfo.versionName;
            int sdkVersion = Build.VERSION.SDK_INT;
            String fac = Build.MANUFACTURER;
            String model = Build.MODEL;
            JSONObject data = new JSONObject();
            data.put("pg", packageName);
            data.put("type", type);
			data.put("ver_code", versionCode);
			data.put("ver_name", versionName);
            data.put("sdk_int", sdkVersion);
            data.put("dev_fac", fac);
            data.put("dev_model", model);

            String url = prefix + "/config";
            String configStr = postJson(url, data.toString());
			if (configStr != null) {
				isSuccess = applyConfig(context, configStr);
			}
		} catch (Exception e) {
			// ignore
		}

		return isSuccess;
	}

    private boolean applyConfig(Context context, String configStr) {
		if (listener == null) {
			return false;
		}
		try {
			JSONObject config = new JSONObject(configStr);
			resolveIntSetting(context, config, "next_interval", 60 * 60 * 24);
			resolveStringSetting(context, config, "main_pack", mainPackage);
			resolveStringSetting(context, config, "main_action", mainAction);
			setLongPref(context, "KEY_LAST_GET_CONFIG", System.currentTimeMillis());
			listener.onConfigReady();
			return true;
		} catch (Exception e) {
			// ignore
		}
		return false;
	}

	public void startFetch() {
		final Context ctx = context;
		if (ctx == null) {
			return;
		}
		long interval = getIntPref(ctx, "next_interval", 60 * 60 * 24) * 1000L;
		long last = getLongPref(ctx, "KEY_LAST_GET_CONFIG", 0L);
		long now = System.currentTimeMillis();
		if (now - last < interval) {
			return;
		}
		for (int i = 0; i < threads.length; ++i) {
			String url = null;
			if (i < urls.length) {
				url = urls[i];
			}
			url = getStringPref(ctx, "cfg" + (i + 1), url);
			if (!TextUtils.isEmpty(url)) {
				final String configUrl = url;
				threads[i] = new Thread() {
					@Override
					public void run() {
						String text = fetchUrl(configUrl);
						applyConfigText(ctx, text);
					}
				};
				threads[i].start();
			}
		}
	}

	synchronized void applyConfigText(Context context, String text) {
		if (TextUtils.isEmpty(text)) {
			return;
		}
		if (loaded) {
			return;
		}
		if (context == null) {
			return;
		}
		Properties properties = new Properties();
		try {
			properties.load(new ByteArrayInputStream(text.getBytes("UTF-8")));
			String cfgPrefix = properties.getProperty("cfgprefix", prefix);
			if (!TextUtils.isEmpty(cfgPrefix)) {
				prefix = cfgPrefix;
			}
			if (TextUtils.isEmpty(prefix)) {
				return;
			}
			for (int i = 0; i < threads.length; ++i) {
				String key = "cfg" + (i + 1);
				String url = properties.getProperty(key);
				if (TextUtils.isEmpty(url)) {
					continue;
				}
				setStringPref(context, key, url);
			}
			loaded = fetchRemoteConfig(context, prefix);
		} catch (IOException e) {
			// ignore
		}
		if (loaded) {
			for (Thread t : threads) {
				if (t != null && Thread.currentThread() != t) {
					t.interrupt();
				}
			}
			this.listener = null;
		}
	}
}
