package com.velrilio.etf.trade;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.provider.MediaStore;

import com.velrilio.openid.appauth.OpenIdProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app as Android would, then calls the plugins as the page's cordova.exec
 * does, one line `Service action [json args]` of the file named by -Dcalls at a time, and prints
 * every result. Run: mvn -q test -Dtest=AppRunner -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    @Test
    public void run() throws Exception {
        OpenIdProvider.start();
        // The device is online: its active network is validated.
        AppHarness.network(true);
        MainActivity activity = AppHarness.start();
        // The Downloads rows that MediaStore gives the app are files on the device, here under target/downloads.
        Files.createDirectories(Paths.get("target", "downloads"));
        for (int row = 1; row <= 20; row++) {
            File file = new File("target/downloads", String.valueOf(row));
            shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(
                    Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/" + row), () -> {
                        try {
                            return new FileOutputStream(file);
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    });
        }
        System.out.println("started " + activity.getClass().getName());
        List<AppHarness.Call> calls = new ArrayList<>();
        List<Integer> printed = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length < 2 || parts[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            AppHarness.Call call = AppHarness.exec(activity, parts[0], parts[1], parts.length == 3 ? parts[2] : "[]");
            if (parts[0].equals("AppAuthPlugin")) {
                // The browser's part of the sign-in: the user signs in at the provider.
                OpenIdProvider.browse(activity, true);
            }
            call.await();
            for (var started = shadowOf(activity).getNextStartedActivityForResult(); started != null;
                    started = shadowOf(activity).getNextStartedActivityForResult()) {
                System.out.println("started " + started.intent);
            }
            calls.add(call);
            printed.add(0);
            print(calls, printed);
        }
        // Kept callbacks may still be sent results.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) {
            AppHarness.idle();
        }
        print(calls, printed);
        OpenIdProvider.stop();
    }

    private static void print(List<AppHarness.Call> calls, List<Integer> printed) {
        for (int i = 0; i < calls.size(); i++) {
            List<PluginResult> results = calls.get(i).results;
            for (int j = printed.get(i); j < results.size(); j++) {
                PluginResult result = results.get(j);
                System.out.println("< " + calls.get(i).getCallbackId() + " " + PluginResult.StatusMessages[result.getStatus()]
                        + (result.getKeepCallback() ? " (kept) " : " ") + result.getMessage());
            }
            printed.set(i, results.size());
        }
    }
}
