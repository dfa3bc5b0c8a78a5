/*
 * Shows a local HTML page from the app's external files "dx" folder in a WebView and gives that
 * page a JavaScript bridge named "Android". Through the bridge the page reads the intent's file,
 * user and mode extras, checks whether files exist, writes text into dx or dx/dump, tests
 * connectivity and closes the activity. A load error swaps in a bundled error page and clears
 * isWeb, which changes the back button from calling the page's android_back() to finishing the
 * activity. Every file path taken from the page goes through isInside, and names that resolve
 * outside their target folder are rejected.
 */
package com.pelsavio.ams;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;

public class NewWindowLocal extends AppCompatActivity {

    public String url, fileId,user,mode;
    public WebView mWebView;
    /**
     * Stays 1 while a dx page is shown; redirect sets it to 0, so onBackPressed finishes directly
     * instead of calling into the page.
     */
    public int isWeb = 1;

    public SharedPreferences prefs;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_window_local);

        mWebView = findViewById(R.id.activity_main_webview);

        Intent intent = getIntent();

        url = intent.getStringExtra("url");
        fileId = intent.getStringExtra("file");
        user = intent.getStringExtra("user");
        mode = intent.getStringExtra("mode");


        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mWebView.setWebViewClient(new WebViewClient());
        mWebView.getSettings().setAllowFileAccess(true);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Pages loaded from file URLs get no script access to other file or cross-origin content,
        // so the page reaches the file system only through the bridge.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        mWebView.addJavascriptInterface(new WebAppInterface(this), "Android");

        // Replaces the client set above, so only this one, with its error handler, stays in
        // effect.
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                Log.i("WEB_VIEW_TEST", "error code:" + errorCode);
                redirect();
            }
        });

        String CurrentDirPath = getApplicationContext().getExternalFilesDir(null) + File.separator+"dx";
        mWebView.loadUrl("file://"+CurrentDirPath+"/"+url);
    }

    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public String check_file(String fileStr){

            String filePath = getApplicationContext().getExternalFilesDir(null) + File.separator+"dx/"+fileStr;

            File file = new File(filePath);
            File base = new File(getApplicationContext().getExternalFilesDir(null) + File.separator+"dx");

            String found = "yes";

            try {
                if (!isInside(base, file) || !file.exists()) {
                    found = "no";
                }
            } catch (IOException e) {
                found = "no";
            }

            return found;

        }

        @JavascriptInterface
        public void go_back(){
            // Bridge methods are called on a WebView background thread, so finish is posted to the
            // UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    finish();
                }
            });
        }

        @JavascriptInterface
        public boolean up_code(String data,String fileStr,String reload) {
            // An empty prefix means saveFile writes no extra copy to the dump folder.
            boolean saved = saveFile(data,fileStr,reload,"");
            Toast.makeText(mContext, saved ? "Saved" : "Not saved", Toast.LENGTH_SHORT).show();
            return saved;
        }


        @JavascriptInterface
        public boolean up_code_dump(String data,String fileStr,String reload){
            boolean saved = saveDump(data,fileStr,reload);
            Toast.makeText(mContext, saved ? "Saved" : "Not saved", Toast.LENGTH_SHORT).show();
            return saved;
        }

        @JavascriptInterface
        public String get_sent_val(){
            return mode;
        }


        @JavascriptInterface
        public String get_file_id(){
            return fileId;
        }

        @JavascriptInterface
        public String get_user() {
            return user;
        }


        @JavascriptInterface
        public String check_inet() {
            // The DNS lookup runs on the bridge thread, so the page's call waits until the lookup
            // ends or fails.
            String online = isInternetOn();
            if(online.equals("no")){
                Toast.makeText(mContext, "No Internet Connection", Toast.LENGTH_SHORT).show();
            }
            else{
                Toast.makeText(mContext, "Connected.", Toast.LENGTH_SHORT).show();
            }
            return online;
        }
    }

    public void redirect() {
        isWeb = 0;
        mWebView.loadUrl("file:///android_asset/error.html");
    }

    @Override
    public void onBackPressed() {
        if(isWeb > 0){
            // Hands the back press to the page's own android_back() function.
            mWebView.evaluateJavascript("android_back();", null);
        }
        else{
            finish();
        }
    }

    // Connectivity is judged by whether a DNS lookup succeeds
    public String isInternetOn(){
        String net = "no";
        try {
            InetAddress ipAddr = InetAddress.getByName("google.com");
            if(ipAddr.equals("")){
                net = "no";
            }
            else
            {
                net = "yes";
            }
        } catch (Exception e) {
            // Any lookup failure, such as an unknown host or no network, reports "no".
            net = "no";
        }
        return net;
    }


    private static boolean isInside(File base, File file) throws IOException {
        // The trailing separator stops a sibling folder from matching: with base /a/dx, the path
        // /a/dxold/f does not start with "/a/dx/", and the base itself does not match either.
        String basePath = base.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    public boolean saveFile(String data,String fileName,String reload,String prefix){
        // With a prefix, a copy also goes to the dump folder
        if(!prefix.equals("")){
            // A prefix of "bak" with fileName "a.js" writes dx/dump/bak_a.js without a reload; the
            // main save below goes ahead whatever that copy returns.
            saveDump(data,prefix+"_"+fileName,"no");
        }
        String CurrentDirPath = getApplicationContext().getExternalFilesDir(null) + File.separator+"dx";
        try {
            File dir = new File(CurrentDirPath);
            if(!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(CurrentDirPath, fileName);
            // Canonical paths are compared, so ".." segments and links are resolved before the
            // check.
            if (!isInside(dir, file)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            // An existing file is deleted and created again, so the new data replaces its contents
            // instead of being appended.
            if (file.exists()) file.delete();

            file.createNewFile();
            OutputStream fo = new FileOutputStream(file);
            try {
                // getBytes encodes with the platform default charset.
                fo.write(data.getBytes());
                fo.flush();
            } finally {
                fo.close();
            }

            // Only the exact value "yes" reloads the page, which then shows the saved file; the
            // load is posted to the UI thread because this runs on the bridge thread.
            if(reload.equals("yes")){
                final String urlStr = "file://" + CurrentDirPath + "/" + fileName;
                runOnUiThread(new Runnable() {
                    public void run() {
                        mWebView.loadUrl(urlStr);
                    }
                });
            }
        } catch (Exception e) {
            // Every failure, including a rejected file name, ends here and makes the method return
            // false.
            Log.e("saveToExternalStorage()", e.getMessage());
            return false;
        }

        return true;
    }

    public boolean saveDump(String data,String fileName,String reload){

        // Follows the same steps as saveFile, but inside dx/dump and without ever reloading the
        // page.
        String CurrentDirPath = getApplicationContext().getExternalFilesDir(null) + File.separator+"dx/dump";
        try {

            File dir = new File(CurrentDirPath);
            if(!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(CurrentDirPath, fileName);
            if (!isInside(dir, file)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            if (file.exists()) file.delete();

            file.createNewFile();
            OutputStream fo = new FileOutputStream(file);
            try {
                fo.write(data.getBytes());
                fo.flush();
            } finally {
                fo.close();
            }

        } catch (Exception e) {
            Log.e("saveToExternalStorage()", e.getMessage());
            return false;
        }

        return true;
    }

}
