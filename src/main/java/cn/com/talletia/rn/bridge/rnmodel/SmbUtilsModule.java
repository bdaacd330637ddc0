/*
 * Exposes one SMB file share to React Native JavaScript. connectSmb opens a connection, an
 * authenticated session and a disk share and keeps them in fields that every other bridge method
 * reads, so it must succeed before any listing, create, rename, delete or transfer call. Listing,
 * create and rename calls run in order on one background worker. Uploads and downloads each start
 * their own thread and report progress as throttled "upload" and "download" device events through
 * sendEvent. Results go back through promises, mostly as true or false, and listings come back as
 * arrays of names or as JSON text. closeSmb, or the bridge's teardown, closes share, session and
 * connection in that order.
 */
package cn.com.talletia.rn.bridge.rnmodel;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.StandardCharsets;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.protocol.commons.EnumWithValue;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.Directory;
import com.hierynomus.smbj.share.DiskEntry;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;
import com.tencent.mars.xlog.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native module registered under the name returned by getName. It holds at most one share at a
 * time, and a later connectSmb replaces the three connection fields.
 */
public class SmbUtilsModule extends ReactContextBaseJavaModule {

    private static final String TAG = "SmbUtilsModule";
    /**
     * Connection, session and share form a chain that connectSmb opens in this order and
     * closeConnect closes in reverse; bridge methods test share, or isConnected, before they use
     * it.
     */
    private Connection connection;
    private Session session;
    private DiskShare share;
    private ReactContext mContext;
    /**
     * Wall-clock time of the last emitted progress event. It is shared by every transfer, so
     * events from one transfer can hold back another transfer's events for up to 500 ms.
     */
    private long lastEventTime;
    /**
     * Single worker thread created in initialize and null until then. Tasks handed to it run one
     * at a time in submission order, so a listing never overlaps a connectSmb that was submitted
     * before it.
     */
    private ExecutorService executorService;
    /**
     * Share name from the last successful connectSmb, which isFolderConnectedSmb compares against.
     */
    private String smbShareName;

    /**
     * Keeps the application context so the JS event emitter and the content resolver can be
     * reached later from background threads.
     */
    public SmbUtilsModule(ReactApplicationContext context) {
        super(context);
        mContext = context;
    }

