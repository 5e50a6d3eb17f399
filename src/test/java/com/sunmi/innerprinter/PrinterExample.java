package com.sunmi.innerprinter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sunmi.utils.ThreadPoolManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import woyou.aidlservice.jiuiv5.StandInPrinterService;

/**
 * The start: does Cordova's part, with the printer stand-in bound in place of the terminal's
 * service, then runs one action as JavaScript's cordova.exec would.
 * <pre>mvn -q test -Dtest=PrinterExample -Daction=&lt;action&gt; -Dargs='&lt;JSON array&gt;'
 *     [-Dstate=1] [-Dserial=...] [-Dbroadcast=&lt;status action&gt;]</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterExample {

    /** What the JavaScript side receives, one "success: ..." or "error: ..." line per result. */
    static class Results extends CallbackContext {
        final List<String> lines = Collections.synchronizedList(new ArrayList<>());
        private boolean finished;

        Results() {
            super("example", null);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult result) {
            // As in Cordova, a result after the one that finished the callback never reaches JavaScript.
            if (finished) {
                return;
            }
            finished = !result.getKeepCallback();
            boolean ok = result.getStatus() == PluginResult.Status.OK.ordinal();
            lines.add((ok ? "success: " : "error: ") + result.getMessage());
        }
    }

    /** Creates and initializes the plug-in as Cordova does, bound to the service when one is given. */
    static Printer start(StandInPrinterService service) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        if (service != null) {
            // The same intent that Printer.initialize binds to.
            Intent intent = new Intent().setPackage("woyou.aidlservice.jiuiv5")
                    .setAction("woyou.aidlservice.jiuiv5.IWoyouService");
            shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName("woyou.aidlservice.jiuiv5", "StandInPrinterService"), service);
        }
        Printer printer = new Printer();
        printer.privateInitialize("Printer", new CordovaInterfaceImpl(activity), null, new CordovaPreferences());
        shadowOf(Looper.getMainLooper()).idle();
        return printer;
    }

    /** Runs the action with its raw JSON arguments, as Cordova's plug-in manager does, and waits for its work. */
    static Results execute(Printer printer, String action, String rawArgs) throws Exception {
        Results results = new Results();
        if (!printer.execute(action, rawArgs, results)) {
            results.lines.add("invalid action");
        }
        // Tasks run in order, so once this one runs, the work queued before it has finished.
        CountDownLatch done = new CountDownLatch(1);
        ThreadPoolManager.getInstance().executeTask(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        return results;
    }

    /** Sends a status broadcast as the printer would, and delivers it. */
    static void broadcast(String action) {
        Application application = RuntimeEnvironment.getApplication();
        application.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        StandInPrinterService service = new StandInPrinterService(
                Integer.getInteger("state", 1), System.getProperty("serial", "SN-STANDIN-0001"));
        Printer printer = start(service);
        String action = System.getProperty("action");
        if (action != null) {
            for (String line : execute(printer, action, System.getProperty("args", "[]")).lines) {
                System.out.println(line);
            }
            System.out.print("paper:\n" + service.paper());
        }
        String status = System.getProperty("broadcast");
        if (status != null) {
            broadcast(status);
        }
    }
}
