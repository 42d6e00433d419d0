/*
 * Shows a dimmed sign-in screen where the user claims a daily check-in, with an optional point
 * reward. onCreate reads whether the "signin" point rule is active and whether today's date is
 * already stored in a per-user preferences file, and uses both to pick the icon and show or hide
 * the reward tip. Tapping the icon either records the date locally or, when a reward exists, runs
 * SignTask to post the award. On success SignTask stores the date, animates "+point" and closes
 * the screen. The flags signed and isLoading are shared between the click handler and the task's
 * callback.
 */
package com.melvalor.appbuild.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvalor.appbuild.entity.UserPointEntity;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.appbuild.manager.UserPointHelper;
import com.melvalor.kaoke.a287.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 签到
 */
public class SignInActivity extends Activity implements View.OnClickListener {

    /**
     * One name is used both to look up the point rule and to post the award, so both calls refer
     * to the same rule.
     */
    private static final String SIGNIN_POINT_NAME = "signin";

    private ImageView imageView = null;

    private TextView tip = null;

    /**
     * True when the stored sign-in date is today's local date; it is computed once in onCreate.
     */
    private boolean signed = false;

    /**
     * Blocks a second SignTask while one is running; only onPostExecute clears it.
     */
    private boolean isLoading = false;

    /**
     * Set only when the rule exists and both its openStatus and status are true.
     */
    private boolean haveSignInPoint = false;

    /**
     * The reward amount, shown as "+point" after a successful post.
     */
    private int point;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //判断签到积分是否开启
        UserPointEntity pointEntity = UserPointHelper.getPointByName(getApplicationContext(), SIGNIN_POINT_NAME);
        if (pointEntity != null && pointEntity.openStatus && pointEntity.status) {
            haveSignInPoint = true;
            point = pointEntity.point;
        }

        // Computed before the layout is set, so the icon and tip below can reflect it.
        signed = signToday();

        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // The window itself is transparent and the decor gets ARGB #90000000, a translucent black,
        // so the previous screen shows through dimmed.
        getWindow().getDecorView().setBackgroundColor(Color.parseColor("#90000000"));
        setContentView(com.test.R.layout.row_common_kaoke_item);

        findViewById(R.id.close).setOnClickListener(this);

        imageView = (ImageView)findViewById(R.id.sign);

        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
        // The icon is a square one third of the screen width; for example, a 1080 px wide display
        // gives a 360 × 360 px icon.
        final int with = getResources().getDisplayMetrics().widthPixels / 3;
        lp.width = lp.height = with;

        imageView.setLayoutParams(lp);
        imageView.setOnClickListener(this);

        tip = (TextView)findViewById(R.id.tip);

        if (signed) {
            imageView.setImageResource(R.drawable.ic_signined);
        } else {
            imageView.setImageResource(R.drawable.ic_signin);
        }

        // The tip appears only when there is a reward still to be claimed today.
        if (haveSignInPoint && !signed) {
            tip.setVisibility(View.VISIBLE);
        } else {
            tip.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                finish();
                break;
            case R.id.sign:
                doSign();
                break;
        }
    }

    /**
     * Does nothing once signed or while a request is pending. With a reward, the work goes to
     * SignTask; without one, sign-in is purely local and no network call is made.
     */
    private void doSign() {
        if (!signed && !isLoading) {
            if (haveSignInPoint) {
                isLoading = true;
                new SignTask().execute();
            } else {
                saveSignInToLocal();
                imageView.setImageResource(R.drawable.ic_signined);
            }
        }
    }

    /**
     * 今天是否已经签到, 即是否需要显示签到界面
     */
    private boolean signToday() {
        // Stays false when nothing is stored, when the stored text fails to parse, or when it
        // names another day.
        boolean result = false;

        // The preferences file is per user, so each account keeps its own record; for example,
        // username "u1" gives "sp_signin_u1".
        String spName = "sp_signin_"
                + UserManager.getInstance(getApplicationContext()).getUser().username;
        SharedPreferences sp = getSharedPreferences(spName, MODE_PRIVATE);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        String lastSignTime = sp.getString("last_sign_time", "");
        try {
            if (!CommonUtil.isBlank(lastSignTime)) {
                Date lastSignDate = sdf.parse(lastSignTime);
                Date todayDate = new Date();

                // Both calendars use the default time zone, so the comparison is by local calendar
                // day.
                Calendar lastCal = Calendar.getInstance();
                lastCal.setTime(lastSignDate);

                Calendar todayCal = Calendar.getInstance();
                todayCal.setTime(todayDate);

                //上次签到的日期和当前日期是同一天
                if (lastCal.get(Calendar.YEAR) == todayCal.get(Calendar.YEAR)
                        && lastCal.get(Calendar.MONTH) == todayCal.get(Calendar.MONTH)
                        && lastCal.get(Calendar.DATE) == todayCal.get(Calendar.DATE)) {
                    result = true;
                }
            }

        } catch (Exception e) {
            // A parse error is printed and the user is treated as not yet signed in.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Writes today's date with the same pattern and key that signToday reads, so signToday returns
     * true for the rest of that local day.
     */
    private void saveSignInToLocal() {
        String spName = "sp_signin_"
                + UserManager.getInstance(getApplicationContext()).getUser().username;
        SharedPreferences sp = getSharedPreferences(spName, MODE_PRIVATE);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        final String today = sdf.format(new Date());
        sp.edit().putString("last_sign_time", today).apply();
    }

    /**
     * Posts the award on a background thread; onPostExecute runs on the main thread and updates
     * the UI.
     */
    private class SignTask extends AsyncTask<Object, Void, ResultData> {

        @Override
        protected ResultData doInBackground(Object... params) {
            return UserPointHelper.postUserPoint(getApplicationContext(), SIGNIN_POINT_NAME);
        }

        protected void onPostExecute(ResultData resultData) {
            // Cleared first so that after a failure the user can tap again.
            isLoading = false;

            if (ResultManager.isOk(resultData)) {
                saveSignInToLocal();

                // The activity may have been closed while the request ran; the date is saved
                // anyway, but the UI is touched only if the activity is still alive.
                if (!isFinishing()) {
                    tip.setText("+" + point);
                    // Over 800 ms the tip rises 40 px and grows to 1.5× size, then the listener
                    // closes the screen.
                    ViewCompat.animate(tip)
                            .translationY(-40F)
                            .scaleX(1.5F)
                            .scaleY(1.5F)
                            .setDuration(800)
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .setListener(new ViewPropertyAnimatorListener() {
                                @Override
                                public void onAnimationStart(View view) {

                                }

                                @Override
                                public void onAnimationEnd(View view) {
                                    // Prevents a second finish if the user already closed the
                                    // screen during the animation.
                                    if (!isFinishing()) {
                                        finish();
                                    }
                                }

                                @Override
                                public void onAnimationCancel(View view) {

                                }
                            }).start();
                }
            } else {
                if (!isFinishing()) {
                    String message = resultData.getMessage();
                    LogUtil.i("", "message " + message);

                    // A failure message containing this exact phrase is treated as already
                    // claimed, so the date is stored locally and the icon switches to signed
                    // instead of showing an error.
                    if (message.contains("1次赠送次数已用完")) {
                        saveSignInToLocal();

                        imageView.setImageResource(R.drawable.ic_signined);
                    } else {
                        // Any other failure shows a network toast and stores nothing, so the user
                        // can try again.
                        ToastUtils.showShort(getApplicationContext(), "网络不给力");
                    }
                }
            }
        }
    }
}
