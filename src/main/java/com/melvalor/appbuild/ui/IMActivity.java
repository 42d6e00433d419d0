/*
 * Hosts the IM screens in one container: a friend list, a group list or a customer-service list,
 * chosen from the installed web apps and the launch extras. When both the "chatroom" and
 * "groupchat" web apps exist, two tab buttons switch between the friend and group fragments.
 * Otherwise a single title is shown. show swaps the fragment only when the requested name differs
 * from the current one. The static isShowing flag tracks whether the screen is in the foreground.
 */
package com.melvalor.appbuild.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvalor.appbuild.fragment.IMFriendListFragment;
import com.melvalor.appbuild.fragment.IMGroupListFragment;
import com.melvalor.appbuild.fragment.IMServiceListFragment;
import com.melvalor.appbuild.manager.WebAppManager;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.BaseActivity;
import com.melvalor.xuanwen.MainActivity;
import com.wgf.fragment.BaseFragment;

public class IMActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set from the "back_to_mainactivity" extra, with a default of true. When true, back opens
     * MainActivity before this screen finishes.
     */
    private boolean backToMainActivity = true;
    /**
     * Name of the fragment currently in the container. It starts empty so the first show call
     * always goes through.
     */
    private String fragName = "";
    private boolean hasGroupChat = false;

    public static final String FRAGMENT_FRIEND = "friend";
    public static final String FRAGMENT_GROUP = "group";
    public static final String FRAGMENT_SERVICE = "custom_service";

    private Button btnFriendList;
    private Button btnGroupList;

    /**
     * 用于判断当前IM界面是否正常打开
     */
    public static boolean isShowing = false;

    /**
     * Ignores a null fragment, and ignores a name equal to the current one, so tapping the active
     * tab does not rebuild it. commitAllowingStateLoss avoids an exception if the state has
     * already been saved.
     */
    private void show(Fragment fragment, String fragName) {
        if (fragment != null && !fragName.equals(this.fragName)) {
            this.fragName = fragName;
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed() {
        if (backToMainActivity)
            openActivity(MainActivity.class);
        overridePendingTransition(com.test.R.anim.zoom_exit, com.test.R.anim.push_up_in);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Restyles both buttons so the tapped one looks selected, then shows its fragment.
            case R.id.friend_list: {
                btnFriendList.setBackgroundResource(com.test.R.drawable.dialog_full_holo_light);
                btnFriendList.setTextColor(Color.WHITE);
                btnGroupList.setBackgroundResource(com.test.R.drawable.e1);
                btnGroupList.setTextColor(Color.parseColor("#33b5e5"));

                show(new IMFriendListFragment(), FRAGMENT_FRIEND);
            }
            break;
            case R.id.group_list: {
                btnFriendList.setBackgroundResource(com.test.R.drawable.default_ptr_rotate);
                btnFriendList.setTextColor(Color.parseColor("#33b5e5"));
                btnGroupList.setBackgroundResource(com.test.R.drawable.e10);
                btnGroupList.setTextColor(Color.WHITE);

                show(new IMGroupListFragment(), FRAGMENT_GROUP);
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String which = FRAGMENT_FRIEND;

        setContentView(com.test.R.layout.activity_newmsg);

        btnFriendList = (Button) findViewById(R.id.friend_list);
        btnGroupList = (Button) findViewById(R.id.group_list);
        btnFriendList.setOnClickListener(this);
        btnGroupList.setOnClickListener(this);

        // 如果包含聊天室应用
        boolean hasChatRoom = WebAppManager.getInstance(getApplicationContext()).hasWebapp("chatroom");
        hasGroupChat = WebAppManager.getInstance(getApplicationContext()).hasWebapp("groupchat");
        // With both web apps the tabs are labelled with their titles: the friend tab uses
        // "chatroom" and the group tab uses "groupchat". With only one, its title is shown and its
        // fragment is the default.
        if (hasGroupChat && hasChatRoom) {
            findViewById(R.id.tab_container).setVisibility(View.VISIBLE);
            findViewById(R.id.title).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.friend_list)).setText(WebAppManager.getInstance(getApplicationContext()).getWebAppBySystitle("chatroom").title);
            ((TextView) findViewById(R.id.group_list)).setText(WebAppManager.getInstance(getApplicationContext()).getWebAppBySystitle("groupchat").title);
            which = FRAGMENT_FRIEND;
        } else if (hasChatRoom) {
            findViewById(R.id.tab_container).setVisibility(View.GONE);
            findViewById(R.id.title).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.title)).setText(WebAppManager.getInstance(getApplicationContext()).getWebAppBySystitle("chatroom").title);
            which = FRAGMENT_FRIEND;
        } else if (hasGroupChat) {
            findViewById(R.id.tab_container).setVisibility(View.GONE);
            findViewById(R.id.title).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.title)).setText(WebAppManager.getInstance(getApplicationContext()).getWebAppBySystitle("groupchat").title);
            which = FRAGMENT_GROUP;
        } else {
            findViewById(R.id.tab_container).setVisibility(View.GONE);
            findViewById(R.id.title).setVisibility(View.VISIBLE);
            which = FRAGMENT_FRIEND;
        }

        Bundle b = getIntent().getExtras();
        // Without extras, the default chosen above stands and backToMainActivity stays true.
        if (b != null) {
            // A "which_fragment" extra overrides the default chosen above. A bundle without
            // "which_fragment" keeps that default.
            which = b.getString("which_fragment", which);
            backToMainActivity = b.getBoolean("back_to_mainactivity", true);
        }

        // Trace for "friend": show(f, which) at the end runs first and sets fragName. Later the
        // posted performClick calls onClick, which restyles the buttons, but its show call is
        // skipped because the name already matches. The post therefore only applies the
        // selected-tab look.
        BaseFragment f = null;
        if (which.equals(FRAGMENT_FRIEND)) {
            f = new IMFriendListFragment();
            btnFriendList.post(new Runnable() {
                @Override
                public void run() {
                    btnFriendList.performClick();
                }
            });
        } else if (which.endsWith(FRAGMENT_SERVICE)) {
            findViewById(R.id.tab_container).setVisibility(View.GONE);
            findViewById(R.id.title).setVisibility(View.VISIBLE);
            f = IMServiceListFragment.newInstance(b.getString("article_service_username"), b.getString("article_service_nickname"));
        } else if (which.endsWith(FRAGMENT_GROUP)) {
            f = new IMGroupListFragment();
            btnGroupList.post(new Runnable() {
                @Override
                public void run() {
                    btnGroupList.performClick();
                }
            });
        }

        // If which matches no branch, f stays null and show leaves the container empty.
        show(f, which);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isShowing = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isShowing = true;
    }
}
