/*
 * Exercises the download service end to end under Robolectric. Each test builds request intents
 * and starts them through a shared support object, which records broadcasts of the five downloader
 * actions and serves the test URLs. The test then waits for a terminal broadcast and checks the
 * extras and the files on disk. The cancel test drives one service instance directly, so it can
 * hold a slow response open while it queues and cancels other requests. The last test calls the
 * transfer routine without the service, using a callback that records each progress offset.
 */
package com.bramemex.laguminangandrarespatimp3;

import static com.bramemex.laguminangandrarespatimp3.FileDownloader.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Recreated before each test and closed after it; it holds the recorded broadcasts, the
     * request counter and the latch pair used to hold the slow response.
     */
    private TestSupport support;
    private File dir;

    @Before
    public void setUp() throws IOException {
        support = new TestSupport(BROADCAST_DOWNLOADING, BROADCAST_PROGRESS, BROADCAST_DOWNLOADED, BROADCAST_ERROR, BROADCAST_CANCELLED);
        // Every download lands in the app's cache directory, either as a named file inside it or
        // with the directory itself given as the target.
        dir = TestSupport.context().getCacheDir();
    }

    @After
    public void tearDown() {
        support.close();
    }

    /**
     * Each request carries an unrelated extra, which the first test expects echoed on every
     * broadcast. It also marks text/html as unacceptable, which the error test relies on for its
     * /page URL.
     */
    private Intent request(String fromUri, String toPath) {
        Intent intent = new Intent(TestSupport.context(), FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra("caller.extra", "kept");
        ArrayList<String> badTypes = new ArrayList<>(Collections.singletonList("text/html"));
        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, badTypes);
        return intent;
    }

    /**
     * Returns once any of the three terminal broadcasts is recorded; downloading and progress
     * broadcasts alone do not end the wait.
     */
    private void awaitEnd() {
        support.await(() -> !support.received(BROADCAST_DOWNLOADED).isEmpty() || !support.received(BROADCAST_ERROR).isEmpty()
                || !support.received(BROADCAST_CANCELLED).isEmpty());
    }

    @Test
    public void downloadsToAFileAndIntoADirectoryWithTheRequestsExtras() throws IOException {
        File target = new File(dir, "song.mp3");
        support.start(request(support.url("/a.mp3"), target.getPath()));
        awaitEnd();
        // Each lifecycle broadcast must copy the caller's own extras from the request, not only
        // the downloader's extras.
        for (String action : new String[]{BROADCAST_DOWNLOADING, BROADCAST_PROGRESS, BROADCAST_DOWNLOADED}) {
            assertEquals(action, "kept", support.received(action).get(0).getStringExtra("caller.extra"));
        }
        Intent progress = support.received(BROADCAST_PROGRESS).get(0);
        // Only the first progress broadcast is checked, and it must already count the whole body
        // and match the total.
        assertEquals(TestSupport.AUDIO.length, progress.getLongExtra(EXTRA_PROGRESS_BYTES, 0));
        assertEquals(TestSupport.AUDIO.length, progress.getLongExtra(EXTRA_TOTAL_BYTES, 0));
        assertArrayEquals(TestSupport.AUDIO, Files.readAllBytes(target.toPath()));

        // Broadcasts from the first download are dropped so that index 0 below refers to the
        // second one.
        support.broadcasts.clear();
        // Given a directory instead of a file, the downloader names the file after the URL's last
        // segment, here b.mp3, and reports its absolute path.
        support.start(request(support.url("/b.mp3"), dir.getPath()));
        awaitEnd();
        File named = new File(dir, "b.mp3");
        assertEquals(named.getAbsolutePath(), support.received(BROADCAST_DOWNLOADED).get(0).getStringExtra(EXTRA_TO_PATH));
        assertArrayEquals(TestSupport.AUDIO, Files.readAllBytes(named.toPath()));
    }

    @Test
    public void keepsAnExistingFileWhenNotToOverwrite() throws IOException {
        // A one-byte file already exists. With overwrite off, the download is reported as done
        // without any request reaching the server, so the byte survives.
        File target = new File(dir, "old.mp3");
        Files.write(target.toPath(), new byte[]{1});
        Intent intent = request(support.url("/a.mp3"), target.getPath());
        intent.putExtra(EXTRA_OVERWRITE, false);
        support.start(intent);
        awaitEnd();
        assertEquals(1, support.received(BROADCAST_DOWNLOADED).size());
        assertEquals(0, support.requests.get());
        assertEquals(1, target.length());
    }

    @Test
    public void reportsBadParametersUnacceptableTypesAndHttpErrors() {
        // A null source URI fails with the localized invalid-parameters message.
        support.start(request(null, dir.getPath()));
        awaitEnd();
        assertEquals(TestSupport.context().getString(R.string.error_invalid_parameters),
                support.received(BROADCAST_ERROR).get(0).getStringExtra(EXTRA_ERROR_MESSAGE));

        // /page must fail on its text/html type and /missing.mp3 on a 404, and the message must
        // name the cause. Targets x5 and x12, taken from the path lengths, stay distinct and must
        // not be created.
        for (String path : new String[]{"/page", "/missing.mp3"}) {
            support.broadcasts.clear();
            File target = new File(dir, "x" + path.length());
            support.start(request(support.url(path), target.getPath()));
            awaitEnd();
            String message = support.received(BROADCAST_ERROR).get(0).getStringExtra(EXTRA_ERROR_MESSAGE);
            assertTrue(message, message.contains(path.equals("/page") ? "text/html" : "404"));
            assertTrue(support.received(BROADCAST_DOWNLOADED).isEmpty());
            assertFalse(target.exists());
        }
    }

    @Test
    public void cancelStopsTheRunningDownloadOnlyWhenItNamesIt() throws InterruptedException {
        // The slow URL's response is held until slowRelease is counted down, so its download is
        // still running while the cancels arrive.
        String slow = support.url("/slow.mp3"), queued = support.url("/queued.mp3");
        Intent running = request(slow, new File(dir, "slow.mp3").getPath());
        running.putExtra(EXTRA_TIMESTAMP, 200L);
        // The service is built once and fed through onStartCommand with distinct start ids, so
        // every command reaches the same instance.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, running).create().get();
        downloader.onStartCommand(running, 0, 1);
        assertTrue(support.slowReached.await(10, java.util.concurrent.TimeUnit.SECONDS));

        // None of these match the running download: the right URI with timestamp 100 instead of
        // 200, an empty URI, and another URI. No cancelled broadcast may follow.
        String[][] ignored = {{slow, "100"}, {"", "0"}, {support.url("/other.mp3"), "0"}};
        for (String[] cancel : ignored) {
            Intent intent = new Intent(ACTION_CANCEL).putExtra(EXTRA_FROM_URI, cancel[0]).putExtra(EXTRA_TIMESTAMP, Long.parseLong(cancel[1]));
            downloader.onStartCommand(intent, 0, 2);
        }
        // Draining the main looper makes sure any cancelled broadcast these requests posted would
        // be recorded before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(support.received(BROADCAST_CANCELLED).isEmpty());

        // Queues a second download behind the slow one, then cancels by the slow URI alone and
        // sends a bare cancel. Exactly two cancelled broadcasts are awaited, and the second must
        // name the slow URI.
        downloader.onStartCommand(request(queued, new File(dir, "queued.mp3").getPath()), 0, 3);
        downloader.onStartCommand(new Intent(ACTION_CANCEL).putExtra(EXTRA_FROM_URI, slow), 0, 4);
        downloader.onStartCommand(new Intent(ACTION_CANCEL), 0, 5);
        support.await(() -> support.received(BROADCAST_CANCELLED).size() == 2);
        assertEquals(slow, support.received(BROADCAST_CANCELLED).get(1).getStringExtra(EXTRA_FROM_URI));
        // The service must not have stopped itself. After the held response is released, the
        // queued download still completes and no error is reported.
        assertFalse(shadowOf(downloader).isStoppedBySelf());
        support.slowRelease.countDown();
        support.await(() -> !support.received(BROADCAST_DOWNLOADED).isEmpty());
        assertEquals(queued, support.received(BROADCAST_DOWNLOADED).get(0).getStringExtra(EXTRA_FROM_URI));
        assertTrue(support.received(BROADCAST_ERROR).isEmpty());
    }

    @Test
    public void transferReportsProgressInStepsAndStopsWhenAsked() throws IOException {
        List<Long> offsets = new ArrayList<>();
        long[] total = new long[1];
        boolean[] stop = new boolean[1];
        // The 10,000-byte buffer makes progress arrive in steps, and the value onProgress returns
        // is how the callback asks the transfer to stop.
        FileTransfer.TransferCallback steps = new FileTransfer.TransferCallback() {
            public int getBufferSize() {
                return 10_000;
            }

            public boolean onProgress(long offset) {
                offsets.add(offset);
                return stop[0];
            }

            public void setTotalBytes(long totalBytes) {
                total[0] = totalBytes;
            }
        };
        File target = new File(dir, "steps.mp3");
        // The callback must receive the body length as the total, and the final offset must equal
        // that length.
        FileTransfer.download(support.url("/a.mp3"), target, "audio/*", null, steps);
        assertEquals(TestSupport.AUDIO.length, total[0]);
        assertEquals(TestSupport.AUDIO.length, (long) offsets.get(offsets.size() - 1));
        // Every step except the last must cover at least one buffer, since the last may be
        // shorter. Requiring five or more reports ensures the body spans several buffers.
        for (int i = 1; i < offsets.size() - 1; i++) {
            assertTrue(offsets.toString(), offsets.get(i) - offsets.get(i - 1) >= 10_000);
        }
        assertTrue(offsets.size() >= 5);

        offsets.clear();
        // With stop set, the first progress report ends the transfer after one call, leaving a
        // partial file shorter than the body.
        stop[0] = true;
        FileTransfer.download(support.url("/a.mp3"), target, null, null, steps);
        assertEquals(1, offsets.size());
        assertTrue(target.length() < TestSupport.AUDIO.length);
    }
}
