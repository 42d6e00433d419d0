/*
 * Static helpers that send the app's HTTP requests, each of them except wapiGet first tagging the
 * URL with the channel id from ApplicationManager. delete, get and put hand the tagged URL
 * straight to Http; post flattens a Map into RequestParams before calling Http.post. postFile
 * instead runs a blocking multipart POST on its own Apache DefaultHttpClient, sharing the
 * application's cookie store, and builds the ResultData itself from the response. wapiGet only
 * reads the application's cookie.
 */
package com.melvalor.appbuild.http;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.melvalor.appbuild.core.MsgcopyApplication;
import com.melvalor.xuanwen.test.ApplicationManager;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.LogUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class APIHttp
{
    /**
     * Tag passed to LogUtil when postFile logs a response body.
     */
    private static final String TAG = "APIHttp";
    
    private static SyncHttpClient wapiHttpClient = new SyncHttpClient();
    
    /**
     * 补充channel_id
     */
    private static String appendChannelId(String url, Context context)
    {
        // Example with channel id 7: "/shops" becomes "/shops?channel_id=7" and "/shops?page=2"
        // becomes "/shops?page=2&channel_id=7"; the id is appended as is, without URL encoding.
        String channelId = ApplicationManager.getInstance(context)
            .getChannelId();
        if (url.lastIndexOf("?") != -1)
            url += "&channel_id=" + channelId;
        else
            url += "?channel_id=" + channelId;
        
        return url;
    }
    
    /**
     * DELETE请求方法
     */
    public static ResultData delete(String url, Context context)
    {
        // The result is whatever ResultData Http.delete produces for the tagged URL.
        url = appendChannelId(url, context);
        return Http.delete(url);
    }
    
    /**
     * GET请求方法
     * 
     * @param url
     *            请求的地址
     * @return 返回一个ResultData对象
     */
    public static ResultData get(String url, Context context)
    {
        url = appendChannelId(url, context);
        return Http.get(url);
    }
    
    /**
     * POST请求方法
     */
    public static ResultData post(String url, Map params, Context context)
    {
        url = appendChannelId(url, context);
        // A List value becomes one parameter per element under the same key, so {"tag": ["a","b"],
        // "q": "x"} sends tag=a, tag=b, q=x.
        RequestParams values = new RequestParams();
        List<NameValuePair> paramValues = new ArrayList<NameValuePair>();
        for (Object key : params.keySet())
        {
            if (params.get(key) instanceof List)
            {
                List<String> ps = (List<String>) params.get(key);
                for (String p : ps)
                {
                    paramValues.add(new BasicNameValuePair((String) key, p));
                    values.add((String) key, p);
                }
            }
            else
            {
                // Non-List values are cast to String, so any other value type throws
                // ClassCastException.
                paramValues.add(new BasicNameValuePair((String) key,
                    (String) params.get(key)));
                values.add((String) key, (String) params.get(key));
            }
        }
        
        return Http.post(url, values);
    }
    
    /**
     * POST上传文件
     */
    public static ResultData postFile(String uploadUrl,
            MultipartEntity reqEntity, Context context)
    {
        uploadUrl = appendChannelId(uploadUrl, context);
        
        HttpParams httpParameters = new BasicHttpParams();
        // Both the connect timeout and the socket read timeout are 60000 ms, i.e. 60 seconds.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
        HttpConnectionParams.setSoTimeout(httpParameters, 60000);
        
        // A new client per upload, given the application's cookie store so the upload carries the
        // same session cookies; the context's application must be a MsgcopyApplication or the cast
        // throws.
        HttpClient httpclient = new DefaultHttpClient(httpParameters);
        ((DefaultHttpClient) httpclient)
            .setCookieStore(((MsgcopyApplication) context
                .getApplicationContext()).getCookieStore());
        
        HttpPost httppost = new HttpPost(uploadUrl);
        
        httppost.setEntity(reqEntity);
        
        try
        {
            HttpResponse response = httpclient.execute(httppost);
            int code = response.getStatusLine().getStatusCode();
            ResultData resultData = null;
            // Only a 200 response has its body read; readLine drops line terminators, so the
            // stored data is the body's lines joined with no breaks.
            if (code == 200)
            {
                InputStream is = response.getEntity().getContent();
                
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                {
                    builder.append(line);
                }
                reader.close();
                is.close();
                resultData = new ResultData();
                resultData.setData(builder.toString());
                resultData.setHttpCode(code);
                LogUtil.i(TAG, builder.toString());
                return resultData;
            }
            // Any other status gives a failure ResultData with CODE_FAIL, the HTTP status and a
            // network-failure message.
            resultData = new ResultData();
            resultData.setCode(ResultManager.CODE_FAIL);
            resultData.setHttpCode(code);
            resultData.setMessage("网络不给力");
            return resultData;
        }
        catch (Exception e)
        {
            // Network and I/O errors are printed here and execution falls through to the null
            // return after the finally block.
            e.printStackTrace();
        }
        finally
        {
            // Runs on every path, including the returns inside the try, releasing the connections
            // of this call's client.
            if (httpclient != null)
            {
                httpclient.getConnectionManager().shutdown();
            }
        }
        // Reached only after an exception, so callers must check postFile's result for null.
        return null;
    }
    
    /**
     * PUT请求方法
     */
    public static ResultData put(String url, Map<String, String> params,
            Context context)
    {
        // The result is whatever ResultData Http.put produces for the tagged URL and the given
        // parameters.
        url = appendChannelId(url, context);
        return Http.put(url, params);
    }
    
    /**
     * wapiHttpGET请求方法，目前只读取cookie，不发起请求
     * 
     * @return 始终返回null
     */
    public static ResultData wapiGet(String url, Context context)
    {
        ((MsgcopyApplication) context.getApplicationContext()).getCookie();
        return null;
    }
}
