/*
 * Static helpers that turn the player's JSON and URL data into play parameters. getVideoToken
 * copies a JSON object's fields into a VideoToken. Other methods split that token's server, stream
 * or TF URL fields into ip, port and path maps, fill the QiNiu and encryption parameter objects,
 * and derive session keys through ZTELib. The device id and the last played path or JSON come from
 * the VideoPlayParam singleton, which isSameVideoPlay also updates, so its result depends on the
 * call before it. Secret values pass through mask or maskToken before they reach the log.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.video;

import android.text.TextUtils;

import com.tencent.mars.xlog.Log;
import com.welvitor.homecare.utils.StringUtil;

import ijk.media.player.playparams.QiNiuLivePlayParams;
import ijk.media.player.playparams.VTCPLivePlayParams;
import ijk.media.player.playparams.VideoEncryptParams;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import lib.zte.homecare.znative.ZTELib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <一句话功能简述>视频策略类
 * <功能详细描述>
 *
 */

public class VideoHelper {
    private final static String TAG = "VideoHelper";

    /**
     * 日志中隐藏秘钥内容
     */
    private static String mask(String value) {
        // Null and empty both log as an empty string and any other value as three stars, so the
        // log shows only whether a key was present.
        return TextUtils.isEmpty(value) ? "" : "***";
    }

    /**
     * 日志中隐藏链接里的token
     */
    public static String maskToken(String url) {
        // Only the token parameter's value is hidden; a null url logs as "null".
        return String.valueOf(url).replaceAll("token=[^&]*", "token=***");
    }

