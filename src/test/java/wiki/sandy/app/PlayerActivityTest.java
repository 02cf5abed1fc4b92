package wiki.sandy.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private HttpServer server;
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;
    private PlayerView view;
    private Player player;

    @Before
    public void serve() throws Exception {
        server = Portal.serve();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        activity = controller.get();
        view = (PlayerView) ((ViewGroup) Portal.contentView(activity)).getChildAt(0);
        player = view.getPlayer();
    }

    private void startSample(int resumeSec) throws Exception {
        start(Portal.playIntent(Portal.base(server) + "sample.mp4", resumeSec));
        Portal.loopUntil(() -> player.getPlaybackState() == Player.STATE_READY, 5000);
    }

    private boolean key(int keyCode) {
        return activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private Intent result() {
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void playsFromResumePointToEndAndReturnsResult() throws Exception {
        startSample(1);
        assertTrue(player.getCurrentPosition() >= 1000);
        Portal.loopUntil(activity::isFinishing, 5000);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1500, result().getLongExtra("position", -1), 100);
        assertEquals(1500, result().getLongExtra("duration", -1), 100);
        assertFalse(result().getBooleanExtra("failed", true));
    }

    @Test
    public void failedStreamAndBackReturnOneResult() throws Exception {
        start(Portal.playIntent(Portal.base(server) + "missing.mp4", 0));
        Portal.loopUntil(activity::isFinishing, 5000);
        assertTrue(result().getBooleanExtra("failed", false));

        startSample(0);
        Portal.loopUntil(() -> player.getCurrentPosition() > 0, 5000);
        long reached = player.getCurrentPosition();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        Intent first = result();
        assertEquals(reached, first.getLongExtra("position", -1));
        assertFalse(first.getBooleanExtra("failed", true));
        controller.pause().stop().destroy();
        assertSame(first, result());
    }

    @Test
    public void badgeShowsQualityThenHides() throws Exception {
        Portal.registerDecoders();
        startSample(0);
        TextView badge = (TextView) ((ViewGroup) view.getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("120p   ·   H.264   ·   AAC 2.0", badge.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void remoteKeysSeekClampedAndToggle() throws Exception {
        startSample(0);
        view.hideController();
        assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(1000, player.getCurrentPosition());   // 500 ms short of the end
        assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(0, player.getCurrentPosition());
        Portal.loopUntil(view::isControllerFullyVisible, 2000);
        assertFalse(key(KeyEvent.KEYCODE_DPAD_RIGHT));     // goes to the controller's buttons
        assertTrue(player.getCurrentPosition() < 1000);

        Portal.loopUntil(player::isPlaying, 2000);
        view.hideController();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(player.getPlayWhenReady());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(player.getPlayWhenReady());
    }

    @Test
    public void upOpensTrackPickerOrToast() throws Exception {
        Portal.registerDecoders();
        startSample(0);
        view.hideController();
        key(KeyEvent.KEYCODE_DPAD_UP);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Audio & Subtitles", dialog.getTitle().toString());
        assertArrayEquals(new String[] {"🔊  English  ·  AAC 2.0   ✓", "💬  Subtitles: English", "🚫  Subtitles off"},
                Arrays.stream(dialog.getItems()).map(CharSequence::toString).toArray());
        dialog.clickOnItem(2);
        assertTrue(player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));

        start(new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class));
        view.hideController();
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("This stream has only one audio track and no subtitles", ShadowToast.getTextOfLatestToast());
    }
}
