/*
 * Drives KefuActivity under Robolectric against a local socket.io support server and checks the
 * chat screen end to end. Each test starts a fresh server on a free port and publishes its address
 * in the kefu.server property before building the activity; afterwards any live activity is
 * destroyed and the server stopped. open() launches the chat as user alice with agent kefu1, the
 * row helpers read the list through its adapter and child views, and waitFor runs the main looper
 * until a condition holds.
 */
package muse.linghuakoudai;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import muse.linghuakoudai.stubs.SupportServer;
import muse.linghuakoudai.stubs.UploadServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * NATIVE mode runs the real Android graphics code, so encoded and decoded bitmaps keep the sizes
 * that the upload and Base64 tests check.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KefuActivityTest {
    private SupportServer support;
    private ActivityController<KefuActivity> controller;
    private KefuActivity activity;
    private RecyclerView list;

    @Before
    public void startServer() throws Exception {
        support = new SupportServer();
        System.setProperty("kefu.server", support.url());
    }

    @After
    public void stopServer() {
        // A test may already have destroyed the activity, and the release test sets controller to
        // null, so the check also keeps the then-null activity from being read.
        if (controller != null && !activity.isDestroyed()) {
            controller.destroy();
        }
        support.stop();
    }

    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KefuActivity.class)
                .putExtra("username", "alice").putExtra("kefu_name", "kefu1");
        controller = Robolectric.buildActivity(KefuActivity.class, intent).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.recylerView);
    }

    /** Opens the chat once the agent's greeting has come back as the history. */
    private void openAfterGreeting() {
        support.messages.add(Map.of("body", "欢迎", "addresser", "kefu1", "recipient", "alice", "type", "plant"));
        open();
        waitFor(() -> rows() == 1);
    }

    private int rows() {
        return list.getAdapter().getItemCount();
    }

    private int side(int row) {
        return list.getAdapter().getItemViewType(row);
    }

    private View row(int row) {
        // The list's only child holds one view per adapter row, in order, so a row index is a
        // child index.
        return ((ViewGroup) list.getChildAt(0)).getChildAt(row);
    }

    private String text(int row) {
        return ((TextView) row(row).findViewById(R.id.content)).getText().toString();
    }

    /**
     * Fails with "timed out" after ten seconds of real time; each turn runs main-thread work due
     * within the next 50 ms of looper time, so work posted from other threads runs between checks.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void opensTheChatWithTheAgentAndClosesOnBack() {
        open();
        assertEquals("kefu1", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        // The server records the agent once the activity registers as a borrower, which shows that
        // the kefu_name extra reached the connection.
        waitFor(() -> "kefu1".equals(support.agentOf("alice")));
        ViewGroup toolbar = activity.findViewById(R.id.my_toolbar);
        // An ImageButton child is the toolbar's navigation control; clicking it must finish the
        // activity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void declaresTheAppPermission() throws Exception {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        assertEquals(Manifest.permission.linghuakoudai,
                packages.getPackageInfo("muse.linghuakoudai", PackageManager.GET_PERMISSIONS).permissions[0].name);
    }

    @Test
    public void showsTheHistoryWithThisAgentAndKeepsItOnABadRecord() {
        support.messages.add(Map.of("body", "在吗", "addresser", "alice", "recipient", "kefu1", "type", "plant"));
        support.messages.add(Map.of("body", "另一位", "addresser", "kefu2", "recipient", "alice", "type", "plant"));
        support.messages.add(Map.of("body", "您好", "addresser", "kefu1", "recipient", "alice", "type", "plant"));
        open();
        // Of the three stored messages, only the two between alice and kefu1 come back as history:
        // alice's own on the user side (1002) and the agent's on the agent side (1001).
        waitFor(() -> rows() == 2);
        assertEquals(1002, side(0));
        assertEquals("在吗", text(0));
        assertEquals(1001, side(1));
        assertEquals("您好", text(1));

        // A malformed history event followed by a real message must add a third row and keep the
        // first two, so a bad record does not wipe the list.
        support.borrower("alice").sendEvent("borrower_chat_record", "{not json");
        support.fromKefu("kefu1", "alice", "plant", "next");
        waitFor(() -> rows() == 3);
        assertEquals("在吗", text(0));
        assertEquals("您好", text(1));
    }

    @Test
    public void sendsTypedTextAndRefusesBlankText() {
        openAfterGreeting();
        TextView et = activity.findViewById(R.id.et);
        et.setText("   ");
        activity.findViewById(R.id.tvSend).performClick();
        assertEquals("请输入消息内容", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows());

        et.setText("我想还款");
        activity.findViewById(R.id.tvSend).performClick();
        // The sent text appears at once on the user side and the field is cleared; the server then
        // receives it as a four-field message.
        assertEquals(2, rows());
        assertEquals(1002, side(1));
        assertEquals("我想还款", text(1));
        assertEquals("", et.getText().toString());
        waitFor(() -> support.messages.size() == 2);
        assertEquals(Map.of("addresser", "alice", "recipient", "kefu1", "type", "plant", "body", "我想还款"),
                support.messages.get(1));
    }

    @Test
    public void showsTheAgentsMessagesDecoded() {
        open();
        // The server pushes only to a connected borrower, so the test waits for the connection
        // before sending.
        waitFor(() -> support.borrower("alice") != null);
        // The server URL-encodes each body, so "100% 好的" arriving intact shows that the activity
        // decodes it, '%' included.
        support.fromKefu("kefu1", "alice", "plant", "100% 好的");
        support.fromKefu("kefu1", "alice", "image", "http://127.0.0.1:1/a.jpg");
        waitFor(() -> rows() == 2);
        assertEquals(1001, side(0));
        assertEquals("100% 好的", text(0));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.image).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.content).getVisibility());
    }

    @Test
    public void disconnectsOnCloseAndLetsTheScreenGo() throws Exception {
        openAfterGreeting();
        support.fromKefu("kefu1", "alice", "plant", "再见");
        long end = System.currentTimeMillis() + 10_000;
        // Real time passes here without running the looper, so the loop ends once the pushed
        // message is queued and still unhandled when the screen is destroyed.
        while (shadowOf(getMainLooper()).isIdle()) { // the message waits on the main thread
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        controller.destroy();
        // The server drops the borrower on disconnect, so this waits until closing the screen has
        // closed its connection.
        waitFor(() -> support.borrower("alice") == null);
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1)); // what the screen posted has run
        // With the test's references cleared, up to twenty collections must free the activity;
        // anything the connection or posted work still held would keep it alive.
        WeakReference<KefuActivity> closed = new WeakReference<>(activity);
        controller = null;
        activity = null;
        list = null;
        for (int i = 0; i < 20 && closed.get() != null; i++) {
            System.gc();
            Thread.sleep(50);
        }
        assertNull(closed.get());
    }

    /** Answers the file path of content://media.test/PATH, as the media store's _data column. */
    public static class Media extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {uri.getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void uploadsAPickedPictureAtHalfSizeAndSendsItsUrl() throws Exception {
        UploadServer upload = new UploadServer();
        // The upload address and the media.test provider are set up before the activity is built
        // and before any picked URI is resolved.
        System.setProperty("kefu.upload", upload.url());
        Robolectric.setupContentProvider(Media.class, "media.test");
        try {
            openAfterGreeting();
            activity.findViewById(R.id.imageSend).performClick();
            ShadowActivity shadow = shadowOf(activity);
            Intent pick = shadow.getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            assertEquals("image/*", pick.getType());

            // A 64 by 48 PNG in the cache is the picked file; the activity must upload it at half
            // size, 32 by 24.
            File picture = new File(activity.getCacheDir(), "picked.png");
            try (FileOutputStream out = new FileOutputStream(picture)) {
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The cache path starts with '/', so it becomes the URI's path under authority
            // media.test, and Media answers it as the file's location.
            shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media.test" + picture)));
            waitFor(() -> rows() == 2);
            byte[] stored = upload.pictures.values().iterator().next();
            Bitmap sent = BitmapFactory.decodeByteArray(stored, 0, stored.length);
            assertEquals(32, sent.getWidth());
            assertEquals(24, sent.getHeight());
            assertEquals(1002, side(1));
            assertEquals(View.VISIBLE, row(1).findViewById(R.id.image).getVisibility());
            waitFor(() -> support.messages.size() == 2);
            String url = support.messages.get(1).get("body");
            assertEquals("image", support.messages.get(1).get("type"));
            // The upload server keys pictures by URL path, so the sent body must be the URL that
            // it returned.
            assertNotNull(upload.pictures.get(Uri.parse(url).getPath()));

            File text = new File(activity.getCacheDir(), "notes.txt");
            Files.writeString(text.toPath(), "no picture");
            // A text file does not decode as a picture, so it must bring the error toast and
            // upload nothing.
            shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
            assertEquals("图片异常，请联系客服", ShadowToast.getTextOfLatestToast());
            shadow.receiveResult(pick, Activity.RESULT_CANCELED, null);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(1, upload.pictures.size());
            assertEquals(2, rows());
        } finally {
            upload.stop();
        }
    }

    @Test
    public void turnsABitmapIntoBase64AndBack() {
        Bitmap back = KefuActivity.base64ToBitmap(KefuActivity.bitmapToBase64(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888)));
        assertEquals(30, back.getWidth());
        assertEquals(20, back.getHeight());
        assertNull(KefuActivity.bitmapToBase64(null));
    }
}
