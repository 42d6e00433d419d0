/*
 * Holds, as string constants, the server addresses the app calls. Most are built from URL_API (the
 * http host plus "/iapi/"). The wapi entries are built from WAPI_API, whose host is derived from
 * URL_DOMAIN. A few, such as the fee and weather addresses, are full literals, so changing
 * URL_DOMAIN does not move them. Entries that contain %s are templates, and String.format fills
 * their placeholders left to right. Several names hold an identical path, for example the
 * article-group entries. Non-constant fields are set in declaration order during class
 * initialization, which matters for WAPI_DOMAIN and everything built on it.
 */
package com.melvalor.appbuild.http;

/**
 * Only static final String fields and no methods, so nothing here changes after class
 * initialization and no instance is ever needed.
 */
public class APIUrls {
    
    
    /**
     * Root of URL_MAIN and URL_API, and through a text replace also of WAPI_DOMAIN, so editing it
     * moves both address trees at once.
     */
    public static final String URL_DOMAIN = "iapi.appserver.example";
    /**
     * Both trees use plain http; the scheme is fixed here and in WAPI_API rather than taken from
     * the domain.
     */
    public static final String URL_MAIN = "http://" + URL_DOMAIN;
    public static final String URL_API = URL_MAIN + "/iapi/";
    // 由接口域名推出 wapi 域名，须在下面各 WAPI_API 接口之前初始化
    public static final String WAPI_DOMAIN = URL_DOMAIN.contains("iapi") ? URL_DOMAIN.replace("iapi", "app") : "app.appserver.example";
    public static final String WAPI_API = "http://" + WAPI_DOMAIN + "/";
    public static final String URL_REG = URL_API + "user/register/";   
    public static final String URL_REG_AUTO = URL_API + "user/register/auto/";
    public static final String URL_LOGIN = URL_API + "user/login/";
    /**
     * Sits under the "ee/" segment, as do the profile and point entries further down.
     */
    public static final String URL_POST_USER_ACTION = URL_API + "ee/user/action/";
    public static final String URL_POST_MESSAGECENTER= URL_API+ "messagecenter/message/admin/";
    /**
     * The one %s takes the place of "admin" in the entry above: String.format(this, "42") gives
     * ".../iapi/messagecenter/message/42/".
     */
    public static final String URL_GET_MESSAGECENTER_LIST= URL_API+ "messagecenter/message/%s/";
    public static final String URL_GET_MESSAGEBOX_COUNT= URL_API+ "messagebox/";//消息盒子统计
    public static final String URL_GET_MESSAGEBOX_LIST= URL_API+ "messagebox/list/";//消息盒子列表
    public static final String URL_POST_CLIENT_INFO = URL_API
            + "client/download/";
    /**
     * The query string is already present, with platform fixed to android. String.format(this,
     * "2.1") gives ".../client/update/channel/?platform=android&version=2.1". Formatting does not
     * URL-encode, so the version must already be URL-safe.
     */
    public static final String URL_GET_UPDATE_INFO = URL_API
            + "client/update/channel/?platform=android&version=%s";
    public static final String URL_UPLOAD_FILES = URL_API+ "media/";
    /**
     * Carries a query string already, so any further parameter must be joined with "&", not "?".
     */
    public static final String URL_POST_CRASH_INFO = URL_API
            + "client/crash/?platform=android";
    public static final String URL_POST_LEAF_CLICK = URL_API
            + "app/limb/leaf/click/";
    public static final String URL_POST_PUB_CLICK = URL_API+ "app/publication/click/";
    /**
     * Holds the same string as URL_GET_APP_CHANNEL_DATA further down.
     */
    public static final String URL_GET_CHANNEL = URL_API
            + "app/";
    
    
    // 第三方登录绑定
    public static final String URL_POST_THIRD_PARTY_AUTO_REG = URL_API + "user/register/third/";//第三方登陆帮助自动注册并登陆
    public static final String URL_POST_THIRD_PARTY_WECHAT_LOGIN = URL_API + "user/login/weixin/";//微信登录
    public static final String URL_POST_THIRD_PARTY_LOGIN_BIND_WECHAT = URL_API + "user/bindweixin/";//已登陆状态下绑定微信
    /**
     * The bind path from the line above plus one %s segment: String.format(this, "7") gives
     * ".../user/bindweixin/7/".
     */
    public static final String URL_POST_THIRD_PARTY_LOGIN_DEBIND_WECHAT = URL_API + "user/bindweixin/%s/";//已登陆状态下解绑微信
    public static final String URL_POST_THIRD_PARTY_QQ_LOGIN = URL_API + "user/login/qq/";//QQ登录
    public static final String URL_POST_THIRD_PARTY_LOGIN_BIND_QQ = URL_API + "user/bindqq/";//已登陆状态下绑定QQ
    /**
     * Same bind-plus-%s shape as the WeChat pair; the Sina pair below follows it too.
     */
    public static final String URL_POST_THIRD_PARTY_LOGIN_DEBIND_QQ = URL_API + "user/bindqq/%s/";//已登陆状态下解绑QQ
    public static final String URL_POST_THIRD_PARTY_SINA_LOGIN = URL_API + "user/login/sina/";//新浪登录
    public static final String URL_POST_THIRD_PARTY_LOGIN_BIND_SINA = URL_API + "user/bindsina/";//已登陆状态下绑定新浪微博
    public static final String URL_POST_THIRD_PARTY_LOGIN_DEBIND_SINA = URL_API + "user/bindsina/%s/";//已登陆状态下解绑新浪
    
