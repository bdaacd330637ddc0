// Stand-in for the IJK player's helper (native renderer, not available here): makes a player for each source, hands
// it to the controller, holds the encryption and live-play parameters the app sets, and fetches smb:// files with smbj.
package ijk.media.player;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;

import ijk.media.player.playparams.QiNiuLivePlayParams;
import ijk.media.player.playparams.VideoEncryptParams;

public class IjkMediaPlayerHelper {
    private final VideoEncryptParams videoEncryptParams = new VideoEncryptParams();
    private final QiNiuLivePlayParams qiNiuLivePlayParams = new QiNiuLivePlayParams();
    private IjkMediaPlayer ijkMediaPlayer;
    private File smbFile;

    public IjkMediaPlayerHelper(boolean multiInstance) {
    }

    public void init(int playType) {
    }

    public IjkMediaPlayer getIjkMediaPlayer() {
        return ijkMediaPlayer;
    }

    public VideoEncryptParams getVideoEncryptParams() {
        return videoEncryptParams;
    }

    public QiNiuLivePlayParams getQiNiuLivePlayParams() {
        return qiNiuLivePlayParams;
    }

    /** A new player for the url, opened by the controller; a local file's length is read for its end. */
    public void setVideoPath(IjkPlayerController controller, String url) {
        ijkMediaPlayer = new IjkMediaPlayer();
        Uri uri = Uri.parse(url);
        if ("file".equals(uri.getScheme()) || url.startsWith("/")) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(uri.getPath());
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (duration != null) {
                    ijkMediaPlayer.setDuration(Long.parseLong(duration));
                }
            } catch (RuntimeException ignored) {
                // not a readable media file: played as a stream with no end
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
        controller.setVideoPath(url, ijkMediaPlayer);
    }

    /**
     * Copies smb://[user[:password]@]host/share/path to a local file and answers its file: URL, or null when the
     * server, share or file can't be reached. The caller waits, as for the native player; the network work runs
     * on its own thread.
     */
    public String playBySmb(String smbUrl) {
        stopSmb();
        String[] result = new String[1];
        Thread copy = new Thread(() -> result[0] = copyFromSmb(smbUrl), "IjkMediaPlayerHelper-smb");
        copy.start();
        try {
            copy.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return result[0];
    }

    private String copyFromSmb(String smbUrl) {
        try {
            Uri uri = Uri.parse(smbUrl);
            String user = "";
            String password = "";
            if (uri.getUserInfo() != null) {
                String[] parts = uri.getUserInfo().split(":", 2);
                user = parts[0];
                password = parts.length > 1 ? parts[1] : "";
            }
            String path = uri.getPath();
            if (path == null || path.length() < 2) {
                return null;
            }
            String[] shareAndFile = path.substring(1).split("/", 2);
            if (shareAndFile.length < 2) {
                return null;
            }
            File local = File.createTempFile("smb", "-" + new File(shareAndFile[1]).getName());
            try (SMBClient client = new SMBClient();
                 Connection connection = uri.getPort() > 0 ? client.connect(uri.getHost(), uri.getPort())
                         : client.connect(uri.getHost())) {
                Session session = connection.authenticate(
                        new AuthenticationContext(user, password.toCharArray(), ""));
                try (DiskShare share = (DiskShare) session.connectShare(shareAndFile[0]);
                     com.hierynomus.smbj.share.File file = share.openFile(shareAndFile[1].replace('/', '\\'),
                             EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL,
                             SMB2CreateDisposition.FILE_OPEN, null);
                     InputStream in = file.getInputStream();
                     OutputStream out = new FileOutputStream(local)) {
                    byte[] buffer = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            smbFile = local;
            return Uri.fromFile(local).toString();
        } catch (Exception e) {
            return null;
        }
    }

    public void stopSmb() {
        if (smbFile != null) {
            smbFile.delete();
            smbFile = null;
        }
    }
}
