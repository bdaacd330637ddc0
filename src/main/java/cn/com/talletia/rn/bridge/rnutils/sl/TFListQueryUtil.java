/*
 * Answers a JS query about the camera's TF card with an event, not a return value. On the first
 * query of a camera page it mirrors the card through RsyncController into cache/tf and records
 * success in TFQueryRsyncHelper; later queries only read that mirror. The mirrored files are
 * walked recursively and sorted by modification time. They are then either grouped into days or
 * filtered by kind and time range, and the result is sent as JSON through
 * TFQueryRsyncHelper.sendToRN.
 */
package cn.com.talletia.rn.bridge.rnutils.sl;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import cn.com.talletia.app.base.ui.BaseApp;
import cn.com.talletia.rn.bridge.rnutils.sl.tfquery.TFQueryRsyncHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.tfquery.controller.RsyncController;

import com.alibaba.fastjson.JSON;
import com.tencent.mars.xlog.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * Queries the pictures and videos on the camera's TF card between two times; the list goes to JS as
 * an event. The card is mirrored by rsync into the cache once per camera page (TFQueryRsyncHelper's
 * init flag), then read from there. fileType: 0 the days that hold files ("getSdcardDate"), 1 the
 * videos, 2 the pictures ("getSdcardVideo"); times are seconds since 1970, empty for no bound.
 */
public class TFListQueryUtil {
    private static final String TAG = "TFListQueryUtil";

    public void queryTFVideoList(String startTime, String endTime, String fileType, Activity activity) {
        Log.d(TAG, "queryTFVideoList: " + startTime + " - " + endTime + ", fileType = " + fileType);
        TFQueryRsyncHelper rsyncHelper = TFQueryRsyncHelper.getInstance();
        int requestCode;
        try {
            // A fileType that is not a number ends the query without sending any event to JS.
            requestCode = Integer.parseInt(fileType);
        } catch (NumberFormatException e) {
            Log.e(TAG, "queryTFVideoList: fileType is not a number: " + fileType);
            return;
        }
        // Without an activity the application is used; both give the same app cache directory.
        Context context = activity != null ? activity : BaseApp.Companion.getInstance();
        String userPath = context.getCacheDir() + File.separator + "tf";
        if (!rsyncHelper.isTFQueryInit()) {
            RsyncController controller = RsyncController.getInstance();
            // Only a result of 0 marks the mirror as ready. Any other result leaves the flag
            // false, so the next query syncs again.
            int result = controller.getRsync(userPath, requestCode).sync("", userPath);
            // stopRsync runs before the watchdog check, so the controller is stopped on every
            // path.
            controller.stopRsync();
            if (controller.isDaemonStopRsync()) {
                // the watchdog cancelled the sync and has already answered JS
                controller.setDaemonStopRsync(false);
                return;
            }
            // A failed sync still goes on to list whatever the mirror already holds.
            rsyncHelper.setTFQueryInit(result == 0);
        }
        // Seconds become milliseconds to match lastModified, so "60" gives 60000. An empty string
        // leaves that side of the range open.
        long start = TextUtils.isEmpty(startTime) ? Long.MIN_VALUE : Long.parseLong(startTime) * 1000;
        long end = TextUtils.isEmpty(endTime) ? Long.MAX_VALUE : Long.parseLong(endTime) * 1000;
        List<File> files = new ArrayList<>();
        collect(new File(userPath), files);
        files.sort((a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        // Days are formatted in the device's time zone, and the TreeSet keeps them sorted and
        // unique. The time bounds do not apply here.
        if (requestCode == 0) {
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            TreeSet<String> days = new TreeSet<>();
            for (File file : files) {
                days.add(day.format(file.lastModified()));
            }
            rsyncHelper.sendToRN("getSdcardDate", JSON.toJSONString(days));
            return;
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (File file : files) {
            boolean picture = FileUtil.isImageFile(file.getName());
            // Code 2 keeps pictures and code 1 keeps the rest. A file that isImageFile rejects
            // passes with code 1 (false == false) and is dropped with code 2. Both time bounds are
            // inclusive.
            if ((requestCode == 2) == picture && file.lastModified() >= start && file.lastModified() <= end) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("name", file.getName());
                // Makes the path relative to the mirror by dropping userPath and the separator
                // after it.
                item.put("path", file.getPath().substring(userPath.length() + 1));
                // Converts back to seconds, the unit JS sent.
                item.put("time", file.lastModified() / 1000);
                item.put("size", file.length());
                item.put("type", picture ? 0 : 1);
                list.add(item);
            }
        }
        rsyncHelper.sendToRN("getSdcardVideo", JSON.toJSONString(list));
    }

    /** The files under dir. */
    private static void collect(File dir, List<File> files) {
        // listFiles returns null when dir is missing or unreadable, which leaves the list empty.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    collect(child, files);
                } else {
                    files.add(child);
                }
            }
        }
    }
}
