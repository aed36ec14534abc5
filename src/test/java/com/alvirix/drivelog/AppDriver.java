/*
 * Drives the app's activities under Robolectric the way the platform would, so tests can type,
 * click and wait across screens. Each public action ends in pump, which idles the main looper,
 * pushes each newly started in-app activity onto the stack, records other intents in external, and
 * pops finished activities, repeating until nothing more happens. waitUntil and settle alternate
 * pump with elapse, which sleeps real time for background threads and advances the looper clock,
 * so replies and delayed messages arrive between checks. Every method shares the stack; top() is
 * its last entry, or null once it is empty.
 */
package com.alvirix.drivelog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alvirix.drivelog.utils.SharedPreference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as the Android host would under Robolectric: a back stack of activities, each
 * started when the app asks for it, paused and stopped under the next one, and finished ones
 * popped with their result handed to the one below. Intents for other apps are kept in external.
 */
public class AppDriver {

    /**
     * One stack slot: the activity's controller and the request code it was started with. A
     * negative code, such as the -1 that launch uses, means no result goes back to the activity
     * below.
     */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    /**
     * Started intents whose component is null or belongs to another package, such as choosers,
     * dial intents and permission requests, oldest first; tests read the last one and may reply
     * through answer.
     */
    public final List<ShadowActivity.IntentForResult> external = new ArrayList<>();
    public final Application app = RuntimeEnvironment.getApplication();

    /** Points the app at the API host, as the stored "app_mode" setting. */
    public AppDriver(String apiHost) {
        SharedPreference.storeString(app, apiHost, "app_mode", "app_mode");
    }

    public AppDriver launch(Class<? extends Activity> activity) {
        push(new Intent(app, activity), -1);
        return this;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs the main looper and follows the app's navigation until cond holds or timeoutMs ends. */
    public boolean waitUntil(BooleanSupplier cond, long timeoutMs) {
        // cond is checked after each pump and before the deadline test, so it is tried at least
        // once even with timeoutMs 0. Between tries 20 ms elapse, and a timeout returns false
        // rather than throwing.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            elapse(20);
        }
    }

    /** Waits until the given activity class is on top. */
    public <T extends Activity> T waitFor(Class<T> activity, long timeoutMs) {
        // The boolean is ignored and the top is checked again, so a timeout fails with the current
        // screen's texts in the message.
        waitUntil(() -> activity.isInstance(top()), timeoutMs);
        if (!activity.isInstance(top())) {
            throw new AssertionError("expected " + activity.getSimpleName() + " but screen is " + screen());
        }
        return activity.cast(top());
    }

    /** Runs the looper until nothing changed for quietMs. */
    public void settle(long quietMs) {
        // last resets whenever pump reports a change, so settle(300) with 20 ms steps returns
        // after roughly 15 quiet rounds following the last change.
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() - last < quietMs) {
            if (pump()) {
                last = System.currentTimeMillis();
            }
            elapse(20);
        }
    }

    /**
     * Returns whether any activity was pushed or popped. Each round idles the looper first, so
     * posted work that starts or finishes activities has run. A round with no new start and no
     * finished activity ends the loop, and at most 50 rounds run in one call.
     */
    private boolean pump() {
        boolean changed = false;
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
            if (next != null) {
                // Only an explicit intent for this app's package becomes a stack entry; everything
                // else is left for the test to inspect or answer.
                if (next.intent.getComponent() != null
                        && next.intent.getComponent().getPackageName().equals(app.getPackageName())) {
                    push(next.intent, next.requestCode);
                } else {
                    external.add(next);
                }
                changed = true;
            } else if (!popFinished()) {
                return changed;
            } else {
                changed = true;
            }
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent, int requestCode) {
        // With FLAG_ACTIVITY_CLEAR_TASK every existing entry is torn down before the new one is
        // built, so the new activity is alone on the stack.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                Entry e = stack.remove(stack.size() - 1);
                e.controller.pause().stop().destroy();
            }
        }
        Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // Pausing the activity below before setup and stopping it afterwards follows the platform
        // order: the old one pauses, the new one is created, started and resumed, then the old one
        // stops.
        if (below != null) {
            below.controller.pause();
        }
        try {
            // The component must be set: launch builds explicit intents, and pump pushes only
            // intents whose component is in this package.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stack.add(new Entry(Robolectric.buildActivity(cls, intent).setup(), requestCode));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // An activity below that finished during the new one's start is not stopped here;
        // popFinished tears it down on a later round.
        if (below != null && !below.controller.get().isFinishing()) {
            below.controller.stop();
        }
    }

    private boolean popFinished() {
        // Scans from the top and removes only the first finishing entry found, returning true so
        // pump looks again for the next. Only when the removed entry was on top is the new top
        // restarted, handed the result if the request code is non-negative, and then resumed, so
        // results arrive before onResume as on the platform.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            if (!e.controller.get().isFinishing()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            e.controller.pause().stop().destroy();
            if (wasTop && !stack.isEmpty()) {
                Entry now = stack.get(stack.size() - 1);
                now.controller.restart();
                if (e.requestCode >= 0) {
                    ShadowActivity finished = shadowOf(e.controller.get());
                    shadowOf(now.controller.get()).callOnActivityResult(e.requestCode,
                            finished.getResultCode(), finished.getResultIntent());
                }
                now.controller.resume();
            }
            return true;
        }
        return false;
    }

    /** Recreates the top activity, as a rotation does, and returns the new one. */
    public Activity recreate() {
        // The same stack entry keeps its controller, so top() afterwards returns the new activity
        // instance.
        stack.get(stack.size() - 1).controller.recreate();
        pump();
        return top();
    }

    /** Hands the top activity the result of an intent it sent to another app. */
    public void answer(ShadowActivity.IntentForResult request, int resultCode, Intent data) {
        // onActivityResult is called directly on the top activity with the request's code, because
        // nothing else delivers results for intents kept in external.
        shadowOf(top()).callOnActivityResult(request.requestCode, resultCode, data);
        pump();
    }

    public void back() {
        top().onBackPressed();
        pump();
    }

    public <T extends View> T view(int id) {
        T view = top().findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + app.getResources().getResourceEntryName(id) + " on " + screen());
        }
        return view;
    }

    public void type(int id, String text) {
        EditText editText = view(id);
        editText.setText(text);
        pump();
    }

    public void click(int id) {
        view(id).performClick();
        pump();
    }

    /** The top activity's name and the texts it shows, one per line. */
    public String screen() {
        StringBuilder out = new StringBuilder(top() == null ? "(no activity)" : top().getClass().getSimpleName());
        if (top() != null) {
            texts(top().getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0 && view instanceof EditText) {
                text = ((EditText) view).getHint();
            }
            if (text != null && text.toString().trim().length() > 0) {
                out.append('\n').append(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    /** Lets ms pass for the app's threads and for the main looper's clock (timers, animations). */
    private static void elapse(long ms) {
        try {
            // The real sleep gives the app's worker threads time. idleFor then runs the looper
            // messages that fall due within the same span of its clock. An interrupt is flagged
            // again, not thrown.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
