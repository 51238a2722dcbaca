package com.welvivia.aroundme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Starts the app on the host (README, "Start the app"), not a test of the normal run: the REST
 * replacement on localhost with ApiClient pointed at it, around_info as the server holds it, then the
 * launcher. Activities that a screen starts are opened in turn, as the system would; the last one's
 * visible texts are printed and, where native graphics load, its screen is written to target/start-screen.png.
 */
@RunWith(StartApp.Runner.class)
public class StartApp {

    /**
     * Robolectric's native graphics ship (in android-all 35) for x86-64 and for aarch64 Linux and Macs:
     * elsewhere the start runs with legacy graphics. -Drobolectric.graphicsMode=LEGACY or NATIVE chooses by hand.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass, defaultInjector().bind(Properties.class, graphics()).build());
        }

        static Properties graphics() {
            Properties properties = new Properties();
            properties.putAll(System.getProperties());
            String arch = System.getProperty("os.arch");
            boolean shipped = arch.equals("amd64") || arch.equals("x86_64") || arch.equals("aarch64") && !System.getProperty("os.name").startsWith("Windows");
            properties.putIfAbsent("robolectric.graphicsMode", shipped ? "NATIVE" : "LEGACY");
            return properties;
        }
    }

    @Test
    public void start() throws Exception {
        String url = AppTestSupport.startRestServer();
        AppTestSupport.seedAroundInfo();
        System.out.println("REST replacement at " + url);

        Activity activity = Robolectric.buildActivity(TabbedActivity.class).setup().get();
        AppTestSupport.idleUntil(() -> false, 500);
        Intent next;
        while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            AppTestSupport.idleUntil(() -> false, 500);
        }

        System.out.println("Screen: " + activity.getClass().getSimpleName());
        View decor = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(decor, texts);
        for (String text : texts) System.out.println("  " + text);

        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            System.out.println("No screenshot: native graphics are not loaded here");
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }
}
