/*
 * Drives the app's set-as-sound flow on Robolectric through Phone: each test picks a row and a
 * sound kind, answers the confirm dialogs, the write-settings screen and the storage request, and
 * checks the media store entry, the toast or the service that results. The launch method keeps the
 * activity's shadow in screen, which press and grant read the latest dialog and permission request
 * from. Write-settings access is switched with writeSettings so the app sees it refused or
 * allowed, and storage is granted in the shadow app, so it stays granted for the later kinds.
 */
package com.garriza.jozz;

import static android.content.DialogInterface.*;
import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * The one permission grant accepts in a request; it checks the request names exactly this.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private final Phone phone = new Phone();
    private ShadowActivity screen;

    @Before
    public void launch() throws Exception {
        Phone.startStreamServer();
        // Saving needs mounted storage; the toasts test unmounts it to get the no-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        phone.launch();
        screen = shadowOf(phone.activity());
    }

    /**
     * A bundled track as ringtone, the other as notification sound and the remote file as alarm
     * sound, each through the write-settings screen; storage is asked the first time.
     */
    @Test
    public void setsEachKind() throws Exception {
        String[] columns = {"is_ringtone", "is_notification", "is_alarm"};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String assets = "Audio466180/playlist_893955_591227_466180/";
        byte[][] audio = {phone.app.getAssets().open(assets + "morning.wav").readAllBytes(),
                phone.app.getAssets().open(assets + "evening.wav").readAllBytes(),
                Files.readAllBytes(new File("stubs/server/com/garriza/jozz/server/night.wav").toPath())};
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        // The second argument of choose picks the kind, 1 ringtone, 2 notification and 3 alarm,
        // matched here to the row of the same kind.
        for (int kind = 0; kind < 3; kind++) {
            // Refused on each pass, so the confirm dialog and the settings screen come up for
            // every kind.
            writeSettings(AppOpsManager.MODE_ERRORED);
            phone.choose(kind, kind + 1);
            press(BUTTON_POSITIVE);
            ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals("package:com.garriza.jozz", settings.intent.getDataString());
            // Allowed before the result comes back, so the app finds access when the settings
            // screen returns.
            writeSettings(AppOpsManager.MODE_ALLOWED);
            screen.receiveResult(settings.intent, Activity.RESULT_OK, null);
            phone.settle();
            // Only the first kind asks for storage, with request code 1; once granted it is not
            // asked again.
            if (kind == 0) {
                grant(1);
            }
            // The default sound URI of the kind leads to the media store entry the app inserted.
            try (Cursor entry = phone.app.getContentResolver().query(getActualDefaultRingtoneUri(phone.app, types[kind]),
                    new String[]{"_data", columns[kind]}, null, null, null)) {
                assertTrue(entry.moveToFirst());
                File file = new File(entry.getString(0));
                // For example, the notification lands in the notifications folder of external
                // storage.
                assertEquals(new File(Environment.getExternalStorageDirectory(), folders[kind]), file.getParentFile());
                assertArrayEquals(audio[kind], Files.readAllBytes(file.toPath()));
                // The kind's flag column is set to 1.
                assertEquals(1, entry.getInt(1));
            }
        }

        // A remote track whose server does not answer leaves no entry behind.
        ServerSocket closed = new ServerSocket(0);
        // The freed port refuses connections, so the proxy pointing at it makes the remote
        // download fail.
        closed.close();
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", closed.getLocalPort())));
        try {
            phone.choose(2, 3);
        } finally {
            // Restored in finally so the failure cannot leak into other tests.
            ProxySelector.setDefault(direct);
        }
        try (Cursor entries = phone.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // Still one entry per kind: the failed download inserted nothing.
            assertEquals(3, entries.getCount());
        }
    }

    /**
     * Each refusal stops the request where it is: the confirm dialogs refused or dismissed, the
     * settings screen left without access, storage denied.
     */
    @Test
    public void refusalsDropTheRequest() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        // Row 0 as notification sound, with write-settings access refused.
        phone.choose(0, 2);
        press(BUTTON_NEGATIVE);
        phone.choose(0, 2);
        ShadowDialog.getLatestDialog().cancel();
        phone.settle();
        // Neither the refused nor the dismissed dialog opened the settings screen.
        assertNull(screen.getNextStartedActivityForResult());

        phone.choose(0, 2);
        press(BUTTON_POSITIVE);
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        phone.settle();
        // Leaving settings without access never reaches the storage request.
        assertNull(screen.getLastRequestedPermission());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // With a rationale due, a confirm dialog comes before the storage request.
        shadowOf(phone.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        phone.choose(0, 2);
        press(BUTTON_NEGATIVE);
        phone.choose(0, 2);
        ShadowDialog.getLatestDialog().cancel();
        phone.settle();
        assertNull(screen.getLastRequestedPermission());

        phone.choose(0, 2);
        press(BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = screen.getLastRequestedPermission();
        // The notification request uses code 2, while the ringtone one in setsEachKind uses 1.
        assertEquals(2, asked.requestCode);
        phone.activity().onRequestPermissionsResult(2, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        phone.settle();
        assertFalse(phone.services.containsKey(SetRingtoneService.class));
    }

    /**
     * No phone radio hides the ringtone entry, and a radio gone by the time storage is granted
     * ends in a toast; so do a live stream and storage that is not mounted.
     */
    @Test
    public void toasts() {
        phone.choose(0, 1);
        shadowOf(phone.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // The radio goes away after the request but before the grant, so the toast comes at the
        // grant.
        grant(1);
        assertEquals("This device has no phone to ring", ShadowToast.getTextOfLatestToast());
        Menu menu = phone.contextMenu(0);
        for (int i = 0; i < menu.size(); i++) {
            // Without a radio, no menu item of row 0 is in group 1, the ringtone entry's group.
            assertNotEquals(1, menu.getItem(i).getGroupId());
        }

        phone.choose(3, 2);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        phone.choose(0, 3);
        assertEquals("No storage to save the alarm sound on", ShadowToast.getTextOfLatestToast());
        // None of the toasting paths started the service.
        assertFalse(phone.services.containsKey(SetRingtoneService.class));
    }

    /**
     * The host's answer on the write-settings screen.
     */
    private void writeSettings(int mode) {
        shadowOf(phone.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), phone.app.getPackageName(), mode);
    }

    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Settles after the click so what it set off has happened before the caller checks.
        phone.settle();
    }

    /**
     * The host asks for storage access and the user grants it.
     */
    private void grant(int requestCode) {
        ShadowActivity.PermissionsRequest asked = screen.getLastRequestedPermission();
        assertEquals(requestCode, asked.requestCode);
        assertArrayEquals(new String[]{STORAGE}, asked.requestedPermissions);
        // Granted in the shadow app before the result, so later permission checks pass as well.
        shadowOf(phone.app).grantPermissions(STORAGE);
        phone.activity().onRequestPermissionsResult(requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        phone.settle();
    }
}
