/*
 * Plays one stream URL from the launching intent in a full-screen media3 ExoPlayer, with a badge
 * that sums up the current video resolution and codec and the audio codec and channels. Remote key
 * presses in onKeyDown drive seeking, play/pause and a track picker dialog, while player listener
 * callbacks refresh the badge and close the screen. Playback end, playback error, back press and a
 * finishing stop all route into finishWithResult, which resultSent limits to one run; it returns
 * position and duration in milliseconds plus a failed flag. The started and errored flags, shared
 * between the listener and finishWithResult, decide whether the run counts as a failure.
 */
package wiki.sandy.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;

/**
 * Native ExoPlayer screen: quality/audio badge, audio/subtitle picker on
 * DPAD_UP, centre to play/pause, 10s seeking, auto-hiding transport. Returns
 * position, duration and failure state to the caller.
 */
public class PlayerActivity extends Activity {

    /**
     * Also given to the player as its seek back and forward increments, so key seeks and the
     * controller's seek buttons move by the same amount.
     */
    private static final long SEEK_MS = 10000L;   // FF/REW step + default

    private ExoPlayer player;
    private PlayerView playerView;
    private TextView infoBadge;   // quality/audio badge, top-right
    /**
     * Resume offset in milliseconds from the caller's "startMs" extra; 0 or less means play from
     * the beginning.
     */
    private long startMs;
    /**
     * Set by onPlayerError; together with started and the final position it decides the "failed"
     * extra.
     */
    private boolean errored = false;
    /**
     * Set on every transition to STATE_READY, so it means the stream became playable at least
     * once.
     */
    private boolean started = false;

    /**
     * Main-looper handler used only to schedule and cancel the badge auto-hide.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks can cancel a pending hide when the badge is shown
     * again.
     */
    private final Runnable hideBadge = new Runnable() {
        @Override public void run() { if (infoBadge != null) infoBadge.setVisibility(View.GONE); }
    };
    /**
     * finishWithResult can be reached from playback end, an error, back and onStop; this flag
     * stops a second call from overwriting the result and calling finish again.
     */
    private boolean resultSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String url = getIntent().getStringExtra("url");
        startMs = getIntent().getLongExtra("startMs", 0L);

        // Programmatic black surface + PlayerView + an overlaid quality badge.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        playerView = new PlayerView(this);
        playerView.setKeepScreenOn(true);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        // Controls hide after 3.5 s of inactivity, and a touch does not dismiss them.
        playerView.setControllerShowTimeoutMs(3500);
        playerView.setControllerHideOnTouch(false);
        playerView.setUseController(true);
        root.addView(playerView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Quality/audio badge — dark rounded pill, top-right, auto-hides.
        infoBadge = new TextView(this);
        infoBadge.setTextColor(Color.WHITE);
        infoBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        infoBadge.setLetterSpacing(0.03f);
        android.graphics.drawable.GradientDrawable pill = new android.graphics.drawable.GradientDrawable();
        pill.setColor(0xB3000000);            // ~70% black
        // Radius and padding go through dp so the pill keeps its size across screen densities.
        pill.setCornerRadius(dp(8));
        infoBadge.setBackground(pill);
        infoBadge.setPadding(dp(14), dp(8), dp(14), dp(8));
        infoBadge.setVisibility(View.GONE);   // shown only when we have info
        FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        badgeLp.gravity = Gravity.TOP | Gravity.END;
        badgeLp.topMargin = dp(22);
        badgeLp.rightMargin = dp(22);
        root.addView(infoBadge, badgeLp);

        setContentView(root);

        // Streaming buffer: modest forward buffer, 30s back-buffer, time over
        // size thresholds.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("SandyStreamsTV/1.7 (ExoPlayer)")
                .setConnectTimeoutMs(30000).setReadTimeoutMs(30000)
                .setAllowCrossProtocolRedirects(true);

        // Arguments are min buffer 25 s, max buffer 60 s, 1.5 s buffered before first playback and
        // 4 s before resuming after a rebuffer.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(25000, 60000, 1500, 4000)  // modest forward buffer
                .setBackBuffer(30000, true)                      // 30s back cached → quick rewind
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();

        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(httpFactory))
                .setLoadControl(loadControl)
                .setSeekBackIncrementMs(SEEK_MS)
                .setSeekForwardIncrementMs(SEEK_MS)
                .build();
        // Makes the player pause itself when audio output becomes noisy, such as headphones being
        // unplugged.
        player.setHandleAudioBecomingNoisy(true);
        playerView.setPlayer(player);

