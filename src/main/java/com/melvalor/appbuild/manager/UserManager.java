/*
 * Keeps track of the signed-in user: it registers or logs in against a remote user API through
 * APIHttp, fetches the profile, and persists the result on the device. Password login, automatic
 * device registration and the Weibo, QQ and WeChat bind flows all end on success the same way. The
 * UserEntity, with its profile attached, is serialized into the "user_data" SharedPreferences, the
 * logged-in flag is set, and the user type is recorded as DEVICE_USER or NORMAL_USER by the
 * "kaoke" username prefix. Normal users are also written to the SQLite user table. getUser,
 * isLogged and isTempUser later read that stored state back, and logout only clears the flag plus
 * the Weibo and QQ data.
 */
package com.melvalor.appbuild.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.appbuild.utils.FileUtils;
import com.melvalor.xuanwen.entity.HeadEntity;
import com.melvalor.xuanwen.entity.UserEntity;
import com.melvalor.xuanwen.entity.UserProfileEntity;
import com.melvalor.xuanwen.test.DBHelper;
import com.melvalor.xuanwen.wechat.WechatManager;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.sina.weibo.SinaWeiBoManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {
	
	/**
	 * Created by the first getInstance call and reused afterwards, so every caller shares one
	 * preferences handle and one context.
	 */
	private static UserManager mInstance=null;
	/**
	 * Used for system services, preferences, the database helper and local broadcasts; it is the
	 * context passed to the first getInstance call.
	 */
	private Context context=null;
    /**
     * Name of the private preferences file that holds every key below; getUUID, getUser and
     * saveUserDataToSp reopen it by this name rather than using sp.
     */
    private static final String SP_USER_DATA= "user_data";
    /**
     * Holds DEVICE_USER or NORMAL_USER as an int, written by setUserState after a successful login
     * or bind.
     */
    private static final String SP_USER_STATE_KEY = "user_state_key";
    /**
     * Boolean login flag; isLogged reads it, setLogState writes it, and it defaults to false when
     * absent.
     */
    private static final String SP_USER_LOG_STATE_KEY = "user_log_state_key";
    /**
     * Holds the Base64 text of the Java-serialized UserEntity, written by saveUserDataToSp and
     * read by getUser.
     */
    private static final String SP_USER_ENTITY_DATA_KEY = "user_entity_data_key";
    /**
     * Holds the random identifier that getUUID generates once and then reuses as the last-resort
     * device id.
     */
    private static final String SP_USER_UUID_KEY = "user_uuid_key";
    private static final String TAG="UserManager";
    /**
     * Stored for accounts whose username starts with "kaoke"; getUserState also returns it when
     * nothing has been stored yet.
     */
    public static final int DEVICE_USER =1;
    public static final int NORMAL_USER =0;
    /**
     * Password that autoLogin uses for auto-registered accounts; the bind flows pass an equal
     * literal when logging in freshly registered third-party accounts.
     */
    public static final String DEFAULT_PWD ="1234";
    /**
     * Opened once in the constructor; reads and writes through it commit synchronously.
     */
    private SharedPreferences sp=null;
	private UserManager(Context context) {
		this.context=context;
		sp=context.getSharedPreferences(SP_USER_DATA, Context.MODE_PRIVATE);
	}
	
	/**
	 * Later calls ignore their argument: if an Activity is passed first, that Activity stays
	 * referenced by the singleton.
	 */
	public static UserManager getInstance(Context context){
		if(mInstance==null){
			mInstance = new UserManager(context);
		}
		return mInstance;
	}
	
/**
 * 自动注册
 */
	public synchronized ResultData autoReg(){
        // The device identifier is chosen in order: the telephony device id, then the Wi-Fi MAC
        // address if that id is blank, then a persisted random UUID if the MAC is blank too.
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice = tm.getDeviceId();

        String uuid=tmDevice;
        if(CommonUtil.isBlank(tmDevice)){
            WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            uuid= wm.getConnectionInfo().getMacAddress();
            if(CommonUtil.isBlank(uuid)){
                // getUUID saves its value, so repeated registrations on a device without an IMEI
                // or MAC send the same identifier each time.
                uuid = getUUID();
            }
        }

        LogUtil.i(TAG, "auto reg, uuid: " + uuid);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("type", "auto");
        params.put("reg_ver", "1");
        params.put("device", uuid);

        // Returns the raw result; autoLogin parses its data as the JSON of the new user to get the
        // username.
        return APIHttp.post("http://api.service.example/iapi/user/register/auto/", params, context);
    }
	
	/**
	 * Registers the device and then logs in as the returned username with DEFAULT_PWD. A failed
	 * registration is returned unchanged. If the registration JSON cannot be parsed, the
	 * successful registration result is returned without any login having happened.
	 */
	public synchronized ResultData autoLogin(){
		
		ResultData result = autoReg();
		if(ResultManager.isOk(result)){
				String jsonStr = (String)result.getData();
				try {
					UserEntity entity=UserEntity.getInstanceFromJson(new JSONObject(jsonStr));
					
					// login replaces result, so on success the caller sees login's final profile
					// response, not the registration response.
					result = login(entity.username, DEFAULT_PWD);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}
		
		return result;
	}
	

	
	/**
	 * Sends only mood, gender, birthday, province and city; the head image is set separately by
	 * uploadHeadPhoto, and the copy stored in preferences is not updated here.
	 */
	public synchronized ResultData updateUserProfile(UserProfileEntity entity){

		HashMap<String, String> params=new HashMap<String, String>();
		params.put("mood", entity.mood);
		params.put("gender", entity.gender);
		params.put("birthday", entity.birthday);
		params.put("prov", entity.prov);
		params.put("city", entity.city);

        return APIHttp.put("https://api.service.example/iapi/ee/user/profile/", params,context);
		
	}

    /**
     * 激活邮箱
     */
    public ResultData activeEmail(String email){
        // Not synchronized, unlike the other update calls; it only forwards the address and
        // returns the server result.
        HashMap<String, String> params=new HashMap<String, String>();
        params.put("email", email);
        return APIHttp.put("http://api.service.example/iapi/user/bindemail/", params,context);
    }

	/**
	 * The nickname goes out as "first_name", which is the field the bind flows use to copy a
	 * third-party screen name.
	 */
	public synchronized ResultData updateUserSign(String userNick){
		HashMap<String, String> params = new HashMap<String,String>();
		params.put("first_name",userNick);

		return APIHttp.put("http://api.service.example/iapi/user/sign/",params,context);
	}

    /**
     * Returns null for a null bitmap. Otherwise it writes three PNG files and uploads them in one
     * multipart request, then sets the returned head id on the profile. The result is that profile
     * update, or the upload result when its JSON can't be turned into a HeadEntity.
     */
    public ResultData uploadHeadPhoto(Bitmap bitmap){
        ResultData data=null;
        if(bitmap != null){
            MultipartEntity multipartEntity = new MultipartEntity();

            try {
                File file = FileUtils.getTimeStampFile(context);
                FileOutputStream out=new FileOutputStream(file);
                // The "s320" part is the bitmap at its own size; only the "s100" and "s50" copies
                // are scaled.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                multipartEntity.addPart("s320",new FileBody(file));

                File file100=FileUtils.getTimeStampFile(context);
                // createScaledBitmap forces a square, so a 640x480 image becomes 100x100 and is
                // stretched rather than cropped.
                Bitmap bitmap100=Bitmap.createScaledBitmap(bitmap, 100, 100, true);

                FileOutputStream out100 =new FileOutputStream(file100);
                bitmap100.compress(Bitmap.CompressFormat.PNG, 100, out100);
                out100.flush();
                out100.close();
                multipartEntity.addPart("s100",new FileBody(file100));

                File file50=FileUtils.getTimeStampFile(context);
                Bitmap bitmap50=Bitmap.createScaledBitmap(bitmap, 50, 50, true);

                FileOutputStream out50 =new FileOutputStream(file50);
                bitmap50.compress(Bitmap.CompressFormat.PNG, 100, out50);
                out50.flush();
                out50.close();
                multipartEntity.addPart("s50",new FileBody(file50));


            } catch (Exception e) {
                e.printStackTrace();
            }

            data = APIHttp.postFile("http://api.service.example/iapi/user/head/", multipartEntity,context);
            if(ResultManager.isOk(data)){
                try {
                    // The upload response carries the new head's id, which the profile update
                    // below needs under "head".
                    HeadEntity headEntity = HeadEntity.getInstanceFromJson(new JSONObject((String)data.getData()));
                    if(headEntity!=null){
                        HashMap<String, String> params=new HashMap<String, String>();
                        params.put("head", headEntity.id);
                        data = APIHttp.put("https://api.service.example/iapi/ee/user/profile/", params,context);
                    }else{
                        // A successful upload without a usable head entity is reported to the
                        // caller as a failure.
                        data.setCode(ResultManager.CODE_FAIL);
                    }
                } catch (Exception e) {
                    // On a parse error the successful upload result is returned, and the profile
                    // head is not changed.
                    e.printStackTrace();
                }
            }
        }

        return data;
    }

    /**
     * 绑定新浪微博
     * @param overwrite 新注册时是否用微博资料更新用户资料
     */
    public ResultData bindSina(boolean overwrite){
        // Stays null, and is returned as null, when no Weibo uid is stored.
        ResultData resultData  = null;
        String uid = SinaWeiBoManager.getInstance(context).getUid();
        if(!CommonUtil.isBlank(uid)){
            HashMap<String, String > params = new HashMap<String, String>();

            params.put("uid", uid);
            // A successful uid login means the Weibo account is already tied to a user here;
            // otherwise the else branch creates and binds a new account.
            ResultData checkData = APIHttp.post("https://api.service.example/iapi/user/login/sina/",params,context);
            if(ResultManager.isOk(checkData)){
                // Reads back the current user with a GET on the login URL, then fetches its
                // profile so that both can be stored together.
                resultData = APIHttp.get("http://api.service.example/iapi/user/login/",context);
                if(ResultManager.isOk(resultData)){
                    try {
                        UserEntity user = UserEntity.getInstanceFromJson(new JSONObject((String)resultData.getData()));
                        resultData = APIHttp.get("https://api.service.example/iapi/ee/user/profile/",context);
                        if(ResultManager.isOk(resultData)){
                            UserProfileEntity profile = UserProfileEntity.getInstanceFromJson(new JSONObject((String)resultData.getData()));
                            user.profile = profile;
                            saveUserDataToSp(user);
                            this.setLogState(true);
                            // The same prefix rule as login: matching accounts are only marked
                            // DEVICE_USER and are not saved to the database.
                            if(user.username.startsWith("kaoke")){
                                this.setUserState(DEVICE_USER);
                            }else{
                                saveUserDataToDB(user,DEFAULT_PWD);
                                this.setUserState(NORMAL_USER);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }else{
                // Registers a new account with no parameters, logs into it with the fixed
                // password, and only then binds the Weibo uid to it.
                params.clear();
                String regApi = "http://api.service.example/iapi/user/register/third/";
                resultData = APIHttp.post(regApi,params,context);
                if(ResultManager.isOk(resultData)){
                    try {
                        String name=UserEntity.getInstanceFromJson(new JSONObject((String)resultData.getData())).username;

                        // The same value as DEFAULT_PWD, so later logins with the default password
                        // work for these accounts.
                        String password="1234";
                        resultData = getInstance(context).login(name, password);

                        if(ResultManager.isOk(resultData)){

                            //发送金币变动消息到服务器
                            if(WebAppManager.getInstance(context).hasWebapp("pointmanage")){
                                UserPointHelper.postUserPoint(context,"register");
                            }

                            params.clear();
                            params.put("uid", uid);
                            resultData = APIHttp.post("http://api.service.example/iapi/user/bindsina/",params,context);

                            if(ResultManager.isOk(resultData)){
                                // With overwrite set, the nickname, gender, location, description
                                // and avatar are copied from the cached Weibo user info into the
                                // new profile.
                                if(overwrite){
                                    String infoString = SinaWeiBoManager.getInstance(context).getSinaUserInfoJsonStr();
                                    JSONObject infoObject = new JSONObject(infoString);
                                    resultData = updateUserSign(infoObject.optString("screen_name"));
                                    String genderString = infoObject.optString("gender");
                                    // Only "m" maps to "true"; "f", an empty string and any other
                                    // value all become "false".
                                    if(genderString.equals("m")){
                                        genderString = "true";
                                    }else if(genderString.equals("f")){
                                        genderString = "false";
                                    }else{
                                        genderString = "false";
                                    }

                                    // The location is split on one space: "A B" gives province "A"
                                    // and city "B", a single word gives an empty city, and an
                                    // empty location gives an empty province.
                                    String[] location = infoObject.optString("location").split(" ");
                                    String prov = location[0];   //返回的是“陕西 西安”，只要省份
                                    String city = location.length > 1 ? location[1] : "";   //返回的是“陕西 西安”，只要城市
                                    String mood = infoObject.optString("description");
                                    params.clear();
                                    params.put("gender",genderString);
                                    params.put("prov",prov);
                                    params.put("city",city);
                                    params.put("mood",mood);
                                    // This result, and the avatar upload result after it, are
                                    // replaced by the final profile GET, so their failures don't
                                    // reach the caller.
                                    resultData = APIHttp.put("https://api.service.example/iapi/ee/user/profile/",params,context);

                                    //上传头像
                                    String headHDUrl = infoObject.optString("avatar_hd");
                                    // The avatar is downloaded with 10-second connect and read
                                    // timeouts; an image that can't be decoded yields a null
                                    // bitmap, and uploadHeadPhoto then does nothing.
                                    HttpURLConnection connection = (HttpURLConnection) (new URL(headHDUrl)).openConnection();
                                    connection.setRequestMethod("GET");
                                    connection.setDoInput(true);
                                    connection.setReadTimeout(10000);
                                    connection.setConnectTimeout(10000);

                                    Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(connection.getInputStream()));
                                    resultData= uploadHeadPhoto(bitmap);
                                    //更新用户数据
                                    resultData = APIHttp.get("https://api.service.example/iapi/ee/user/profile/",context);
                                    if(ResultManager.isOk(resultData)){
                                        UserProfileEntity profile = UserProfileEntity.getInstanceFromJson(new JSONObject((String)resultData.getData()));
                                        // getUser returns the entity that login saved a few steps
                                        // earlier; the refreshed profile replaces the stale one
                                        // before it is saved again.
                                        UserEntity user = getUser();
                                        user.profile = profile;
                                        saveUserDataToSp(user);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception in the new-account path marks whichever result was
                        // assigned last as failed, even if earlier steps such as the bind
                        // succeeded.
                        e.printStackTrace();
                        resultData.setCode(ResultManager.CODE_FAIL);
                    }
                }
            }
        }

        return resultData;
    }

    /**
     * 绑定腾讯QQ
     * @param overwrite 新注册时是否用QQ资料更新用户资料
     */
    public ResultData bindTencent(boolean overwrite){
        // Follows the same steps as bindSina, keyed by the stored QQ openid, and returns null when
        // none is stored.
        ResultData resultData = null;
        String openid = TencentHelper.getOpenId(context);
        if(!CommonUtil.isBlank(openid)){
            HashMap<String, String > params = new HashMap<String, String>();

            params.put("openid", openid);
            // A successful openid login means the QQ account is already bound; otherwise a new
            // account is registered, logged in and bound.
            ResultData checkData = APIHttp.post("https://api.service.example/iapi/user/login/qq/",params,context);
            if(ResultManager.isOk(checkData)){
                resultData = APIHttp.get("http://api.service.example/iapi/user/login/",context);
                if(ResultManager.isOk(resultData)){
                    try {
                        UserEntity user = UserEntity.getInstanceFromJson(new JSONObject((String)resultData.getData()));
                        resultData = APIHttp.get("https://api.service.example/iapi/ee/user/profile/",context);
                        if(ResultManager.isOk(resultData)){
                            UserProfileEntity profile = UserProfileEntity.getInstanceFromJson(new JSONObject((String)resultData.getData()));
                            user.profile = profile;
                            saveUserDataToSp(user);
                            this.setLogState(true);
                            if(user.username.startsWith("kaoke")){
                                this.setUserState(DEVICE_USER);
                            }else{
                                saveUserDataToDB(user,DEFAULT_PWD);
                                this.setUserState(NORMAL_USER);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }else{
                params.clear();
                String regApi = "http://api.service.example/iapi/user/register/third/";
                resultData = APIHttp.post(regApi,params,context);
                if(ResultManager.isOk(resultData)){
                    try {
                        String name=UserEntity.getInstanceFromJson(new JSONObject((String)resultData.getData())).username;

                        String password="1234";
                        resultData = getInstance(context).login(name, password);

                        if(ResultManager.isOk(resultData)){

                            //发送金币变动消息到服务器
                            if(WebAppManager.getInstance(context).hasWebapp("pointmanage")){
                                UserPointHelper.postUserPoint(context,"register");
                            }

                            params.clear();
                            params.put("openid", openid);
                            resultData = APIHttp.post("http://api.service.example/iapi/user/bindqq/",params,context);

                            if(ResultManager.isOk(resultData)){
                                if(overwrite){
                                    // Without cached QQ user info the result becomes a failure,
                                    // although the account has already been registered, logged in
                                    // and bound.
                                    String infoString = TencentHelper.getUserInfoToken(context);
                                    if(CommonUtil.isBlank(infoString)){
                                        resultData = ResultManager.createFailData("授权失败");
                                    }else{
                                        JSONObject infoObject = new JSONObject(infoString);
                                        resultData = updateUserSign(infoObject.optString("nickname"));
                                        String genderString = infoObject.optString("gender");
                                        // Only "男" maps to "true"; every other value, including an
                                        // empty one, becomes "false".
                                        if(genderString.equals("男")){
                                            genderString = "true";
                                        }else if(genderString.equals("女")){
                                            genderString = "false";
                                        }else{
                                            genderString = "false";
                                        }

                                        // QQ supplies the province and the city as separate
                                        // fields, so unlike the Weibo flow nothing is split, and
                                        // no mood is sent.
                                        String prov = infoObject.optString("province");    //返回的是陕西
                                        String city = infoObject.optString("city");      //返回的是西安
                                        params.clear();
                                        params.put("gender",genderString);
                                        params.put("prov",prov);
                                        params.put("city",city);
                                        resultData = APIHttp.put("https://api.service.example/iapi/ee/user/profile/",params,context);

                                        //上传头像
                                        String headHDUrl = infoObject.optString("figureurl_qq_2");
                                        // The QQ avatar URL is fetched with the same 10-second
                                        // timeouts; its upload result is replaced by the profile
                                        // GET that follows.
                                        HttpURLConnection connection = (HttpURLConnection) (new URL(headHDUrl)).openConnection();
                                        connection.setRequestMethod("GET");
                                        connection.setDoInput(true);
                                        connection.setReadTimeout(10000);
                                        connection.setConnectTimeout(10000);

                                        Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(connection.getInputStream()));
                                        resultData= uploadHeadPhoto(bitmap);
                                        //更新用户数据
                                        resultData = APIHttp.get("https://api.service.example/iapi/ee/user/profile/",context);
                                        if(ResultManager.isOk(resultData)){
                                            UserProfileEntity profile = UserProfileEntity.getInstanceFromJson(new JSONObject((String)resultData.getData()));
                                            UserEntity user = getUser();
                                            user.profile = profile;
                                            saveUserDataToSp(user);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // As in bindSina, the exception marks the last assigned result as failed.
                        e.printStackTrace();
                        resultData.setCode(ResultManager.CODE_FAIL);
                    }
                }
            }
        }

        return resultData;
    }

    /**
     * 绑定微信
     * @param overwrite 新注册时是否用微信资料更新用户资料
     */
    public ResultData bindWechat(boolean overwrite){
        // Same structure as the other bind flows, keyed by the stored WeChat openid, and null when
        // none is stored.
        ResultData resultData = null;
        String openid = WechatManager.getOpenid(context);
        if(!CommonUtil.isBlank(openid)){
            HashMap<String, String > params = new HashMap<String, String>();

            params.put("wx_openid", openid);
            // WeChat sends the id as "wx_openid" both for the login check and for the bind request
            // below.
            ResultData checkData = APIHttp.post("https://api.service.example/iapi/user/login/weixin/",params,context);
            if(ResultManager.isOk(checkData)){
                resultData = APIHttp.get("http://api.service.example/iapi/user/login/",context);
                if(ResultManager.isOk(resultData)){
                    try {
                        UserEntity user = UserEntity.getInstanceFromJson(new JSONObject((String)resultData.getData()));
                        resultData = APIHttp.get("https://api.service.example/iapi/ee/user/profile/",context);
                        if(ResultManager.isOk(resultData)){
                            UserProfileEntity profile = UserProfileEntity.getInstanceFromJson(new JSONObject((String)resultData.getData()));
                            user.profile = profile;
                            saveUserDataToSp(user);
                            this.setLogState(true);
                            if(user.username.startsWith("kaoke")){
                                this.setUserState(DEVICE_USER);
                            }else{
                                saveUserDataToDB(user,DEFAULT_PWD);
                                this.setUserState(NORMAL_USER);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }else{
                params.clear();
                String regApi = "http://api.service.example/iapi/user/register/third/";
                resultData = APIHttp.post(regApi,params,context);
                if(ResultManager.isOk(resultData)){
                    try {
                        String name=UserEntity.getInstanceFromJson(new JSONObject((String)resultData.getData())).username;

                        String password="1234";
                        resultData = getInstance(context).login(name, password);

                        if(ResultManager.isOk(resultData)){

                            //发送金币变动消息到服务器
                            if(WebAppManager.getInstance(context).hasWebapp("pointmanage")){
                                UserPointHelper.postUserPoint(context,"register");
                            }

                            params.clear();
                            params.put("wx_openid", openid);
                            resultData = APIHttp.post("http://api.service.example/iapi/user/bindweixin/",params,context);

                            if(ResultManager.isOk(resultData)){
                                if(overwrite){
                                    // Unlike the Weibo and QQ flows, the user info is fetched
                                    // here, and a failed fetch is returned as the result.
                                    resultData = WechatManager.fetchUserInfo(context);
                                    if(ResultManager.isOk(resultData)){
                                        String infoString = (String)resultData.getData();
                                        JSONObject infoObject = new JSONObject(infoString);
                                        resultData = updateUserSign(infoObject.optString("nickname"));
                                        String genderString = infoObject.optString("sex");
                                        // Only "1" maps to "true"; "2" and any other value become
                                        // "false".
                                        if(genderString.equals("1")){
                                            genderString = "true";
                                        }else if(genderString.equals("2")){
                                            genderString = "false";
                                        }else{
                                            genderString = "false";
                                        }

                                        String prov = infoObject.optString("province");    //返回的是陕西
                                        String city = infoObject.optString("city");      //返回的是西安
                                        params.clear();
                                        params.put("gender",genderString);
                                        params.put("prov",prov);
                                        params.put("city",city);
                                        resultData = APIHttp.put("https://api.service.example/iapi/ee/user/profile/",params,context);

                                        //上传头像
                                        String headHDUrl = infoObject.optString("headimgurl");
                                        // The avatar comes from "headimgurl"; the result is again
                                        // replaced by the profile GET that follows.
                                        HttpURLConnection connection = (HttpURLConnection) (new URL(headHDUrl)).openConnection();
                                        connection.setRequestMethod("GET");
                                        connection.setDoInput(true);
                                        connection.setReadTimeout(10000);
                                        connection.setConnectTimeout(10000);

                                        Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(connection.getInputStream()));
                                        resultData= uploadHeadPhoto(bitmap);
                                        //更新用户数据
                                        resultData = APIHttp.get("https://api.service.example/iapi/ee/user/profile/",context);
                                        if(ResultManager.isOk(resultData)){
                                            UserProfileEntity profile = UserProfileEntity.getInstanceFromJson(new JSONObject((String)resultData.getData()));
                                            UserEntity user = getUser();
                                            user.profile = profile;
                                            saveUserDataToSp(user);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // As in the other bind flows, the exception marks the last assigned result
                        // as failed.
                        e.printStackTrace();
                        resultData.setCode(ResultManager.CODE_FAIL);
                    }
                }
            }
        }

        return resultData;
    }

	/**
	 * Issues a GET on the login URL, whose result is discarded, then posts the credentials. If the
	 * returned username differs from the one asked for, it posts once more and uses that answer,
	 * without comparing it again. On a successful profile fetch it stores the user, sets the
	 * state, saves normal users with the given password, and broadcasts "login_success". The
	 * returned result is the profile response on success.
	 */
	public synchronized ResultData login(final String username, final String password){
        LogUtil.i(TAG, "start login");
        APIHttp.get("http://api.service.example/iapi/user/login/",context);
        HashMap<String, String> params=new HashMap<String, String>();
        params.put("username", username);
        params.put("password", password);

		ResultData result = APIHttp.post("https://api.service.example/iapi/user/login/", params,context);
        if(ResultManager.isOk(result)){
        	try {
				UserEntity user=UserEntity.getInstanceFromJson(new JSONObject((String)result.getData()));
                // Example: logging in as "alice" while the response names "bob" triggers one more
                // post; a failure there is returned immediately.
                if(!user.username.equals(username)){
                    result = APIHttp.post("https://api.service.example/iapi/user/login/", params,context);
                    if(!ResultManager.isOk(result)){
                        return result;
                    }else{
                        user=UserEntity.getInstanceFromJson(new JSONObject((String)result.getData()));
                    }
                }
                // From here result holds the profile response, so a profile failure is returned
                // even though the credential post succeeded, and nothing is stored.
                result = APIHttp.get("https://api.service.example/iapi/ee/user/profile/",context);
				if(ResultManager.isOk(result)){
					UserProfileEntity profile=UserProfileEntity.getInstanceFromJson(new JSONObject((String)result.getData()));
					user.profile=profile;
					saveUserDataToSp(user);
					this.setLogState(true);
					// Checks the requested username, while the bind flows check the username
					// returned by the server.
					if(username.startsWith("kaoke")){
						this.setUserState(DEVICE_USER);
					}else{
						saveUserDataToDB(user,password);
						this.setUserState(NORMAL_USER);
					}
					//发送登录完成消息
					LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("login_success"));

				}
			} catch (Exception e) {
				// Serialization, database and JSON errors are only printed, and the result
				// assigned last is returned as it is.
				e.printStackTrace();
			}	
        }
        return result;
	}
    /**
     * Generates the identifier once and commits it, so it survives restarts until the app data is
     * cleared.
     */
    private String getUUID(){
        SharedPreferences sp= context.getSharedPreferences(SP_USER_DATA, Context.MODE_PRIVATE);
        String uuid = sp.getString(SP_USER_UUID_KEY, "");
        if(CommonUtil.isBlank(uuid)){
            uuid = UUID.randomUUID().toString();
            sp.edit().putString(SP_USER_UUID_KEY, uuid).commit();
        }
        return uuid;
    }
	/**
	 * Reflects only the stored flag; getUser can still return null when the flag is set but the
	 * stored entity can't be read.
	 */
	public boolean isLogged(){
		return sp.getBoolean(SP_USER_LOG_STATE_KEY, false);
	}

    /**
     * Leaves the serialized user, the user state and the database rows in place; only the Weibo
     * and QQ data are reset here, not WeChat.
     */
    public void logout(){
        setLogState(false);

        //清除第三方登录数据
        SinaWeiBoManager.getInstance(context).reset();
        TencentHelper.reset(context);
    }
    /**
     * Decodes the Base64 text and deserializes it, which needs the same UserEntity class that
     * saveUserDataToSp wrote. A missing entry or any decode or class error ends in null through
     * the catch.
     */
    public UserEntity getUser(){
        if(isLogged()){
            UserEntity user = null;
            SharedPreferences shared = context.getSharedPreferences(SP_USER_DATA, Context.MODE_PRIVATE);
            try {
                String value = shared.getString(SP_USER_ENTITY_DATA_KEY, "");
                byte[] bytes = Base64.decode(value.getBytes(), Base64.DEFAULT);
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                ObjectInputStream ois = new ObjectInputStream(bais);
                user = (UserEntity)ois.readObject();
            } catch (Exception e) {
                user = null;
                e.printStackTrace();
            }
            return user;
        }
        return null;
    }
    /**
     * Public so that callers outside the login flows can change the flag; it commits
     * synchronously.
     */
    public void setLogState(boolean state){
		sp.edit().putBoolean(SP_USER_LOG_STATE_KEY,state)
		.commit();
	}
   
    /**
     * Returns DEVICE_USER when nothing has been stored, so isTempUser is true before any login.
     */
    public int getUserState(){
    	return sp.getInt(SP_USER_STATE_KEY, DEVICE_USER);
    }
    private void setUserState(int state){
    	sp.edit().putInt(SP_USER_STATE_KEY,state).commit();
    }
   
    public boolean isTempUser(){
    	return getUserState()==DEVICE_USER;
    }
    /**
     * Java serialization needs UserEntity and everything it references, such as the profile, to be
     * Serializable; otherwise writeObject throws, and the IOException goes to the caller's catch.
     * Base64.DEFAULT matches the flag that getUser decodes with.
     */
    public synchronized void saveUserDataToSp(UserEntity user) throws IOException{
        SharedPreferences shared = context.getSharedPreferences(SP_USER_DATA, Context.MODE_PRIVATE);
        String userEntityString = "";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(user);
        byte[] bytes = baos.toByteArray();
        userEntityString = new String(Base64.encode(bytes,Base64.DEFAULT));
        SharedPreferences.Editor editor = shared.edit();
        editor.putString(SP_USER_ENTITY_DATA_KEY,userEntityString);
        editor.commit();
    }

    /**
     * Updates the row with the same username, or inserts one if none exists, and always sets
     * autologin to 1. It reads entity.profile.head.head100, so a user with no profile or head
     * throws NullPointerException, which lands in the caller's catch.
     */
    private synchronized void saveUserDataToDB(UserEntity entity,String pwd){
        DBHelper dbHelper=new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c= db.rawQuery("select * from user where username=?", new String[]{entity.username});
        if(c.moveToFirst()){
            db.execSQL("update user set userpwd=?,firstname=?,headurl=?,autologin=1 where username=?",
                    new Object[]{pwd,entity.firstname,entity.profile.head.head100,entity.username});

        }else{
             // The values follow the table's column order: a null id, then username, password,
             // first name, head URL and the autologin flag.
             db.execSQL("INSERT INTO user VALUES(null, ?, ?, ?,?,?)" ,new Object[]{entity.username,pwd,entity.firstname,entity.profile.head.head100,1});
        }
        // The cursor is closed before the database, and a new DBHelper is made on every call.
        c.close();
        db.close();
    }
    
}
