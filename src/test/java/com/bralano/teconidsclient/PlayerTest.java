package com.bralano.teconidsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.bralano.teconidsclient.activity.MainActivity;

import org.junit.Test;

public class PlayerTest extends DeviceTest {

    @Test
    public void launcherShowsHomeTextAndAsksForService() throws Exception {
        app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        run(2000, () -> wasStarted(WebSocketService.class));
        assertTrue(showing instanceof MainActivity);
        assertEquals(View.VISIBLE, showing.findViewById(R.id.home_text).getVisibility());
        assertTrue(wasStarted(WebSocketService.class));
    }
}
