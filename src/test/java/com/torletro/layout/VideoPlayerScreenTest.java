package com.torletro.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Screen;
import com.torletro.powerdvd.PMA140804_01.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Job 24 as drawn: the gesture tutorial of a first play. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Screen.PHONE)
public class VideoPlayerScreenTest {

    /** The view's place on the screen. */
    private static Rect place(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    @Test
    public void theFirstPlaysGestureTutorialReadsClearOfTheFileName() throws Exception {
        VideoPlayerController activity = VideoPlayerControlsTest.playing("tutorial.wmv", 600000);
        View tutorial = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "gestureTutorial"), "view");
        TextView text = (TextView) ((ViewGroup) tutorial).getChildAt(0);
        assertEquals("Swipe to seek or change volume", text.getText().toString());
        Screen.assertReadable(text);

        TextView name = activity.findViewById(R.id.layerFileName);
        Screen.assertSeen(name);
        assertTrue(name.getText().toString(), name.getText().toString().contains("tutorial"));
        assertFalse(place(text) + " over " + place(name), Rect.intersects(place(text), place(name)));
    }
}
