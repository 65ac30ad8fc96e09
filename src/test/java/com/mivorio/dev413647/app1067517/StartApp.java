package com.mivorio.dev413647.app1067517;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start example (README): starts each launcher entry of the manifest as a launcher would, under Robolectric
 * as the host, prints what its first screen shows and saves a PNG of it in target/start/. The remote tracks point
 * at the server stand-in in stubs/, which the README's start command runs beside it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // The device's part: the host decodes no media, so each data source gets a length here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        bindable(AudioService.class, "com.mivorio.dev413647.app1067517.audio.action.START");
        bindable(AudioCacheService.class, "com.mivorio.dev413647.app1067517.AudioCache.action.START");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        File out = new File("target/start");
        out.mkdirs();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, new Intent(launcher).setClassName(app, screen.getName()))
                    .setup().get();
            // The host's part: the system runs the services that the screen starts, and the screen waits
            // for the playlist that its manager expands from the stand-in server's feed.
            for (int i = 0; i < 50; i++) {
                Intent started;
                while ((started = shadowOf(app).getNextStartedService()) != null) {
                    Class<? extends Service> type = Class.forName(started.getComponent().getClassName())
                            .asSubclass(Service.class);
                    Robolectric.buildService(type, started).create().startCommand(0, 1);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
            System.out.println("== " + activity.getTitle());
            List<String> texts = new ArrayList<>();
            collectRows(activity.findViewById(R.id.recycler), texts);
            for (String row : texts) {
                System.out.println("   " + row);
            }
            View decor = activity.getWindow().getDecorView();
            decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 720, 1280);
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream png = new FileOutputStream(new File(out, screen.getSimpleName() + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
        }
    }

    /** The host's part for a bound service: creates it and hands its binder to the screens that bind it. */
    private void bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        IBinder binder = Robolectric.buildService(type, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
    }

    /** One line per row: the texts of its TextViews joined with " | ". */
    private static void collectRows(View list, List<String> rows) {
        if (!(list instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            collectTexts(group.getChildAt(i), row);
            rows.add(row.toString());
        }
    }

    private static void collectTexts(View view, StringBuilder row) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                row.append(row.length() > 0 ? " | " : "").append(text);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), row);
            }
        }
    }
}