    // 断开连接与关闭Smb, 释放资源
    private boolean closeConnect(){
        // Closes innermost first: share, then session, then connection. Each field is nulled only
        // after its close succeeds, and the first IOException returns false at once, so that field
        // and any outer ones stay set and a later call tries them again.
        Log.d(TAG,"closeConnect");
        if (share != null) {
            try {
                share.close();
                share = null;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        if (session != null) {
            try {
                session.close();
                session = null;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        if (connection != null) {
            try {
                connection.close();
                connection = null;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Logs the failure and resolves false instead of rejecting, so a createFileSmb caller sees any
     * error that reaches this helper as a plain false result.
     */
    private void handleException(Exception e, Promise promise) {
        Log.d(TAG, "Exception in createFileSmb: " + e.getMessage());
        e.printStackTrace();
        promise.resolve(false);
    }

    // 上传失败时关闭输出流与远端文件句柄
    private void closeUpload(OutputStream out, File smbFile) {
        // Best-effort cleanup after a failed upload. An error while closing the stream is only
        // logged, and the remote handle is closed with closeSilently, so the original exception
        // still reaches promise.reject.
        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
                Log.d(TAG, "closeUpload: Exception = " + e);
            }
        }
        if (smbFile != null) {
            smbFile.closeSilently();
        }
    }

    @ReactMethod
    public void closeSmb(Promise promise){
        // Resolves with closeConnect's result; false means at least one close threw and some
        // fields are still set.
        boolean closeConnect = closeConnect();
        Log.d(TAG,"closeSmb: " + closeConnect);
        promise.resolve(closeConnect);
    }

    @ReactMethod
    public void connectSmb(String SMB_HOST,String SMB_USER,String PASSWORD,String SMB_SHARE_NAME,Promise promise) {

        // Logs the calling thread's id so it can be compared with the worker's id logged inside
        // the task.
        Log.d(TAG,"connectSmb threadId=" + Thread.currentThread().getId() + ", main threadId:" + Thread.currentThread().toString());
        // Runs on the single worker, so any executor task submitted after this call sees the
        // fields this task sets.
        executorService.execute(() -> {
                    Log.d(TAG,"connectSmb: " + SMB_HOST + ";SMB_USER:" + SMB_USER + ";PASSWORD:***" + "; SMB_SHARE_NAME:" + SMB_SHARE_NAME);
                    Log.d(TAG,"connectSmb executorService threadId=" + Thread.currentThread().getId());
                    try {
                        // Each step needs the previous result: connect to the host, authenticate
                        // on that connection, then open the named share on the session. Any
                        // failure here lands in the catch below, including the RuntimeException
                        // that connectionSmb wraps around an IOException.
                        connection = connectionSmb(SMB_HOST);
                        session = getSession(connection, SMB_USER, PASSWORD);
                        share = getShare(session, SMB_SHARE_NAME);
                        smbShareName = SMB_SHARE_NAME;
                        List<String> fileNames = new ArrayList<>();
                        // Lists the share root through the empty path and resolves with the plain
                        // entry names as a JS array, which also shows that the share can be read.
                        for (FileIdBothDirectoryInformation f : share.list("")) {
                            // smbj 已按 UTF-16 解码文件名, 原样使用
                            fileNames.add(f.getFileName());
                        }
                        Log.d(TAG,"connectSmb: FileName list = " + fileNames);
                        promise.resolve(Arguments.makeNativeArray(fileNames));
                    }catch (Exception e){
                        // Releases whatever fields are set, including any opened in this attempt,
                        // before the promise is rejected with the exception.
                        closeConnect();
                        Log.d(TAG,"connectSmb: Exception = " + e);
                        promise.reject(e);
                    }
                });
    }

    public Connection connectionSmb(String SMB_HOST) {
        // The 120-second timeout covers smbj's read, write and transact requests, and 180 seconds
        // is the socket timeout. A new SMBClient is built for every connect.
        SmbConfig config = SmbConfig.builder().withTimeout(120, TimeUnit.SECONDS).withSoTimeout(180, TimeUnit.SECONDS).build();
        SMBClient client = new SMBClient(config);

        Connection connection = null;
        try {
            // Connects on the default SMB port. The IOException is rethrown unchecked so that
            // connectSmb's catch handles it.
            connection = client.connect(SMB_HOST);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return connection;
    }


    @ReactMethod
    public void deleteFileSmb(String filePath,Promise promise){
        // Runs directly in the bridge call, not on the worker, and removes one file by its path
        // within the share.
        Log.d(TAG,"deleteFileSmb: filePath = " + filePath + "; " + share);
        if (share == null) {
            promise.resolve(false);
        }
        try {
            // Any failure from rm is only logged, and the result is then false.
            share.rm(filePath);
            promise.resolve(true);
        }catch (Exception e){
            Log.d(TAG,"deleteFileSmb: Exception = " + e);
            e.printStackTrace();
        }
        promise.resolve(false);
    }

    @ReactMethod
    public void deleteFolderSmb(String folderPath,Promise promise){
        Log.d(TAG,"deleteFolderSmb: folderPath = " + folderPath + "; " + share);
        if (share == null) {
            promise.resolve(false);
        }
        try {
            // The true flag makes rmdir delete the folder's contents recursively before the folder
            // itself.
            share.rmdir(folderPath,true);
            promise.resolve(true);
        }catch (Exception e){
            Log.d(TAG,"deleteFolderSmb: Exception = " + e);
            e.printStackTrace();
        }
        promise.resolve(false);
    }

    @ReactMethod
    public void downloadFileSmb(String remoteFilePath, String localFileName,Promise promise) {
        // Delegates with isAbsolutePath false, so localFileName is taken relative to the public
        // Downloads folder.
        downloadFileSmb( remoteFilePath, localFileName, false, promise);
    }

    public Session getSession(Connection connection, String SMB_USER, String PASSWORD) {
        // No domain is given. The password is turned into a char array for AuthenticationContext,
        // and a null PASSWORD throws here, which connectSmb's catch handles.
        return connection.authenticate(new AuthenticationContext(SMB_USER, PASSWORD.toCharArray(), null));
    }

    @Override
    public void initialize() {
        super.initialize();
        // The worker is created here rather than in the constructor. Every executor-based bridge
        // method relies on it existing, and onCatalystInstanceDestroy shuts it down.
        executorService = Executors.newSingleThreadExecutor();
    }

    @ReactMethod
    public void isConnectedSmb(Promise promise) {
        // Answers in the bridge call from the cached fields, through the combined check in
        // isConnected.
        boolean isConnected = isConnected();
        Log.d(TAG,"isConnectedSmb: " + isConnected);
        promise.resolve(isConnected);
    }

    @ReactMethod
    public void isFolderConnectedSmb(String folderPath,Promise promise) {
        boolean isConnected = isConnected();
        Log.d(TAG,"isConnectedSmb: " + isConnected);
        // True only when the share is connected and folderPath equals exactly the share name given
        // to the last successful connectSmb; for example, "Docs" against a stored "docs" gives
        // false.
        promise.resolve(isConnected && folderPath != null && folderPath.equals(smbShareName));
    }

    /**
     * Depth-first walk. Each folder entry is listed recursively and its JSON object gets a
     * children array, so the result mirrors the directory tree. An SMBRuntimeException from any
     * level propagates to listAllDescendants.
     */
    public void listAll(DiskShare share, String path, JSONArray descendants) throws JSONException {
        Log.d(TAG, "listAll");
        List<FileIdBothDirectoryInformation> list = share.list(path);
        for (FileIdBothDirectoryInformation file : list) {
            String name = file.getFileName();

            // Skips the self and parent entries; following them would make the recursion revisit
            // the same folders without end.
            if (!".".equals(name) && !"..".equals(name)) {
                // 构造文件信息的 JSON 对象
                JSONObject fileInfo = new JSONObject();
                fileInfo.put("name", name);
                // Child paths are joined with the platform separator, which is '/' on Android. For
                // example, path docs and name a.txt give docs/a.txt, and the recursive call uses
                // the same path.
                fileInfo.put("path", path + java.io.File.separator + name);
                // The end-of-file offset is the entry's size in bytes.
                fileInfo.put("size", file.getEndOfFile());
                // FILETIME values are converted to milliseconds since the Unix epoch, which JS
                // Date accepts directly.
                fileInfo.put("createTime", file.getCreationTime().toEpochMillis()); // timestamp
                fileInfo.put("updateTime", file.getLastWriteTime().toEpochMillis());

                // The directory bit in the attribute flags decides between folder and file. Only
                // folders recurse; files get a kind from their extension.
                if (EnumWithValue.EnumUtils.isSet(file.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY)) {
                    fileInfo.put("type", "folder");
                    // 递归查找文件夹中的文件
                    JSONArray subDescendants = new JSONArray();
                    listAll(share, path + java.io.File.separator + name, subDescendants);
                    fileInfo.put("children", subDescendants);
                } else {
                    fileInfo.put("type", classifyFile(name)); // 设置文件类型（可以通过扩展名判断）
                }

                // 将文件信息对象添加到 descendants 结果数组中
                descendants.put(fileInfo);
            }
        }
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // On bridge teardown, closes the SMB chain and then stops the worker. shutdown lets tasks
        // already queued finish but refuses new ones.
        super.onCatalystInstanceDestroy();
        // 一些清理工作
        closeConnect();
        executorService.shutdown();
    }

    /**
     * Progress throttle: an event with progress 100 is always sent, and any other only when more
     * than 500 ms have passed since the last sent event. For example, events at 0 ms, 300 ms and
     * 700 ms below 100 send the first, drop the second and send the third. A params map without
     * progress makes getInt throw, and that event is dropped after the stack trace is printed.
     */
    public void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        try {
            int progress = params.getInt("progress");
            // Skips emission when there is no active React instance, for example after a reload or
            // teardown.
            if (reactContext != null && reactContext.hasActiveReactInstance() && (progress == 100 || System.currentTimeMillis() - lastEventTime > 500  )) {
                Log.d(TAG,"sendEvent: " + eventName + "---" + params.toString());
                reactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(eventName, params);
                // Updated only for events actually sent, so dropped events do not extend the quiet
                // period.
                lastEventTime = System.currentTimeMillis();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Copies a file under the external storage root to uploadFilePath on the share. The work runs
     * on a new thread, and the promise settles from that thread.
     */
    @ReactMethod
    public void uploadFileSmb(String inputFilePath,String uploadFilePath,Promise promise) {
        Log.d(TAG,"uploadFileSmb: inputFilePath = " + inputFilePath + "; uploadFilePath = " + uploadFilePath + "; " + share);
        if (share == null) {
            promise.resolve(false);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedInputStream in = null;
                File smbFile = null;
                OutputStream out = null;
                try{
                    Log.d(TAG, "dbgadd, uploadFile, share in!!!");
                    // Requests add-file access and normal attributes, lets others write to the
                    // file while it is open, and hints random access to the server.
                    final Set<AccessMask> accessMask = new HashSet<>();
                    accessMask.add(AccessMask.FILE_ADD_FILE);
                    final Set<FileAttributes> attributeMask = new HashSet<>();
                    attributeMask.add(FileAttributes.FILE_ATTRIBUTE_NORMAL);
                    final Set<SMB2ShareAccess> smb2ShareAccess = new HashSet<SMB2ShareAccess>();
                    smb2ShareAccess.add(SMB2ShareAccess.FILE_SHARE_WRITE);
                    final Set<SMB2CreateOptions> createOptions = new HashSet<>();
                    createOptions.add(SMB2CreateOptions.FILE_RANDOM_ACCESS);

                    // FILE_OVERWRITE_IF creates the remote file when it is absent and truncates it
                    // when present, so repeating an upload replaces the old content instead of
                    // appending to it.
                    smbFile = share.openFile(uploadFilePath, accessMask, attributeMask, smb2ShareAccess,  SMB2CreateDisposition.FILE_OVERWRITE_IF, createOptions);
                    out = smbFile.getOutputStream();
                    // inputFilePath is relative to the external storage root; for example,
                    // Download/a.jpg becomes that root followed by /Download/a.jpg.
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath()+java.io.File.separator+inputFilePath;
                    java.io.File inputFile = new java.io.File(path);   // 本地待上传文件
                    in = new BufferedInputStream(new FileInputStream(path));
                    byte[] buffer  = new byte[1024];
                    int len;
                    long totalBytesRead = 0; // 上传到共享盘的总字节数
                    // The local length is the divisor for percentages. A missing file has already
                    // thrown FileNotFoundException when the stream above was opened.
                    long fileSize = inputFile.length(); // 获取文件的大小
                    int packageCount = 0;
                    // Copies in 1024-byte chunks. read may return fewer bytes, so only len bytes
                    // are written and counted.
                    while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                        out.write(buffer, 0, len);
                        totalBytesRead += len; // 累加上传到共享盘的字节数
                        packageCount++;
                        // Every 200 chunks means at most 204,800 bytes between events. For
                        // example, for a 1,024,000-byte file the first event reports 204800 /
                        // 1024000 * 100 = 20.
                        if(packageCount % 200 == 0) { // 每上传到200个包,发送进度事件
                            double progress = (double) totalBytesRead / fileSize * 100.0;
                            WritableMap eventParams = Arguments.createMap();
                            eventParams.putInt("progress", (int) progress);  // 上传中的进度
                            eventParams.putInt("totalBytesRead", (int) totalBytesRead);  // 总共传输成功的大小
                            eventParams.putInt("fileSize", (int) fileSize);  // 要上传文件的大小
                            eventParams.putString("uploadFilePath", uploadFilePath);  // 生成的共享盘目录文件

                            // 发送进度事件
                            sendEvent(mContext, "upload", eventParams);
                        }

                    }

                    // The final event forces progress 100 and sets totalBytesRead to the file
                    // size. sendEvent never throttles progress 100, so JS always sees completion.
                    WritableMap eventParams = Arguments.createMap();
                    eventParams.putInt("progress", 100);  // 上传中的进度
                    eventParams.putInt("totalBytesRead", (int) fileSize);  // 总共传输成功的大小
                    eventParams.putInt("fileSize", (int) fileSize);  // 要上传文件的大小
                    eventParams.putString("uploadFilePath", uploadFilePath);  // 生成的共享盘目录文件
                    sendEvent(mContext, "upload" , eventParams);

                    // Flush and close push the buffered data to the server before the handle is
                    // closed. An exception here goes to the catch and then to closeUpload.
                    out.flush();
                    out.close();
                    smbFile.close();
                    Log.d(TAG, "dbgadd, uploadFile, finally ");

                }catch (Exception e){
                    Log.d(TAG,"uploadFileSmb: Exception = " + e);
                    // Releases the remote stream and handle; the local stream is closed in
                    // finally.
                    closeUpload(out, smbFile);
                    promise.reject(e);
                }
                finally {
                    // The local input is closed on both the success path and the failure path.
                    if(in != null){
                        try {
                            in.close();
                        } catch (IOException e) {
                            Log.d(TAG,"uploadFileSmb: finally Exception = " + e);
                        }
                    }
                }
                promise.resolve(true);
            }
        }).start();
    }

    /**
     * Same flow as uploadFileSmb, but the source is a file URI whose path part is opened directly.
     * The caller supplies fileSize, which is used for percentages and for the final event instead
     * of the file's own length.
     */
    @ReactMethod
    public void uploadFileSmbWithFileUri(String inputFilePath,String uploadFilePath, int fileSize, Promise promise) {
        Log.d(TAG,"uploadFileSmbWithFileUri: inputFilePath = " + inputFilePath + "; uploadFilePath = " + uploadFilePath  + "; fileSize = " + fileSize + "; " + share);
        if (share == null) {
            promise.resolve(false);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedInputStream in = null;
                File smbFile = null;
                OutputStream out = null;
                try{
                    Log.d(TAG, "dbgadd, uploadFile, share in!!!");
                    final Set<AccessMask> accessMask = new HashSet<>();
                    accessMask.add(AccessMask.FILE_ADD_FILE);
                    final Set<FileAttributes> attributeMask = new HashSet<>();
                    attributeMask.add(FileAttributes.FILE_ATTRIBUTE_NORMAL);
                    final Set<SMB2ShareAccess> smb2ShareAccess = new HashSet<SMB2ShareAccess>();
                    smb2ShareAccess.add(SMB2ShareAccess.FILE_SHARE_WRITE);
                    final Set<SMB2CreateOptions> createOptions = new HashSet<>();
                    createOptions.add(SMB2CreateOptions.FILE_RANDOM_ACCESS);

                    smbFile = share.openFile(uploadFilePath, accessMask, attributeMask, smb2ShareAccess,  SMB2CreateDisposition.FILE_OVERWRITE_IF, createOptions);
                    out = smbFile.getOutputStream();
                    Uri uri = Uri.parse(inputFilePath);
                    String path = uri.getPath();
                    java.io.File inputFile = new java.io.File(path);   // 本地待上传文件
                    in = new BufferedInputStream(new FileInputStream(inputFile));
                    byte[] buffer  = new byte[1024];
                    int len;
                    long totalBytesRead = 0; // 上传到共享盘的总字节数
                    int packageCount = 0;
                    while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                        out.write(buffer, 0, len);
                        totalBytesRead += len; // 累加上传到共享盘的字节数
                        packageCount++;
                        if(packageCount % 200 == 0) { // 每上传到200个包,发送进度事件
                            // Percentages use the caller's fileSize, not the file's length; for
                            // example, 409,600 bytes read with fileSize 819,200 gives 50.
                            double progress = (double) totalBytesRead / fileSize * 100.0;
                            WritableMap eventParams = Arguments.createMap();
                            eventParams.putInt("progress", (int) progress);  // 上传中的进度
                            eventParams.putInt("totalBytesRead", (int) totalBytesRead);  // 总共传输成功的大小
                            eventParams.putInt("fileSize", fileSize);  // 要上传文件的大小
                            eventParams.putString("uploadFilePath", uploadFilePath);  // 生成的共享盘目录文件

                            // 发送进度事件
                            sendEvent(mContext, "upload", eventParams);
                        }

                    }

                    WritableMap eventParams = Arguments.createMap();
                    eventParams.putInt("progress", 100);  // 上传中的进度
                    // The final totals come from the fileSize argument, not from totalBytesRead.
                    eventParams.putInt("totalBytesRead", fileSize);  // 总共传输成功的大小
                    eventParams.putInt("fileSize", fileSize);  // 要上传文件的大小
                    eventParams.putString("uploadFilePath", uploadFilePath);  // 生成的共享盘目录文件
                    sendEvent(mContext, "upload" , eventParams);

                    out.flush();
                    out.close();
                    smbFile.close();
                    Log.d(TAG, "dbgadd, uploadFile, finally ");

                }catch (Exception e){
                    Log.d(TAG,"uploadFileSmbWithFileUri: Exception = " + e);
                    closeUpload(out, smbFile);
                    promise.reject(e);
                }
                finally {
                    if(in != null){
                        try {
                            in.close();
                        } catch (IOException e) {
                            Log.d(TAG, "uploadFileSmbWithFileUri: finally Exception = " + e);
                        }
                    }
                }
                promise.resolve(true);
            }
        }).start();
    }

    /**
     * Variant for URIs opened through the app's ContentResolver, such as content URIs from a
     * picker. The stream comes from the resolver, so no filesystem path is needed, and fileSize
     * again comes from the caller.
     */
    @ReactMethod
    public void uploadFileSmbWithUri(String inputFilePath,String uploadFilePath, int fileSize, Promise promise) {
        Log.d(TAG,"uploadFileSmbWithUri: inputFilePath = " + inputFilePath + "; uploadFilePath = " + uploadFilePath  + "; fileSize = " + fileSize + "; " + share);
        if (share == null) {
            promise.resolve(false);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedInputStream in = null;
                File smbFile = null;
                OutputStream out = null;
                try{
                    Log.d(TAG, "dbgadd, uploadFile, share in!!!");
                    final Set<AccessMask> accessMask = new HashSet<>();
                    accessMask.add(AccessMask.FILE_ADD_FILE);
                    final Set<FileAttributes> attributeMask = new HashSet<>();
                    attributeMask.add(FileAttributes.FILE_ATTRIBUTE_NORMAL);
                    final Set<SMB2ShareAccess> smb2ShareAccess = new HashSet<SMB2ShareAccess>();
                    smb2ShareAccess.add(SMB2ShareAccess.FILE_SHARE_WRITE);
                    final Set<SMB2CreateOptions> createOptions = new HashSet<>();
                    createOptions.add(SMB2CreateOptions.FILE_RANDOM_ACCESS);

                    smbFile = share.openFile(uploadFilePath, accessMask, attributeMask, smb2ShareAccess,  SMB2CreateDisposition.FILE_OVERWRITE_IF, createOptions);
                    out = smbFile.getOutputStream();
                    Uri uri = Uri.parse(inputFilePath);
                    ContentResolver contentResolver = mContext.getContentResolver();
                    // openInputStream throws FileNotFoundException when the provider cannot open
                    // the URI, and that exception goes to the catch.
                    InputStream inputStream = contentResolver.openInputStream(uri);
                    in = new BufferedInputStream(inputStream);

                    byte[] buffer  = new byte[1024];
                    int len;
                    long totalBytesRead = 0; // 上传到共享盘的总字节数
                    int packageCount = 0;
                    while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                        out.write(buffer, 0, len);
                        totalBytesRead += len; // 累加上传到共享盘的字节数
                        packageCount++;
                        if(packageCount % 200 == 0) { // 每上传到200个包,发送进度事件
                            // Same 200-chunk cadence as the other uploads, with the caller's
                            // fileSize as the divisor.
                            double progress = (double) totalBytesRead / fileSize * 100.0;
                            WritableMap eventParams = Arguments.createMap();
                            eventParams.putInt("progress", (int) progress);  // 上传中的进度
                            eventParams.putInt("totalBytesRead", (int) totalBytesRead);  // 总共传输成功的大小
                            eventParams.putInt("fileSize", fileSize);  // 要上传文件的大小
                            eventParams.putString("uploadFilePath", uploadFilePath);  // 生成的共享盘目录文件

                            // 发送进度事件
                            sendEvent(mContext, "upload", eventParams);
                        }

                    }

                    WritableMap eventParams = Arguments.createMap();
                    eventParams.putInt("progress", 100);  // 上传中的进度
                    eventParams.putInt("totalBytesRead", fileSize);  // 总共传输成功的大小
                    eventParams.putInt("fileSize", fileSize);  // 要上传文件的大小
                    eventParams.putString("uploadFilePath", uploadFilePath);  // 生成的共享盘目录文件
                    sendEvent(mContext, "upload" , eventParams);

                    out.flush();
                    out.close();
                    smbFile.close();
                    Log.d(TAG, "dbgadd, uploadFile, finally ");

                }catch (Exception e){
                    Log.d(TAG,"uploadFileSmbWithUri: Exception = " + e);
                    closeUpload(out, smbFile);
                    promise.reject(e);
                }
                finally {
                    if(in != null){
                        try {
                            in.close();
                        } catch (IOException e) {
                            Log.d(TAG, "uploadFileSmbWithUri: finally Exception = " + e);
                        }
                    }
                }
                promise.resolve(true);
            }
        }).start();
    }


    /**
     * Shared by downloadFileSmb and downloadFileSmbAbsolute. With isAbsolutePath false,
     * localFileName is resolved inside the public Downloads folder and checked to stay inside it;
     * with true, it is used as a full path. Runs on its own thread.
     */
    public void downloadFileSmb(String remoteFilePath, String localFileName, boolean isAbsolutePath, Promise promise) {
        Log.d(TAG,"downloadFileSmb: remoteFilePath = " + remoteFilePath + "; localFileName = " + localFileName + "; " + share);
        if (share == null) {
            Log.d(TAG,"downloadFileSmb: share == null promise");
            promise.resolve(false);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"run: downloadFileSmb");
                InputStream in = null;
                OutputStream out = null;
                File remoteFile = null;
                try {
                    // Opens for reading only with FILE_OPEN, so a missing remote file throws
                    // instead of being created. Other clients may still read the file meanwhile.
                    remoteFile = share.openFile(remoteFilePath, EnumSet.of(AccessMask.GENERIC_READ), null, EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ), SMB2CreateDisposition.FILE_OPEN, null);

                    java.io.File localFile;
                    if (!isAbsolutePath) {
                        // Canonical paths resolve .. segments and symlinks, and the check requires
                        // the target to lie strictly inside Downloads. For example, a/b.txt
                        // passes, while ../x.txt resolves outside and is rejected with an
                        // IOException before any local file is created.
                        java.io.File downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        localFile = new java.io.File(downloadsDirectory, localFileName);
                        String downloadsPath = downloadsDirectory.getCanonicalPath();
                        String localPath = localFile.getCanonicalPath();
                        if (!localPath.startsWith(downloadsPath + java.io.File.separator)) {
                            throw new IOException("Invalid local file name: " + localFileName);
                        }
                    } else {
                        // 使用绝对路径
                        localFile = new java.io.File(localFileName);
                    }
                    // FileOutputStream creates or truncates the local file. A missing parent
                    // directory makes it throw into the catch.
                    out = new BufferedOutputStream(new FileOutputStream(localFile));

                    // The remote size from the file's standard information is the expected length,
                    // used both for percentages and as the stop condition in the loop.
                    long fileSize = remoteFile.getFileInformation().getStandardInformation().getEndOfFile();
                    Log.d(TAG,"run: fileSize = " + fileSize  + "; "+ remoteFile);

                    in = remoteFile.getInputStream();

                    // With 8192-byte chunks, progress events come every 200 chunks, at most
                    // 1,638,400 bytes apart.
                    byte[] buffer = new byte[8192];
                    long totalBytesRead = 0;
                    int bytesRead;
                    int packageCount = 0;

                    // Stops when read returns no data or when exactly fileSize bytes have arrived;
                    // the second check ends the loop without one more read at end of file.
                    while ((bytesRead = in.read(buffer)) > 0) {
                        out.write(buffer, 0, bytesRead);
                        totalBytesRead += bytesRead;

                        // For example, 1,638,400 of 3,276,800 bytes gives 50.
                        double progress = (double) totalBytesRead / fileSize * 100.0;

                        packageCount++;
                        if(packageCount % 200 == 0) { // 每下载到200个包,发送进度事件
                            WritableMap eventParams = Arguments.createMap();
                            eventParams.putInt("progress", (int) progress);  // 下载中的进度
                            eventParams.putInt("totalBytesRead", (int) totalBytesRead);  // 总共传输成功的大小
                            eventParams.putInt("fileSize", (int) fileSize);  // 要下载文件的总大小
                            eventParams.putString("remoteFilePath", remoteFilePath);  // 共享盘目录文件

                            // 发送进度事件
                            sendEvent(mContext, "download", eventParams);
                        }

                        if(totalBytesRead == fileSize) {
                            Log.d(TAG,"downloadFileSmb totalBytesRead == fileSize");
                            break;
                        }
                    }

                    WritableMap eventParams = Arguments.createMap();
                    eventParams.putInt("progress", 100);  // 预防进度计算误差; 下载中的进度
                    eventParams.putInt("totalBytesRead", (int) fileSize);  // 总共传输成功的大小
                    eventParams.putInt("fileSize", (int) fileSize);  // 要下载文件的总大小
                    eventParams.putString("remoteFilePath", remoteFilePath);  // 共享盘目录文件

                    // 发送进度事件
                    sendEvent(mContext, "download", eventParams);
                    // Flushes before resolving so buffered bytes reach the local file; the stream
                    // itself is closed in finally.
                    out.flush();
                    promise.resolve(true);
                    Log.d(TAG,"downloadFileSmb promise.resolve true");
                } catch (Exception e) {
                    Log.e(TAG,"dbgadd, downloadFileSmb, e:" + e);
                    e.printStackTrace();
                    // Rejects with the message string only, not the exception object.
                    promise.reject(e.getMessage());
                    Log.e(TAG,"downloadFileSmb, promise.reject getMessage:" + e.getMessage());
                }finally {
                    // On every path, closes the remote stream, then the local stream, then the
                    // remote handle. IOExceptions from closing are only printed.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (remoteFile != null) {
                        try {
                            // If closing the remote handle fails, the promise is rejected with
                            // that failure's message.
                            remoteFile.close();
                        } catch (SMBRuntimeException e) {
                            Log.e(TAG,"remoteFile.close SMBRuntimeException", e);
                            promise.reject(e.getMessage());
                            Log.e(TAG,"remoteFile.close promise.reject getMessage", e.getMessage());
                        }
                    }
                }

                Log.d(TAG,"downloadFileSmb hasReturn:" + true);
            }
        }).start();
    }

    /**
     * Requires both the connection and the share to be non-null and to report connected. The
     * session field is not checked.
     */
    private boolean isConnected() {
        return connection != null && connection.isConnected() && share != null && share.isConnected();
    }

    /**
     * Writes content to filePath as UTF-8 on the worker thread. FILE_OVERWRITE_IF creates the file
     * or replaces its contents.
     */
    @ReactMethod
    public void createFileSmb(String filePath, String content, Promise promise) {
        executorService.execute(() -> {
            Log.d(TAG, "createFileSmb: fileName = " + filePath + "; fileContent = " + content + "; share = " + share);
            if (share == null) {
                promise.resolve(false);
                return;
            }

            final Set<AccessMask> accessMask = new HashSet<>(Arrays.asList(AccessMask.FILE_ADD_FILE));
            final Set<FileAttributes> attributeMask = new HashSet<>(Arrays.asList(FileAttributes.FILE_ATTRIBUTE_NORMAL));
            final Set<SMB2ShareAccess> smb2ShareAccess = new HashSet<>(Arrays.asList(SMB2ShareAccess.FILE_SHARE_WRITE));
            final Set<SMB2CreateOptions> createOptions = new HashSet<>(Arrays.asList(SMB2CreateOptions.FILE_RANDOM_ACCESS));

            // The nested try-with-resources closes the output stream before the file handle.
            // Errors from writing, and SMBRuntimeException from opening or closing the handle, all
            // end in handleException with a false result.
            try (File smbFile = share.openFile(filePath, accessMask, attributeMask, smb2ShareAccess, SMB2CreateDisposition.FILE_OVERWRITE_IF, createOptions)) {
                try (OutputStream out = smbFile.getOutputStream()) {
                    // For example, the two-character text "é!" becomes three bytes.
                    out.write(content.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    promise.resolve(true);
                } catch (IOException e) {
                    handleException(e, promise);
                } catch (Exception e) {
                    handleException(e, promise);
                }
            } catch (SMBRuntimeException e) {
                handleException(e, promise);
            }

        });
    }

    @ReactMethod
    public void createFolderSmb(String folderPath,Promise promise){

        // Runs on the worker thread, so it is ordered after any earlier connectSmb.
        executorService.execute(() -> {
            Log.d(TAG,"createFolderSmb: folderPath = " + folderPath + "; " + share);
            if (share == null) {
                promise.resolve(false);
            }
            try {
                // mkdir creates one folder level. A server error, for example because the folder
                // already exists, resolves false.
                share.mkdir(folderPath);
                promise.resolve(true);
            }catch (Exception e){
                Log.d(TAG,"createFolderSmb: Exception = " + e);
                promise.resolve(false);
            }
        });

    }

    /**
     * Delegates with isAbsolutePath true, so localFileName is a full local path and the Downloads
     * containment check does not apply.
     */
    @ReactMethod
    public void downloadFileSmbAbsolute(String remoteFilePath, String localFileName, Promise promise) {
        downloadFileSmb( remoteFilePath, localFileName, true, promise);
    }

    /**
     * The module name JS uses to reach this class; it equals TAG.
     */
    @NonNull
    @Override
    public String getName() {
        return TAG;
    }

    public DiskShare getShare(Session Smbsession, String SMB_SHARE_NAME) {
        // connectShare returns a generic Share. The cast throws ClassCastException for any other
        // share type, and connectSmb's catch handles it.
        return (DiskShare)Smbsession.connectShare(SMB_SHARE_NAME);
    }

    /**
     * Lists one level of path. The resolved array holds one JSON string per entry, with type,
     * name, path, size and timestamps, so JS must parse each item.
     */
    @ReactMethod
    public void infoListSmb(String path,Promise promise){
        executorService.execute(() -> {
                    Log.d(TAG,"infoListSmb: " + path + "; " + share);

                    // Uses the full isConnected check, unlike the create, delete and upload
                    // methods, which test share for null only.
                    if (!isConnected()) {
                        Log.e(TAG,"infoListSmb not isConnected" );
                        promise.resolve(false);
                        return;
                    }

                    List<String> filesArray = new ArrayList<>();
                    List<FileIdBothDirectoryInformation> list;
                    try {
                        // A listing error resolves false instead of rejecting.
                        list = share.list(path);
                    } catch (SMBRuntimeException e) {
                        Log.e(TAG,"infoListSmb: Exception = " + e);
                        promise.resolve(false);
                        return;
                    }
                    for (FileIdBothDirectoryInformation f : list) {
                        String fileName = f.getFileName();
                        // Skips empty names and the self and parent entries.
                        if(TextUtils.isEmpty(fileName)
                                || fileName.equals(".")
                                || fileName.equals("..")){
                            continue;
                        }
                        try {
                            JSONObject fileObj = new JSONObject();
                            if (EnumWithValue.EnumUtils.isSet(f.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY)) {
                                fileObj.put("type", "folder");
                            } else {
                                fileObj.put("type", classifyFile(fileName));
                            }
                            fileObj.put("name", f.getFileName());
                            fileObj.put("path", path + java.io.File.separator + f.getFileName());
                            fileObj.put("size", f.getEndOfFile());
                            fileObj.put("createTime", f.getCreationTime().toEpochMillis()); // timestamp
                            fileObj.put("updateTime", f.getLastWriteTime().toEpochMillis());

                            String jsonStr = fileObj.toString();
                            Log.d(TAG, "jsonString : " + jsonStr);
                            filesArray.add(jsonStr);

                        }catch (JSONException e){
                            // An entry whose JSON cannot be built is left out, and the other
                            // entries are still returned.
                            Log.d(TAG,"infoListSmb: Exception = " + e);
                            e.printStackTrace();
                        }
                    }

                    promise.resolve(Arguments.makeNativeArray(filesArray));
        });
    }
    /**
     * Resolves a single JSON string that holds the whole tree below path as nested children
     * arrays. A deep tree keeps the single worker busy, so other queued calls wait until the walk
     * ends.
     */
    @ReactMethod
    public void listAllDescendants(String path, Promise promise) {
        executorService.execute(() -> {
                Log.d(TAG,"listAllDescendants: path = " + path + "; " + share);
                if (!isConnected()) {
                    Log.e(TAG,"listAllDescendants not isConnected");
                    promise.resolve(false);
                    return;
                }
                try {
                    JSONArray descendants = new JSONArray();
                    // An SMB or JSON error anywhere in the tree resolves false, and the partial
                    // results are discarded.
                    listAll(share, path, descendants);

                    String jsonStr = descendants.toString();
                    Log.d(TAG, "All descendants: " + jsonStr);
                    promise.resolve(jsonStr);
                } catch (JSONException | SMBRuntimeException e) {
                    Log.e(TAG,"Error listing descendants or converting them to JSON" + e);
                    promise.resolve(false);
                }
            }
        );
    }


    /**
     * Returns the raw entry names with no filtering, so any self or parent entries the server
     * returns are passed through, unlike infoListSmb.
     */
    @ReactMethod
    public void listSmb(String path,Promise promise){
        executorService.execute(() -> {
            Log.d(TAG,"listSmb: path = " + path + share);
            if(share == null || !share.isConnected()){
                Log.e(TAG,"listSmb not connected" );
                promise.resolve(false);
                return;
            }
            List<String> filesArray = new ArrayList<>();
            try {
                // A null or empty path lists the share root.
                if(TextUtils.isEmpty(path)){
                    for (FileIdBothDirectoryInformation f : share.list("")) {
                        filesArray.add(f.getFileName());
                    }
                }else{
                    for (FileIdBothDirectoryInformation f : share.list(path)) {
                        filesArray.add(f.getFileName());
                    }
                }
            } catch (SMBRuntimeException e) {
                Log.e(TAG,"listSmb: Exception = " + e);
                promise.resolve(false);
                return;
            }
            Log.d(TAG,"listSmb: " + filesArray);
            promise.resolve(Arguments.makeNativeArray(filesArray));
        }
        );

    }

    /**
     * Gives the same names as listSmb, but through an explicit directory handle with list
     * permission and full sharing. try-with-resources closes the handle after listing. FILE_OPEN
     * makes a missing directory fail, and that failure resolves false.
     */
    @ReactMethod
    public void openDirectoryAndListSmb(String path,Promise promise){
        executorService.execute(() -> {
                Log.d(TAG,"openDirectoryAndListSmb: path = " + path + "; " + share);
                if (share == null) {
                    promise.resolve(false);
                    return;
                }
                List<String> filesArray = new ArrayList<>();
                try (Directory directory = share.openDirectory(path
                        , EnumSet.of(AccessMask.FILE_LIST_DIRECTORY), null
                        , SMB2ShareAccess.ALL
                        , SMB2CreateDisposition.FILE_OPEN
                        , null)) {
                    for (FileIdBothDirectoryInformation f : directory.list()) {
                        filesArray.add(f.getFileName());
                    }
                } catch (SMBRuntimeException e) {
                    Log.e(TAG,"openDirectoryAndListSmb: Exception = " + e);
                    promise.resolve(false);
                    return;
                }

                Log.d(TAG,"openDirectoryAndListSmb: " + filesArray);
                promise.resolve(Arguments.makeNativeArray(filesArray));

            }
        );
    }
    /**
     * Renames or moves pathFrom to pathTo within the same share, on the worker thread.
     */
    @ReactMethod
    public void renameSmb(String pathFrom,String pathTo,boolean isFolder,Promise promise){

        executorService.execute(() -> {
            Log.d(TAG,"renameSmb: pathFrom = " + pathFrom + "; pathTo = " + pathTo + "; isFolder = " + isFolder + "; " + share);
                if (share == null) {
                    promise.resolve(false);
                }
                // Full read, write and delete sharing lets the open succeed while others hold the
                // entry open with compatible access.
                final Set<SMB2ShareAccess> smb2ShareAccess = new HashSet<SMB2ShareAccess>();
                smb2ShareAccess.add(SMB2ShareAccess.FILE_SHARE_READ);
                smb2ShareAccess.add(SMB2ShareAccess.FILE_SHARE_WRITE);
                smb2ShareAccess.add(SMB2ShareAccess.FILE_SHARE_DELETE);

                final Set<FileAttributes> attributeMask = new HashSet<FileAttributes>();
                attributeMask.add(FileAttributes.FILE_ATTRIBUTE_NORMAL);

                final Set<SMB2CreateOptions> createOptions = new HashSet<>();

                final SMB2CreateDisposition createDisposition = SMB2CreateDisposition.FILE_OPEN;
                // isFolder picks the create option, so the open fails when the entry's kind does
                // not match, for example isFolder true on a plain file.
                if(isFolder){
                    createOptions.add(SMB2CreateOptions.FILE_DIRECTORY_FILE);
                }else{
                    createOptions.add(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE);
                }

                // MAXIMUM_ALLOWED asks for every right the user holds, and SMB needs delete access
                // among them to rename. FILE_OPEN requires pathFrom to exist already.
                try (final DiskEntry diskEntry = share.open(pathFrom, EnumSet.of(AccessMask.MAXIMUM_ALLOWED), attributeMask, smb2ShareAccess, createDisposition, createOptions)) {
                    // The true flag replaces any existing entry at pathTo.
                    diskEntry.rename(pathTo, true);
                    promise.resolve(true);
                }catch (SMBApiException e) {
                    Log.e(TAG,"rename, SMBApiException: " + e);
                    e.printStackTrace();
                }catch (Exception e){
                    Log.e(TAG,"rename, Exception: " + e);
                    e.printStackTrace();
                }

                promise.resolve(false);
            }
        );
    }
    /**
     * Maps a file name to a kind from its final extension, ignoring case. Categories are checked
     * in order and the first match wins; for example, Song.MP3 is audio, notes.txt is document,
     * backup.tar.gz is others, and a name without a dot is others.
     */
    public String classifyFile(String fileName){
        // Each pattern is anchored with $, so only the last extension counts; for example,
        // a.mp3.zip is zipFile.
        Pattern audioPattern = Pattern.compile("\\.(wav|mp3|aif|ac3|aac|wma|amr|flac|ogg|m4a)$",Pattern.CASE_INSENSITIVE);
        Pattern videoPattern = Pattern.compile("\\.(rm|avi|mov|mpg)$",Pattern.CASE_INSENSITIVE);
        Pattern picturePattern = Pattern.compile("\\.(png|jpg|bmp|gif|jpeg|tiff|tif|webp)$",Pattern.CASE_INSENSITIVE);
        Pattern documentPattern = Pattern.compile("\\.(doc|txt|rft|pdf|ppt|excel)$",Pattern.CASE_INSENSITIVE);
        // Because of CASE_INSENSITIVE, the 7Z alternative also matches .7z.
        Pattern zipFilePattern = Pattern.compile("\\.(zip|7Z|rar)$",Pattern.CASE_INSENSITIVE);
        Pattern webpagePattern = Pattern.compile("\\.(html|htm)$",Pattern.CASE_INSENSITIVE);
        Pattern apkFilePattern = Pattern.compile("\\.(apk|ipa|pxl|deb)$",Pattern.CASE_INSENSITIVE);

        if (audioPattern.matcher(fileName).find()) {
            return "audio";
        } else if (videoPattern.matcher(fileName).find()) {
            return "video";
        } else if (picturePattern.matcher(fileName).find()) {
            return "picture";
        } else if (documentPattern.matcher(fileName).find()) {
            return "document";
        } else if (zipFilePattern.matcher(fileName).find()) {
            return "zipFile";
        } else if (webpagePattern.matcher(fileName).find()) {
            return "webpage";
        } else if (apkFilePattern.matcher(fileName).find()) {
            return "apkFile";
        } else {
            return "others";
        }
    }
}
