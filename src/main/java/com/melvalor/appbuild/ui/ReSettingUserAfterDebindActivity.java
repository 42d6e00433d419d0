/*
 * Lets a user whose third-party account was unbound set a new username and password, then bind a
 * third-party account again. onCreate reads the debind_task extra and builds the username hint
 * from the configured login types. onClick checks the three fields against those types and starts
 * ResettingUserTask. The task sends the old username, new username and new password by PUT, and if
 * that succeeds it logs in again with the new values. After a successful login, onPostExecute
 * picks a task code and listener from debindTask and runs ThirdPartyLoginTask, whose listener
 * resets the matching manager, sets RESULT_OK and leaves.
 */
package com.melvalor.appbuild.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.manager.AppDataManager;
import com.melvalor.appbuild.manager.TencentHelper;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.xuanwen.BaseActivity;
import com.melvalor.xuanwen.asynctask.ThirdPartyLoginTask;
import com.melvalor.xuanwen.wechat.WechatManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.sina.weibo.SinaWeiBoManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import java.util.HashMap;
import java.util.List;

/**
 * 配置用户名(解绑后重新绑定)。
 */
public class ReSettingUserAfterDebindActivity extends BaseActivity implements
        View.OnClickListener {

    /** 解绑-新浪微博 */
    public static final int DEBIND_WEIBO = 1;
    /** 解绑-腾讯微博 */
    public static final int DEBIND_TENCENT = 2;
    /** 解绑-微信 */
    public static final int DEBIND_WECHAT = 3;

    /** 区分操作：用户-绑定第三方 */
    private int debindTask = -1;

    /**
     * Username input, checked in onClick against the login types and sent as the new username.
     */
    private EditText user;
    /**
     * Password and confirmation inputs; they must match exactly and be at least 4 characters long
     * before the task starts.
     */
    private EditText pwd;
    private EditText confirmPwd;

    @Override
    public void onBackPressed() {
        // Sets the transition animations before the superclass finishes the activity; the back
        // button, the back view and each successful bind listener all leave through here.
        this.overridePendingTransition(R.anim.zoom_exit, R.anim.push_up_in);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case com.melvalor.kaoke.a287.R.id.back:
            this.onBackPressed();
            break;
        case com.melvalor.kaoke.a287.R.id.ok_btn:

            String username = user.getText().toString();
            String password = pwd.getText().toString();
            String confirmPassword = confirmPwd.getText().toString();
            // 检测用户名是否合法
            List<String> types = AppDataManager.getInstance(
                    getApplicationContext()).getLoginType();
            // Only the first matching branch runs. When "normal" is among the types, only the
            // 5-character minimum is checked and phone or email formats are not. With both phone
            // and email, either format passes. With an empty type list, only the blank check
            // applies.
            if (CommonUtil.isBlank(username)) {
                ToastUtils.showShort(this, "用户名不能为空");
                return;
            } else if (types.contains("normal")) {
                // user.length() is the length of the field's text, so "abcd" (4) is rejected and
                // "abcde" (5) passes.
                if (user.length() < 5) {
                    ToastUtils.showShort(this, "用户名长度不能小于5位");
                    return;
                }
            } else if (types.contains("phone")
                    && types.contains("email")) {
                if (!CommonUtil.isPhoneNumber(username)
                        && !CommonUtil.isMail(username)) {
                    ToastUtils.showShort(this.getApplicationContext(),
                            "请输入正确格式的用户名");
                    return;
                }
            } else if (types.contains("phone")) {
                if (!CommonUtil.isPhoneNumber(username)) {
                    ToastUtils.showShort(this.getApplicationContext(),
                            "手机号码格式不正确");
                    return;
                }
            } else if (types.contains("email")) {
                if (!CommonUtil.isMail(username)) {
                    ToastUtils.showShort(this.getApplicationContext(),
                            "邮箱地址格式不正确");
                    return;
                }
            }
            // 判断密码是否合法
            if (CommonUtil.isBlank(password)) {
                ToastUtils.showShort(this, "密码不能为空");
            } else if (password.length() < 4) {
                ToastUtils.showShort(this, "密码长度不能小于4位");
            } else if (password.equals(confirmPassword)) {
                // The old username is taken from the user currently held by UserManager and is
                // sent as old_username alongside the new values.
                new ResettingUserTask(UserManager.getInstance(
                        getApplicationContext()).getUser().username, username,
                        password).execute();
            } else {
                ToastUtils.showShort(this, "两次输入的密码不一致，请重新输入");
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the key is missing, getInt returns 0, which matches none of the DEBIND_ constants in
        // onPostExecute; if there are no extras at all, debindTask stays -1.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            debindTask = b.getInt("debind_task");
        }
        setContentView(R.layout.pull_to_refresh_header_horizontal);
        // The three inputs are looked up after setContentView, and onClick later reads them
        // without null checks.
        user = (EditText) findViewById(com.melvalor.kaoke.a287.R.id.username);
        pwd = (EditText) findViewById(com.melvalor.kaoke.a287.R.id.password);
        confirmPwd = (EditText) findViewById(com.melvalor.kaoke.a287.R.id.confirm_password);

        findViewById(com.melvalor.kaoke.a287.R.id.ok_btn).setOnClickListener(this);
        findViewById(com.melvalor.kaoke.a287.R.id.back).setOnClickListener(this);

        StringBuilder builder = new StringBuilder();
        List<String> types = AppDataManager.getInstance(getApplicationContext())
                .getLoginType();
        // Labels are added in the order the types come back, each followed by a slash; types other
        // than normal, email and phone add nothing.
        if (types.size() > 0) {
            for (String t : types) {
                if (t.equals("normal")) {
                    builder.append("用户名/");
                } else if (t.equals("email")) {
                    builder.append("邮箱/");
                } else if (t.equals("phone")) {
                    builder.append("手机号/");
                }
            }

            // When "normal" is allowed, the label list is replaced with all three, because that
            // branch in onClick only checks length and so phone numbers or addresses of 5 or more
            // characters also pass.
            if (types.contains("normal")) {
                builder.delete(0, builder.length());
                builder.append("用户名/邮箱/手机号/");
            }
            // Drops the trailing slash. For types [email, phone] the builder holds "邮箱/手机号/" (7
            // chars), and the hint is its first 6 chars.
            user.setHint(builder.toString().subSequence(0, builder.length() - 1));
        }
    }

    /**
     * 解绑第三方账号后---->重新绑定用户名与密码
     */
    private class ResettingUserTask extends AsyncTask<Void, Void, ResultData> {

        /**
         * These values are captured on the UI thread at click time, so the background step never
         * reads the views.
         */
        private String preUsername = "";
        private String newUsername = "";
        private String pwd = "";
        /**
         * Shown in onPreExecute and closed at the start of onPostExecute, before any result is
         * handled.
         */
        private ProgressDialog dialog = null;

        public ResettingUserTask(String preUsername, String newUsername,
                String pwd) {
            this.preUsername = preUsername;
            this.newUsername = newUsername;
            this.pwd = pwd;
        }

        @Override
        protected ResultData doInBackground(Void... params) {
            // 1.绑定用户名
            HashMap<String, String> data = new HashMap<String, String>();
            // The request body pairs the current username with the new username and password.
            data.put("old_username", preUsername);
            data.put("new_pwd", pwd);
            data.put("new_username", newUsername);
            // Runs on the background thread; the result of this PUT decides whether the second
            // network call is made.
            ResultData result = APIHttp.put("https://iapi.service.example/iapi/user/fix/",
                    data, getApplicationContext());

            // The login with the new values runs only after the update succeeds. The returned
            // result is therefore either the failed update or the login outcome, and onPostExecute
            // handles both the same way.
            if (ResultManager.isOk(result)) {
                // 2.重新登录，更新当前登录信息
                return UserManager.getInstance(getApplicationContext())
                        .login(newUsername, pwd);
            } else {
                return result;
            }
        }

        @Override
        protected void onPostExecute(ResultData result) {

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            // Success here means both the update and the login succeeded; otherwise the message
            // from whichever step returned is shown.
            if (ResultManager.isOk(result)) {
                // 3.第三方绑定
                ThirdPartyLoginTask task = new ThirdPartyLoginTask(
                        ReSettingUserAfterDebindActivity.this);
                // The task code and listener are chosen from debindTask. Each case resets its own
                // manager before reporting RESULT_OK.
                int taskCode = -1;
                ThirdPartyLoginTask.CompleteListener listener = null;
                switch (debindTask) {
                case DEBIND_WEIBO:
                    // 新浪微博
                    taskCode = 200;
                    listener = new ThirdPartyLoginTask.CompleteListener() {
                        @Override
                        public void onComplete(ResultData result) {
                            // The bind can finish after the user has left; a finishing activity
                            // gets no result and no toast.
                            if (isFinishing()) {
                                return;
                            }

                            // 更新返回结果
                            if (ResultManager.isOk(result)) {
                                // 第三方绑定成功
                                SinaWeiBoManager.getInstance(
                                        getApplicationContext()).reset();
                                // RESULT_OK tells the caller that the rebind finished, and
                                // onBackPressed then closes the screen with the exit animation.
                                ReSettingUserAfterDebindActivity.this
                                        .setResult(RESULT_OK);
                                onBackPressed();
                            } else {
                                // 第三方绑定失败
                                ToastUtils.showShort(
                                        getApplicationContext(),
                                        result.getMessage());
                            }
                        }
                    };
                    break;
                case DEBIND_TENCENT:
                    // 腾讯微博
                    taskCode = 600;
                    listener = new ThirdPartyLoginTask.CompleteListener() {
                        @Override
                        public void onComplete(ResultData result) {
                            // Same flow as the DEBIND_WEIBO listener, but it resets a different
                            // manager on success.
                            if (isFinishing()) {
                                return;
                            }

                            // 更新返回结果
                            if (ResultManager.isOk(result)) {
                                // 第三方绑定成功
                                TencentHelper
                                        .reset(getApplicationContext());
                                ReSettingUserAfterDebindActivity.this
                                        .setResult(RESULT_OK);
                                onBackPressed();
                            } else {
                                // 第三方绑定失败
                                ToastUtils.showShort(
                                        getApplicationContext(),
                                        result.getMessage());
                            }
                        }
                    };
                    break;
                case DEBIND_WECHAT:
                    // 微信
                    taskCode = 900;
                    listener = new ThirdPartyLoginTask.CompleteListener() {
                        @Override
                        public void onComplete(ResultData result) {
                            // Same flow again, resetting WechatManager on success.
                            if (isFinishing()) {
                                return;
                            }

                            // 更新返回结果
                            if (ResultManager.isOk(result)) {
                                // 第三方绑定成功
                                WechatManager.reset(getApplicationContext());
                                ReSettingUserAfterDebindActivity.this
                                        .setResult(RESULT_OK);
                                onBackPressed();
                            } else {
                                // 第三方绑定失败
                                ToastUtils.showShort(
                                        getApplicationContext(),
                                        result.getMessage());
                            }
                        }
                    };
                    break;
                default:
                    break;
                }

                // If debindTask is outside the three cases, the task still runs, with taskCode -1
                // and a null listener.
                task.setCompleteListener(listener);
                task.execute(taskCode);
            } else {
                // 用户绑定失败
                ToastUtils.showShort(getApplicationContext(), result.getMessage());
            }
        }

        @Override
        protected void onPreExecute() {
            // Touching outside does not close the dialog, but setCancelable keeps its default, so
            // the back key can still dismiss it while the request runs.
            dialog = new ProgressDialog(ReSettingUserAfterDebindActivity.this);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setMessage("请稍后...");
            dialog.show();
        }

    }

}
