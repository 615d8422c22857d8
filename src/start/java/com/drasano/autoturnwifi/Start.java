/*
 * Runs the app's main screen under Robolectric as a JUnit test, but can be launched as a plain
 * program through main. main runs the start test with JUnitCore, prints each failure's trace and
 * ends the process with 0 or 1. start first stores a registry site taken from a system property,
 * before MainActivity is built, so the value is already saved when the activity is created. It
 * then prints the visible texts depth-first through print and draws the page into a PNG under
 * target.
 */
package com.drasano.autoturnwifi;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric is the Android host here. Creates and resumes MainActivity, prints the
 * screen's texts in order and writes target/screen.png. -Dregistry.site points the app at a registry.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class Start {
    public static void main(String[] args) {
        // runClasses runs the test under the class's RobolectricTestRunner, which provides the
        // Android environment; main itself calls no Android API.
        org.junit.runner.Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // The exit status is 0 only when every test passed, so a calling script can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An absent property yields the empty default, and only a non-empty value is written, so
        // running without the property keeps whatever site was stored before.
        String site = System.getProperty("registry.site", "");
        if (!site.isEmpty()) RegistryStore.get(app).edit().putString(RegistryStore.KEY_SITE, site).apply();
        View screen = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.content);
        print(screen);
        // Takes the content frame's first child and then that child's first child; if either is
        // not a ViewGroup, the cast throws ClassCastException.
        View page = ((ViewGroup) ((ViewGroup) screen).getChildAt(0)).getChildAt(0);
        // The width is fixed to the screen's width, but the height is UNSPECIFIED, so a page
        // taller than the window measures to its full content and is drawn whole rather than
        // clipped.
        page.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Layout must come after measure and before draw; the page is placed at the origin at its
        // measured size.
        page.layout(0, 0, page.getMeasuredWidth(), page.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(page.getMeasuredWidth(), page.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        // A new bitmap is transparent, so it is filled with the paper colour to give the
        // background the page may not paint itself.
        bitmap.eraseColor(app.getColor(R.color.paper));
        page.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        // The target directory must already exist, because FileOutputStream does not create it;
        // try-with-resources closes the stream even when compress throws.
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // A view that is GONE or INVISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // EditText is tested before TextView because it is a subclass of TextView; a field prints
        // as "[text] (hint)" even when it is empty.
        if (view instanceof EditText) {
            System.out.println("[" + ((EditText) view).getText() + "] (" + ((EditText) view).getHint() + ")");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        // The traversal is pre-order, so a parent's text prints before its children's, in
        // child-index order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
