package com.briritia.notifications.android.dpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.briritia.notifications.android.dpp.activity.MainActivity;
import com.briritia.notifications.android.dpp.generated.ConfigConstants;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): starts the notifier stand-in on 127.0.0.1, where the build points the app;
 * then Robolectric, as the device, creates UwnNotifierApplication and launches the launcher
 * activity, tells which screen shows and writes a picture of it to target/screen.png.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Host.stub();
        System.out.println("Notifier stand-in at " + ConfigConstants.WEB_SERVICE_URL_BASE);
        Activity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An activity the launched one starts (Settings, when signed out) shows on top of it.
        Intent next = shadowOf(shown).getNextStartedActivity();
        if (next != null) {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            shown = Robolectric.buildActivity(type, next).setup().get();
        }
        System.out.println("Showing " + shown.getClass().getSimpleName() + ": " + shown.getTitle());

        View screen = shown.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/screen.png");
    }
}
