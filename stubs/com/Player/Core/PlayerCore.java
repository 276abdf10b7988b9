package com.Player.Core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import com.Player.Source.LogOut;
import com.Player.Source.TDevNodeInfor;
import com.Player.Source.TMp4FileInfo;
import com.Player.Source.TVideoFile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the device SDK's player. It plays one channel of a device of {@link DeviceTable}
 * (live, or a recording that PlayerClient.SearchRecFiles found) or an MP4 file it wrote, and shows
 * a plain drawn frame in the ImageView given to InitParam.
 * PlayCoreGetCameraPlayerState: 0 idle, 1 connecting, 2 playing, 3 failed, 4 stopped, 6 paused,
 * -101 wrong user or password. GetPlayerState: 1 playing, 6 paused, 0 otherwise.
 */
public class PlayerCore {
    public static int decodeCpuNums;
    private static final long CONNECT_MILLIS = 300;
    private static final int[] FRAME_RATES = {25, 15, 10};
    /** PTZ command: its direction on pan, tilt, zoom, focus and iris. */
    private static final int[][] PTZ_MOVES = {
            {5, 0, 0, -1, 0, 0}, {6, 0, 0, 1, 0, 0}, {7, 0, 0, 0, -1, 0}, {8, 0, 0, 0, 1, 0},
            {9, 0, 1, 0, 0, 0}, {10, 0, -1, 0, 0, 0}, {11, -1, 0, 0, 0, 0}, {12, 1, 0, 0, 0, 0},
            {13, 0, 0, 0, 0, 1}, {14, 0, 0, 0, 0, -1},
            {35, -1, 1, 0, 0, 0}, {36, 1, 1, 0, 0, 0}, {37, -1, -1, 0, 0, 0}, {38, 1, -1, 0, 0, 0}};
    private static final AtomicLong HANDLES = new AtomicLong();

    public boolean isStop = true;
    public boolean IsPausing;
    public boolean voicePause = true;
    public String DeviceNo = "";
    public long PCamera;

    private ImageView view;
    private String albumPath, videoPath;
    private int streamType;
    private volatile int state;
    /** Raised by every Play and Stop, so that the connect of an older Play is dropped. */
    private int session;
    private DeviceTable.Link link;
    private TVideoFile recording;
    private boolean localFile;
    /** Length of the file or recording in ms (0 live), ms played up to the last resume, and when that was. */
    private long length, played, resumedAt;
    private int frameBytes;
    private volatile boolean snapVideo;
    private long snapStart;
    private int segmentSeconds;
    private boolean halfDuplex, talking;
    /** Pan, tilt, zoom, focus and iris, the move under way and the saved presets. */
    private final int[] ptz = new int[5];
    private int[] ptzMove;
    private int ptzSpeed;
    private long ptzSince;
    private final Map<Integer, int[]> presets = new HashMap<>();

    public PlayerCore(Context context) {
    }

    /** The stand-in keeps one frame whatever the number of frames to buffer. */
    public PlayerCore(Context context, int bufferFrames) {
        this(context);
    }

    /** Binds a channel's connection string (PlayerClient.connecParams) or an MP4 file path. */
    public synchronized void InitParam(String devNoOrFilePath, int streamType, ImageView view) {
        DeviceNo = devNoOrFilePath;
        this.streamType = streamType;
        this.view = view;
        localFile = new File(devNoOrFilePath).isFile();
    }

    public void SetAlbumPath(String dir) {
        albumPath = dir;
    }

    public void SetVideoPath(String dir) {
        videoPath = dir;
    }

    /** The stand-in has one play model, real time (0). */
    public void SetPlayModel(int model) {
    }

    public void Play() {
        start(null);
    }

    public void Play(TVideoFile file) {
        start(file);
    }

