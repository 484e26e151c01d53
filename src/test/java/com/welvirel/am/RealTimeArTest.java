/*
 * Drives the real-time AR flow from the main screen: listing speakers, filtering them with the
 * toolbar search, opening RTActivity for one, and placing its model in Sceneform's scene. setUp
 * gives each test a fresh application, the stub content server, storage permission and a Wi-Fi
 * network. Camera permission is granted only in the test that needs it, so the other tests reach
 * Dexter's permission screen instead. AR availability is forced through ArCoreApk and applied by
 * the application's checkArSupport, and tearDown sets it back to supported.
 */
package com.welvirel.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.ar.core.ArCoreApk;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.ux.ArFragment;
import com.google.ar.sceneform.ux.TransformableNode;
import com.karumi.dexter.DexterActivity;
import com.welvirel.am.stub.ContentServer;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RealTimeArTest {

    @Before
    public void setUp() throws Exception {
        Screens.freshApp();
        ContentServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Screens.online();
    }

    @After
    public void tearDown() {
        // Sets availability back to supported and runs the application's check again, so a test
        // that made AR unsupported does not leave the tile hidden for the next test.
        ArCoreApk.setAvailability(ArCoreApk.Availability.SUPPORTED_INSTALLED);
        ((AltecManagerApplication) RuntimeEnvironment.getApplication()).checkArSupport();
    }

    private static MainActivity openRtList() {
        MainActivity activity = Screens.start(MainActivity.class, null);
        // The AR menu entry must be visible before the tile is tapped; the unsupported case below
        // hides it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.m_rt).getVisibility());
        Screens.tap(activity, R.id.rt);
        RecyclerView list = activity.findViewById(R.id.rt_list);
        // Waits until the adapter holds all four speakers from the stub catalog and at least one
        // row is laid out, so callers can click getChildAt(0).
        Screens.waitFor(() -> list.getAdapter().getItemCount() == 4 && list.getChildCount() > 0);
        return activity;
    }

    private static void search(Activity activity, String text) {
        ((SearchView) activity.findViewById(R.id.searchView)).setQuery(text, false);
        Screens.idle();
    }

    @Test
    public void speakerListSearchAndGrantedCameraOpenTheModelPlacedOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = openRtList();
        RecyclerView list = activity.findViewById(R.id.rt_list);
        assertNotNull(Screens.withText(list, "Pebble Mini"));

        Screens.tap(activity, R.id.toolbar_search);
        // Matching ignores case: "PEBBLE" finds the single Pebble Mini row.
        search(activity, "PEBBLE");
        assertEquals(1, list.getAdapter().getItemCount());
        search(activity, "no such speaker");
        // When nothing matches, the nothing-found view replaces the list rather than an empty list
        // being shown.
        assertTrue(activity.findViewById(R.id.nothing_found).isShown());
        assertFalse(list.isShown());
        // "imw" keeps all four rows, so the search reaches text beyond the shown names, such as
        // the model code imw258 passed below.
        search(activity, "imw");
        assertEquals(4, list.getAdapter().getItemCount());
        search(activity, "pebble");
        // Waits for the layout to shrink to one row, so the click below lands on Pebble Mini.
        Screens.waitFor(() -> list.getChildCount() == 1);

        list.getChildAt(0).performClick();
        Screens.idle();
        Intent rt = Screens.nextStarted(activity);
        assertEquals(RTActivity.class.getName(), rt.getComponent().getClassName());
        assertEquals("imw258", rt.getStringExtra("model"));

        RTActivity screen = Screens.start(RTActivity.class, rt);
        ArFragment ar = (ArFragment) screen.getSupportFragmentManager().findFragmentById(R.id.ux_fragment);
        // Two taps on the AR view still leave one child in the scene: only the first tap places
        // the model.
        ar.getView().performClick();
        ar.getView().performClick();
        List<Node> placed = ar.getArSceneView().getScene().getChildren();
        assertEquals(1, placed.size());
        // The scene child holds the model as its first child. Its scale is bounded to 0.08–0.09,
        // and its material carries the four texture maps.
        TransformableNode model = (TransformableNode) placed.get(0).getChildren().get(0);
        assertEquals(0.08f, model.getScaleController().getMinScale(), 0f);
        assertEquals(0.09f, model.getScaleController().getMaxScale(), 0f);
        assertTrue(model.getRenderable().getMaterial().getTextures().keySet()
                .containsAll(Arrays.asList("baseColor", "metallic", "roughness", "normal")));
        // The placed model is selected at once, so the user can move it without tapping it first.
        assertEquals(model, ar.getTransformationSystem().getSelectedNode());
    }

    @Test
    public void permanentlyDeniedCameraOffersTheSettingsPage() {
        // No camera grant here, so clicking a row starts Dexter's activity rather than RTActivity.
        MainActivity activity = openRtList();
        ((RecyclerView) activity.findViewById(R.id.rt_list)).getChildAt(0).performClick();
        Screens.idle();
        Intent ask = Screens.nextStarted(activity);
        assertEquals(DexterActivity.class.getName(), ask.getComponent().getClassName());

        DexterActivity dexter = Screens.start(DexterActivity.class, ask);
        PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        // Answers Dexter's own request with a denial for the permissions it asked for; the app
        // then shows a dialog pointing to settings.
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Screens.idle();

        // Drops intents started before the dialog, so nextStarted returns the one the positive
        // button fires.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent settings = Screens.nextStarted(activity);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI names this app's package, so the settings page opened is this app's details
        // screen.
        assertEquals("package:com.welvirel.am", settings.getDataString());
    }

    @Test
    public void modelWithAMissingTextureToastsAndPlacesNothing() {
        // Loading the IMW000 model fails, and a toast carries the failure message.
        RTActivity screen = Screens.start(RTActivity.class, new Intent().putExtra("model", "IMW000"));
        assertEquals("Unable to load renderable", ShadowToast.getTextOfLatestToast());
        ArFragment ar = (ArFragment) screen.getSupportFragmentManager().findFragmentById(R.id.ux_fragment);
        ar.getView().performClick();
        // With no renderable, a tap on the AR view adds nothing to the scene.
        assertTrue(ar.getArSceneView().getScene().getChildren().isEmpty());
    }

    @Test
    public void unsupportedArHidesTheTileAndMenuEntryAndReversesTheNeighbourOnce() {
        // Set before the activity is built, so MainActivity sees an unsupported device from its
        // first layout.
        ArCoreApk.setAvailability(ArCoreApk.Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE);
        ((AltecManagerApplication) RuntimeEnvironment.getApplication()).checkArSupport();
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        Screens.idle();
        MainActivity activity = controller.get();
        assertFalse(activity.findViewById(R.id.rt).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.m_rt).getVisibility());
        ViewGroup altec = activity.findViewById(R.id.altec);
        // With the tile hidden, position 2 of the altec group holds an ImageView. The second
        // check, after a pause and resume, shows that a resume does not rearrange the group again.
        assertTrue(altec.getChildAt(2) instanceof ImageView);

        controller.pause().resume();
        Screens.idle();
        assertTrue(((ViewGroup) activity.findViewById(R.id.altec)).getChildAt(2) instanceof ImageView);
    }
}
