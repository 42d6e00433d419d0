/*
 * Builds a crash report when a thread dies with an uncaught exception and then ends the process.
 * The report is one text block: a timestamp header, app metadata from ApplicationManager, the name
 * and value of each declared field of android.os.Build, and the exception's stack trace. A
 * background thread posts the block through APIHttp as the "content" parameter and logs it.
 * Meanwhile, uncaughtException sleeps 800 ms before killing the process. One shared instance comes
 * from getInstance.
 */
package com.melvalor.xuanwen.test;

import android.content.Context;
import android.os.Build;

import com.melvalor.appbuild.http.APIHttp;
import com.wgf.util.LogUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * 崩溃处理器
 * @description 用于收集程崩溃信息并生成崩溃日志
 *
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler{

    /**
     * Created on the first getInstance call. Later calls return this instance and ignore their
     * context argument.
     */
    private static CrashHandler m_instance = null;
    private static final String TAG = "CrashHandler";

    private Context context = null;

    /** 保证只有一个CrashHandler实例 */
    private CrashHandler(Context context){
        this.context = context;
    }

    /**
     * Produces four "key=value\n" lines in a fixed order: name, package, version, channel. Version
     * and channel are read as metadata entries.
     */
    private String getAppInfo(){
        StringBuffer str = new StringBuffer();
        String version = ApplicationManager.getInstance(context).getMetaData("version");
        String channel = ApplicationManager.getInstance(context).getMetaData("channel");
        String name = ApplicationManager.getInstance(context).getAppLabel();
        String pkg = ApplicationManager.getInstance(context).getAppPackageName();
        str.append("app_name=" + name + "\n").append("app_package=" + pkg + "\n").append("app_version=" + version + "\n").append("app_channel=" + channel + "\n");
        return str.toString();
    }

    private String getDeviceInfo() {
        StringBuffer str = new StringBuffer();
        str.append("android_version=" + Build.VERSION.SDK_INT + "\n");
        try {
            // Reads every declared field through get(null), as static fields. If any read throws,
            // the loop stops and the lines gathered so far are still returned.
            Field[] fields = Build.class.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                str.append("device_info=" + field.getName() + " " + field.get(null).toString());
                str.append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return str.toString();
    }

    private String getErrorInfo(Throwable throwable) {
        StringWriter writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        // The PrintWriter form writes the whole trace, including any cause chain, into the string
        // buffer.
        throwable.printStackTrace(pw);
        pw.close();
        return writer.toString();
    }

    /**
     * The context passed on the first call is the one every later report uses.
     */
    public static CrashHandler getInstance(Context context) {
        if(m_instance == null){
            m_instance = new CrashHandler(context);
        }
        return m_instance;
    }

    /** 发送崩溃信息 */
    private void sendCrashInfo(final Throwable ex){
        // The report is assembled and sent off the crashing thread. The process is killed after
        // the 800 ms sleep in uncaughtException whether or not this thread has finished.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                String dateStr = formatter.format(new Date());
                StringBuffer sb = new StringBuffer();
                // Header line has the form ---yyyy-MM-dd-HH-mm-ss---, followed by the app, device
                // and error sections in that order.
                sb.append("---" + dateStr + "---\n");
                sb.append(getAppInfo());
                sb.append(getDeviceInfo());
                sb.append(getErrorInfo(ex));
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("content", sb.toString());
                APIHttp.post("http://iapi.appserver.example/iapi/client/crash/?platform=android", params, context);
                LogUtil.i(TAG, sb.toString());
            }
        });
        thread.start();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        // With a null throwable nothing is sent, but the process is still killed.
        if(ex != null){
            try{
                sendCrashInfo(ex);
                // Gives the sending thread a short head start before the process is killed below.
                Thread.sleep(800);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        // Runs only if killProcess returns; exits with status 10.
        System.exit(10);
    }
}