    private void start(TVideoFile file) {
        final int id;
        synchronized (this) {
            id = ++session;
            recording = file;
            if (file != null) {
                DeviceNo = file.connecParams;
                localFile = false;
            }
            isStop = false;
            IsPausing = false;
            played = 0;
            state = 1;
            PCamera = HANDLES.incrementAndGet();
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                connect(id);
            }
        }, CONNECT_MILLIS);
    }

    private synchronized void connect(int id) {
        if (id != session) {
            return;
        }
        if (localFile) {
            TMp4FileInfo info = GetMp4FileInfo(DeviceNo);
            length = info == null ? 0 : info.totaltime;
            state = info == null ? 3 : 2;
        } else {
            link = DeviceTable.open(DeviceNo);
            length = recording == null ? 0 : recording.end.toMillis() - recording.start.toMillis();
            state = link.state;
        }
        LogOut.log("player " + DeviceNo + " state " + state);
        if (state == 2) {
            resumedAt = SystemClock.uptimeMillis();
            showFrame();
        }
    }

    public synchronized void Stop() {
        session++;
        endPtzMove();
        endSnapVideo();
        isStop = true;
        IsPausing = false;
        talking = false;
        state = 4;
    }

    public synchronized void Pause() {
        if (state == 2) {
            played = GetCurrentPlayTime_Int();
            state = 6;
            IsPausing = true;
        }
    }

    public synchronized void Resume() {
        if (state == 6) {
            resumedAt = SystemClock.uptimeMillis();
            state = 2;
            IsPausing = false;
            showFrame();
        }
    }

    public synchronized void Realse() {
        Stop();
        view = null;
    }

    public int PlayCoreGetCameraPlayerState() {
        return state;
    }

    public int GetPlayerState() {
        int now = state;
        return now == 2 ? 1 : now == 6 ? 6 : 0;
    }

    public int GetPlayFrameRate() {
        return state == 2 ? FRAME_RATES[Math.min(Math.max(streamType, 0), 2)] : 0;
    }

    /** Kbit/s of the shown frame at the frame rate. */
    public int GetFrameBitRate() {
        return frameBytes * 8 * GetPlayFrameRate() / 1000;
    }

    /** Ms played of the file or recording. */
    public synchronized int GetCurrentPlayTime_Int() {
        long now = played + (state == 2 ? SystemClock.uptimeMillis() - resumedAt : 0);
        return (int) (length > 0 ? Math.min(now, length) : now);
    }

    /** Moves to sec seconds from the start; the direction (1 forward, 0 back) does not change where. */
    public synchronized void SeekFilePos(int sec, int direction) {
        played = Math.max(0, length > 0 ? Math.min(sec * 1000L, length) : sec * 1000L);
        resumedAt = SystemClock.uptimeMillis();
        showFrame();
    }

    /** The length of an MP4 file from its movie header; null when it has none. */
    public TMp4FileInfo GetMp4FileInfo(String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            long pos = 0;
            long end = file.length();
            byte[] type = new byte[4];
            while (pos + 8 <= end) {
                file.seek(pos);
                long size = file.readInt() & 0xffffffffL;
                file.readFully(type);
                String box = new String(type, "US-ASCII");
                if (box.equals("moov")) {
                    end = pos + size;
                    pos += 8;
                } else if (box.equals("mvhd")) {
                    int version = file.read();
                    file.skipBytes(version == 1 ? 19 : 11);
                    long scale = file.readInt() & 0xffffffffL;
                    long duration = version == 1 ? file.readLong() : file.readInt() & 0xffffffffL;
                    TMp4FileInfo info = new TMp4FileInfo();
                    info.totaltime = (int) (duration * 1000 / scale);
                    return info;
                } else if (size < 8) {
                    return null;
                } else {
                    pos += size;
                }
            }
        } catch (IOException e) {
            LogOut.log("no mp4 info: " + e);
        }
        return null;
    }

    /** Writes the current frame as yyyyMMddHHmmssSSS.jpeg into the album path. */
    public void SetSnapPicture(boolean snap) {
        Bitmap frame;
        synchronized (this) {
            if (!snap || albumPath == null || (state != 2 && state != 6)) {
                return;
            }
            frame = drawFrame();
        }
        File file = new File(albumPath, stamp(System.currentTimeMillis()) + ".jpeg");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            LogOut.log("snapshot failed: " + e);
        }
    }

    public boolean GetIsSnapVideo() {
        return snapVideo;
    }

    /** Recording runs from true to false (or Stop) and is then written as MP4 files into the video path. */
    public synchronized void SetSnapVideo(boolean on) {
        if (on && !snapVideo && videoPath != null) {
            snapStart = System.currentTimeMillis();
            snapVideo = true;
        } else if (!on) {
            endSnapVideo();
        }
    }

    /** With split set, a recording is written in files of at most sec seconds. */
    public void SetVideorecordtime(int sec, boolean split) {
        segmentSeconds = split ? sec : 0;
    }

    private void endSnapVideo() {
        if (!snapVideo) {
            return;
        }
        snapVideo = false;
        long end = System.currentTimeMillis();
        long segment = segmentSeconds > 0 ? segmentSeconds * 1000L : Long.MAX_VALUE;
        long from = snapStart;
        do {
            long to = end - from > segment ? from + segment : end;
            try {
                writeMp4(new File(videoPath, stamp(from) + ".mp4"), to - from);
            } catch (IOException e) {
                LogOut.log("recording not written: " + e);
            }
            from = to;
        } while (from < end);
    }

    /** An MP4 of a file type box and a movie header (time scale 1000) giving its length. */
    private static void writeMp4(File file, long millis) throws IOException {
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(24);
            out.writeBytes("ftypisom");
            out.writeInt(0x200);
            out.writeBytes("isommp41");
            out.writeInt(116);
            out.writeBytes("moov");
            out.writeInt(108);
            out.writeBytes("mvhd");
            out.writeInt(0);
            int created = (int) (System.currentTimeMillis() / 1000 + 2082844800L);
            out.writeInt(created);
            out.writeInt(created);
            out.writeInt(1000);
            out.writeInt((int) millis);
            out.writeInt(0x00010000);
            out.writeShort(0x0100);
            out.write(new byte[10]);
            for (int value : new int[]{0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000}) {
                out.writeInt(value);
            }
            out.write(new byte[24]);
            out.writeInt(1);
        }
    }

    /** The stand-in's recordings carry no sound, so opening or closing the recorder's audio stream changes nothing. */
    public void PlayCtrlMediaStream(int open, int stream) {
    }

    public boolean GetIsVoicePause() {
        return voicePause;
    }

    public void OpenAudio() {
        voicePause = false;
    }

    public void CloseAudio() {
        voicePause = true;
    }

    public boolean GetIsPPT() {
        return talking;
    }

    /** Half duplex: talking pauses listening. */
    public void SetPPtMode(boolean halfDuplex) {
        this.halfDuplex = halfDuplex;
    }

    public synchronized void StartPPTAudio() {
        talking = state == 2;
        if (talking && halfDuplex) {
            voicePause = true;
        }
    }

    public void StopPPTAudio() {
        talking = false;
    }

    /** The playing channel and its stream; null when no channel plays. */
    public synchronized TDevNodeInfor CameraQueryChInfo() {
        if (localFile || link == null || (state != 2 && state != 6)) {
            return null;
        }
        TDevNodeInfor info = new TDevNodeInfor();
        info.iChNo = link.channel;
        info.streamtype = streamType;
        return info;
    }

    /** Switches the playing channel to stream 0, 1 or 2: 0 done, -1 refused (another channel, nothing playing). */
    public synchronized int CameraSwitchChannel(int channel, int streamType) {
        if (CameraQueryChInfo() == null || channel != link.channel || streamType < 0 || streamType > 2) {
            return -1;
        }
        this.streamType = streamType;
        showFrame();
        return 0;
    }

    /** Starts a move (codes of PTZ_MOVES) at a speed, or ends it with 0. */
    public synchronized void SetPtz(int command, int speed) {
        endPtzMove();
        for (int[] move : PTZ_MOVES) {
            if (move[0] == command) {
                ptzMove = move;
                ptzSpeed = speed;
                ptzSince = SystemClock.uptimeMillis();
            }
        }
    }

    /** Moves pan and tilt by a drag. */
    public synchronized void SetPtzEx(int dx, int dy) {
        ptz[0] += dx;
        ptz[1] += dy;
        showFrame();
    }

    /** Preset commands: 39 saves the position as the preset, 8 goes to it, 9 clears it. */
    public synchronized void SetPtzPreset(int command, int preset) {
        if (command == 39) {
            presets.put(preset, ptz.clone());
        } else if (command == 9) {
            presets.remove(preset);
        } else if (command == 8 && presets.containsKey(preset)) {
            System.arraycopy(presets.get(preset), 0, ptz, 0, ptz.length);
            showFrame();
        }
    }

    private void endPtzMove() {
        if (ptzMove == null) {
            return;
        }
        long steps = ptzSpeed * (SystemClock.uptimeMillis() - ptzSince) / 100;
        for (int i = 0; i < ptz.length; i++) {
            ptz[i] += (int) (ptzMove[i + 1] * steps);
        }
        ptzMove = null;
        showFrame();
    }

    /** A custom command to the playing device (see DeviceTable.Device.custom); null when none plays. */
    public synchronized byte[] CallCustomFunc(int command, byte[] data) {
        return localFile || link == null || (state != 2 && state != 6) ? null : link.device.custom(command, data);
    }

    /** Draws the frame and shows it in the view, while something plays. */
    private void showFrame() {
        if (state != 2 && state != 6) {
            return;
        }
        final Bitmap frame = drawFrame();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        frameBytes = jpeg.size();
        final ImageView target = view;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    target.setImageBitmap(frame);
                }
            });
        }
    }

    /** A plain frame: what plays, its time and the PTZ position, on a colour of its own. */
    private Bitmap drawFrame() {
        int width = streamType == 0 ? 640 : 352;
        int height = width * 9 / 16;
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(0xff000000 | (DeviceNo.hashCode() & 0x7f7f7f));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xffffffff);
        paint.setTextSize(height / 12f);
        String title = localFile ? new File(DeviceNo).getName()
                : link.device.id + "  CH" + (link.channel + 1) + "  stream " + streamType;
        long time = recording == null ? System.currentTimeMillis() : recording.start.toMillis() + GetCurrentPlayTime_Int();
        String[] lines = {title,
                localFile ? GetCurrentPlayTime_Int() / 1000 + " s" : new Date(time).toString(),
                "pan " + ptz[0] + "  tilt " + ptz[1] + "  zoom " + ptz[2] + "  focus " + ptz[3] + "  iris " + ptz[4]};
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], height / 12f, height / 12f * (2 + 1.5f * i), paint);
        }
        return frame;
    }

    private static String stamp(long millis) {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date(millis));
    }
}