        // With no URL nothing is prepared and the player stays idle until the user leaves.
        if (url != null) {
            player.setMediaItem(MediaItem.fromUri(url));
            player.prepare();
            // The seek is issued before playWhenReady so playback begins at the resume point;
            // startMs 90000 starts at 1:30.
            if (startMs > 0) player.seekTo(startMs);
            player.setPlayWhenReady(true);
        }

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    started = true;
                    showQualityBadge();
                }
                // A stream that plays to the end closes the screen at once, reporting its final
                // position.
                if (state == Player.STATE_ENDED) finishWithResult();
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Errors are not retried; the screen closes right away with errored set.
                errored = true;
                finishWithResult();
            }

            @Override
            public void onVideoSizeChanged(androidx.media3.common.VideoSize videoSize) {
                // Re-shows the badge when the video size changes, such as an adaptive switch to
                // another resolution.
                showQualityBadge();
            }
        });

        immersive();
        playerView.requestFocus();
    }

    /**
     * Converts dp to pixels with the screen density, rounded; at density 2.0, dp(22) gives 44 px.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /** Build the "4K  ·  Dolby Vision  ·  Dolby TrueHD 7.1" style string. */
    private void showQualityBadge() {
        // Example: height 2160, codecs "hvc1…", audio eac3 with 6 channels gives "4K · HEVC ·
        // Dolby Digital+ 5.1" with spaced dots; any height of 1600 or more shows as "4K", and 1080
        // shows as "1080p".
        if (player == null || infoBadge == null) return;
        Format v = player.getVideoFormat();
        Format a = player.getAudioFormat();
        StringBuilder sb = new StringBuilder();

        if (v != null && v.height > 0) {
            String res = (v.height >= 1600) ? "4K" : (v.height + "p");
            sb.append(res);
            String vc = codecShort(v.sampleMimeType, v.codecs);
            if (vc != null) sb.append("   ·   ").append(vc);
        }
        if (a != null) {
            String ac = audioShort(a.sampleMimeType, a.channelCount);
            if (ac != null) sb.append("   ·   ").append(ac);
        }
        // When neither format yields anything, the badge keeps its current text and visibility.
        if (sb.length() == 0) return;

        infoBadge.setText(sb.toString());
        infoBadge.setVisibility(View.VISIBLE);
        // Auto-hide after a few seconds.
        ui.removeCallbacks(hideBadge);
        // Removing the pending hide first restarts the 6 s timer, so every refresh gets the full
        // display time.
        ui.postDelayed(hideBadge, 6000);
    }

    /**
     * Matches lowercased MIME type and codecs string in order, and the first match wins; null
     * means an unrecognised codec, so the badge leaves the codec part out.
     */
    private String codecShort(String mime, String codecs) {
        String m = (mime == null ? "" : mime).toLowerCase();
        String c = (codecs == null ? "" : codecs).toLowerCase();
        if (m.contains("dolby-vision") || c.startsWith("dvh") || c.startsWith("dva")) return "Dolby Vision";
        if (m.contains("hevc") || m.contains("h265") || c.startsWith("hvc") || c.startsWith("hev")) return "HEVC";
        if (m.contains("av01") || m.contains("av1")) return "AV1";
        if (m.contains("avc") || m.contains("h264") || c.startsWith("avc")) return "H.264";
        if (m.contains("vp9")) return "VP9";
        return null;
    }

    private String audioShort(String mime, int channels) {
        String m = (mime == null ? "" : mime).toLowerCase();
        String name;
        // "eac3" is tested before "ac3" because "eac3" also contains "ac3" and would otherwise be
        // labelled Dolby Digital.
        if (m.contains("truehd")) name = "Dolby TrueHD";
        else if (m.contains("eac3") || m.contains("e-ac3")) name = "Dolby Digital+";
        else if (m.contains("ac3")) name = "Dolby Digital";
        else if (m.contains("dts")) name = "DTS";
        else if (m.contains("aac") || m.contains("mp4a")) name = "AAC";
        else if (m.contains("opus")) name = "Opus";
        else if (m.contains("vorbis")) name = "Vorbis";
        else if (m.contains("mp3")) name = "MP3";
        else return null;

        // 8 or more channels give 7.1, 6 or 7 give 5.1, exactly 2 gives 2.0; other counts,
        // including an unset count, get no suffix.
        if (channels >= 8) name += " 7.1";
        else if (channels >= 6) name += " 5.1";
        else if (channels == 2) name += " 2.0";
        return name;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // player is null after onDestroy, so keys fall back to default handling.
        if (player == null) return super.onKeyDown(keyCode, event);

        // While the controls are fully shown, the arrow and centre keys are not taken for seeking,
        // the picker or play/pause, and go to default handling instead.
        boolean controllerShown = playerView != null && playerView.isControllerFullyVisible();

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (controllerShown) return super.onKeyDown(keyCode, event);
                seekBy(-SEEK_MS); showControls(); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (controllerShown) return super.onKeyDown(keyCode, event);
                seekBy(SEEK_MS); showControls(); return true;
            case KeyEvent.KEYCODE_DPAD_UP:                  // audio/subtitle picker
                if (controllerShown) return super.onKeyDown(keyCode, event);
                showTracksMenu(); return true;
            // DOWN only reveals the controls, so it always gives a way into the controller.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                showControls(); return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:              // centre = play/pause
            case KeyEvent.KEYCODE_ENTER:
                if (controllerShown) return super.onKeyDown(keyCode, event);
                togglePlay(); showControls(); return true;
            case KeyEvent.KEYCODE_SPACE:
            // Space and the media play/pause key toggle even while the controls are visible.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                togglePlay(); showControls(); return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                seekBy(SEEK_MS); showControls(); return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                seekBy(-SEEK_MS); showControls(); return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                player.play(); showControls(); return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                player.pause(); showControls(); return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /** Audio/subtitle picker — device-default themed, remote operable. */
    private void showTracksMenu() {
        if (player == null) return;
        // Labels and actions are filled as parallel lists, so the dialog's chosen index picks the
        // matching action.
        Tracks tracks = player.getCurrentTracks();

        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();

        // Audio tracks
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
            for (int i = 0; i < group.length; i++) {
                // Only supported tracks are listed, and a check mark flags the one currently
                // selected.
                if (!group.isTrackSupported(i)) continue;
                Format f = group.getTrackFormat(i);
                String lang = langName(f.language);
                String codec = audioShort(f.sampleMimeType, f.channelCount);
                String label = "🔊  " + lang + (codec != null ? "  ·  " + codec : "")
                        + (group.isTrackSelected(i) ? "   ✓" : "");
                labels.add(label);
                final int idx = i;
                actions.add(() -> {
                    // Re-enables the audio type in case it was disabled, then pins the chosen
                    // track of this group through an override.
                    player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                            .buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                            .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), idx))
                            .build());
                });
            }
        }
        boolean hasSubs = false;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_TEXT) continue;
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) continue;
                hasSubs = true;
                Format f = group.getTrackFormat(i);
                String lang = langName(f.language);
                labels.add("💬  Subtitles: " + lang + (group.isTrackSelected(i) ? "   ✓" : ""));
                final int idx = i;
                actions.add(() -> {
                    // Re-enabling the text type undoes an earlier "Subtitles off" before the
                    // chosen subtitle track is applied.
                    player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                            .buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                            .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), idx))
                            .build());
                });
            }
        }
        // "Subtitles off" is offered only when at least one supported text track exists.
        if (hasSubs) {
            labels.add("🚫  Subtitles off");
            actions.add(() -> player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                    .buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()));
        }

        // Empty only when there is no supported audio track and no supported text track.
        if (labels.isEmpty()) {
            Toast.makeText(this, "This stream has only one audio track and no subtitles", Toast.LENGTH_SHORT).show();
            return;
        }

        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Audio & Subtitles")
                .setItems(labels.toArray(new String[0]), (d, which) -> {
                    // Any exception from applying the selection is swallowed, and the dialog
                    // simply closes.
                    try { actions.get(which).run(); } catch (Exception ignored) {}
                })
                .show();
    }

    /**
     * Turns an ISO language code into its name in the device language with the first letter
     * capitalised, such as "en" to "English"; a null or empty code gives "Default", and a failed
     * lookup gives the raw code.
     */
    private String langName(String code) {
        if (code == null || code.isEmpty()) return "Default";
        try {
            String n = new java.util.Locale(code).getDisplayLanguage();
            return (n != null && !n.isEmpty()) ? n.substring(0, 1).toUpperCase() + n.substring(1) : code;
        } catch (Exception e) { return code; }
    }

    private void togglePlay() {
        if (player.isPlaying()) player.pause();
        else {
            // At the end of the stream, play alone would not restart it, so it first rewinds to 0.
            if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0);
            player.play();
        }
    }

    /**
     * Clamps the target to between 0 and 500 ms before the end; with a 60000 ms duration, 55000 +
     * 10000 becomes 59500, and 4000 − 10000 becomes 0; an unknown (non-positive) duration skips
     * the upper clamp.
     */
    private void seekBy(long deltaMs) {
        long dur = player.getDuration();
        long pos = player.getCurrentPosition() + deltaMs;
        if (pos < 0) pos = 0;
        if (dur > 0 && pos > dur - 500) pos = Math.max(0, dur - 500);
        player.seekTo(pos);
    }

    private void showControls() {
        if (playerView != null) playerView.showController();
    }

    private void immersive() {
        playerView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * failed is true only for an error before the stream ever became ready and within the first 3
     * s; an error after playback started reports false, so the caller can tell start failures from
     * later ones.
     */
    private void finishWithResult() {
        if (resultSent) return;
        resultSent = true;
        Intent data = new Intent();
        long pos = 0, dur = 0;
        // If the player is already released, position and duration are left out, and the caller
        // reads its own defaults.
        if (player != null) {
            pos = Math.max(0, player.getCurrentPosition());
            // Unknown duration is a negative constant, clamped here to 0.
            dur = Math.max(0, player.getDuration());
            data.putExtra("position", pos);
            data.putExtra("duration", dur);
        }
        boolean failed = errored && !started && pos < 3000;
        data.putExtra("failed", failed);
        // Always RESULT_OK; failure travels only in the "failed" extra.
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses when the screen loses the foreground, so audio does not keep playing behind other
        // apps.
        if (player != null) player.pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Covers finishing that bypassed the other paths; if a result was already sent, the call
        // does nothing.
        if (isFinishing() && player != null) finishWithResult();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending badge hide and releases the player; nulling it lets the null checks
        // elsewhere skip work after destruction.
        ui.removeCallbacks(hideBadge);
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
