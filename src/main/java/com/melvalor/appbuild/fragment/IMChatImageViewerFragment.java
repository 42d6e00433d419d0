/*
 * Shows one chat image in a zoomable view, and tapping the image goes back. onCreateView creates
 * the ZoomImageView, and onActivityCreated, which runs after it, loads the URL from the arguments
 * into that view using disk caching only.
 */
package com.melvalor.appbuild.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvalor.xuanwen.view.ZoomImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wgf.fragment.BaseFragment;

/**
 * 展示聊天图片的Fragment。对于url不是以http开头的，会加上file://使用UIL载入
 */
public class IMChatImageViewerFragment extends BaseFragment {
    private ZoomImageView zoomImageView = null;
    private DisplayImageOptions options = null;

    /**
     * The URL is kept in the arguments bundle and read back in onActivityCreated.
     */
    public static IMChatImageViewerFragment newInstance(String url) {
        IMChatImageViewerFragment fragment = new IMChatImageViewerFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        options = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisc(true).build();

        // 绑定数据
        Bundle bundle = getArguments();
        if (bundle != null) {
            String url = bundle.getString("url");
            if (!url.startsWith("http")) {
                url = "file://" + url;
            }

            ImageLoader.getInstance().displayImage(url, zoomImageView, options);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        zoomImageView = new ZoomImageView(getActivity());

        zoomImageView.setOnPhotoTapListener(new ZoomImageView.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                // A tap anywhere on the photo hands off to the activity's back handling.
                getActivity().onBackPressed();
            }

        });

        return zoomImageView;
    }
}
