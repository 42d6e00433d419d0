/*
 * Runs the app's main screen: a sliding-menu activity whose drawer layout and home content come
 * from the app configuration returned by AppDataManager. onCreate, and later init, which repeats
 * the same drawer setup, pick one of three sidebar layouts. showDesktop then swaps a home fragment
 * into the desktop container through showDeatilFragment, which uses curFragmentTag to avoid
 * reloading the fragment already shown. After setup the activity checks login permission, possibly
 * after a first dialog, and may close itself or send the user to login. A receiver registered in
 * onCreate and unregistered in onDestroy reacts to exit and filter-change broadcasts, and pressing
 * back twice finishes the activity.
 */
package com.melvalor.xuanwen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.melvalor.appbuild.entity.custompage.PageEntity;
import com.melvalor.appbuild.fragment.CustomPageFragment;
import com.melvalor.appbuild.manager.AppDataManager;
import com.melvalor.appbuild.manager.CustomPageManager;
import com.melvalor.appbuild.manager.FilterManager;
import com.melvalor.appbuild.manager.PermissionManager;
import com.melvalor.appbuild.manager.UnicomManager;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.appbuild.service.MsgChatService;
import com.melvalor.appbuild.ui.FilterActivity;
import com.melvalor.appbuild.ui.SubLimbActivity;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.entity.HomeEntity;
import com.melvalor.xuanwen.fragment.BottomBarFragment;
import com.melvalor.xuanwen.fragment.DesktopFragment;
import com.melvalor.xuanwen.fragment.LeafFragment;
import com.melvalor.xuanwen.fragment.LeftDrawerFragment;
import com.melvalor.xuanwen.fragment.RightDrawerFragment;
import com.melvalor.xuanwen.fragment.WebAppFragment;
import com.melvalor.xuanwen.test.DialogManager;
import com.melvalor.xuanwen.test.MessageCenterManager;
import com.wgf.activity.BaseSlidingFragmentActivity;
import com.wgf.util.CommonUtil;
import com.wgf.util.HttpUtil;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseSlidingFragmentActivity implements
        View.OnClickListener {

    private static final String TAG = "MainActivity";
    public static final String DESKTOP_FRAGMENT_TAG = "index";

    private ImageButton smToggle;
    private ImageButton infoBtnl;

    /**
     * Tag of the fragment last placed in desktop_container. It starts empty, so the first
     * non-blank tag always loads; setting it back to "" forces the next showDeatilFragment call to
     * reload even an unchanged tag.
     */
    private String curFragmentTag = "";
    /**
     * Slide mode saved when a menu finishes opening; it is written only by the open listener
     * below.
     */
    private int curSlideMode = 0;

    private SlidingMenu sm = null;

    private ImageView homeIcon = null;

    private MainActivityReceiver receiver = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.test.R.layout.activity_secondboot);
        smToggle = (ImageButton) this.findViewById(R.id.left_Btn);
        infoBtnl = (ImageButton) this.findViewById(R.id.right_Btn);
        infoBtnl.setOnClickListener(this);
        this.findViewById(R.id.filter_container).setOnClickListener(this);

        sm = getSlidingMenu();

        // When a menu opens, the listener stores the current slide mode in curSlideMode and then
        // sets the menu's slide mode to 0.
        sm.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                LogUtil.i(TAG, "opened");
                SlidingMenu sm = MainActivity.this.sm;
                curSlideMode = MainActivity.this.sm.getSlideMode();
                MainActivity.this.sm.setSlideMode(0);
            }
        });
        // One transaction groups the right drawer with either the bottom bar or the left drawer,
        // so all of them are committed together further down.
        FragmentTransaction ft = this.getSupportFragmentManager()
                .beginTransaction();
        ft.replace(R.id.right_container, new RightDrawerFragment());
        String sidebar_state = AppDataManager
                .getInstance(this.getApplicationContext()).getAppEntity().sideBar.kind;
        LogUtil.i(TAG, "sidebar state: " + sidebar_state);
        // The sidebar kind is dereferenced directly, so it must be non-null. "bottom" gives a
        // right-only menu, a hidden left toggle and a bottom bar. "bare" is the same without the
        // bottom bar. Any other value gives left and right menus, a visible toggle wired to
        // onClick and the left drawer fragment.
        if (sidebar_state.equals("bottom")) {
            this.setBehindContentView(R.layout.view_slidingmenu_right);
            sm.setMode(SlidingMenu.RIGHT);
            smToggle.setVisibility(View.GONE);
            ft.replace(R.id.bottom_bar_container, new BottomBarFragment());
        } else if (sidebar_state.equals("bare")) {
            this.setBehindContentView(R.layout.view_slidingmenu_right);
            sm.setMode(SlidingMenu.RIGHT);
            smToggle.setVisibility(View.GONE);
        } else {
            this.setBehindContentView(R.layout.view_slidingmenu_left);
            this.getSlidingMenu().setSecondaryMenu(
                    R.layout.view_slidingmenu_right);
            smToggle.setOnClickListener(this);
            sm.setMode(SlidingMenu.LEFT_RIGHT);
            smToggle.setVisibility(View.VISIBLE);
            ft.replace(R.id.left_container, new LeftDrawerFragment());
        }
        // Allowing state loss lets the commit go through even after the activity state has been
        // saved; in that case the change may be dropped on restore instead of throwing.
        ft.commitAllowingStateLoss();
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        sm.setBehindWidth(CommonUtil.dip2px(this, 260));

        // The receiver listens only for "exit" and "filter_changed"; onDestroy unregisters it when
        // it is non-null.
        receiver = new MainActivityReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction("exit");
        filter.addAction("filter_changed");

        registerReceiver(receiver, filter);
        startService(new Intent(MainActivity.this, MainService.class));
        startService(new Intent(MainActivity.this, MsgChatService.class));
        showDesktop();

        // All three ways out of the first dialog (both buttons and cancel) call
        // showPermissionDialog. The permission check therefore runs once the dialog closes, or at
        // once when no tip is needed.
        if (UnicomManager.getInstance(this.getApplicationContext())
                .isNeedUnicomTip()) {
            String unicomName = this.getString(R.string.app_name);
            String unicomTip = "您已经被注册为" + unicomName + "的用户\n账号为:"
                    + UnicomManager.getInstance(this.getApplicationContext())
                    .getPhone() + "\n密码为:1234";
            DialogManager.createDialog(this, new DialogManager.DialogClickListener() {
                @Override
                public void onClick() {
                    showPermissionDialog();
                }
            }, null, new DialogManager.DialogClickListener() {
                @Override
                public void onClick() {
                    showPermissionDialog();
                }
            }, null, unicomTip, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showPermissionDialog();
                }
            });
        } else {
            showPermissionDialog();
        }

        // The first-open flag lives in this activity's private preferences and is written false
        // before SubLimbActivity opens. SubLimbActivity is therefore started only on the first
        // launch that reads true, and it receives the flag as true in its bundle.
        if (PermissionManager.getInstance(getApplicationContext()).canLogin()) {
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences.getBoolean("first_open_key", true)) {
                preferences.edit().putBoolean("first_open_key", false)
                        .commit();
                Bundle bundle = new Bundle();
                bundle.putBoolean("first_open_key", true);
                this.openActivity(SubLimbActivity.class, bundle);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * Does nothing when login is allowed. A temporary user goes straight to LoginActivity. Anyone
     * else gets a dialog in which every choice, including cancel, finishes this activity:
     * requesting permission sends a message on a new thread, switching account opens
     * LoginActivity, and cancelling just closes.
     */
    private void showPermissionDialog() {
        if (!PermissionManager.getInstance(getApplicationContext()).canLogin()) {
            if (UserManager.getInstance(this.getApplicationContext())
                    .isTempUser()) {
                this.openActivity(LoginActivity.class);
                this.finish();
            } else {
                DialogManager.createDialog(this, new DialogManager.DialogClickListener() {
                    @Override
                    public void onClick() {
                        // The toast depends on the network check, but the request thread below
                        // starts whatever that check returns.
                        if (HttpUtil.checkNetState(MainActivity.this
                                .getApplicationContext())) {
                            ToastUtils
                                    .showShort(getApplicationContext(), "已向管理员发送申请");
                        }
                        try {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    MessageCenterManager.requestMsg(
                                            getApplicationContext(), "权限申请",
                                            "该用户向您申请登录权限，请及时受理。");
                                }
                            }).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        MainActivity.this.finish();
                    }
                }, "马上申请权限", new DialogManager.DialogClickListener() {
                    @Override
                    public void onClick() {
                        MainActivity.this.openActivity(LoginActivity.class);
                        MainActivity.this.finish();
                    }
                }, "切换账号", "对不起，您无权限登录客户端",
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                MainActivity.this.finish();
                            }
                        });
            }
        }
    }

    /**
     * Counts back-key presses inside the three-second window started by the first press.
     */
    private int keyBackClickCount = 0;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Back is consumed here and returns true, so the superclass never handles it. Trace: a press
     * at 0 s shows the toast and makes the count 1. A press at 2 s hits case 1 and finishes. If
     * the next press instead comes at 4 s, the timer has reset the count to 0 and the toast shows
     * again. The menu key toggles the sliding menu and still passes the event on to the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switch (keyBackClickCount++) {
                case 0:
                    ToastUtils.showShort(this,
                            "再按一次退出" + this.getString(R.string.app_name));
                    Timer timer = new Timer();
                    // The reset runs on the Timer's own thread, not the UI thread.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            keyBackClickCount = 0;
                        }
                    }, 3000);
                    break;
                case 1:
                    defaultFinish();
                default:
                    break;
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggle();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The left button opens the primary menu and the right button opens the secondary one.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_Btn:
                sm.showMenu();
                break;
            case R.id.right_Btn:
                sm.showSecondaryMenu();
                break;
            case R.id.filter_container:
                // The current filter is stored as the temporary filter before FilterActivity
                // opens, so that screen starts from the filter now in use.
                FilterManager.getInstance(getApplicationContext())
                        .setTempFilter(
                                FilterManager.getInstance(
                                        getApplicationContext()).getFilter());
                this.openActivity(FilterActivity.class);
                this.overridePendingTransition(com.test.R.anim.push_left_out,
                        R.anim.zoom_exit);
                break;
            default:
                break;
        }
    }

    /**
     * The filter title is refreshed on every resume, which covers returning from FilterActivity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ((TextView) this.findViewById(R.id.filter_title))
                .setText(FilterManager.getInstance(getApplicationContext())
                        .getFilterTitle());
    }

    /**
     * A fragment is swapped in only if it is non-null, its tag is non-blank and the tag differs
     * from curFragmentTag; otherwise the call is ignored. For example, calling showDesktop twice
     * with home kind "stand" loads "index" the first time and skips the second call.
     */
    public void showDeatilFragment(Fragment fragment, String tag) {
        if (fragment != null && !CommonUtil.isBlank(tag)
                && !curFragmentTag.equals(tag)) {
            FragmentTransaction ft = this.getSupportFragmentManager()
                    .beginTransaction();
            ft.replace(R.id.desktop_container, fragment, tag);
            ft.commitAllowingStateLoss();
            curFragmentTag = tag;
        }
    }

    /**
     * Home kind "stand" or "win8" shows the desktop under the tag "index". "limb" and "webapp" use
     * the home address as the tag, and webapp also passes the params as "data". "diypage" uses the
     * home page id as text, and does nothing when there is no home page. Any other kind leaves the
     * container as it is.
     */
    public void showDesktop() {
        HomeEntity home_entity = AppDataManager
                .getInstance(this.getApplicationContext()).getAppEntity().home;
        if (home_entity.kind.equals("stand") || home_entity.kind.equals("win8")) {
            showDeatilFragment(new DesktopFragment(),
                    MainActivity.DESKTOP_FRAGMENT_TAG);
        } else if (home_entity.kind.equals("limb")) {
            String id = home_entity.addr;
            showDeatilFragment(LeafFragment.newInstance(id, ""), id);
        } else if (home_entity.kind.equals("webapp")) {
            Bundle bundle = new Bundle();
            bundle.putString("data", home_entity.params);
            bundle.putString("id", home_entity.addr);
            showDeatilFragment(WebAppFragment.newInstance(bundle),
                    home_entity.addr);
        } else if (home_entity.kind.equals("diypage")) {
            PageEntity entity = CustomPageManager.getInstance(this).getHomePage();
            if (entity != null) {
                showDeatilFragment(
                        CustomPageFragment.newInstance(entity.id),
                        entity.id + "");
            }
        }
    }

    /**
     * "exit" finishes the activity. "filter_changed" matters only when the home kind is "diypage":
     * clearing curFragmentTag first lets the same page id reload so that it picks up the new
     * filter.
     */
    private class MainActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("exit")) {
                finish();
            } else if (action.equals("filter_changed")) {
                if (AppDataManager
                        .getInstance(MainActivity.this.getApplicationContext())
                        .getAppEntity().home.kind.equals("diypage")) {
                    PageEntity entity = CustomPageManager.getInstance(
                            MainActivity.this.getApplicationContext())
                            .getHomePage();
                    if (entity != null) {
                        curFragmentTag = "";
                        showDeatilFragment(
                                CustomPageFragment.newInstance(entity.id),
                                entity.id + "");
                    }
                }
            }
        }
    }

    /**
     * On "sub_limb_action" the desktop is shown again. Because curFragmentTag is not cleared here,
     * a home whose tag is unchanged is not reloaded.
     */
    private class SubLimbBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("sub_limb_action")) {
                showDesktop();
            }
        }
    }

    /**
     * Repeats onCreate's drawer and bottom-bar setup for the current sidebar kind, then clears
     * curFragmentTag so showDesktop always reloads the home fragment. It does not register the
     * receiver or start the services again.
     */
    public void init() {
        curFragmentTag = "";
        FragmentTransaction ft = this.getSupportFragmentManager()
                .beginTransaction();
        ft.replace(R.id.right_container, new RightDrawerFragment());
        String sidebar_state = AppDataManager
                .getInstance(this.getApplicationContext()).getAppEntity().sideBar.kind;
        LogUtil.i(TAG, "sidebar state: " + sidebar_state);
        if (sidebar_state.equals("bottom")) {
            this.setBehindContentView(R.layout.view_slidingmenu_right);
            sm.setMode(SlidingMenu.RIGHT);
            smToggle.setVisibility(View.GONE);
            ft.replace(R.id.bottom_bar_container, new BottomBarFragment());
        } else if (sidebar_state.equals("bare")) {
            this.setBehindContentView(R.layout.view_slidingmenu_right);
            sm.setMode(SlidingMenu.RIGHT);
            smToggle.setVisibility(View.GONE);
        } else {
            this.setBehindContentView(R.layout.view_slidingmenu_left);
            this.getSlidingMenu().setSecondaryMenu(
                    R.layout.view_slidingmenu_right);
            smToggle.setOnClickListener(this);
            sm.setMode(SlidingMenu.LEFT_RIGHT);
            smToggle.setVisibility(View.VISIBLE);
            ft.replace(R.id.left_container, new LeftDrawerFragment());
        }
        ft.commitAllowingStateLoss();
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        sm.setBehindWidth(CommonUtil.dip2px(this, 260));
        showDesktop();
    }
}
