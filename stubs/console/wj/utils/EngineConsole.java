/*
 * Stand-in for the game engine: a console that starts the app (its Application and Activity) under
 * Robolectric and sends the engine's messages to the modules, one a line from standard input:
 *   <id> <params>      to ModuleProvider.onReceiveCppMessage
 *   ? <id> <params>    to ModuleProvider.onReceiveCppMessageAndReturn, printing the reply
 *   pause | resume | language <lang-rREGION> (a new activity, as Android makes after this change) |
 *   back (the back key, to the dialog on top if any) | wait <ms> | shot <file.png> | quit
 * After each line it runs the main looper until background work settles, then prints the app's
 * log lines, the messages sent to the engine (WJUtils) and the dialogs and toasts that appeared.
 * It is not a test: its main hands this class to JUnitCore, so that Robolectric runs it.
 */
package wj.utils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvabex.modules.ModuleActivity;
import com.fenvabex.modules.ModuleProvider;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineConsole {
    private int printedLogs;
    private int printedDialogs;
    private int printedToasts;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(EngineConsole.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Starts the activity (the application is already up) and lets the start-up settle.
     */
    public static <T extends Activity> ActivityController<T> start(Class<T> activityClass) {
        // The app's classes read Robolectric's clock (robolectric.properties instruments them), so
        // that "wait" moves their time too; it starts at the real time, as a device's does.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        settle();
        return controller;
    }

    @Test
    public void run() throws IOException {
        ActivityController<ModuleActivity> controller = start(ModuleActivity.class);
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split(" ", 2);
            String rest = words.length > 1 ? words[1].trim() : "";
            switch (words[0]) {
                case "?":
                    String[] message = rest.split(" ", 2);
                    String reply = ModuleProvider.get().onReceiveCppMessageAndReturn(
                        Integer.parseInt(message[0]), message.length > 1 ? message[1] : "");
                    System.out.println("reply: " + reply);
                    break;
                case "pause":
                    controller.pause();
                    break;
                case "resume":
                    controller.resume();
                    break;
                case "language":
                    RuntimeEnvironment.setQualifiers("+" + rest);
                    controller.recreate();
                    break;
                case "back":
                    // The key goes to the window on top: the last dialog showing, else the activity.
                    Window.Callback target = controller.get();
                    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                        if (dialog.isShowing()) {
                            target = dialog;
                        }
                    }
                    target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    break;
                case "wait":
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(rest)));
                    break;
                case "shot":
                    shot(controller.get(), rest);
                    break;
                default:
                    ModuleProvider.get().onReceiveCppMessage(Integer.parseInt(words[0]), rest);
            }
            settle();
            print();
            if (controller.get().isFinishing()) {
                System.out.println("activity finished");
                break;
            }
        }
        controller.pause().stop().destroy();
        settle();
        print();
    }

    /**
     * Runs the main looper until nothing has come to it for 200 ms, moving the app's clock on with
     * the real one.
     */
    public static void settle() {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        mainLooper.idle();
        for (int quiet = 0; quiet < 10; ) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            quiet = mainLooper.isIdle() ? quiet + 1 : 0;
            mainLooper.idleFor(Duration.ofMillis(20));
        }
    }

    private void print() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; printedLogs < logs.size(); printedLogs++) {
            ShadowLog.LogItem item = logs.get(printedLogs);
            if (WJUtils.TAG.equals(item.tag)) {
                System.out.println("engine <- " + item.msg);
            } else {
                System.out.println("log " + item.tag + ": " + item.msg + (item.throwable == null ? "" : " " + item.throwable));
            }
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; printedDialogs < dialogs.size(); printedDialogs++) {
            List<String> texts = new ArrayList<>();
            collectTexts(dialogs.get(printedDialogs).getWindow().getDecorView(), texts);
            System.out.println("dialog: " + String.join(" | ", texts));
        }
        List<Toast> toasts = shadowOf(ModuleProvider.get().application).getShownToasts();
        if (printedToasts < toasts.size()) {
            printedToasts = toasts.size();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Draws the activity's window and, over it, each dialog that is showing, into a PNG file.
     */
    private static void shot(Activity activity, String file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View dialogView = dialog.getWindow().getDecorView();
                canvas.save();
                canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
                dialogView.draw(canvas);
                canvas.restore();
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture written to " + file);
    }
}