    //__________________组合接口（_jn）___________________
    //获取权限
    public static final String URL_GET_PERMISSION_JN = APIUrls.WAPI_API +"wapi/permissionmanage/userprofilepermission/app/%s/username/%s/";//%s->appID；%s->username
    //获取积分规则
    public static final String URL_GET_POINT_LIST_JN = APIUrls.WAPI_API + "wapi/pointmanage/app/%s/";//%s->appID
    //发送积分请求
    public static final String URL_POST_POINT_RECORD_JN = APIUrls.WAPI_API + "wapi/pointmanage/record/";
    
    
    /**
     * 取feeauth的接口
     */
    public static final String FEE_URL_FEE_AUTH = "http://iapi.appserver.example/iapi/fee/auth/";
    /**
     * 取feeOrder的接口
     */
    public static final String FEE_URL_FEE_ORDER = "http://iapi.appserver.example/iapi/fee/order/";
    /**
     * 取手机的接口
     */
    public static final String FEE_URL_GET_PHONE = "http://iapi.appserver.example/iapi/fee/userphone/";

    public static final String URL_FORGET_PWD = URL_API
            + "user/forget/password/";
    public static final String URL_CHANGE_PWD = URL_API
            + "user/password/change/";
    public static final String URL_SMSCODE = URL_API
            + "misc/smscode/";
    /**
     * Two %s segments, filled in argument order: String.format(this, "a", "b") gives
     * ".../misc/smscode/validation/a/b/".
     */
    public static final String URL_SMSCODE_VALIDATION = URL_API
            + "misc/smscode/validation/%s/%s/";
    public static final String URL_GET_USER_PROFILE = URL_API
            + "ee/user/profile/";
    public static final String URL_POST_ACTIVE_EMAIL = URL_API
            + "user/bindemail/";
    public static final String URL_BIND_PHONE = URL_API
            + "user/bindphone/";
    /**
     * Identical string to URL_GET_USER_PROFILE; only the field name differs.
     */
    public static final String URL_UPDATE_USER_PROFILE = URL_API
            + "ee/user/profile/";
    /**
     * The profile path with one %s segment appended after "profile/".
     */
    public static final String URL_GET_OTHER_USER_PROFILE = URL_API
            + "ee/user/profile/%s/";// UID
    /**
     * Full literal on an outside host, independent of URL_DOMAIN; the %s becomes the file name
     * before ".html".
     */
    public static final String URL_GET_WEATHER = "http://m.weather.com.cn/data/%s.html";
    /**
     * Full literal on an outside host; the %s is the last query value, so it must be URL-safe
     * because String.format does not encode it.
     */
    public static final String URL_GET_WEATHER_360 = "http://cdn.weather.hao.360.cn/api_weather_info.php?app=hao360&_jsonp=&code=%s";
    public static final String URL_GET_MISC_DOMAIN = URL_API + "misc/domain/";
    public static final String URL_GET_USER_POINT = URL_API + "ee/user/point/";
    public static final String URL_RESETTING_USER = URL_API + "user/fix/";