    /**
     * b[] to Hex
     * @param b
     * @return
     */
    public static synchronized String bytes2HexString(byte[] b) {
        String ret = "";
        // Each byte becomes two uppercase hex digits: & 0xFF turns a negative byte into 0..255,
        // and a one-digit result gets a leading zero, so {0x0A, (byte) 0xFF} gives "0AFF"; an
        // empty array gives "" and a null array throws.
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase();
        }
        return ret;
    }

    /**
     * 获取原始sessionKey
     * @param oid
     * @param ethMac
     * @param sessionKey
     * @return
     */
    public static synchronized byte[] getBytesSessionKey(String oid, String ethMac, String sessionKey) {
        Log.d(TAG, "getHexSessionKey: devId = " + oid + ", ethMac = " + ethMac + ", sessionKey = " + mask(sessionKey));
        // The checks compare against "" only, so a null argument passes them; any exception,
        // including one from the native call, ends in a null return.
        if (!"".equals(oid) && !"".equals(ethMac) && !"".equals(sessionKey)) {
            try {
                byte[] messageKey = new byte[16];
                // The oid is uppercased here but passed as given in getHexSessionKey, while ethMac
                // is trimmed and uppercased in both; the 16-byte buffer and the length 16 go to
                // the native call, whose result is returned unchanged.
                return ZTELib.getInstence().getSectetKey(oid.toUpperCase(),
                        StringUtil.trim(ethMac).toUpperCase(), sessionKey,
                        messageKey, 16);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 获取hex格式的sessionKey数据
     * @param oid
     * @param ethMac
     * @param sessionKey
     * @return 失败返回null
     */
    public static synchronized String getHexSessionKey(String oid, String ethMac, String sessionKey) {
        Log.d(TAG, "getHexSessionKey: devId = " + oid + ", ethMac = " + ethMac + ", sessionKey = " + mask(sessionKey));
        if (!"".equals(oid) && !"".equals(ethMac) && !"".equals(sessionKey)) {
            try {
                byte[] messageKey = new byte[16];
                byte[] result = ZTELib.getInstence().getSectetKey(oid,
                        StringUtil.trim(ethMac).toUpperCase(), sessionKey,
                        messageKey, 16);
                // Gives the same kind of key bytes as an uppercase hex string, two characters per
                // byte.
                return bytes2HexString(result);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 获取集团IP和端口
     * @return 包含ip和port
     */
    public static Map<String, String> getIpAndPort(VideoToken videoToken) throws Exception {
        Map<String, String> params = new HashMap<>();

        //解析ip
        String reqServer = videoToken.getReqServer();
        // Only an empty server is rejected here; any other value is used as it stands.
        if ("".equals(reqServer)) {
            throw new Exception("server is absent!");
        }

        String ip, port;
        int sepIndex = reqServer.indexOf(":");
        ip = reqServer.substring(0, sepIndex);
        port = reqServer.substring(sepIndex + 1);
        Log.d(TAG, "getIpAndPort: ip = " + ip + ", port = " + port);

        params.put("ip", ip);
        params.put("port", port);
        return params;
    }

    /**
     * 获取七牛视频播放URL组成参数
     * @return 参数map
     */
    public static Map<String, String> getQiNiuVideoUrlParams(VideoToken videoToken) throws Exception {
        Map<String, String> params = new HashMap<>();

        String streamUrl = videoToken.getStreamUrl();
        // streamUrl must be a JSON array and only its first element's localurl is used; a
        // malformed array or a missing element throws JSONException to the caller.
        JSONArray jsonArray = new JSONArray(streamUrl);
        JSONObject jsonObject = new JSONObject(jsonArray.getJSONObject(0).toString());
        String localUrl = jsonObject.optString("localurl", "");
        if ("".equals(localUrl)) {
            throw new Exception("localUrl is absent!");
        }

        //取协议头及最后两段路径
        String[] strArr = localUrl.split("/");
        String head = strArr[0];
        String param1 = strArr[strArr.length - 2];
        String param2 = strArr[strArr.length - 1];

        Log.d(TAG, "getQiNiuVideoUrlParams: head = " + head + ", param1 = " + param1 + ", param2 = " + param2);

        params.put("head", head);
        params.put("param1", param1);
        params.put("param2", param2);
        return params;
    }

    /**
     * 获取recType字段
     * @return null表示解析失败
     */
    public static String getRecTypeFormVTCPVideoUrl(String vTCPVideoUrl) {
        try {
            URI uri = new URI(vTCPVideoUrl);
            // getQuery returns the decoded query, or null when the URL has none (a live URL): then
            // there is no rectype either.
            String encodedQuery = uri.getQuery();
            if (encodedQuery == null) {
                return null;
            }
            // Parameters are split on & and =; a pair with no value, or with a second = in its
            // value, does not split into exactly two parts and is skipped, and the first rectype
            // pair wins.
            String[] kvList = encodedQuery.split("&");
            for (String kvStr : kvList) {
                String[] kvArr = kvStr.split("=");
                if (kvArr.length == 2 && kvArr[0].equals("rectype")) {
                    return kvArr[1];
                }
            }
        }
        catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     *
     * 对视频播放数据进行解析生成VideoToken
     * 
     * @param jdata 视频播放JSONObject数据
     * @return 视频播放参数类
     */
    public static VideoToken getVideoToken(JSONObject jdata) throws JSONException {
        // Every field is read with an opt call, so a missing key yields "" for strings and 0 for
        // numbers instead of an exception.
        final String SERVER_KEY = "reqserver"; //服务器
        final String REQTYPE_KEY = "reqtype"; //请求类型
        final String ENCRYPT_MODE_KEY = "encryptmode"; //加密类型
        final String ENCRT_METHOD_KEY = "encryptmethod"; //加密方法
        final String SESSION_KEY = "sessionkey"; //sessionKey
        final String OID_KEY = "oid"; //集团oid

        final String VIDEOURL_KEY = "videourl";
        final String VIDEOPATH_KEY = "path";

        final String ENCRYPT_METHOD_KEY_CLOUD = "cloud_encryptmethod"; //云存储加密方式
        final String VIDEOKEY_KEY = "videoKey";
        final String VIDEO_TOKEN_KEY = "token";
        final String SESSION_KEY_CLOUD = "cloud_mediakey"; //云存储秘钥

        final String VIDEO_TYPE_KEY = "videoType"; //业务类型
        final String STREAM_URL_KEY = "streamUrl"; //七牛
        final String VIDEO_TS_KEY = "ts";
        final String URL_TYPE = "urlType";
        final String URL_INTERFACE = "urlInterface";
        final String ETHMAC = "ethMac";

        final String DEVICE_DURATION_KEY ="durationts";//视频时长

        final String ALARM_IMG_URL_KEY = "addr";//集团告警图片地址
        final String VFRAME_ENCRT_METHOD_KEY = "vframe_encryptmethod";//加密方式
        final String VFRAME_SESSION_KEY = "vframe_mediakey";//sessionkey秘钥
        final String DEVICE_STREAM = "stream";//码流类型
        final String FPS_STREAM = "fps";
        VideoToken videoToken = new VideoToken();
        Log.d(TAG, "=============================== getVideoToken start ===============================");
        //设备id
        videoToken.setDevId(VideoPlayParam.getInstance().getDevId() != null ? VideoPlayParam.getInstance().getDevId()
                : jdata.optString(OID_KEY, ""));
        Log.d(TAG, "getVideoToken: oid = " + videoToken.getDevId());

        videoToken.setVideoType(jdata.optInt(VIDEO_TYPE_KEY, 0));
        Log.d(TAG, "getVideoToken: videoType = " + videoToken.getVideoType());

        //七牛播放时使用

        videoToken.setStreamUrl(jdata.optString(STREAM_URL_KEY, ""));
        Log.d(TAG, "getVideoToken: streamUrl = " + videoToken.getStreamUrl());

        videoToken.setToken(jdata.optString(VIDEO_TOKEN_KEY, ""));
        // The token and each key are logged through mask, so the log shows only whether they are
        // present.
        Log.d(TAG, "getVideoToken: token = " + mask(videoToken.getToken()));

        videoToken.setReqServer(jdata.optString(SERVER_KEY, ""));
        Log.d(TAG, "getVideoToken: reqserver = " + videoToken.getReqServer());

        videoToken.setSessionKey(jdata.optString(SESSION_KEY, ""));
        Log.d(TAG, "getVideoToken: sessionkey = " + mask(videoToken.getSessionKey()));

        videoToken.setReqType(jdata.optInt(REQTYPE_KEY, 0));
        Log.d(TAG, "getVideoToken: reqtype = " + videoToken.getReqType());

        //集团加密方式
        videoToken.setEncryptMode(jdata.optInt(ENCRYPT_MODE_KEY, 0));
        Log.d(TAG, "getVideoToken: encryptmode = " + videoToken.getEncryptMode());

        //VTCP秘钥加密方式
        videoToken.setEncryptMethod(jdata.optInt(ENCRT_METHOD_KEY, 0));
        Log.d(TAG, "getVideoToken: encryptmethod = " + videoToken.getEncryptMethod());

        videoToken.setEthMac(jdata.optString(ETHMAC, ""));
        Log.d(TAG, "getVideoToken: ethMac = " + videoToken.getEthMac());

        videoToken.setVideoUrl(jdata.optString(VIDEOURL_KEY, ""));
        Log.d(TAG, "getVideoToken: videourl = " + videoToken.getVideoUrl());

        videoToken.setVideoPath(jdata.optString(VIDEOPATH_KEY, ""));
        Log.d(TAG, "getVideoToken: path = " + videoToken.getVideoPath());

        //云存储加密方式
        videoToken.setVideoEncryptMethod(jdata.optInt(ENCRYPT_METHOD_KEY_CLOUD, 0));
        Log.d(TAG, "getVideoToken: cloud_encryptmethod = " + videoToken.getVideoEncryptMethod());

        //云存储秘钥
        videoToken.setVideoSessionKey(jdata.optString(SESSION_KEY_CLOUD, ""));
        Log.d(TAG, "getVideoToken: cloud_mediakey = " + mask(videoToken.getVideoSessionKey()));

        videoToken.setVideoKey(jdata.optString(VIDEOKEY_KEY,""));
        Log.d(TAG, "getVideoToken: videoKey = " + videoToken.getVideoKey());

        //开始时间
        videoToken.setVideoStartTime(jdata.optLong(VIDEO_TS_KEY, 0));
        Log.d(TAG, "getVideoToken: ts = " + videoToken.getVideoStartTime());

        videoToken.setUrlType(jdata.optString(URL_TYPE, ""));
        Log.d(TAG, "getVideoToken: urlType = " + videoToken.getUrlType());

        videoToken.setUrlInterface(jdata.optString(URL_INTERFACE, ""));
        Log.d(TAG, "getVideoToken: urlInterface = " + videoToken.getUrlInterface());

        //视频时长
        videoToken.setDuration(jdata.optInt(DEVICE_DURATION_KEY,0));
        Log.d(TAG, "getVideoToken: durationts = " + videoToken.getDuration());

        //集团告警图片地址
        videoToken.setPicUrl(jdata.optString(ALARM_IMG_URL_KEY,""));
        Log.d(TAG, "getVideoToken: addr = " + videoToken.getPicUrl());
        //集团告警视频图片加解密方式
        videoToken.setPicEncryptMethod(jdata.optInt(VFRAME_ENCRT_METHOD_KEY,0));
        Log.d(TAG, "getVideoToken: vframe_encryptmethod = " + videoToken.getPicEncryptMethod());
        //集团告警视频图片秘钥
        videoToken.setPicSessionKey(jdata.optString(VFRAME_SESSION_KEY,""));
        Log.d(TAG, "getVideoToken: vframe_mediakey = " + mask(videoToken.getPicSessionKey()));
        //码流类型
        videoToken.setStream(jdata.optString(DEVICE_STREAM,""));
        Log.d(TAG, "getVideoToken: stream = " + videoToken.getStream());
        videoToken.setFps(jdata.optInt(FPS_STREAM,0));
        Log.d(TAG, "getVideoToken: fps = " + videoToken.getFps());
        Log.d(TAG, "=============================== getVideoToken end ===============================");
        return videoToken;
    }

    /**
     * 判断播放的是否为相同的视频
     * 
     * @param jsonData 视频播放路径
     * @return 是否相同
     */
    public static boolean isSameVideoPlay(String jsonData) {
        // A mismatch records the new value, so a second call with the same string returns true;
        // after clearLastVideoParam the next call with non-null data returns false, and a null
        // argument throws.
        if (jsonData.equals(VideoPlayParam.getInstance().getLastVideoPlayPath())) {
            return true;
        }
        else
        {
            VideoPlayParam.getInstance().setLastVideoPlayPath(jsonData);
            return false;
        }
    }

    /**
     * 解析8爪播放地址
     */
    public static Map<String, String> parseTFVideoUrl(VideoToken videoToken,String tfPlayUrl) {
        Map<String, String> params = new HashMap<>();
        String ip = null, port = null, playVideoPath = null;

        try {
            int reqType = videoToken.getReqType();
            String token = videoToken.getToken();
            // Request type 0 builds a local HTTP path from the first stream entry's localurl; any
            // other type keeps the given URL, appends the token, and takes ip and port from
            // reqServer.
            if (reqType == 0) {
                String streamUrl = videoToken.getStreamUrl();
                JSONArray jsonArray = new JSONArray(streamUrl);
                JSONObject jsonObject = new JSONObject(jsonArray.getJSONObject(0).toString());
                String localUrl = jsonObject.optString("localurl", "");

                String localIp = localUrl.substring(4, localUrl.indexOf(":", 8));
                playVideoPath = "http" + localIp + ":52869/web/tf/" + tfPlayUrl;
            }
            else{
                if (!TextUtils.isEmpty(token)) {
                    // The token is joined with "&", which expects tfPlayUrl to carry a query
                    // already.
                    tfPlayUrl += "&token=" + token;
                }
                playVideoPath = tfPlayUrl;
                String server = videoToken.getReqServer();
                int sepIndex = server.indexOf(":");
                ip = server.substring(0, sepIndex);
                port = server.substring(sepIndex+1);
            }
        } catch (Exception e) {
            // A failure is only logged, and values not yet set stay null, so the map can hold null
            // entries; in the type-0 branch ip and port are always null.
            e.printStackTrace();
        }

        Log.d(TAG, "analysisPlayUrl: playVideoPath = " + maskToken(playVideoPath));
        Log.d(TAG, "analysisPlayUrl: ip = " + ip);
        Log.d(TAG, "analysisPlayUrl: port = " + port);

        params.put("playVideoPath", playVideoPath);
        params.put("ip", ip);
        params.put("port", port);

        return params;
    }

    /**
     * 解析VTCP直播url
     */
    public static String parseVTCPLiveVideoUrl(String videoUrl, VTCPLivePlayParams vtcpLivePlayParams) {
        final String CRYPT_KEY = "crypt";
        try {
            String callUri = null;
            URI uri = new URI(videoUrl);
            // As in getRecTypeFormVTCPVideoUrl, a URL without a query has no crypt part either.
            String encodedQuery = uri.getQuery();
            if (encodedQuery == null) {
                return null;
            }
            String[] kvList = encodedQuery.split("&");
            for (String kvStr : kvList) {
                String[] kvArr = kvStr.split("=");
                if (kvArr.length == 2) {
                    switch (kvArr[0]) {
                        case CRYPT_KEY:
                            int index = videoUrl.indexOf("&" + CRYPT_KEY + "=");
                            callUri = videoUrl.substring(0, index + CRYPT_KEY.length() + 2 + kvArr[1].length());
                            Log.d(TAG, "parseVTCPLiveVideoUrl: path = " + callUri);
                            // This break leaves only the switch, so a later crypt pair computes
                            // callUri again.
                            break;
                        default:
                            break;
                    }
                }
            }
            // Null when no crypt pair is found; a URL that cannot be parsed also ends in null.
            return callUri;
        }
        catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 设置七牛拼接url所需参数
     * 
     * @param jdata RCS返回的数据
     * @param qiNiuPlayParams 参数保存类
     */
    public static void setQiNiuLivePlayParams(JSONObject jdata, QiNiuLivePlayParams qiNiuPlayParams) {
        final String OID_KEY = "oid"; //集团oid
        final String TRANSPORT_KEY = "transport";
        final String PLAY_CMD_KEY = "playcmd";
        final String OPTIONS_KEY = "options";

        // Cleared before it is filled; each field then takes the JSON value, or "" when the key is
        // absent, and the device id again prefers VideoPlayParam's.
        qiNiuPlayParams.clearParams();
        Log.d(TAG, "======================== setQiNiuLivePlayParams start ========================");
        qiNiuPlayParams.setDevId(VideoPlayParam.getInstance().getDevId() != null ? VideoPlayParam.getInstance().getDevId()
                        : jdata.optString(OID_KEY, ""));
        Log.d(TAG, "setQiNiuLivePlayParams: oid = " + qiNiuPlayParams.getDevId());

        qiNiuPlayParams.setTransport(jdata.optString(TRANSPORT_KEY, ""));
        Log.d(TAG, "setQiNiuLivePlayParams: transport = " + qiNiuPlayParams.getTransport());

        qiNiuPlayParams.setPlayCmd(jdata.optString(PLAY_CMD_KEY, ""));
        Log.d(TAG, "setQiNiuLivePlayParams: playcmd = " + qiNiuPlayParams.getPlayCmd());

        qiNiuPlayParams.setOptions(jdata.optString(OPTIONS_KEY, ""));
        Log.d(TAG, "setQiNiuLivePlayParams: options = " + qiNiuPlayParams.getOptions());
        Log.d(TAG, "========================= setQiNiuLivePlayParams end =========================");
    }

    /**
     * 设置视频加密所需参数
     * 
     * @param sessionKey sessionKey
     * @param dataSessionKey dataSessionKey
     * @param encryptMode 加密方式
     * @param videoEncryptParams 参数保存类
     */
    public static void videoEncryption(String sessionKey, String dataSessionKey, int encryptMode, VideoEncryptParams videoEncryptParams) {
        videoEncryptParams.clearParams();
        Log.d(TAG, "videoEncryption: encryptMode = " + encryptMode);

        // Modes 1 and 2 store dataSessionKey as the session key and mode 3 stores both keys; any
        // other non-zero mode turns encryption on but sets neither key after the clear.
        if (encryptMode != 0) {
            videoEncryptParams.setEncryptEnabled(true);
            videoEncryptParams.setEncryptMode(encryptMode);
            if (encryptMode == 1) {
                videoEncryptParams.setSessionKey(dataSessionKey);
            }
            else if (encryptMode == 2) {
                videoEncryptParams.setSessionKey(dataSessionKey);
            }
            else if (encryptMode == 3) {
                videoEncryptParams.setSessionKey(sessionKey);
                videoEncryptParams.setDataSessionKey(dataSessionKey);
            }
        }
        else
        {
            // Mode 0 turns encryption off and empties both keys.
            videoEncryptParams.setEncryptEnabled(false);
            videoEncryptParams.setEncryptMode(encryptMode);
            videoEncryptParams.setSessionKey("");
            videoEncryptParams.setDataSessionKey("");
        }
    }

    public static boolean isSameVideoPlay(int videoPlayType, String url, String jsonData) {
        // Types 1, 3 and 42 compare the URL with the last play path and type 6 compares the JSON
        // with the last JSON data, each recording the new value on a mismatch; any other type
        // returns false and records nothing.
        switch (videoPlayType) {
            case 1:
            case 3:
            case 42:
                if (url.equals(VideoPlayParam.getInstance().getLastVideoPlayPath())) {
                    return true;
                }
                else
                {
                    VideoPlayParam.getInstance().setLastVideoPlayPath(url);
                    return false;
                }

            case 6:
                if (jsonData.equals(VideoPlayParam.getInstance().getLastVideoJsonData())) {
                    return true;
                }
                else
                {
                    VideoPlayParam.getInstance().setLastVideoJsonData(jsonData);
                    return false;
                }

            default:
                return false;
        }
    }

    public static boolean isLocalShortVideo(String url) {
        // Only the "file:" prefix counts; the check is case-sensitive and a null url throws.
        return url.startsWith("file:");
    }

    public static boolean isAlarmVideo(String url) {
        // Matches the fixed alarm-video host string anywhere in the URL, not only in its host
        // part.
        return url.contains("cam-alarmvideo.ztehome.com.cn");
    }
}
