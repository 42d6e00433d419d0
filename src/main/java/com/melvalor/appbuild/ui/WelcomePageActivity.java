/*
 * Decides whether to show a guide of full-screen images read from the assets "welcome" folder or
 * to go straight to AdsViewSplashActivity, using version strings kept in this activity's private
 * preferences. When opened at app start, it also compares the stored last version with the current
 * one and starts a background thread that reports a new install or an update. On the guide's last
 * page, a leftward fling leaves the screen.
 */
package com.melvalor.appbuild.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.xuanwen.BaseActivity;
import com.melvalor.xuanwen.test.ApplicationManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.test.R;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 引导页
 */
public class WelcomePageActivity extends BaseActivity
{
    private static final String TAG = "WelcomePageActivity";
    
    public static final String IMG_FOLDER_NAME = "welcome";

    private ViewPager viewPager = null;
    private WelcomePageAdapter adapter = null;
    private GestureDetector detector = null;
    
    //是否是启动应用之后显示的引导页
    private boolean isFromBootPage = true;
    
    /**
     * Left empty so the back key does nothing: the guide can only be left by the fling on the last
     * page or by the redirect in onCreate.
     */
    @Override
    public void onBackPressed()
    {
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setSwipeBackEnable(false);
        
        Bundle bundle = getIntent().getExtras();
        if(bundle != null)
        {
            // getBoolean returns false when the key is missing, so any extras bundle without it
            // counts as not from boot; with no extras at all the field stays true.
            isFromBootPage = bundle.getBoolean("is_from_boot");
            if(!isFromBootPage)
            {
                // getPreferences gives one preferences file for this activity, the same one read
                // again below.
                SharedPreferences sp = getPreferences(MODE_PRIVATE);
                // Writes the same value used below as the default for a missing key, so the
                // version check that follows treats this run like a first start and can show the
                // guide again.
                sp.edit().putString("first_boot_key", "0.0.0.0").commit();
            }
               
        }
        
        String nowVersion = ApplicationManager.getInstance(getApplicationContext()).getMetaData("version");

        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        String firstBootVersion = sp.getString("first_boot_key", "0.0.0.0");
        if(isFromBootPage)
        {
            //统计新安装用户以及更新用户
            String lastVersion = sp.getString("last_version_key", "0.0.0.0");
            // With no stored version (the default), the install is counted as new (type "1"); if
            // the current version is higher, as an update (type "2"); if equal, nothing is sent.
            if(lastVersion.equals("0.0.0.0"))
            {
                new ClientInfoThread(this.getApplicationContext(), "1").start();
            }
            else if(CommonUtil.isHigherVersion(nowVersion,lastVersion))
            {
                new ClientInfoThread(this.getApplicationContext(), "2").start();
            }
            // Stored on every start from boot, so each version is reported once.
            sp.edit().putString("last_version_key", nowVersion).commit();
        }
        String[] names = null;
        try
        {
            names = getAssets().list(IMG_FOLDER_NAME);
            
            //当版本号大于第一次启动时的版本号，就使用最新的引导页
            if(names.length == 0 || !CommonUtil.isHigherVersion(nowVersion, firstBootVersion))
            {
                // Skips the guide when there are no images or the current version is not higher
                // than the one that last showed it; for example, stored 1.2.0 and current 1.2.0
                // skips, current 1.3.0 shows.
                openAdsViewActivity();
                return;
            }
            else
            {
                // Saved before the pages appear, so the next start of this same version skips the
                // guide.
                sp.edit().putString("first_boot_key", nowVersion).commit();
                adapter = new WelcomePageAdapter(names);
            }
            
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // If the asset folder cannot be listed, the guide is skipped rather than showing an
            // empty pager.
            openAdsViewActivity();
            return;
        }
        
        
        // Built only after the adapter exists, so the fling handler can safely call
        // adapter.getCount().
        detector = new GestureDetector(this, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e)
            {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                    float velocityY)
            {
                
                float x1 = e1.getX();
                float x2 = e2.getX();
                float y1 = e1.getY();
                float y2 = e2.getY();
                
                float distance = Math.abs(x1 - x2);
                float velocity = Math.abs(velocityX);
                float minDistance = 100;
                float minVelocity = 100;
                // All must hold: horizontal travel over 100 px, horizontal speed over 100 px/s, a
                // move more sideways than vertical, a right-to-left direction and the last page.
                // Example: x1=600, x2=400, y1=300, y2=350 gives a distance of 200 against 50
                // vertically, so it passes if the speed and page match.
                if (distance > minDistance && velocity > minVelocity
                        && distance >= Math.abs(y1 - y2) && x1 > x2 && viewPager.getCurrentItem() == adapter.getCount() - 1)
                {
                    // At app start this goes on to the splash screen; otherwise it only closes and
                    // returns to the screen that opened the guide.
                    if(isFromBootPage)
                        openAdsViewActivity();
                    else
                    {
                        defaultFinish();
                        overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
                    }
                        
                } 
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                    float distanceY)
            {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e)
            {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                return false;
            }
        });
        
        viewPager = new ViewPager(this);
        viewPager.setAdapter(adapter);
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // The detector's result is returned, and onDown gives false, so the pager still
                // gets the touches and normal paging works.
                return detector.onTouchEvent(event);
            }
        });
        this.setContentView(viewPager);

    }
    
    /**
     * Opens the splash, then finishes this activity so it is not left on the back stack.
     */
    private void openAdsViewActivity()
    {
        openActivity(AdsViewSplashActivity.class);
        defaultFinish();
        overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
    }
    
    /**
     * 引导页适配器
     */
    private class WelcomePageAdapter extends PagerAdapter
    {
        /**
         * One view per asset file, created up front in listing order and reused for each page
         * position.
         */
        private List<View> imgs = new ArrayList<View>();
        
        public WelcomePageAdapter(String [] names)
        {
            for(String name : names)
            {
                ImageView iv = new ImageView(WelcomePageActivity.this);
                iv.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); 
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The image is loaded asynchronously from the asset path, so a page may show
                // before its bitmap is ready.
                ImageLoader.getInstance().displayImage("assets://" + IMG_FOLDER_NAME + "/" + name, iv);
                imgs.add(iv);
            }
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            LogUtil.i(TAG, "destroyItem " + position);
            // Only detaches the view; it stays in the list for a later instantiateItem.
            container.removeView(imgs.get(position));
        }

        @Override
        public int getCount()
        {
            return imgs.size();
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            LogUtil.i(TAG, "instantiateItem " + position);
            // The view itself is the page key, which lets isViewFromObject compare by identity.
            container.addView(imgs.get(position)); 
            return imgs.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

    }
    
    private class ClientInfoThread extends Thread
    {
        private Context cxt = null;
        private String type = "";
        public ClientInfoThread(Context cxt, String type)
        {
            this.cxt = cxt;
            this.type = type;
        }

        /**
         * 上传系统版本、设备型号、统计类型及应用版本信息。
         */
        public void run()
        {
            try
            {
                // The SDK level is sent as a string; brand and device are joined with no
                // separator.
                String os_version =  "" + Build.VERSION.SDK_INT;
                String os_model = Build.BRAND + Build.DEVICE;
                String version = ApplicationManager.getInstance(cxt).getMetaData("version");
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("os_version", os_version);
                map.put("os_model", os_model);
                map.put("type", type);
                map.put("version", version);
                // Runs off the main thread; any failure is printed and swallowed, so the guide is
                // not affected.
                APIHttp.post("http://iapi.appstats.example/iapi/client/download/", map, cxt);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

}