    public static final String URL_GET_MY_HEAD = URL_API + "user/head/";
    public static final String URL_GET_YOUR_HEAD = URL_API + "user/head/u/%s/";// USER_ID
    /**
     * Identical string to URL_GET_MY_HEAD.
     */
    public static final String URL_POST_HEAD_PHOTO = URL_API + "user/head/";
    /**
     * The head path with "sys/" appended and no placeholder.
     */
    public static final String URL_GET_ALL_SYSHEAD = URL_API + "user/head/sys/";

    public static final String URL_UPDATE_USER_SIGN = URL_API + "user/sign/";

    public static final String URL_GET_MOOD = URL_API + "user/mood/";

    /**
     * 创建分享
     */
    public static final String URL_CREATE_SHARE = URL_API
            + "article/%s/share/";
    /**
     * 转发分享
     */
    public static final String URL_CREATE_RESHARE = URL_API
            + "article/reshare/%s/";
    /**
     * 取所有分享
     */
    public static final String URL_GET_ALLSHARE = URL_API
            + "article/share/";
    /**
     * 取单个分享% s : shareID
     */
    public static final String URL_GET_SHARE = URL_API
            + "article/share/%s/";
    /**
     * 点击赞
     */
    public static final String URL_LIKE_ARTICLE =URL_API
            + "article/%s/like/";
    /**
     * 取分享列表
     */
    public static final String URL_GET_SHARES_TZX = URL_API
            + "article/share/%s/%s/";
    /**
     * * 分享记录
     */
    public static final String URL_GET_SHARE_RECORDS = URL_API
            + "article/";

    /**
     * 删除分享% s : shareID
     */
    public static final String URL_DELETE_SHARE = URL_API
            + "article/share/%s/";
    /**
     * 把分享存为文章% s:分享ID
     */
    public static final String URL_SAVE_SHARE_TO_ARTICLE = URL_API
            + "share/%s/article/";
    /**
     * 把订阅存为文章
     */
    public static final String URL_SAVE_PUB_TO_ARTICLE = URL_API
            + "share/%s/article/by_publication/";
    /**
     * 取所有好友
     */
    public static final String URL_GET_ALLCONTACT = URL_API
            + "contact/";
    /**
     * 取所有好友组
     */
    public static final String URL_GET_CONTACTGROUP = URL_API
            + "contact/group/";
    /**
     * 取单个好友组。p：该组ID
     */
    public static final String URL_GET_CONTACTGROUP_ONE = URL_API
            + "contact/group/%s/";
    /**
     * 建立联系人
     */
    public static final String URL_CREATE_CONTACT = URL_API
            + "contact/";
    /**
     * Identical string to URL_GET_CONTACTGROUP.
     */
    public static final String URL_CREATE_CONTACTGROUP = URL_API
            + "contact/group/";
    /**
     * 更新好友组，%s为当前修改的好友组ID
     */
    public static final String URL_UPDATE_CONTACTGROUP = URL_API
            + "contact/group/%s/";
    /**
     * 删除好友组
     */
    public static final String URL_DELETE_CONTACTGROUP = URL_API
            + "contact/group/%s/";
    /**
     * 取单个好友
     */
    public static final String URL_GET_CONTACT_ONE = URL_API
            + "contact/%s/";
    /**
     * 更新好友
     */
    public static final String URL_UPDATE_CONTACT = URL_API
            + "contact/%s/";
    /**
     * 删除联系人
     */
    public static final String URL_DELETE_CONTACT = URL_API
            + "contact/%s/";

