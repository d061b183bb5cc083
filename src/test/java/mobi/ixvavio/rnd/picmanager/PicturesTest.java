/*
 * Tests the picture manager against the in-process test server: uploads from the gallery and the
 * camera, the grid and its captions, the slider's menu for choosing, clearing and deleting the
 * profile picture, and PictureListManager's two parallel lists. MediaStoreProvider stands in for
 * the phone's media store, so a gallery pick or camera capture resolves to a real file in the
 * cache directory. Screen helpers walk the view tree to find grid cells, read each cell as a short
 * tile string, and drive the slider through its alert-dialog menu. Pure list tests compress both
 * lists into one string with describe and check that string.
 */
package mobi.ixvavio.rnd.picmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import apiserver.Model;
import mobi.ixvavio.rnd.AppTestBase;
import mobi.ixvavio.rnd.android.MainFragmentActivity;
import mobi.ixvavio.rnd.android.ProfileActivity;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.domain.api.response.MediaPicItem;
import mobi.ixvavio.rnd.exceptions.ApplicationRuntimeException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11 (J24-J27): the picture manager's grid and slider against the server; the rules they rest on. */
public class PicturesTest extends AppTestBase {

    /**
     * The colours are far enough apart that awaitColour's tolerance of under 30 per channel tells
     * them apart; RED and BLUE differ by 200 in both red and blue.
     */
    private static final Color RED = new Color(220, 20, 20), BLUE = new Color(20, 20, 220), GREEN = new Color(20, 200, 20);

    /**
     * Registered under MediaStore.AUTHORITY before each test, so the app's resolver calls for
     * media URIs reach it; its map also tells where the camera was asked to write.
     */
    private MediaStoreProvider mediaStore;

