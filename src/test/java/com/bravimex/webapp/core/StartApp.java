/*
 * Runs the app for a script and prints what it does, without asserting anything. run sets up the
 * host and starts the activity. For each script line it then calls step, lets background and
 * looper work settle, and calls report. step dispatches the line: it uses call to invoke interface
 * methods by reflection, and click, showingDialogs and find to act on open dialogs. report
 * compares the counters kept in the fields with the shadows' lists and queues, so each event is
 * printed once.
 */
package com.bravimex.webapp.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravimex.apps.library.AALSharedResHelper;
import com.bravimex.apps.library.LauncherShareServer;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: runs the app in its host (Robolectric) as the launcher starts it, or opened with a file
 * (-Dstart.file), then plays the page's part from a script (-Dstart.script), one line each:
 * Android.name(json args) | result REQUEST RESULTCODE [URI] | grant | click TEXT | type TEXT | key KEYCODE_X |
 * pause | resume | wait MS. After each line it prints what the app did. Before the app starts it does the
 * phone's part that Robolectric leaves to its user: sounds have media info, a gallery and a camera app are
 * installed, the launcher stand-in shares its printer and scanners on the LAN; the speech engine is ready.
 */
public class StartApp extends AppHarness {
    /**
     * How many page calls, toasts, dialogs, broadcasts and launcher print jobs report has already
     * printed; only entries past these indexes are new.
     */
    private int seenCalls, seenToasts, seenDialogs, seenBroadcasts, seenPrinted;
    private final LauncherShareServer launcher = new LauncherShareServer();
    /**
     * Every start-for-result seen so far; report drains the shadow's queue, so they are kept here
     * for later result lines.
     */
    private final List<ShadowActivity.IntentForResult> forResult = new ArrayList<>();

