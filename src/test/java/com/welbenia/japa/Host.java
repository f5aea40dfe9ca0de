package com.welbenia.japa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.os.*;
import android.view.*;
import android.widget.*;

import androidx.fragment.app.*;

import apistub.ApiServer;

import com.qmuiteam.qmui.qqface.*;
import com.welbenia.japa.act.TranslateFragment;
import com.welbenia.japa.main.MainActivity;
import com.welbenia.japa.main.VoiceFragment2;

import java.time.*;
import java.util.*;
import java.util.function.*;

import org.robolectric.*;
import org.robolectric.shadows.*;

/** The host's part, shared by the start command and the tests. */
public final class Host {
    public static ApiServer server;

    /** Starts the API stand-in, points the app at it, sets the device clock to now and launches the app. */
    public static MainActivity launch() {
        if (server == null) server = new ApiServer();
        System.setProperty("rxhttp.baseUrl", server.getBaseUrl());
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // An error that reaches the main thread unhandled stops the app, as on a device.
        Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> { throw new AssertionError(error); });
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TranslateFragment text = fragment(activity, TranslateFragment.class);
        VoiceFragment2 voice = fragment(activity, VoiceFragment2.class);
        server.getKeys().put(text.getAPP_ID(), text.getSECURITY_KEY());
        server.getVoiceKeys().put(voice.getAppId(), voice.getSecretKey());
        return activity;
    }

    public static <T extends Fragment> T fragment(MainActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type + " not added");
    }

    /** Runs the main looper until done holds, for up to ten seconds. */
    public static void await(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** Clicks the nearest clickable view that holds the given text. */
    public static void clickText(View root, String text) {
        View view = find(root, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : String.join("", texts(toast.getView()));
    }

    /** The texts that a view tree shows. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof QMUIQQFaceView) texts.add(String.valueOf(((QMUIQQFaceView) view).getText()));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
