/*
 * Displays one chat image full screen and saves a copy to external storage when the download
 * button is tapped. The image location comes from the "url" extra and is handed to
 * IMChatImageViewerFragment; savePic later reads the same field. A local path is copied as-is by
 * copyFileToDir. An http(s) address is copied from the Universal Image Loader disc cache under a
 * timestamped name. Both end up in msgcopy/<app label>/download on external storage.
 */
package com.melvalor.appbuild.ui;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.melvalor.appbuild.fragment.IMChatImageViewerFragment;
import com.melvalor.appbuild.utils.FileUtils;
import com.melvalor.kaoke.a287.R;
import com.melvalor.xuanwen.BaseActivity;
import com.melvalor.xuanwen.test.ApplicationManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class IMChatGalleryActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set once in onCreate from the extras and read again by savePic.
     */
    private String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(com.test.R.layout.activity_newtakephoto);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            url = b.getString("url");
            getSupportFragmentManager().beginTransaction().replace(R.id.container, IMChatImageViewerFragment.newInstance(url)).commitAllowingStateLoss();
        }

        findViewById(R.id.download).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.download:
                savePic();
                break;
        }
    }

    // 保存图片
    private void savePic() {
        String path = url;
        // Anything not starting with "http" is treated as a local file path. Both http and https
        // addresses start with "http" and take the cache branch.
        if (!path.startsWith("http")) {
            String appLabel = ApplicationManager.getInstance(getApplicationContext()).getAppLabel();
            String saveDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "msgcopy" + File.separator + appLabel + File.separator + "download";
            boolean success = copyFileToDir(path, saveDir);
            // Only success is reported. A failed copy gives no message.
            if (success) {
                ToastUtils.showShort(getApplicationContext(), "图片保存至" + saveDir);
            }
        } else {
            // Only the cached copy can be saved. If the image is not in the disc cache yet, the
            // user is told it is still loading.
            File cacheFile = DiscCacheUtil.findInCache(path, ImageLoader.getInstance().getDiscCache());
            if (cacheFile != null) {
                if (CommonUtil.sdCardIsAvailable()) {
                    // A blank type means the cached file's format could not be determined, so
                    // nothing is written.
                    String fileType = FileUtils.getFileTypeByFile(cacheFile);
                    if (!CommonUtil.isBlank(fileType)) {
                        String appLabel = ApplicationManager.getInstance(getApplicationContext()).getAppLabel();
                        // The name is the current time in milliseconds plus the type, for example
                        // "<millis>.jpg", so repeated saves normally produce different files.
                        String fName = System.currentTimeMillis() + "." + fileType;
                        String dirName = Environment.getExternalStorageDirectory().getPath() + File.separator + "msgcopy" + File.separator
                                + appLabel + File.separator + "download";
                        String fPath = dirName + File.separator + fName;

                        File download = new File(fPath);
                        try {
                            if (!download.getParentFile().exists()) {
                                download.getParentFile().mkdirs();
                            }

                            // If a file with this name already exists, it is deleted and recreated
                            // so the copy starts from an empty file.
                            if (!download.exists()) {
                                download.createNewFile();
                            } else {
                                download.delete();
                                download.createNewFile();
                            }

                            InputStream in = new FileInputStream(cacheFile);
                            OutputStream out = new FileOutputStream(download);

                            byte[] buffer = new byte[1024];
                            int len;
                            // Copies in 1 KB chunks until read returns -1 at end of file.
                            while ((len = in.read(buffer)) > 0) {
                                out.write(buffer, 0, len);
                            }

                            in.close();
                            out.close();

                            ToastUtils.showShort(getApplicationContext(), "图片保存至" + fPath);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        ToastUtils.showShort(getApplicationContext(), "图片格式错误");
                    }
                } else {
                    ToastUtils.showShort(getApplicationContext(), "SDcard不可用");
                }
            } else {
                ToastUtils.showShort(getApplicationContext(), "图片加载中");
            }
        }
    }

    /**
     * Creates the target directory if needed and keeps the source file's name. For example,
     * "/a/b/c.png" copied into "dir" becomes "dir/c.png". Returns true only when the whole copy
     * finishes without an exception.
     */
    private boolean copyFileToDir(String fileName, String relativeDir) {
        boolean result = false;
        File targetDir = new File(relativeDir);
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        String targetFilePath = relativeDir + "/" + new File(fileName).getName();
        try {
            InputStream instream = new FileInputStream(fileName);
            OutputStream outstream = new FileOutputStream(targetFilePath);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = instream.read(buffer)) > 0) {
                outstream.write(buffer, 0, length);
            }
            instream.close();
            outstream.close();
            result = true;
        } catch (Exception e1) {
        }
        return result;
    }
}
