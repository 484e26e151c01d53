/*
 * Exercises three parts of the app that work outside any screen: the Firebase messaging service,
 * the product file kept by ProductDalImpl, and the span helper in UtilsKt. The push test starts
 * the stub content server and hands the service a new token and then a message. It checks the
 * registration request the server received and the notification recorded by Robolectric's
 * NotificationManager shadow. The storage test seeds the app's private product file before reading
 * it through the DAL, then saves over it and reads the file back from disk. Each test begins with
 * Screens.freshApp, so singletons and caches from an earlier test do not carry over.
 */
package com.welvirel.am;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.welvirel.am.api.Product;
import com.welvirel.am.api.ProductResponse;
import com.welvirel.am.dao.ProductDalImpl;
import com.welvirel.am.firebase.FirebaseMessageService;
import com.welvirel.am.stub.ContentServer;
import io.reactivex.Observable;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PushAndStorageTest {

    @Before
    public void setUp() throws Exception {
        Screens.freshApp();
    }

    @Test
    public void newTokenIsRegisteredAndAMessageBecomesANotificationOpeningTheMainScreen() {
        ContentServer server = ContentServer.start();
        FirebaseMessageService service = Robolectric.setupService(FirebaseMessageService.class);
        service.onNewToken("token-h6");
        // Registration is not asserted at once: waitFor keeps running the main looper until the
        // server holds a push/register body that mentions the token, and fails after 20 s.
        Screens.waitFor(() -> server.posted("push/register").stream().anyMatch(b -> b.contains("token-h6")));
        // Bodies for any other token are passed over; only a body for this token must carry flag
        // "D".
        for (String body : server.posted("push/register")) {
            JsonObject json = new Gson().fromJson(body, JsonObject.class);
            if (json.get("token").getAsString().equals("token-h6")) assertEquals("D", json.get("flag").getAsString());
        }

        // The bundle uses the gcm.n.* keys that RemoteMessage reads as a notification payload, so
        // the service receives this title and body.
        Bundle data = new Bundle();
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "New deal");
        data.putString("gcm.n.body", "Half price today");
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) expects this message to have produced the first notification posted in this
        // test's application.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(service.getCHANNEL_ID(), notification.getChannelId());
        assertEquals("New deal", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Half price today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent is a PendingIntent whose shadow exposes the saved Intent. Its
        // component must be MainActivity, so tapping the notification opens the main screen.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Blocks for the first item the Observable emits and returns each product's model in
     * collection order.
     */
    private static List<String> models(Observable<ProductResponse> response) {
        List<String> models = new ArrayList<>();
        for (Product p : response.blockingFirst().getData().getCollection()) models.add(p.getModel());
        return models;
    }

    @Test
    public void productFileKeepsTheLastNonEmptyListAndGivesItBackSplitByType() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The file as an earlier run of the app left it.
        try (OutputStream out = app.openFileOutput(ProductDalImpl.filename, Context.MODE_PRIVATE)) {
            // Written before the DAL is asked for anything, so the reads below come from this
            // file. Type 0 entries come back as speakers and type 1 as headphones: s1, h1, s2
            // split into [s1, s2] and [h1].
            out.write("[{\"model\":\"s1\",\"type\":0},{\"model\":\"h1\",\"type\":1},{\"model\":\"s2\",\"type\":0}]".getBytes(StandardCharsets.UTF_8));
        }
        ProductDalImpl dal = ProductDalImpl.INSTANCE;
        assertEquals(Arrays.asList("s1", "h1", "s2"), models(dal.getProducts()));
        assertEquals(Arrays.asList("s1", "s2"), models(dal.getSpeakerProducts()));
        assertEquals(Collections.singletonList("h1"), models(dal.getHeadphonesProducts()));

        // Saving an empty list keeps the earlier three products rather than wiping them.
        dal.saveProducts(Collections.emptyList());
        assertEquals(3, models(dal.getProducts()).size());

        List<Product> fresh = new Gson().fromJson("[{\"model\":\"h9\",\"type\":1}]", new TypeToken<List<Product>>() {}.getType());
        // A non-empty save replaces the whole list: the speaker view of [h9] is empty, and the
        // file on disk holds only h9.
        dal.saveProducts(fresh);
        assertEquals(Collections.emptyList(), models(dal.getSpeakerProducts()));
        String saved = new String(Files.readAllBytes(app.getFileStreamPath(ProductDalImpl.filename).toPath()), StandardCharsets.UTF_8);
        List<Product> reread = new Gson().fromJson(saved, new TypeToken<List<Product>>() {}.getType());
        assertEquals("h9", reread.get(0).getModel());
        assertEquals(1, reread.size());
    }

    @Test
    public void setSpanStringColoursEachWordInTurnAndReplacesTheOldText() {
        // setSpanString sets new text, so nothing of "old" may remain.
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setText("old");
        UtilsKt.setSpanString(view, "a X b Y c", Arrays.asList("X", "Y"), Color.RED);
        assertEquals("a X b Y c", view.getText().toString());
        Spanned text = (Spanned) view.getText();
        // Spans come back in text order, one over X and one over Y, with nothing over a, b or c.
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(2, spans.length);
        assertEquals("X", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        assertEquals("Y", text.subSequence(text.getSpanStart(spans[1]), text.getSpanEnd(spans[1])).toString());

        // A word missing from the text is skipped; with nothing matched the text is just the input.
        UtilsKt.setSpanString(view, "Y before X", Arrays.asList("Z", "X"), Color.RED);
        // With words Z and X, Z is absent and skipped. Y is in the text but not in the list, so it
        // gets no colour; only the resulting text is asserted here.
        assertEquals("Y before X", view.getText().toString());
        UtilsKt.setSpanString(view, "plain", Arrays.asList("Z"), Color.RED);
        assertEquals("plain", view.getText().toString());
    }
}