    @Before
    public void setUpMediaStore() {
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Test
    public void uploadFromGalleryAndCameraStoresPendingPicturesTheGridShows() throws Exception {
        loginApp(user("27820000001", "Alice", "female"));
        final PictureManagerActivity manager = openFromMenu();
        // With no pictures, the grid holds only the placeholder cell.
        assertEquals(Arrays.asList("No profile picture"), tiles(manager));

        File picked = image("IMG_1.jpg", RED);
        pickFromGallery(manager, picked);
        // One stored picture, and the grid shows the placeholder followed by that picture with its
        // pending overlay.
        awaitPictures(manager, 1, "No profile picture", "pending");
        assertEquals("Picture uploaded", ShadowToast.getTextOfLatestToast());
        Model.Picture stored = server.pictures().get(0);
        assertEquals("pending", stored.approval);
        assertEquals(server.user("27820000001").id, stored.owner);
        assertArrayEquals(Files.readAllBytes(picked.toPath()), stored.data);
        awaitColour(image(cells(manager).get(1)), RED); // as the server serves it

        shadowOf(manager).clickMenuItem(R.id.idMenuPicUploadTakePhoto);
        ShadowActivity.IntentForResult capture = shadowOf(manager).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The output URI is looked up in the provider's map, so it must be one the app got from
        // the provider.
        File photo = new File(mediaStore.paths.get(capture.intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        writeImage(photo, BLUE); // what the camera app does
        // The camera returns no data intent; the app has to read the file it named as output.
        shadowOf(manager).receiveResult(capture.intent, Activity.RESULT_OK, null);
        awaitPictures(manager, 2, "No profile picture", "pending", "pending");
        assertArrayEquals(Files.readAllBytes(photo.toPath()), server.pictures().get(1).data);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The last broadcast carries the photo's file URI.
        assertEquals(Uri.fromFile(photo), broadcasts.get(broadcasts.size() - 1).getData()); // to the media scanner
    }

    @Test
    public void uploadRefusesWhatIsNotAJpegAndReportsFailures() throws Exception {
        loginApp(user("27820000001", "Alice", "female"));
        final PictureManagerActivity manager = openFromMenu();

        // A PNG picked from the gallery is refused with a dialog, and nothing is added.
        pickFromGallery(manager, image("IMG_2.png", RED));
        assertEquals("Only JPG pictures can be uploaded", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(Arrays.asList("No profile picture"), tiles(manager));

        // A zero-byte file with a .jpg name passes the check on the name, but the server refuses
        // the upload.
        File empty = new File(app.getCacheDir(), "IMG_3.jpg");
        new FileOutputStream(empty).close();
        pickFromGallery(manager, empty); // a second pick on this screen: the fragment's request index has grown
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "The request was not valid.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            }
        });

        shadowOf(manager).clickMenuItem(R.id.idMenuPicUploadTakePhoto);
        // A cancelled capture uploads nothing and shows a toast.
        shadowOf(manager).receiveResult(shadowOf(manager).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());

        try {
            // A file that does not exist fails right inside the pick, as an
            // ApplicationRuntimeException with code E_PIC_UPLOAD.
            pickFromGallery(manager, new File(app.getCacheDir(), "gone.jpg"));
            fail("an unreadable picture passed");
        } catch (ApplicationRuntimeException e) {
            assertEquals("E_PIC_UPLOAD", e.getErrorCode());
        }

        // With checks on, Robolectric makes starting an activity no installed app handles throw,
        // as on a phone without a camera.
        shadowOf(app).checkActivities(true); // no camera app on this phone
        shadowOf(manager).clickMenuItem(R.id.idMenuPicUploadTakePhoto);
        assertEquals("No camera app found", ShadowToast.getTextOfLatestToast());
        // None of the failed attempts stored a picture on the server.
        assertTrue(server.pictures().isEmpty());
    }

    @Test
    public void gridAndSliderShowTheUsersPictures() throws Exception {
        Device alice = user("27820000001", "Alice", "female");
        // Alice's red picture becomes her approved profile picture, and her blue one stays
        // pending; Bob's green one must not show up in her grid.
        String profile = upload(alice, RED), pending = upload(alice, BLUE);
        upload(user("27820000002", "Bob", "male"), GREEN);
        server.approvePicture(profile);
        alice.call("media/choose-profile-pic", "code", profile);
        loginApp(alice);

        ProfileActivity profileScreen = launch(ProfileActivity.class, new Intent().putExtra("profileType", "2"));
        profileScreen.findViewById(R.id.profilePicID).performClick();
        // Tapping the profile picture closes the profile screen and starts the picture manager.
        assertTrue(profileScreen.isFinishing());
        PictureManagerActivity manager = awaitGrid(nextStarted());
        // With a profile picture set there is no placeholder, so the grid has exactly Alice's two
        // pictures.
        assertEquals(Arrays.asList("Profile picture", "pending"), tiles(manager));
        awaitColour(image(cells(manager).get(0)), RED);
        awaitColour(image(cells(manager).get(1)), BLUE);

        cells(manager).get(1).performClick();
        Intent intent = nextStarted();
        // The slider gets the tapped cell's index, whether the list starts with the placeholder,
        // and the pictures in grid order.
        assertEquals(1, intent.getIntExtra("selectedPicItem", -1));
        assertFalse(intent.getBooleanExtra("hasEmptyProfile", true));
        assertEquals(Arrays.asList(profile, pending), codes(intent));
        PicSliderActivity slider = launch(PicSliderActivity.class, intent);
        assertTrue(page(slider).contains("This picture is still waiting for approval"));
        assertTrue(texts(slider.findViewById(R.id.menuOptions)).contains("Options"));
    }

    @Test
    public void chooseAndClearTheProfilePicture() throws Exception {
        Device alice = user("27820000001", "Alice", "female");
        String approved = upload(alice, RED);
        upload(alice, BLUE);
        server.approvePicture(approved);
        loginApp(alice);
        PictureManagerActivity manager = openFromMenu();
        // Placeholder, then the approved picture with no caption or overlay (""), then the pending
        // one.
        assertEquals(Arrays.asList("No profile picture", "", "pending"), tiles(manager));

        // Cell 2 is the pending picture, which cannot become the profile picture.
        PicSliderActivity slider = slider(manager, 2);
        choose(slider, "Set as profile picture");
        assertEquals("This picture is still waiting for approval", ShadowToast.getTextOfLatestToast());
        assertNull(server.user("27820000001").profilePic);

        // Cell 1 is the approved picture; choosing it closes the slider once the server agrees.
        awaitFinished(choose(slider(manager, 1), "Set as profile picture"));
        assertEquals("Profile picture set", ShadowToast.getTextOfLatestToast());
        assertEquals(approved, server.user("27820000001").profilePic);
        // The placeholder is gone and the new profile picture leads the grid.
        assertEquals(Arrays.asList("Profile picture", "pending"), tiles(manager));
        // A newly opened profile screen loads the new picture.
        awaitColour(profileScreenPicture(), RED);

        // After the change the profile picture sits in cell 0.
        awaitFinished(choose(slider(manager, 0), "Remove as profile picture"));
        assertEquals("Profile picture removed", ShadowToast.getTextOfLatestToast());
        assertNull(server.user("27820000001").profilePic);
        assertEquals(Arrays.asList("No profile picture", "", "pending"), tiles(manager));
        ImageView cleared = profileScreenPicture();
        // Pending tasks run first, so the drawable checked is the final one.
        awaitTasks();
        // With no profile picture, the profile screen falls back to the bundled profilepic
        // drawable.
        assertEquals(R.drawable.profilepic, shadowOf(cleared.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void deleteRemovesExactlyThatPicture() throws Exception {
        Device alice = user("27820000001", "Alice", "female");
        upload(alice, RED);
        String second = upload(alice, BLUE), third = upload(alice, GREEN);
        server.approvePicture(second);
        loginApp(alice);
        PictureManagerActivity manager = openFromMenu();
        // Upload order gives pending, approved, pending after the placeholder.
        assertEquals(Arrays.asList("No profile picture", "pending", "", "pending"), tiles(manager));

        PicSliderActivity slider = slider(manager, 1);
        // The negative button keeps all three pictures.
        delete(slider, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, server.pictures().size());
        delete(slider, DialogInterface.BUTTON_POSITIVE);
        awaitFinished(slider);
        assertEquals("Picture deleted", ShadowToast.getTextOfLatestToast());
        // Only the first picture was removed; the server keeps the other two in order.
        assertEquals(Arrays.asList(second, third), serverCodes());
        assertEquals(Arrays.asList("No profile picture", "", "pending"), tiles(manager));
        cells(manager).get(1).performClick();
        // The placeholder goes to the slider with a null code, ahead of the two real pictures.
        assertEquals(Arrays.asList(null, second, third), codes(nextStarted()));

        slider = slider(manager, 2);
        alice.call("media/delete", "code", third); // gone already, from another phone
        // The server no longer has the third picture, so the delete is refused with E_NOT_FOUND.
        delete(slider, DialogInterface.BUTTON_POSITIVE);
        awaitToast("Could not delete picture: E_NOT_FOUND");
        // A failed delete leaves the slider open and the grid as it was.
        assertFalse(slider.isFinishing());
        assertEquals(Arrays.asList("No profile picture", "", "pending"), tiles(manager));
    }

    @Test
    public void pictureListsStayAlignedWhenTheProfileMovesOrAPictureGoes() {
        PictureListManager lists = new PictureListManager(app);
        lists.setItems(Arrays.asList(pic("x", true), pic("a", false), pic("b", false)));
        // The profile picture x spans two grid columns and the others one, and both lists put it
        // first.
        assertEquals("[x 2 P, a 1, b 1] [x P, a, b]", describe(lists));

        lists.updateProfile(2); // b replaces x, which stays as a plain picture
        assertEquals("[b 2 P, x 1, a 1] [b P, x, a]", describe(lists));
        lists.updateProfile(1); // x again: its crop is not added twice
        assertEquals("[x 2 P, b 1, a 1] [x P, b, a]", describe(lists));
        // The grid's profile entry carries a crop parameter added to its URL; it must appear just
        // once after x has been made the profile twice.
        String url = lists.getAsymmPicList().get(0).getFullSizeUrl();
        assertEquals(url.indexOf("&rmode"), url.lastIndexOf("&rmode"));

        lists.removePicItem(1);
        // Index 5 is past the end of both lists, so nothing changes.
        lists.removePicItem(5); // past the end of both: nothing
        assertEquals("[x 2 P, a 1] [x P, a]", describe(lists));
        // Index 0 clears the profile, and the placeholder goes in front in both lists.
        lists.updateProfile(0); // cleared: the placeholder goes in front
        assertEquals("[E 2 P, x 1, a 1] [E P, x, a]", describe(lists));
        assertFalse(lists.hasProfilePicSet());

        lists.setItems(new ArrayList<MediaPicItem>());
        // An empty list still gets the placeholder.
        assertEquals("[E 2 P] [E P]", describe(lists));
    }

    @Test
    public void aListWithoutAProfilePictureGetsThePlaceholderAfterOneWithIt() {
        PictureListManager lists = new PictureListManager(app);
        lists.setItems(Arrays.asList(pic("x", true), pic("a", false)));
        // The first list had a profile picture and so no placeholder; the second must still get
        // one.
        lists.setItems(Arrays.asList(pic("a", false), pic("b", false))); // x is no longer the profile picture
        assertEquals("[E 2 P, a 1, b 1] [E P, a, b]", describe(lists));
    }

    @Test
    public void theSliderShowsWhatIsLeftWhenAPictureIsRemoved() {
        ArrayList<MediaPicItem> pictures = new ArrayList<>(Arrays.asList(pic("x", true), pic("a", false)));
        pictures.get(1).setApprovalType("pending");
        // Picture a is pending, so once x's page is removed, the current page must show the
        // pending message.
        PicSliderActivity slider = launch(PicSliderActivity.class, new Intent().putParcelableArrayListExtra("sliderList", pictures));
        // The adapter is changed directly, the way the app does after a delete.
        PicSliderAdapter adapter = (PicSliderAdapter) ((ViewPager) slider.findViewById(R.id.pager)).getAdapter();
        adapter.removePicItem(0);
        adapter.notifyDataSetChanged();
        // The pager rebuilds its pages only once the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(slider).contains("This picture is still waiting for approval"));
    }

    @Test
    public void uploadSendsTheFileBytesExactlyThroughARenewedSession() throws Exception {
        loginApp(user("27820000001", "Alice", "female"));
        PictureManagerActivity manager = launch(PictureManagerActivity.class, new Intent());
        byte[] bytes = new byte[20000]; // more than one read, every byte value, base64 with "+", "/" and "="
        for (int i = 0; i < bytes.length; i++) {
            // Since 7 is odd, i * 7 runs through all 256 byte values in each block of 256, and i /
            // 256 shifts each block by one; for example i = 1 gives 7 and i = 256 gives 1793,
            // which is 1 as a byte.
            bytes[i] = (byte) (i * 7 + i / 256);
        }
        File file = new File(app.getCacheDir(), "big.jpg");
        Files.write(file.toPath(), bytes);
        String expired = app.getApiCallService().getSessionId();
        // The session the app holds is dead on the server, so the upload must log in again before
        // it can succeed.
        server.expireSession(expired);

        // convertAndUpload is called directly, without the gallery, to check only the encoding and
        // the session renewal.
        new PictureUtils().convertAndUpload(manager, file.getPath());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return server.pictures().size() == 1;
            }
        });
        assertArrayEquals(bytes, server.pictures().get(0).data);
        String renewed = app.getApiCallService().getSessionId();
        // The app now holds a new session, and it belongs to the same user.
        assertFalse(renewed.equals(expired));
        assertEquals(server.user("27820000001").username, server.session(renewed).username);
    }

    // ---- the screens ----

    private PictureManagerActivity openFromMenu() throws Exception {
        // Tab 5 is the one holding the picture manager's link.
        MainFragmentActivity main = launch(MainFragmentActivity.class, new Intent().putExtra("showTab", 5));
        main.findViewById(R.id.picManagerText).performClick();
        return awaitGrid(nextStarted());
    }

    private static PictureManagerActivity awaitGrid(Intent intent) throws Exception {
        final PictureManagerActivity manager = launch(PictureManagerActivity.class, intent);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The loading view going away means the grid has its pictures.
                return manager.findViewById(R.id.gridViewLoading).getVisibility() == View.GONE;
            }
        });
        return manager;
    }

    /** The grid's cells in item order. */
    private static List<View> cells(Activity manager) {
        List<View> cells = new ArrayList<>();
        collectCells(manager.findViewById(R.id.picManagerGridView), cells);
        return cells;
    }

    private static void collectCells(View view, List<View> cells) {
        // A cell is the view whose first child is mainImage; checking that child keeps ancestors,
        // which also contain mainImage, from matching. Cells match before the recursion goes
        // deeper, so it never reaches the ImageView itself.
        if (view.findViewById(R.id.mainImage) != null && ((ViewGroup) view).getChildAt(0).getId() == R.id.mainImage) {
            cells.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectCells(((ViewGroup) view).getChildAt(i), cells);
            }
        }
    }

    /** What each cell shows: its caption, else "pending" or "uploading" by its overlay, else "". */
    private static List<String> tiles(Activity manager) {
        List<String> tiles = new ArrayList<>();
        for (View cell : cells(manager)) {
            TextView caption = (TextView) cell.findViewById(R.id.profileText);
            ImageView overlay = (ImageView) cell.findViewById(R.id.pendingOverlay);
            // The profile captions appear only on the cell that has the profile slot.
            String tile = caption.getVisibility() == View.VISIBLE ? caption.getText().toString() : "";
            if (overlay.getVisibility() == View.VISIBLE) {
                // The overlay's resource tells a pending picture from one that is still uploading.
                tile += shadowOf(overlay.getDrawable()).getCreatedFromResId() == R.drawable.pendingoverlay ? "pending" : "uploading";
            }
            tiles.add(tile);
        }
        return tiles;
    }

    private static ImageView image(View cell) {
        return (ImageView) cell.findViewById(R.id.mainImage);
    }

    private void awaitPictures(final Activity manager, final int count, final String... tiles) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The server count and the grid must both match, since the grid can update after
                // the upload lands.
                return server.pictures().size() == count && tiles(manager).equals(Arrays.asList(tiles));
            }
        });
    }

    private PicSliderActivity slider(Activity manager, int cell) {
        cells(manager).get(cell).performClick();
        return launch(PicSliderActivity.class, nextStarted());
    }

    /** The texts of the slider's current page. */
    private static String page(PicSliderActivity slider) {
        // The pager keeps fragments for neighbouring pages too, so the page shown is found by its
        // number.
        int current = ((ViewPager) slider.findViewById(R.id.pager)).getCurrentItem();
        for (Fragment page : slider.getSupportFragmentManager().getFragments()) {
            if (page instanceof PicSliderPageFragment && ((PicSliderPageFragment) page).getPageNumber() == current) {
                return texts(page.getView());
            }
        }
        return "";
    }

    /** Opens the slider's menu with a tap on its icon and picks the item. */
    private static PicSliderActivity choose(PicSliderActivity slider, String title) {
        slider.findViewById(R.id.picManagerMenu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            // Menu items are compared as text.
            if (title.equals(String.valueOf(menu.getListView().getAdapter().getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return slider;
            }
        }
        // The title is not in the menu at all.
        throw new AssertionError(title + " not offered");
    }

    /** "Delete picture" in the slider's menu, then a button of the question that follows. */
    private static void delete(PicSliderActivity slider, int button) {
        choose(slider, "Delete picture");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this picture?", shadowOf(dialog).getMessage());
        // Performing the click and then idling lets the dialog's listener and any posted work run.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitFinished(final Activity activity) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    private static void awaitToast(final String text) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** The picture of a newly opened profile screen (profile type "2", as the menu opens it). */
    private static ImageView profileScreenPicture() {
        return (ImageView) launch(ProfileActivity.class, new Intent().putExtra("profileType", "2")).findViewById(R.id.profilePicID);
    }

    private static void awaitColour(final ImageView view, final Color colour) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                if (!(view.getDrawable() instanceof BitmapDrawable)) {
                    return false;
                }
                Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
                // The centre pixel is checked; its ARGB value is split into channels by shifting.
                int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                // JPEG shifts colours a little, so each channel may be off by up to 29; a red read
                // back as (215, 25, 18) still matches RED.
                return Math.abs(((pixel >> 16) & 0xff) - colour.getRed()) < 30 && Math.abs(((pixel >> 8) & 0xff) - colour.getGreen()) < 30
                        && Math.abs((pixel & 0xff) - colour.getBlue()) < 30;
            }
        });
    }

    // ---- pictures ----

    /** The gallery answers the pick with the media store's content URI of the file. */
    private void pickFromGallery(PictureManagerActivity manager, File file) {
        shadowOf(manager).clickMenuItem(R.id.idMenuPicUploadExisting);
        ShadowActivity.IntentForResult pick = shadowOf(manager).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData()); // where the phone's photos are
        // The URI comes from scanning the file through the content resolver, which the provider
        // below answers.
        shadowOf(manager).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(MediaStore.scanFile(app.getContentResolver(), file)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone's media store, as far as the app and the camera use it: a scanned file gets a content URI whose DATA is its path. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Content URI to file path, for every file scanned in this test.
         */
        final Map<Uri, String> paths = new HashMap<>();

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // URIs are numbered from 1 in scan order, so the first scan gives .../media/1;
            // scanning a file again gives it a new URI.
            Uri uri = Uri.parse("content://media/external/images/media/" + (paths.size() + 1));
            paths.put(uri, path);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, uri);
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor has the columns the caller asked for, and its one row holds just the
            // path, so it fits a one-column projection such as DATA; an unknown URI gives a row
            // holding null.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{paths.get(uri)});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as JPEG, whatever file it names.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private File image(String name, Color colour) throws Exception {
        File file = new File(app.getCacheDir(), name);
        writeImage(file, colour);
        return file;
    }

    /** A real 64x48 picture in one colour, JPEG unless the name ends in .png. */
    private static void writeImage(File file, Color colour) throws Exception {
        // A small plain picture is enough for the centre-pixel colour check.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(colour);
        graphics.fillRect(0, 0, 64, 48);
        graphics.dispose();
        // The format follows the file name, so the same helper makes the PNG that the upload must
        // refuse.
        ImageIO.write(image, file.getName().endsWith(".png") ? "png" : "jpg", file);
    }

    /** The user's own phone uploads a picture; returns its code. */
    private String upload(Device owner, Color colour) throws Exception {
        // Each upload rewrites the same cache file; its bytes are read straight away, before the
        // next upload.
        File file = image("upload.jpg", colour);
        // The server's reply lists the stored item first, and its code names the picture in later
        // calls.
        return owner.call("media/upload-media", "picture", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())))
                .getAsJsonArray("items").get(0).getAsJsonObject().get("code").getAsString();
    }

    private List<String> serverCodes() {
        List<String> codes = new ArrayList<>();
        for (Model.Picture picture : server.pictures()) {
            codes.add(picture.code);
        }
        return codes;
    }

    private static List<String> codes(Intent slider) {
        List<String> codes = new ArrayList<>();
        for (Parcelable item : slider.getParcelableArrayListExtra("sliderList")) {
            codes.add(((MediaPicItem) item).getCode());
        }
        return codes;
    }

    private static MediaPicItem pic(String code, boolean profile) {
        // fullSizeUrl is the code followed by "?r=0", so label can get the code back by cutting at
        // the '?'.
        return new Gson().fromJson("{code: '" + code + "', fullSizeUrl: '" + code + "?r=0', profilePic: " + profile + "}", MediaPicItem.class);
    }

    /** Both lists: a grid item as code, column span and P for the profile; E the empty-profile placeholder. */
    private static String describe(PictureListManager lists) {
        List<String> grid = new ArrayList<>(), slider = new ArrayList<>();
        for (AsymmMediaPicItem item : lists.getAsymmPicList()) {
            // Each grid entry is its label, its column span, and P when it is the profile picture.
            grid.add(label(item.getFullSizeUrl()) + " " + item.getColumnSpan() + (item.isProfilePic() ? " P" : ""));
        }
        for (MediaPicItem item : lists.getSliderPicList()) {
            slider.add(label(item.getFullSizeUrl()) + (item.isProfilePic() ? " P" : ""));
        }
        return grid + " " + slider;
    }

    private static String label(String url) {
        // The placeholder is found by the prefix of its URL; any other URL is cut at its first
        // '?', so "x?r=0&rmode..." reads as "x".
        return url.startsWith(PictureListManager.emptyProfileAvatar) ? "E" : url.substring(0, url.indexOf('?'));
    }
}
