/*
 * Lets a user reset a forgotten password in two steps: request an SMS code for a phone number,
 * then submit the phone, code and new password twice. Each step validates input on the UI thread,
 * then posts to the server on a worker thread, which hands the result back through the shared
 * handler. The shared is_submitting flag and the progress dialog tie both requests together. After
 * a code is sent, a worker thread counts down 60 seconds and keeps the get-code button disabled.
 * The send time is saved in preferences so the countdown can resume when the screen is reopened
 * within that minute.
 */
package com.melvalor.xuanwen;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.kaoke.a287.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 找回密码界面
 * 
 */
public class ForgetPasswordActivity extends BaseActivity {

    private static final String TAG = "ForgetPasswordActivity";
    private static final int TASK_REQUEST_CODE = 100;
    private static final int TASK_UPDATE_TIME = 300;
    private static final int TASK_RESET_PWD = 400;

    /**
     * Shared by requestCode and resetPwd, so only one of the two requests can be in flight at a
     * time; it is set before the worker starts and cleared only in the handler.
     */
    private boolean is_submitting = false;
    private ProgressDialog progressDialog = null;
    private Button get_code_btn = null;

    /**
     * Runs on the thread that built the activity, so worker threads send their results here rather
     * than touching views directly. Every message also dismisses the progress dialog if it is
     * showing, including countdown ticks.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            ResultData result = (ResultData) msg.obj;
            switch (msg.what) {
                case TASK_REQUEST_CODE:
                    // 返回获取验证码结果
                    if (ResultManager.isOk(result)) {
                        ToastUtils.showLong(getApplicationContext(),
                                "获取成功，验证码5分钟内有效");
                        // Disabled before the countdown starts so a second code cannot be
                        // requested; only a tick carrying "0" enables it again.
                        get_code_btn.setEnabled(false);
                        time(true);
                    } else {
                        ToastUtils.showShort(getApplicationContext(),
                                result.getMessage());
                    }
                    // Cleared on success and failure alike; otherwise neither button could start
                    // another request.
                    is_submitting = false;
                    break;
                case TASK_RESET_PWD:
                    // 返回重置密码结果
                    if (ResultManager.isOk(result)) {
                        ToastUtils.showLong(getApplicationContext(), "重置密码成功");
                        // Closes the screen after a successful reset, using the exit animation set
                        // in onBackPressed.
                        onBackPressed();
                    } else {
                        ToastUtils.showShort(getApplicationContext(),
                                result.getMessage());
                    }
                    is_submitting = false;
                    break;
                case TASK_UPDATE_TIME:
                    // The data is the remaining seconds that time() packed into the message. For
                    // example, the first tick carries 59 and shows "(59)重新获取".
                    String time = String.valueOf(result.getData());
                    if (time.equals("0")) {
                        get_code_btn.setText("获取验证码");
                        get_code_btn.setEnabled(true);
                    } else {
                        get_code_btn.setText("(" + time + ")重新获取");
                    }
                    break;

            }
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        };
    };

    /**
     * 获取验证码 获取验证码接口（采用异步线程，防止APP挂起）
     * 
     */
    private void requestCode() {
        // Both checks return before is_submitting is set, so invalid input never shows the dialog
        // or blocks a later attempt.
        EditText source_phone = (EditText) findViewById(R.id.source_phone);
        final String phone = source_phone.getText().toString();
        if (CommonUtil.isBlank(phone)) {
            ToastUtils.showShort(this, "手机号不能为空");
            return;
        }
        if (!CommonUtil.isPhoneNumber(phone)) {
            ToastUtils.showShort(this, "手机号格式不正确");
            return;
        }
        // A tap while a request is already running does nothing, with no toast.
        if (!is_submitting) {
            is_submitting = true;
            progressDialog.setMessage("正在获取验证码...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("mobile", phone);
                    ResultData result = APIHttp.post(
                            "https://api.example/iapi/misc/smscode/", map,
                            getApplicationContext());
                    Message msg = new Message();
                    msg.what = TASK_REQUEST_CODE;
                    msg.obj = result;
                    handler.sendMessage(msg);
                }
            }).start();
        }
    }

    /**
     * 重置密码
     * 
     */
    private void resetPwd() {
        EditText source_phone = (EditText) findViewById(R.id.source_phone);
        final String phone = source_phone.getText().toString();
        EditText code = (EditText) findViewById(R.id.code);
        final String code_str = code.getText().toString();
        EditText password = (EditText) findViewById(R.id.pass);
        final String pass_str = password.getText().toString();
        EditText password2 = (EditText) findViewById(R.id.pass2);
        final String pass_str2 = password2.getText().toString();
        if (CommonUtil.isBlank(phone)) {
            ToastUtils.showShort(this, "手机号不能为空");
            return;
        }
        if (CommonUtil.isBlank(code_str)) {
            ToastUtils.showShort(this, "验证码不能为空");
            return;
        }
        if (CommonUtil.isBlank(pass_str)) {
            ToastUtils.showShort(this, "密码不能为空");
            return;
        }
        // A length of 3 or less is rejected, so the minimum accepted password is 4 characters.
        if (pass_str.length() <= 3) {
            ToastUtils.showShort(this, "密码不能小于4位");
            return;
        }
        // The confirmation must match exactly; the server still receives both values as
        // new_password1 and new_password2.
        if (!pass_str.equals(pass_str2)) {
            ToastUtils.showShort(this, "二次确认密码不匹配");
            return;
        }

        // 提交数据
        if (!is_submitting) {
            is_submitting = true;
            progressDialog.setMessage("正在更改密码...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 先获取最新填写的用户信息
                    EditText phone_text = (EditText) findViewById(R.id.source_phone);
                    String phone = phone_text.getText().toString();
                    EditText code = (EditText) findViewById(R.id.code);
                    String code_str = code.getText().toString();
                    EditText password = (EditText) findViewById(R.id.pass);
                    String pass_str = password.getText().toString();
                    EditText password2 = (EditText) findViewById(R.id.pass2);
                    String pass_str2 = password2.getText().toString();

                    Map<String, String> map = new HashMap<String, String>();
                    map.put("mobile", phone);
                    map.put("smscode", code_str);
                    map.put("new_password1", pass_str);
                    map.put("new_password2", pass_str2);
                    ResultData result = APIHttp.put(
                            "https://api.example/iapi/user/forget/password/", map,
                            getApplicationContext());
                    Message msg = new Message();
                    msg.what = TASK_RESET_PWD;
                    msg.obj = result;
                    handler.sendMessage(msg);
                }
            }).start();
        }
    }

    /**
     * 获取验证码倒计时
     */
    private void time(boolean is_new) {
        // The activity's private preferences hold one key, "time", with the moment the last code
        // was sent, formatted to whole seconds; the default "0" means no code has been sent.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        final SimpleDateFormat sDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        if (is_new) {
            // 获取倒计时
            String time = sDateFormat.format(new java.util.Date());
            // commit() writes synchronously, so the timestamp is stored before the countdown
            // thread starts.
            settings.edit().putString("time", time).commit();
            Runnable runnable = new Runnable() {
                public void run() {
                    // Each loop decrements first, then sleeps a second, then sends. A fresh
                    // countdown therefore sends 59, 58, … 0, one per second, and the final 0
                    // resets the button after 60 seconds.
                    int wait_time = 60;
                    while (wait_time > 0) {
                        Message msg = new Message();
                        msg.what = TASK_UPDATE_TIME;
                        wait_time -= 1;
                        msg.obj = ResultManager.createSuccessData(wait_time);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        handler.sendMessage(msg);
                    }
                }
            };
            Thread thread = new Thread(runnable);
            thread.start();
        } else {
            // Called from onCreate to resume a countdown that was still running when the screen
            // was left.
            String time = settings.getString("time", "0");
            if (!time.equals("0")) {
                java.util.Date date_start;
                try {
                    date_start = sDateFormat.parse(time);
                    java.util.Date date_end = new java.util.Date();
                    long ms = date_end.getTime() - date_start.getTime();
                    // A zero or negative gap, for example a stored time later than the clock,
                    // starts no countdown.
                    if (ms > 0) {
                        long sec = ms / 1000;
                        // Worked example: a code sent 20 seconds ago gives sec = 20, so remaining
                        // = 40. The button stays disabled and counts 39 down to 0. At 60 seconds
                        // or more, the button is left as laid out.
                        if (sec < 60) {
                            get_code_btn.setEnabled(false);
                            final int remaining = (int) (60 - sec);
                            Runnable runnable = new Runnable() {
                                public void run() {
                                    int wait_time = remaining;
                                    while (wait_time > 0) {
                                        Message msg = new Message();
                                        msg.what = TASK_UPDATE_TIME;
                                        wait_time -= 1;
                                        msg.obj = ResultManager
                                                .createSuccessData(wait_time);
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        handler.sendMessage(msg);
                                    }
                                }
                            };
                            Thread thread = new Thread(runnable);
                            thread.start();
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // 相当于返回动画
        overridePendingTransition(com.test.R.anim.zoom_exit, com.test.R.anim.push_up_in);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.test.R.layout.activity_main);

        progressDialog = new ProgressDialog(ForgetPasswordActivity.this);

        get_code_btn = (Button) findViewById(R.id.get_code);
        get_code_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestCode();
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetPwd();
            }
        });

        // 绑定头部
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("找回密码");
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Must run after get_code_btn is assigned, because resuming a countdown disables that
        // button.
        time(false);
    }

}
