/*
 * Builds the parameter sets for the app's HTTP API and turns the JSON replies into typed objects
 * with Gson. Every call sends m=api, an action pair given as massage and massageValue, the stored
 * token when one exists, and extra key-value pairs from the varargs. getRequest sends them as a
 * GET query and postRequest as a form body. postRequestFile sends a multipart upload through
 * UploadUtil, with the action moved into the URL.
 */
package com.torvalix.xlapp.net.requrest;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.torvalix.xlapp.utils.SpUtils;
import com.torvalix.xlapp.utils.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class NetEngine {
    public static final String BSAE = "http://app.example/";
    public static final String BSAE_URL = "http://app.example/index.php";

    /**
     * MOBLE_MESSAGE with MOBLE_MESSAGE_VALUE is the first parameter put into every request.
     */
    public static final String MOBLE_MESSAGE = "m";
    public static final String MOBLE_MESSAGE_VALUE = "api";
    public static final String MESSAGE_NAME = "a";
    public static final String USER_TOKEN = "token";
    public static final String MESSAGE_VALUE_USER_INFO = "user_info";
    /**
     * 邮箱注册
     */
    public static final String MESSAGE_VALUE_USER_EMAIL_REGISTER = "user_email_register";
    /**
     * 手机注册
     */
    public static final String MESSAGE_VALUE_USER_REGISTER = "user_register";

    /**
     * 邮箱登陆
     */
    public static final String MESSAGE_VALUE_USER_EMAIL_LOGIN = "user_email_login";
    /**
     * 登陆
     */
    public static final String MESSAGE_VALUE_USER_LOGIN = "user_login";
    /**
     * 找回密码
     */
    public static final String MESSAGE_VALUE_USER_FIND_PWD = "user_lost_pwd";
    /**
     * 修改密码
     */
    public static final String MESSAGE_VALUE_USER_CHANGE_PWD = "user_change_pwd";
    /**
     * 用户头像
     */
    public static final String MESSAGE_VALUE_USER_AVATAR = "user_avatar";

    /**
     * 发送短信验证码
     */
    public static final String MESSAGE_VALUE_VERIFICATION_CODE = "verification_code";
    /**
     * 发送邮箱验证码
     */
    public static final String MESSAGE_VALUE_VERIFICATION_CODE_EMAIL = "user_email_verif";
    /**
     * 用户轨迹线
     */
    public static final String MESSAGE_VALUE_USER_GET_LINE_DATA = "user_get_line_data";
    /**
     * 用户退出
     */
    public static final String MESSAGE_VALUE_USER_LOGOUT = "user_logout";
    /**
     * 用户编辑
     */
    public static final String MESSAGE_VALUE_USER_EDIT = "user_edit";

    /**
     * 删除线路
     */
    public static final String MESSAGE_USER_DEL_LINE = "user_del_line";
    /**
     * 上传线路
     */
    public static final String MESSAGE_VALUE_USER_LINES_UPLOAD = "user_lines_upload";

    private final String TAG = "NetEngine";
    private final String NO_ANSWER = "对不起，无法与服务器获取连接";

    private Context context = null;
    int k = 0;

    public NetEngine(Context context) throws Throwable {
        this.context = context;
        SimpleClient simpleClient = new SimpleClient();
        simpleClient.getHttpClient();
    }

    /**
     * Appends icon unchanged as the query string of the index.php address; nothing is encoded.
     */
    public static String getIconUrl(String icon) {
        return "http://app.example/index.php?" + icon;
    }

    /**
     * Holds the same content as getMaps but in a Bundle, which NetUtils.formatPostData takes for
     * the POST body.
     */
    private Bundle getBundle(String massage, String massageValue, String... values) {
        Bundle bundle = new Bundle();
        bundle.putString(MOBLE_MESSAGE, MOBLE_MESSAGE_VALUE);
        bundle.putString(massage, massageValue);
        // The token is added only when SpUtils holds a non-empty one.
        if (!StringUtils.isEmpty(SpUtils.getKeyString(USER_TOKEN, ""))) {
            bundle.putString(USER_TOKEN, SpUtils.getKeyString(USER_TOKEN, ""));
        }

        // values is read as key, value, key, value, so its length must be even or values[i + 1]
        // runs past the end. Pairs whose value is null, empty or the text null are dropped. For
        // example, (uid, 5, name, "") adds only uid=5.
        for (int i = 0; i < values.length; i += 2) {
            //此代码不嫩缺少，在添加无用key的时候，不传key为对应null的null值
            if (values[i + 1] == null || values[i + 1].length() == 0 || values[i + 1].equals("null"))
                continue;

            bundle.putString(values[i], values[i + 1]);
        }
        return bundle;
    }

    private Map getMaps(String massage, String massageValue, String... values) {
        Map<String, String> map = new HashMap<>();
        map.put(MOBLE_MESSAGE, MOBLE_MESSAGE_VALUE);
        map.put(massage, massageValue);
        if (!StringUtils.isEmpty(SpUtils.getKeyString(USER_TOKEN, ""))) {
            map.put(USER_TOKEN, SpUtils.getKeyString(USER_TOKEN, ""));
        }

        for (int i = 0; i < values.length; i += 2) {
            if (values[i + 1] == null || values[i + 1].length() == 0 || values[i + 1].equals("null"))
                continue;

            map.put(values[i], values[i + 1]);
        }
        return map;
    }

    /**
     * 获取
     *
     * @param massage
     * @param massageValue
     * @param values
     * @return
     */
    public <T> T getRequest(Class<T> tClass, String massage, String massageValue, String... values) throws Exception {


        // The map and BSAE_URL go to SimpleClient.doGet. Gson parses the string reply into tClass,
        // and exceptions reach the caller.
        Map<String, String> map = getMaps(massage, massageValue, values);
        SimpleClient simpleClient = new SimpleClient();
        String qr = simpleClient.doGet(BSAE_URL, map);
        Gson gson = new Gson();
        T t = gson.fromJson(qr, tClass);
        return t;
    }


    public <T> T postRequest(Class<T> tClass, String massage, String massageValue, String... values) throws Exception {

        //添加params,
        getMaps(massage, massageValue, values);
        SimpleClient client = new SimpleClient();
        //给方法添加params,需要转化，返回值也需要转化
        String qr = client.doPost(BSAE_URL, NetUtils.formatPostData(getBundle(massage, massageValue, values)));
        Gson gson = new Gson();
        T t = gson.fromJson(qr, tClass);
        return t;
    }

    public <T> T postRequestFile(Class<T> tClass, String fileKey, String filePath, String massage, String massageValue, String... values) throws Exception {
        UploadUtil uploadUtil = UploadUtil.getInstance();
        uploadUtil.setOnUploadProcessListener(null);
        Map<String, String> mparams = new HashMap<>();
        // Unlike the other requests, this always puts the token entry, even when no token is
        // stored.
        mparams.put(SpUtils.TOKEN, SpUtils.getKeyString(SpUtils.TOKEN, ""));
        mparams.put(MOBLE_MESSAGE, MOBLE_MESSAGE_VALUE);

        for (int i = 0; i < values.length; i += 2) {
            if (values[i + 1] == null || values[i + 1].length() == 0 || values[i + 1].equals("null"))
                continue;

            mparams.put(values[i], values[i + 1]);
        }

        // The action pair goes into the URL rather than into mparams. For example, massage a with
        // value user_avatar gives BSAE_URL followed by ?m=api&a=user_avatar.
        String requestURL = BSAE_URL + "?m=api&" + massage + "=" + massageValue;

        String qr = uploadUtil.toUploadFile(new File(filePath), fileKey, requestURL, mparams);
        Gson gson = new Gson();
        T t = gson.fromJson(qr, tClass);
        return t;

    }
}
