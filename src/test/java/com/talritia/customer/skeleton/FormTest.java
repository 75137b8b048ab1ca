/*
 * Robolectric tests of the web app's form bridge. Events sent as the page's JavaScript would send
 * them make the activity open a chooser, take a picked or captured file and submit fields and
 * files to the backend form URL. Each test then checks the event fired back into the page, or what
 * the backend recorded. The form cases cover a normal post, altered file values, leaving before
 * the answer arrives and a start that requires login.
 */
package com.talritia.customer.skeleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Each test starts with a running backend from AppTestCase, which resets static state afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class FormTest extends AppTestCase {

    /**
     * Plays the gallery app: one picture of four bytes.
     */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name", "mime_type", "_size"});
            cursor.addRow(new Object[]{"photo.jpg", "image/jpeg", "4"});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                // Each openFile call writes a fresh temp file and returns it read-only.
                File file = File.createTempFile("photo", ".jpg");
                Files.write(file.toPath(), new byte[]{1, 2, 3, 4});
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                // Wrapped because openFile may only throw FileNotFoundException.
                throw new FileNotFoundException(e.toString());
            }
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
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
    public void aPickedFileAndTheFieldsAreSubmittedToTheFormUrl() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        WebViewActivity activity = openHome();

        send(activity, "app:form.uploadFile", "{\"name\": \"photo\"}");
        // The upload request must start a chooser for a result; it is captured here to answer it.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Answers the chooser with a content URI, as a pick from the gallery would.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/1")));
        JSONObject uploaded = fired(activity, "app:form.file.uploaded.NOT_PROVIDED");
        assertEquals("photo", uploaded.getString("name"));
        // The first file value is placed in the form below as the value of the photo field.
        String signed = uploaded.getJSONArray("files").getString(0);

        // Built from baseURI so the post reaches the test backend.
        String url = app().getConfig().get("baseURI") + "/form/contact";
        JSONArray fields = new JSONArray()
                .put(new JSONObject().put("name", "email").put("value", "ada@example.com"))
                .put(new JSONObject().put("name", "photo").put("value", signed))
                .put(new JSONObject().put("name", "city").put("value", "Zürich 東京"));
        send(activity, "app:form.submission", new JSONObject().put("eventId", "7").put("url", url).put("formData", fields).toString());
        // The post is asynchronous, so the main looper runs until the page's last script mentions
        // event 7.
        waitFor("the form answer", () -> lastScript(activity).contains("app:form.submitted.7"));

        JSONObject submitted = fired(activity, "app:form.submitted.7.NOT_PROVIDED");
        assertEquals("ada@example.com", submitted.getJSONObject("fields").getString("email"));
        // The answer reports each file by field name with its filename and size, which come from
        // Gallery's row.
        assertEquals("photo.jpg", submitted.getJSONObject("files").getJSONObject("photo").getString("filename"));
        assertEquals(4, submitted.getJSONObject("files").getJSONObject("photo").getInt("size"));
        assertEquals("Zürich 東京", submitted.getJSONObject("fields").getString("city"));

        // a file path whose signature does not match is dropped
        fields.getJSONObject(1).put("value", signed.substring(0, signed.indexOf('.')) + ".forged");
        send(activity, "app:form.submission", new JSONObject().put("eventId", "8").put("url", url).put("formData", fields).toString());
        waitFor("the second answer", () -> lastScript(activity).contains("app:form.submitted.8"));
        submitted = fired(activity, "app:form.submitted.8.NOT_PROVIDED");
        // Only the file is dropped; the ordinary field is still posted.
        assertFalse(submitted.getJSONObject("files").has("photo"));
        assertEquals("ada@example.com", submitted.getJSONObject("fields").getString("email"));

        // so is one that is no base64 at all
        fields.getJSONObject(1).put("value", "x" + signed.substring(signed.indexOf('.')));
        send(activity, "app:form.submission", new JSONObject().put("eventId", "9").put("url", url).put("formData", fields).toString());
        waitFor("the third answer", () -> lastScript(activity).contains("app:form.submitted.9"));
        assertFalse(fired(activity, "app:form.submitted.9.NOT_PROVIDED").getJSONObject("files").has("photo"));
    }

    @Test
    public void aCameraAnswerWithAnEmptyIntentGivesThePhoto() throws Exception {
        // Makes an activity answer IMAGE_CAPTURE, so the camera can be offered.
        installApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "camera.test", "camera.test.Capture");
        WebViewActivity activity = openHome();

        send(activity, "app:form.uploadFile", "{\"name\": \"photo\"}");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The result intent has no data URI, yet the test expects one file.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());

        assertEquals(1, fired(activity, "app:form.file.uploaded.NOT_PROVIDED").getJSONArray("files").length());
    }

    @Test
    public void leavingWhileAFormIsSentDropsTheAnswer() throws Exception {
        unpackWebApp();
        // The controller is kept so the test can drive the activity's lifecycle itself.
        ActivityController<WebViewActivity> controller = startActivity();
        send(controller.get(), "app:webViewReady", "{}");

        JSONArray fields = new JSONArray().put(new JSONObject().put("name", "email").put("value", "ada@example.com"));
        send(controller.get(), "app:form.submission", new JSONObject().put("eventId", "10")
                .put("url", app().getConfig().get("baseURI") + "/form/contact").put("formData", fields).toString());
        // The activity is destroyed before the backend answers.
        controller.pause().stop().destroy();

        // the answer comes after the page is gone
        waitFor("the form post", () -> backend.forms.size() == 1);
        Thread.sleep(300);
        idle();
    }

    @Test
    public void aFormAfterAStartThatRequiresLoginIsPostedOnce() throws Exception {
        unpackWebApp();
        Intent intent = new Intent(app(), WebViewActivity.class)
                .putExtra("url", "/offline").putExtra("requireLogin", true).putExtra("loginUrl", "/login");
        WebViewActivity activity = startActivity(intent).get();

        JSONArray fields = new JSONArray().put(new JSONObject().put("name", "email").put("value", "ada@example.com"));
        send(activity, "app:form.submission", new JSONObject().put("eventId", "9")
                .put("url", app().getConfig().get("baseURI") + "/form/signin").put("formData", fields).toString());
        waitFor("the form answer", () -> lastScript(activity).contains("app:form.submitted.9"));
        // a second post would have been sent at the same time as the first
        Thread.sleep(300);
        // Exactly one recorded post shows that the submission was sent only once.
        assertEquals(1, backend.forms.size());
    }
}
