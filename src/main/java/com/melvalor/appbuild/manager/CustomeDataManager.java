/*
 * Keeps three HTML template bundles (hunpai, zhuanti, dianshang) under a Template folder in the
 * app's files directory and updates them from a server. The constructor sets the static
 * TEMPLATE_DIR, then reads each bundle's readme.txt JSON to learn its local version.
 * refreshTemplate fetches a JSON of server versions and zip URLs, downloads and extracts each
 * newer bundle in turn, and stops at the first failure. When a refresh fails but all three
 * index.html files exist, it reports success so callers can still use the local copies.
 */
package com.melvalor.appbuild.manager;

import android.content.Context;

import com.melvalor.appbuild.http.Http;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class CustomeDataManager {

    /**
     * Holds one template's version as an integer and its zip URL. The defaults of 0 and "" stand
     * in for a missing readme, so any server version above 0 triggers a download.
     */
    class TempEntity {
        public int version = 0;// 模版版本
        public String url = "";// 模版下载路径
    }

    private static final String TAG = "CustomeDataManager";

    // 模版
    private TempEntity hunpai = new TempEntity();
    private TempEntity zhuanti = new TempEntity();
    private TempEntity dianshang = new TempEntity();

    private Context context;

    private static final String SP_TEMPLATE_DATA = "sp_template_data";
    private static final String SP_TEMPLATE_JSON_KEY = "sp_template_json_key";

    /**
     * Static, so every instance shares the value set by the most recent constructor. It always
     * ends with a separator, so names are appended directly.
     */
    private static String TEMPLATE_DIR = "";

    public static final String HUNPAI = "hunpai";
    public static final String ZHUANTI = "zhuanti";
    public static final String DIANSHANG = "dianshang";

    public static final String DEFAULT_TEMPLATE_PATH = "file:///android_asset/bb.html";

    public CustomeDataManager(Context cxt) {
        this.context = cxt;
        // Gives a path like <filesDir>/Template/ with a trailing separator.
        TEMPLATE_DIR = context.getFilesDir() + File.separator + "Template"
                + File.separator;
        // Must run after TEMPLATE_DIR is set, because init builds its readme paths from it.
        init();
    }

    /**
     * Streams the URL into Template.zip, then extracts every entry under TEMPLATE_DIR. It returns
     * the ResultData created here unless an exception replaces it with fail data.
     */
    private ResultData downLoadTemplate(String fileUrl) {
        ResultData result = new ResultData();
        InputStream is = null;
        FileOutputStream fos = null;
        ZipInputStream zis = null;
        try {
            URL e = new URL(fileUrl);
            // Connect timeout is 10 s and read timeout is 60 s. Caching is off, so the archive is
            // fetched fresh.
            HttpURLConnection conn = (HttpURLConnection) e.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(60000);
            conn.setUseCaches(false);
            is = conn.getInputStream();
            File zipFile = new File(TEMPLATE_DIR + "Template.zip");
            File fileDir = zipFile.getParentFile();
            // Proceeds only if the folder exists or can be created; otherwise the exception below
            // turns into a fail result.
            if (fileDir.exists() || fileDir.mkdirs()) {
                if (!zipFile.exists()) {
                    zipFile.createNewFile();
                } else {
                    // Any earlier archive is replaced.
                    zipFile.delete();
                    zipFile.createNewFile();
                }
                fos = new FileOutputStream(zipFile);
                byte[] b = new byte[1024];
                int read = 0;
                while ((read = is.read(b)) != -1) {
                    fos.write(b, 0, read);
                }
                // Flushes before the same file is read back through a new stream; fos itself stays
                // open until the finally block.
                fos.flush();
                b = new byte[1024];
                read = 0;
                zis = new ZipInputStream(new BufferedInputStream(
                        new FileInputStream(zipFile)));
                // Each entry's canonical path must equal this base or start with base plus
                // separator. An entry such as "../x" resolves outside and aborts the whole
                // extraction, and files already written stay on disk.
                String baseDir = new File(TEMPLATE_DIR).getCanonicalPath();
                String basePrefix = baseDir.endsWith(File.separator) ? baseDir
                        : baseDir + File.separator;
                for (ZipEntry tmp = null; (tmp = zis.getNextEntry()) != null; ) {
                    File file = new File(TEMPLATE_DIR + tmp.getName());
                    String entryPath = file.getCanonicalPath();
                    if (!entryPath.equals(baseDir)
                            && !entryPath.startsWith(basePrefix)) {
                        throw new Exception("invalid zip entry: " + tmp.getName());
                    }
                    LogUtil.i(TAG, "unzipping " + file.getAbsolutePath());
                    // Directory entries only create folders; file entries also create their parent
                    // folders.
                    if (tmp.isDirectory()) {
                        file.mkdirs();
                    } else {
                        File file2 = file.getParentFile();
                        if (!file2.exists())
                            file2.mkdirs();
                        // An existing file is replaced by the entry's content.
                        if (!file.exists()) {
                            file.createNewFile();
                        } else {
                            file.delete();
                            file.createNewFile();
                        }
                        FileOutputStream fos2 = null;
                        try {
                            fos2 = new FileOutputStream(file);
                            for (read = zis.read(b); read > 0; read = zis
                                    .read(b)) {
                                fos2.write(b, 0, read);
                            }
                        } finally {
                            fos2.close();
                        }
                        zis.closeEntry();
                    }

                }
                LogUtil.i(TAG, "finish download and unzip " + fileUrl);
            } else {
                throw new Exception("template file cant create");
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = ResultManager.createFailData("download or unzip file error");
        } finally {
            if (zis != null)
                try {
                    zis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            if (fos != null)
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            if (is != null)
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        return result;
    }

    /**
     * Local versions are read only here, at construction, so a later refresh on the same instance
     * compares against these values.
     */
    private void init() {
        hunpai = getInstanceFromFile(new File(TEMPLATE_DIR + HUNPAI
                + File.separator + "readme.txt"));
        zhuanti = getInstanceFromFile(new File(TEMPLATE_DIR + ZHUANTI
                + File.separator + "readme.txt"));
        dianshang = getInstanceFromFile(new File(TEMPLATE_DIR + DIANSHANG
                + File.separator + "readme.txt"));
    }

    /**
     * Joins all lines without separators and parses the result as JSON. On any error it returns
     * the default entity (version 0, url "").
     */
    public TempEntity getInstanceFromFile(File file) {
        TempEntity temp = new TempEntity();
        if (file.exists()) {
            FileInputStream fin = null;
            FileReader fr = null;
            BufferedReader br = null;
            try {
                fr = new FileReader(file);
                br = new BufferedReader(fr);
                String str = null;
                StringBuilder sb = new StringBuilder();
                while ((str = br.readLine()) != null) {
                    sb.append(str);
                }

                JSONObject obj = new JSONObject(sb.toString());
                temp = getInstanceFromJson(obj);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                    if (fr != null) {
                        fr.close();
                    }
                    if (fin != null) {
                        fin.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return temp;
    }

    /**
     * Removes dots from the version and parses it as an int, so "1.2.3" becomes 123. An empty or
     * non-numeric version throws NumberFormatException to the caller. A null object returns null.
     */
    public TempEntity getInstanceFromJson(JSONObject obj) {
        if (obj == null)
            return null;
        TempEntity temp = new TempEntity();
        temp.version = Integer.valueOf(obj.optString("version").replace(".",
                ""));
        temp.url = obj.optString("url");
        return temp;
    }

    public String getTemplatePath(String templateName) {
        StringBuilder sb = new StringBuilder();
        sb.append("file://");
        sb.append(TEMPLATE_DIR);
        sb.append(templateName);
        sb.append(File.separator);
        sb.append("index.html");
        return sb.toString();
    }

    /**
     * Returns true only if all three bundles have an index.html.
     */
    public boolean isTemplateAvailable() {
        File hunpaiFile = new File(TEMPLATE_DIR + HUNPAI + File.separator
                + "index.html");
        File zhuantiFile = new File(TEMPLATE_DIR + ZHUANTI + File.separator
                + "index.html");
        File dianshangFile = new File(TEMPLATE_DIR + DIANSHANG + File.separator
                + "index.html");
        return hunpaiFile.exists() && zhuantiFile.exists()
                && dianshangFile.exists();
    }

    /**
     * Synchronized, so two refreshes never download into the same Template.zip at once.
     */
    public synchronized ResultData refreshTemplate() {
        String url = "http://iapi.service.example/iapi/app/publication/tmpl/";
        ResultData result = Http.get(url);
        if (ResultManager.isOk(result)) {
            try {
                // The response data is a JSON string with one object per template name, each
                // holding version and url.
                JSONObject obj = new JSONObject((String) result.getData());
                TempEntity temp = getInstanceFromJson(obj.optJSONObject(HUNPAI));
                LogUtil.i(TAG, HUNPAI + ": local-V" + hunpai.version
                        + "  server-V" + temp.version);
                // When no download is needed, result stays the OK fetch result, so the chain
                // continues to the next template.
                if (temp.version > hunpai.version) {
                    result = downLoadTemplate(temp.url);
                }
                // Each later template is checked only if every earlier step succeeded.
                if (ResultManager.isOk(result)) {
                    temp = getInstanceFromJson(obj.optJSONObject(ZHUANTI));
                    LogUtil.i(TAG, ZHUANTI + ": local-V" + zhuanti.version
                            + "  server-V" + temp.version);
                    if (temp.version > zhuanti.version) {
                        result = downLoadTemplate(temp.url);
                    }
                    if (ResultManager.isOk(result)) {
                        temp = getInstanceFromJson(obj.optJSONObject(DIANSHANG));
                        LogUtil.i(TAG, DIANSHANG + ": local-V" + dianshang.version
                                + "  server-V" + temp.version);
                        if (temp.version > dianshang.version) {
                            result = downLoadTemplate(temp.url);
                        }
                    }
                }
            } catch (Exception e) {
                // Parse errors and missing entries end up here as a fail result with a
                // network-problem message.
                result = ResultManager.createFailData("网络不给力");
                e.printStackTrace();
            }
        }
        // Only the code is changed; the fail data stays in the result.
        if (!ResultManager.isOk(result) && isTemplateAvailable()) {
            result.setCode(ResultManager.CODE_SUCCESS);
        }
        return result;
    }

    /**
     * Recursively logs every folder and file below the given entries.
     */
    public void showFiles(File[] files) {
        for (File file : files) {
            if (file.isDirectory()) {
                LogUtil.i(TAG, "dir: " + file.getAbsolutePath());
                showFiles(file.listFiles());
            } else if (file.isFile()) {
                LogUtil.i(TAG, "file: " + file.getAbsolutePath());
            }
        }
    }
}