    ///////////////////////articles////////////////////////////
    /**
     * 取所有文章
     */
    public static final String URL_GET_ALLARTICLE = URL_API
            + "article/";
    /**
     * 按时间取文章
     */
    public static final String URL_GET_UTIME = URL_API
            + "article/";
    /**
     * 按文章组取文章
     */
    public static final String URL_GET_ARTICLE_BY_GROUP_TZX = URL_API
            + "article/group/%s/%s/%s/";
    /**
     * 取单个
     */
    public static final String URL_GET_ARTICLE = URL_API
            + "article/%s/";
    /**
     * 取所有文章组
     */
    public static final String URL_GET_ARTICLEGROUP = URL_API
            + "article/group/";
    /**
     * 删除文章组
     */
    public static final String URL_DELETE_ARTICLEGROUP = URL_API
            + "article/group/";
    /**
     * 更新文章组
     */
    public static final String URL_UPDATE_ARTICLEGROUP = URL_API
            + "article/group/";
    /**
     * 创建文章组
     */
    public static final String URL_CREATE_ARTICLEGROUP = URL_API
            + "article/group/";
    /**
     * 创建文章
     */
    public static final String URL_CREATE_ARTICLE = URL_API
            + "article/";
    /**
     * 上传文章缩略图
     */
    public static final String URL_UPLOAD_ARTICLE_THUMBNAIL = URL_API
            + "article/thumbnail/";
    /**
     * 删除文章
     */
    public static final String URL_DELETE_ARTICLE = URL_API
            + "article/";
    /**
     * 移动文章
     */
    public static final String URL_MOVE_ARTICLE = URL_API
            + "article/";
    /**
     * 获取评论、赞。p:文章ID,
     */
    public static final String URL_GET_COMMENT = URL_API
            + "article/%s/comment/";
    /**
     * 获取某一条评论
     */
    public static final String URL_GET_COMMENT_ONE = URL_API
            + "article/comment/%s/";
    /**
     * 在文章上发评论、赞
     */
    public static final String URL_CREATE_ARTICLE_COMMENT = URL_API
            + "article/";
    /**
     * 发表评论、赞。p:文章ID
     */
    public static final String URL_POST_COMMENT = URL_API
            + "article/%s/comment/";
    /**
     * 添加资源到评论
     */
    public static final String URL_ADD_COMMENT_RESOURCE = URL_API
            + "article/comment/resource/";
    /**
     * 修改评论资源,p:评论id
     */
    public static final String URL_UPDATE_COMMENT_RESOURCE = URL_API
            + "article/comment/%s/resource/";
    /**
     * 修改文章资源,p:文章id,资源id
     */
    public static final String URL_UPDATE_ARTICLE_RESOURCE = URL_API
            + "article/%s/%s/";
    /**
     * 添加资源到文章,p:文章id
     */
    public static final String URL_ADD_ARTICLE_RESOURCE = URL_API
            + "article/%s/";
    //_______________________圈子/订阅__________________________//
    /**
     * 获取应用订阅标识
     */
    public static final String URL_GET_APP_CHANNEL_DATA = URL_API
            + "app/";
    /**
     * 获取应用界面
     */
    public static final String URL_POST_SUB_LIMB_DATA = APIUrls.WAPI_API + "wapi/st_subscribe/app/%s/";
    /**
     * Unlike the neighbouring app entries it has no placeholder; it is a fixed "app/start/" path.
     */
    public static final String URL_GET_APP_CHANNEL_DATA_TZX = URL_API
            + "app/start/";
    // 获取应用的圈子
    public static final String URL_GET_APP_LIMB_DATA_TZX = URL_API
            + "app/%s/limb/";
    // 获取应用的商店
    public static final String URL_GET_APP_SHOP_DATA_TZX = URL_API
            + "app/%s/shopstore/";
    // 获取商店条目
    public static final String URL_GET_SHOP_ITEM_PUB_TZX = URL_API
            + "app/shop/%s/%s/";
    // 获取应用登陆方式
    public static final String URL_GET_APP_LOGIN_TYPE = URL_API
            + "app/reg/type/";

