/*
 * Static helpers for URL checks and host extraction, closing streams and connections, reading a
 * certificate subject's CN, turning wildcard patterns into regular expressions, storing the app's
 * version name in shared preferences, and loading an environment config. readConfig chains the
 * others: getJson reads an asset file into one string, Gson parses it into a BOCLF, and two
 * switches pick a Bank by bank type and then an Env by environment type. readConfig also records
 * the environment type in AppConfig.envType before any of this runs.
 */
package com.nortato.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.nortato.config.AppConfig;
import com.nortato.base.BankType;
import com.nortato.base.EnvType;
import com.nortato.bean.BOCLF;
import com.nortato.bean.Bank;
import com.nortato.bean.Env;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class BOCLFUtils {

    /**
     * Log tag for the messages safeClose writes.
     */
    public static final String TAG = "NortaTo";

    public static String getDomainFromValidUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            try {
                return new URL(url).getHost();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    public static final boolean isUrlStartsWithHTTPS(String url) {
        // Lowercasing with Locale.ENGLISH makes the scheme check case-insensitive and keeps locale
        // case rules, such as the Turkish dotless i, out of it.
        return url != null && url.toLowerCase(Locale.ENGLISH).startsWith("https://");
    }

    public static final String appendHTTPS(String url) {
        return "https://" + url.toLowerCase(Locale.ENGLISH);
    }

    public static final boolean isUrlStartsWithHTTP(String url) {
        return url != null && url.toLowerCase(Locale.ENGLISH).startsWith("http://");
    }

    /**
     * Close the specified resource.
     *
     * @param closable the resource to close.
     */
    public static <T> void safeClose(T closable) {
        // Dispatches on runtime type: HttpURLConnection has no close, so it is disconnected, and
        // any other type is only logged. An IOException from close is logged and swallowed, so
        // finally blocks can call this without their own try.
        try {
            if (closable == null) {
                return;
            }

            // A BufferedReader is a Reader, not an InputStream, so it skips this branch and
            // reaches its own.
            if (closable instanceof InputStream) {
                ((InputStream) closable).close();
            } else if (closable instanceof OutputStream) {
                ((OutputStream) closable).close();
            } else if (closable instanceof BufferedReader) {
                ((BufferedReader) closable).close();
            } else if (closable instanceof HttpURLConnection) {
                ((HttpURLConnection) closable).disconnect();
            } else {
                BOCLFLogUtil.d(TAG, "safeClose: input does not match any one of the type");
            }

        } catch (IOException io) {
            BOCLFLogUtil.d(TAG, io.getMessage());
        }
    }

    /**
     * The CN of a certificate subject: the text after the first "CN=" up to the next comma, or to
     * the end when the CN is the subject's last part. "O=Org, CN=a.b.com" gives "a.b.com".
     */
    public static String getCommonName(String subject) {
        int cnStart = subject.indexOf("CN=") + 3;
        int cnEnd = subject.indexOf(",", cnStart);
        return subject.substring(cnStart, cnEnd < 0 ? subject.length() : cnEnd);
    }

    /**
     * Convert the regular expression describing the wildcard pattern to a
     * regular expression.
     */
    public static String wildcardToRegex(String wildcardRegex) {
        // Output is anchored with ^ and $ so the whole input must match; "*.b.com" becomes
        // "^.*\.b\.com$", which matches "a.b.com" and also "x.y.b.com", since .* spans dots.
        StringBuffer buffer = new StringBuffer(wildcardRegex.length());

        buffer.append('^');
        int length = wildcardRegex.length();
        char c;
        for (int i = 0; i < length; i++) {
            c = wildcardRegex.charAt(i);
            switch (c) {
                case '*':
                    buffer.append(".*");
                    break;
                case '?':
                    buffer.append(".");
                    break;
                // Regex metacharacters get a backslash so they match themselves literally.
                case '^':
                case '+':
                case '\\':
                case '.':
                case '$':
                case '{':
                case '}':
                case '|':
                case '(':
                case ')':
                case '[':
                case ']':
                    buffer.append("\\").append(c);
                    break;
                default:
                    buffer.append(c);
                    break;
            }
        }
        buffer.append('$');
        return buffer.toString();
    }

    public static void saveAppVersion(Context context) {
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        // Same key string that getAppVersionFromSp reads; both must change together.
        BOCLFSharedPreferencesUtils.setValue("preference_last_saved_version", info.versionName);
    }

    public static String getAppVersionFromSp() {
        return BOCLFSharedPreferencesUtils.getValue("preference_last_saved_version", String.class);
    }

    public static String getJson(Context context, String fileName) {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bf = null;
        try {
            AssetManager assetManager = context.getAssets();
            // readLine strips line endings, so lines are joined with no separator, which JSON
            // tolerates because newlines there are only whitespace. On an IOException the text
            // read so far is returned, possibly "".
            bf = new BufferedReader(new InputStreamReader(
                    assetManager.open(fileName)));
            String line;
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            safeClose(bf);
        }
        return stringBuilder.toString();
    }

    public static Env readConfig(Context context, String jsonFileName, String bankType, String envType) {
        // Set before the file is read, so the global changes even when later steps fail.
        AppConfig.envType = envType;
        String resultStr = getJson(context, jsonFileName);
        Gson gson = new Gson();
        BOCLF boclf = gson.fromJson(resultStr, BOCLF.class);
        Bank bank = null;
        // The bank is chosen first; the second switch then takes its SIT, UAT or PROD entry.
        switch (BankType.isType(bankType)) {
            case BOC:
                bank = boclf.getBOC();
                break;
            case NCB:
                bank = boclf.getNCB();
                break;
            case CYB:
                bank = boclf.getCYB();
                break;
        }
        Env result = null;
        switch (EnvType.isType(envType)) {
            case SIT:
                result = bank.getSIT();
                break;
            case UAT:
                result = bank.getUAT();
                break;
            case PROD:
                result = bank.getPROD();
                break;
        }
        return result;
    }
}
