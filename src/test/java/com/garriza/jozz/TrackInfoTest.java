package com.garriza.jozz;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final Phone phone = new Phone();

    /**
     * "Track info" on a bundled track with metadata, the remote file without, and the live
     * stream, whose figures come from its server; cancelling the progress stops the fetch.
     */
    @Test
    public void trackInfo() throws Exception {
        Phone.startStreamServer();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource evening;
        try (AssetFileDescriptor fd = phone.app.getAssets().openFd("Audio466180/playlist_893955_591227_466180/evening.wav")) {
            evening = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), 0);
        }
        ShadowMediaMetadataRetriever.addMetadata(evening, METADATA_KEY_TITLE, "Dusk");
        ShadowMediaMetadataRetriever.addMetadata(evening, METADATA_KEY_ARTIST, "Jozz");
        ShadowMediaMetadataRetriever.addMetadata(evening, METADATA_KEY_BITRATE, "64000");
        phone.launch();

        Dialog dialog = info(1);
        assertEquals("Evening\n\nJozz - Dusk", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).endsWith("\nBitrate: 64 kbps"));
        assertEquals("Another short bundled tune.", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.artist_text));

        dialog = info(2);
        assertEquals("Night", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("A tune on the server, to stream or download.", text(dialog, R.id.description_text));

        dialog = info(3);
        assertEquals("Jozz Live\n\nnight", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).matches(
                "Stream is online\nListeners: \\d+ \\(\\d+ unique\\)\nPeak listeners: \\d+\nMaximum listeners: 32\nBitrate: 64 kbps"));

        // The fetch is still queued when the progress is cancelled.
        CountDownLatch gate = holdTasks();
        phone.activity().onContextItemSelected(phone.contextMenu(3).getItem(0));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        progress.cancel();
        gate.countDown();
        phone.settle();
        assertSame(progress, ShadowDialog.getLatestDialog());

        // The screen turns during the fetch: the new screen, its list still loading, restores the
        // progress (Android does that, Robolectric leaves it to the test) and fetches again.
        phone.activity().removeDialog(2);
        gate = holdTasks();
        phone.activity().onContextItemSelected(phone.contextMenu(1).getItem(0));
        phone.controller.recreate();
        phone.activity().showDialog(3);
        gate.countDown();
        phone.settle();
        assertEquals("Evening\n\nJozz - Dusk", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    /**
     * Both task threads wait until the returned gate opens.
     */
    private CountDownLatch holdTasks() {
        CountDownLatch gate = new CountDownLatch(1);
        for (int i = 0; i < 2; i++) {
            phone.tasks.execute(() -> {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                }
            });
        }
        return gate;
    }

    /**
     * A saved list that names an asset the app no longer has ends in the error toast.
     */
    @Test
    public void unopenableAssetToasts() throws Exception {
        Files.write(new File(phone.app.getFilesDir(), "Audio466180_playlist.json").toPath(), ("{timestamp:"
                + System.currentTimeMillis() + ",path:'Audio466180/playlist_893955_591227_466180',source:AUTOMATIC,"
                + "shuffleMode:SEQUENTIAL,repeatMode:OFF,expandState:EXPANDED,currentIndex:0,"
                + "items:[{uri:'gone.wav',title:Gone,type:FILE}]}").getBytes());
        phone.launch();
        phone.choose(0, 6);
        assertEquals("Error getting the track info", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The stats page: a good one, a short one and one with a word for a number.
     */
    @Test
    public void statsPage() throws Exception {
        TrackInfo info = MetadataFetchTask.parse("<html><body>3,1,5,32,4,128,Song, with comma</body></html>");
        assertEquals("3 1 5 32 4 128 Song, with comma", info.currentListeners + " " + info.status + " " + info.peakListeners
                + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate + " " + info.getStreamTitle());
        for (String bad : new String[]{"<html><body>3,1,5,32,4,128</body></html>", "3,1,five,32,4,128,Song"}) {
            try {
                MetadataFetchTask.parse(bad);
                fail(bad);
            } catch (IOException expected) {
            }
        }
    }

    /**
     * A server that does not answer is an error, reported with the empty info.
     */
    @Test
    public void silentServer() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        TrackInfo[] result = new TrackInfo[2];
        new MetadataFetchTask(new MetadataFetchTask.OnMetadataFetchedListener() {
            public void onMetadataFetched(TrackInfo info) {
                result[0] = info;
            }

            public void onMetadataFetchError(TrackInfo info) {
                result[1] = info;
            }
        }).execute("http://127.0.0.1:" + port + "/live");
        phone.settle();
        assertNull(result[0]);
        assertSame(TrackInfo.empty(), result[1]);
    }

    /**
     * Opens the track info of the row and returns the dialog that ends up on top. Robolectric
     * prepares a managed dialog only when it creates it, Android on each show, so the last one
     * is removed first.
     */
    private Dialog info(int row) {
        phone.activity().removeDialog(2);
        phone.choose(row, 6);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The text of the dialog's view, or null when the view is hidden.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