    // 获取应用用户权限信息接口
    public static final String URL_GET_PERMISSION_DATA = APIUrls.WAPI_API + "wapi/permission/client/user/%s/app/%s/"; //%s->Uid；%s->appID；
    // 获取自定义功能栏
    public static final String URL_GET_CUSTOM_BAR_DATA = APIUrls.WAPI_API + "wapi/diyfuncbar/app/%s/";
    // 获取圈子 id是圈子的id
    public static final String URL_GET_LIMB_DATA_TZX = URL_API + "app/limb/%s/leafs/";
    // 获取叶子（目录）接口id是叶子或者订阅的id
    public static final String URL_GET_LEAF_TOP = URL_API
            + "app/limb/leaf/%s/top/";
    /**
     * Same leaf-id position as URL_GET_LEAF_TOP, ending in "only/" instead of "top/".
     */
    public static final String URL_GET_LEAF_DATA_TZX = URL_API
            + "app/limb/leaf/%s/only/";// id= leaf 的id
    // 取订阅列表
    public final static String URL_GET_PUBS = URL_API
            + "app/%s/publication/%s/%s/%s/%s/";
    /**
     * No placeholder; it is a fixed path outside the "app/" group. "public final static" has the
     * same meaning as "public static final".
     */
    public final static String URL_GET_CUSTOM_PAGE = URL_API + "dp/page/";
    // 取所有订阅
    public final static String URL_GET_ALL_PUBS_JN = URL_API
            + "app/leaf/%s/publication/gf/%s/";
    // 更新订阅过滤器id
    public final static String URL_PUT_BIND_PUB_FILTER_JN = URL_API
            + "app/structuralid/publication/%s/";
    // 创建订阅接口
    public final static String URL_CREATE_PUB = URL_API +"app/publication/";
    /**
     * Fixed "tmpl/" segment under the same prefix that URL_GET_PUB completes with a %s.
     */
    public final static String URL_GET_PUB_TEMPLATE = URL_API +
            "app/publication/tmpl/";//获取推送模板
    // 取订阅
    public final static String URL_GET_PUB = URL_API
            + "app/publication/%s/";
    //根据订阅id删除订阅
    public final static String URL_DELETE_PUB = URL_API
            + "app/publication/%s/";
    // 取订阅记录
    public final static String URL_GET_PUB_RECORD = URL_API
            + "app/publication/%s/record/";
    // 取订阅关联接口，p：订阅id
    public final static String URL_GET_PUB_REL = URL_API
            + "app/publication/%s/rel/";
    // 取推送列表,p: 订阅ID, 过滤器ID
    public final static String URL_GET_PUSH = URL_API
            + "app/publication/push/%s/%s/";
    // 取过滤器,p: 应用ID
    public final static String URL_GET_FILTER = URL_API
            + "gfilterrelateapp/app/%s/type/quanguo/";
    //_____取微官网接口_____//
    public final static String URL_GET_WEB_APP = URL_API + "web/app/";//get:微官网列表
    /**
     * URL_GET_WEB_APP with "optype/" appended.
     */
    public final static String URL_GET_WEB_APP_TYPE = URL_API + "web/app/optype/";//get:微官网分类列表


    //__________________获取tn号___________________//
    /*获取银联订单tn号*/
    public static final String URL_GET_UNIONPAY_TN = APIUrls.WAPI_API + "wapi/pay_service/unionpay/app/%s/tn/";//银联


    //_______________互动____________________________________________________________
    // 广告轮播接口
    public static final String URL_GET_CAROUSEL_DATA = APIUrls.WAPI_API + "wapi/carousel/banner/app/%s/";


    //_______________客服____________________________________________________________
    public static final String URL_GET_CUSTOM_SERVICE_DATA = APIUrls.WAPI_API + "wapi/customerservice/customerservice/csgroup/app/%s/";


    //_______________组合登录/登录_____________________________________________________
    public static final String URL_GET_THIRD_PARTY_LOGIN_DATA = APIUrls.WAPI_API + "wapi/thirdpartylogin/app/%s/";



    //_______________组群聊天____________________________________________________________
    public static final String URL_GET_CHAT_GROUP = APIUrls.WAPI_API + "wapi/groupchat/groupchat/app/%s/";



    //_______________申请聊天组_________________________________________________________
    public static final String URL_PUT_APPLY_CHAT_GROUP = APIUrls.WAPI_API + "wapi/groupchat/user/groupchat/%s/";

}