    @Test
    public void run() throws Exception {
        String file = System.getProperty("start.file", "");
        Intent intent = launcherIntent();
        // With start.file set, the app is opened as a VIEW of that file instead of from the
        // launcher.
        if (!file.isEmpty()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(new File(file)));
        // Every media source reports a 1000 ms duration and no prepare delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter pick = new IntentFilter(Intent.ACTION_PICK);
        pick.addDataScheme("content");
        install("com.example.Gallery", "Gallery", pick);
        install("com.example.Camera", "Camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        // Started before the activity, so it is already listening on the launcher port when the
        // app starts.
        launcher.start(AALSharedResHelper.LAUNCHER_PORT);
        start(intent);
        // The speech engine exists only once the activity has started, so it is made ready
        // afterwards.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        System.out.println("loaded: " + shadowOf(activity.getMainWebview()).getLastLoadedUrl());
        System.out.println("Android: " + android.getClass().getName());
        report();
        // start.script has no default and must name a readable file; blank lines are skipped and
        // the rest are trimmed.
        for (String line : Files.readAllLines(new File(System.getProperty("start.script")).toPath())) {
            if (line.trim().isEmpty()) continue;
            System.out.println("> " + line);
            try {
                step(line.trim());
                // Ten rounds of 30 ms real sleep and 50 ms of looper time (300 ms and 500 ms in
                // all) give background threads and posted tasks room to finish.
                for (int i = 0; i < 10; i++) { Thread.sleep(30); idle(50); }
            } catch (Exception e) {
                // Reflection wraps the interface method's own exception in
                // InvocationTargetException, so its cause is printed; a failing line is reported
                // and the script goes on.
                Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
                System.out.println("= " + t.getClass().getName() + ": " + t.getMessage());
            }
            report();
        }
        launcher.stop();
    }

    private void step(String line) throws Exception {
        // Splits off the command word with a limit of 2, so click and type text may contain
        // spaces.
        String[] w = line.split("\\s+", 2);
        // An interface call is tried first, e.g. Android.saveVar("level", "7"); gives the name
        // saveVar and the arguments ["level", "7"], since the argument text is wrapped in brackets
        // and parsed as a JSON array.
        Matcher m = Pattern.compile("Android\\.(\\w+)\\((.*)\\);?").matcher(line);
        if (m.matches()) {
            System.out.println("= " + call(m.group(1), new JSONArray("[" + m.group(2) + "]")));
        } else if (w[0].equals("result")) {
            String[] a = w[1].split("\\s+");
            ShadowActivity.IntentForResult last = null;
            // With several starts for the same request code, the latest wins.
            for (ShadowActivity.IntentForResult r : forResult) if (r.requestCode == Integer.parseInt(a[0])) last = r;
            if (last == null) { System.out.println("no activity waits for request " + a[0]); return; }
            // OK and CANCELED map to RESULT_OK (-1) and RESULT_CANCELED (0); any other word must
            // be a number.
            int code = a[1].equals("OK") ? Activity.RESULT_OK : a[1].equals("CANCELED") ? Activity.RESULT_CANCELED : Integer.parseInt(a[1]);
            // A third word becomes the data Uri of the result intent; without it the result
            // carries no intent.
            shadowOf(activity).receiveResult(last.intent, code, a.length > 2 ? new Intent().setData(Uri.parse(a[2])) : null);
        } else if (w[0].equals("grant")) {
            ShadowActivity.PermissionsRequest p = shadowOf(activity).getLastRequestedPermission();
            // Grants every permission of the last request and reports each one as granted.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(p.requestedPermissions);
            int[] granted = new int[p.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, granted);
        } else if (w[0].equals("click")) {
            // Dialogs are searched top first, and the first match wins.
            for (View dialog : showingDialogs()) if (click(dialog, w[1])) return;
            System.out.println("no such button or item: " + w[1]);
        } else if (w[0].equals("type")) {
            for (View dialog : showingDialogs()) {
                View field = find(dialog, v -> v instanceof EditText);
                // type with no text clears the field.
                if (field != null) { ((EditText) field).setText(w.length > 1 ? w[1] : ""); return; }
            }
            System.out.println("no text field");
        } else if (w[0].equals("key")) {
            // Takes a name such as KEYCODE_BACK and sends a down event, then an up event.
            int code = KeyEvent.keyCodeFromString(w[1]);
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        } else if (w[0].equals("pause")) {
            controller.pause();
        } else if (w[0].equals("resume")) {
            controller.resume();
        } else if (w[0].equals("wait")) {
            Thread.sleep(Long.parseLong(w[1]));
            // Sleeps in real time and advances the looper by the same number of milliseconds.
            idle(Long.parseLong(w[1]));
        } else {
            System.out.println("unknown line");
        }
    }

    private Object call(String name, JSONArray args) throws Exception {
        // Takes the first public method with the given name, argument count and
        // @JavascriptInterface; overloads with equal counts are met in getMethods order, which is
        // unspecified.
        for (Method method : WebAppInterface.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name) || types.length != args.length()
                    || !method.isAnnotationPresent(JavascriptInterface.class)) continue;
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // For object parameters, a JSON null passes null.
                Object v = args.isNull(i) ? null : args.get(i);
                if (types[i] == byte[].class) {
                    // byte[] parameters take a JSON array of ints, each narrowed to a byte, so 200
                    // becomes -56.
                    byte[] bytes = new byte[args.getJSONArray(i).length()];
                    for (int b = 0; b < bytes.length; b++) bytes[b] = (byte) args.getJSONArray(i).getInt(b);
                    v = bytes;
                } else if (types[i] == int.class) v = args.getInt(i);
                else if (types[i] == long.class) v = args.getLong(i);
                else if (types[i] == float.class) v = (float) args.getDouble(i);
                else if (types[i] == double.class) v = args.getDouble(i);
                else if (types[i] == boolean.class) v = args.getBoolean(i);
                else if (v != null) v = v.toString();
                values[i] = v;
            }
            // step prints the result; a void method gives null.
            return method.invoke(android, values);
        }
        return "no such call with " + args.length() + " arguments";
    }

    private static boolean click(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) {
            View item = view;
            // Climbs from the matching text to the nearest view with a click listener, stopping
            // below an AdapterView or at the root of the view tree.
            while (!item.hasOnClickListeners() && item.getParent() instanceof View && !(item.getParent() instanceof AdapterView)) {
                item = (View) item.getParent();
            }
            // A list row is clicked through the list, so its item-click listener gets the row's
            // position and id.
            if (item.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) item.getParent();
                int position = list.getPositionForView(item);
                return list.performItemClick(item, position, list.getItemIdAtPosition(position));
            }
            return item.performClick();
        }
        // Searches depth first in child order; the first view that takes the click ends the
        // search.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The views of the dialogs that show, the one on top first. */
    private static List<View> showingDialogs() {
        List<View> views = new ArrayList<>();
        // add(0) reverses the shown order, so the last dialog shown comes first.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) views.add(0, dialog.getWindow().getDecorView());
        return views;
    }

    /** The texts of the visible views; a toast's own view is never attached to a window. */
    private static String texts(View view) {
        // Hidden and gone views add nothing, and neither do their children.
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) {
            String t = ((TextView) view).getText().toString();
            // For example, a dialog titled Save with OK and Cancel buttons gives
            // "[Save][OK][Cancel]", in view-tree order.
            return t.isEmpty() ? "" : "[" + t + "]";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    private void report() {
        List<String> calls = calls();
        // Each loop starts at its seen index and advances it, so a list entry is printed only
        // once.
        for (; seenCalls < calls.size(); seenCalls++) System.out.println("page: " + calls.get(seenCalls));
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; seenToasts < toasts.size(); seenToasts++) {
            Toast t = toasts.get(seenToasts);
            // A toast with its own view is read from that view; otherwise the text of the latest
            // toast is printed.
            System.out.println("toast: " + (t.getView() != null ? texts(t.getView()) : ShadowToast.getTextOfLatestToast()));
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; seenDialogs < dialogs.size(); seenDialogs++) {
            System.out.println("dialog: " + texts(dialogs.get(seenDialogs).getWindow().getDecorView()));
        }
        Intent started;
        // Plain starts are drained from the application's queue until it is empty.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("activity: " + started.getAction() + " type=" + started.getType() + " data=" + started.getData()
                    + " component=" + started.getComponent());
        }
        ShadowActivity.IntentForResult r;
        while ((r = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            forResult.add(r);
            System.out.println("  for result, request " + r.requestCode + ": " + r.intent.getAction());
        }
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (; seenBroadcasts < broadcasts.size(); seenBroadcasts++) {
            System.out.println("broadcast: " + broadcasts.get(seenBroadcasts).getAction());
        }
        List<String> printed = launcher.getPrintedJobs();
        for (; seenPrinted < printed.size(); seenPrinted++) System.out.println("launcher printed: " + printed.get(seenPrinted));
    }
}
