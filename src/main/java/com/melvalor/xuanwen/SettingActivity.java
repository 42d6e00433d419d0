/*
 * Builds the settings screen: onCreate wires up the rows for password change, logout, cache
 * clearing, recommendation, help, about, the two push toggles and a hidden debug dialog, and
 * onResume refreshes the account name and the logout row each time the screen returns. Logout runs
 * in LogOutTask off the main thread. It auto-registers a new account and logs in as it; on success
 * it clears the per-user managers, stops both services, broadcasts "exit" and opens the login
 * screen. The push toggles persist to the "app" shared preferences. debugClickCount is shared
 * between the debug row's click handler and the delayed decrements that handler posts.
 */
package com.melvalor.xuanwen;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melvalor.appbuild.manager.MsgChatManager;
import com.melvalor.appbuild.manager.PermissionHelper;
import com.melvalor.appbuild.manager.TencentHelper;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.appbuild.manager.UserPointHelper;
import com.melvalor.appbuild.service.MsgChatService;
import com.melvalor.appbuild.ui.WelcomePageActivity;
import com.melvalor.appbuild.utils.MsgCache;
import com.melvalor.xuanwen.entity.UserEntity;
import com.melvalor.xuanwen.sinaweibo.SinaWeiBoAuthActivity;
import com.melvalor.xuanwen.test.ApplicationManager;
import com.melvalor.xuanwen.test.ArticleManager;
import com.melvalor.xuanwen.test.ContactManager;
import com.melvalor.xuanwen.test.DialogManager;
import com.melvalor.xuanwen.test.EventManager;
import com.melvalor.xuanwen.test.MessageCenterManager;
import com.melvalor.xuanwen.test.ShareManager;
import com.melvalor.xuanwen.wechat.WechatManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.sina.weibo.SinaWeiBoManager;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity {

    private static final String TAG = "SettingActivity";
    /**
     * Counts recent taps on the debug row that are still inside their 800 ms window. The click
     * handler and the Runnables it posts both run on the main thread, so no locking is needed.
     */
    private int debugClickCount = 0;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so this pair of animations replaces the default
        // transition of the finishing activity.
        overridePendingTransition(com.test.R.anim.zoom_exit,com.test.R.anim.push_up_in);
    }

    /**
     * Swaps the current account for a freshly auto-registered one. The constructor shows the
     * progress dialog, so the task must be created on the main thread, and like any AsyncTask each
     * instance can execute only once.
     */
    private class LogOutTask extends AsyncTask<Void, Void, ResultData> {

        private ProgressDialog progressDialog = null;

        public LogOutTask() {
            progressDialog = new ProgressDialog(SettingActivity.this);
            progressDialog.setMessage("注销中...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected ResultData doInBackground(Void... params) {
            ResultData result = UserManager.getInstance(getApplicationContext()).autoReg();
            // The chat manager is closed only when registration succeeded, before logging in as
            // the new user; a failed registration result is returned unchanged.
            if (ResultManager.isOk(result)){
                MsgChatManager.getInstance(getApplicationContext()).close();
                String json = (String) result.getData();
                try {
                    UserEntity user =UserEntity.getInstanceFromJson(new JSONObject(json));
                    ResultData resultData = UserManager.getInstance(getApplicationContext()).login(user.username, "1234");
                    return resultData;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(ResultData result) {
            // The dialog is dismissed before the isFinishing check, so it is closed even when the
            // rest of the UI work is skipped.
            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            if(!isFinishing()){
                if (ResultManager.isOk(result)) {
                    // On success the social-login helpers and the article, share, contact, event
                    // and message-center singletons are all reset before the services stop.
                    WechatManager.reset(getApplicationContext());
                    TencentHelper.reset(getApplicationContext());
                    SinaWeiBoManager.getInstance(getApplicationContext()).reset();
                    ArticleManager.getInstance(getApplicationContext()).clear();
                    ShareManager.getInstance(getApplicationContext()).clear();
                    ContactManager.getInstance(getApplicationContext()).clear();
                    EventManager.getInstance(getApplicationContext()).clear();
                    MessageCenterManager.getInstance(getApplicationContext()).clear();

                    stopService(new Intent(SettingActivity.this,MainService.class));
                    stopService(new Intent(SettingActivity.this,MsgChatService.class));
                    // Sends the "exit" action to any registered receivers, then removes every
                    // notification this app has posted.
                    sendBroadcast(new Intent("exit"));
                    ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancelAll();
                    openActivity(LoginActivity.class);
                    overridePendingTransition(com.test.R.anim.push_right_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
                    defaultFinish();
                }else{
                    // On failure only a toast appears; the account, services and managers are left
                    // as they were.
                    ToastUtils.showShort(getApplicationContext(), "注销失败");
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.test.R.layout.row_birthday_item);
        try {
            // The help row is shown only if the "welcome" asset folder lists at least one entry.
            // If listing throws, the row keeps the visibility set in the layout.
            if(getAssets().list("welcome").length == 0){
                findViewById(com.melvalor.kaoke.a287.R.id.help).setVisibility(View.GONE);
            }else{
                findViewById(com.melvalor.kaoke.a287.R.id.help).setVisibility(View.VISIBLE);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        findViewById(com.melvalor.kaoke.a287.R.id.spinner).setVisibility(View.GONE);
        ((TextView)findViewById(com.melvalor.kaoke.a287.R.id.group)).setText("设置");
        findViewById(com.melvalor.kaoke.a287.R.id.search_btn).setVisibility(View.GONE);

        findViewById(com.melvalor.kaoke.a287.R.id.change_pwd).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Temporary users get a dialog from DialogManager instead of the password screen.
                if(UserManager.getInstance(SettingActivity.this).isTempUser()){
                    DialogManager.createTempUserDialog(SettingActivity.this);
                }else{
                    openActivity(ChangePwdActivity.class);
                    overridePendingTransition(com.test.R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
                }
            }
        });
        findViewById(com.melvalor.kaoke.a287.R.id.logout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogManager.createDialog(SettingActivity.this, new DialogManager.DialogClickListener() {
                    @Override
                    public void onClick() {
                        // A new task is created on each confirmation, since an AsyncTask instance
                        // cannot be executed twice.
                        new LogOutTask().execute();
                    }
                }, "确定注销?");
            }
        });
        findViewById(com.melvalor.kaoke.a287.R.id.clear_cache).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ImageLoader.getInstance().clearMemoryCache();
                ImageLoader.getInstance().clearDiscCache();
                MsgCache.get(getApplicationContext()).clear();
                // The permission and point lists are read only from that cache: fetch them again.
                new Thread() {
                    @Override
                    public void run() {
                        PermissionHelper.refresh(getApplicationContext());
                        UserPointHelper.refresh(getApplicationContext());
                    }
                }.start();
                ToastUtils.showShort(getApplicationContext(), "清除成功");
            }
        });
        findViewById(com.melvalor.kaoke.a287.R.id.recommend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(WebRecommendActivity.class);
                overridePendingTransition(com.test.R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
            }
        });
        findViewById(com.melvalor.kaoke.a287.R.id.help).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // WelcomePageActivity receives is_from_boot as false in its extras.
                bundle.putBoolean("is_from_boot", false);
                openActivity(WelcomePageActivity.class,bundle);
                overridePendingTransition(com.test.R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
            }

        });
        if("api.app.example".equals("news.customer.example"))
            findViewById(com.melvalor.kaoke.a287.R.id.about).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openActivity(AboutActivity.class);
                    overridePendingTransition(com.test.R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
                }
            });
        else{
            // In this branch the About row gets no click handler. Its arrow is hidden and the
            // version text is "v" plus the "version" meta-data value, for example "v2.1" for
            // "2.1".
            findViewById(com.melvalor.kaoke.a287.R.id.about_arrow).setVisibility(View.GONE);
            TextView ab_v = (TextView) findViewById(com.melvalor.kaoke.a287.R.id.about_version);
            ab_v.setText("v"+ApplicationManager.getInstance(SettingActivity.this).getMetaData("version"));
            ab_v.setVisibility(View.VISIBLE);
        }

        final ToggleButton pushBtn = (ToggleButton) findViewById(com.melvalor.kaoke.a287.R.id.push_btn);
        // The same preferences object is captured by both toggle listeners below.
        final SharedPreferences sp = getSharedPreferences("app", Context.MODE_PRIVATE);
        // is_push defaults to true when it was never stored, so the toggle starts checked on a
        // fresh install.
        if(sp.getBoolean("is_push", true)){
            pushBtn.setChecked(true);
        }else{
            pushBtn.setChecked(false);
        }
        pushBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    // commit writes synchronously on each change, so the stored value matches the
                    // toggle as soon as the listener returns.
                    sp.edit().putBoolean("is_push", true).commit();
                }else{
                    sp.edit().putBoolean("is_push", false).commit();
                }
            }
        });

        final ToggleButton pushSoundBtn = (ToggleButton) findViewById(com.melvalor.kaoke.a287.R.id.push_sound_btn);
        // is_push_sound also defaults to true when absent, and it is stored independently of
        // is_push.
        if(sp.getBoolean("is_push_sound", true)){
            pushSoundBtn.setChecked(true);
        }else{
            pushSoundBtn.setChecked(false);
        }
        pushSoundBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    sp.edit().putBoolean("is_push_sound", true).commit();
                }else{
                    sp.edit().putBoolean("is_push_sound", false).commit();
                }
            }
        });

        // several quick taps open the debug info dialog; each tap expires after 800 ms
        findViewById(com.melvalor.kaoke.a287.R.id.debug).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.i(TAG,debugClickCount+"");
                // The check runs before the increment, so six taps are needed. Taps 1 to 5 raise
                // the count to 5, and the sixth tap, if it arrives within 800 ms of the earlier
                // ones, finds 5, shows the dialog and resets the count to 0.
                if(debugClickCount >= 5){
                    debugClickCount = 0;
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                    builder.setTitle("DEBUG INFO");
                    // The dialog has only an OK button with an empty handler, and
                    // setCancelable(false) means OK is the only way to close it.
                    builder.setMessage(getDebugInfo());
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                }else{
                    debugClickCount++;
                    // Each tap schedules its own decrement. The greater-than-zero guard keeps
                    // decrements that were still pending when the dialog reset the count from
                    // driving it below zero.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(debugClickCount > 0)
                                debugClickCount -- ;
                        }
                    },800);
                }
            }
        });
    }

    /**
     * Builds plain text in four sections: app, WeChat, Sina and Alipay. The sections are separated
     * by lines of asterisks, and the final line has no trailing newline. The app values are read
     * from ApplicationManager each time the dialog opens.
     */
    private String getDebugInfo(){
        StringBuilder stringBuilder = new StringBuilder();
        String info =null;
        info = "APP INFO\n";
        stringBuilder.append(info);
        info = "name:"+ApplicationManager.getInstance(getApplicationContext()).getAppLabel()+"\n";
        stringBuilder.append(info);
        info = "pack:"+ApplicationManager.getInstance(getApplicationContext()).getAppPackageName()+"\n";
        stringBuilder.append(info);
        info = "version:"+ApplicationManager.getInstance(getApplicationContext()).getMetaData("version")+"\n";
        stringBuilder.append(info);
        info = "channel:"+ApplicationManager.getInstance(getApplicationContext()).getChannelId()+"\n";
        stringBuilder.append(info);
        info = "domain:api.app.example\n";
        stringBuilder.append(info);
        info = "*************************\n";
        stringBuilder.append(info);
        info = "WECHAT INFO\n";
        stringBuilder.append(info);
        info = "appid:YOUR_WECHAT_APP_ID\n";
        stringBuilder.append(info);
        info = "*************************\n";
        stringBuilder.append(info);
        info = "SINA INFO\n";
        stringBuilder.append(info);
        // The Sina app key and redirect URL come from SinaWeiBoAuthActivity's constants, so the
        // dialog shows whatever values that class holds.
        info = "appkey:"+ SinaWeiBoAuthActivity.CLIENT_ID+"\n";
        stringBuilder.append(info);
        info = "re-url:"+ SinaWeiBoAuthActivity.REDIRECT_URL+"\n";
        stringBuilder.append(info);
        info = "*************************\n";
        stringBuilder.append(info);
        info = "ALIPAY INFO\n";
        stringBuilder.append(info);
        info = "sellerid:YOUR_ALIPAY_SELLER_ID\n";
        stringBuilder.append(info);
        info = "private:YOUR_ALIPAY_PRIVATE_KEY";
        stringBuilder.append(info);
        return stringBuilder.toString();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This check runs on every resume rather than once in onCreate, so a change of account
        // made on another screen is shown on return.
        if(UserManager.getInstance(getApplicationContext()).isTempUser()){
            ((TextView)findViewById(com.melvalor.kaoke.a287.R.id.username)).setText("未登录");
            findViewById(com.melvalor.kaoke.a287.R.id.logout).setVisibility(View.GONE);
        }else{
            // For a non-temporary user, getUser must return a user, because its firstname is read
            // without a null check.
            UserEntity user = UserManager.getInstance(SettingActivity.this).getUser();
            ((TextView)findViewById(com.melvalor.kaoke.a287.R.id.username)).setText(user.firstname);
            findViewById(com.melvalor.kaoke.a287.R.id.logout).setVisibility(View.VISIBLE);
        }
    }
}
