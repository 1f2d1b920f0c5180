/*
 * Drives ScannedBarcodeActivity through the camera and vision stubs. startScreen builds the
 * screen, with or without the camera permission, and fires the surface callbacks a real window
 * would; camera() then reaches the opened Camera by reflection. showFrame draws a QR code into the
 * luma plane of an NV21 preview frame and feeds it to the preview callback, where BarcodeDetector
 * decodes it. scan then waits for the dialog that the web service's answer opens. The guest data
 * is reloaded before each test, so a registration lasts only within one test.
 */
package dai.barcode.dym.com.daibarcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScannedBarcodeActivityTest extends WebServiceTest {

    /**
     * The controller is kept so the permission test can pause and resume the screen, which may
     * give a different activity instance.
     */
    private ActivityController<ScannedBarcodeActivity> controller;
    private ScannedBarcodeActivity activity;

    private void startScreen(boolean cameraAllowed) {
        if (cameraAllowed) {
            // The permission is granted before the activity is built, so it is already held when
            // the screen checks for it.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        controller = Robolectric.buildActivity(ScannedBarcodeActivity.class).setup();
        activity = controller.get();
        // Robolectric does not create a surface by itself, so without this the camera never
        // starts.
        createSurface();
    }

    /** What the system does once the screen's window shows: its surface is created. */
    private void createSurface() {
        SurfaceView surfaceView = activity.findViewById(R.id.surfaceView);
        // The fake holder keeps every callback the activity registered, and each one is told that
        // the surface exists.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surfaceView.getHolder());
        }
    }

    private Camera camera() {
        // This reads the activity's private cameraSource and then the camera field inside it; the
        // result is null while no camera has been opened.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraSource"), "camera");
    }

    /** Shows the camera two frames holding a QR code of the text, or nothing when it is null. */
    private void showFrame(String text) throws WriterException {
        Camera.Size size = camera().getParameters().getPreviewSize();
        // An NV21 frame holds width*height luma bytes followed by half as many chroma bytes; a
        // 640x480 preview gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // All 255 makes a white picture; ZXing's PlanarYUVLuminanceSource reads only the luma
        // plane, so the chroma bytes don't matter.
        Arrays.fill(frame, (byte) 255);
        if (text != null) {
            // The 200x200 code is drawn at the top left, so the preview must be at least 200
            // pixels wide and high for it to fit in the luma plane.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    // Each dark module becomes luma 0 (black) and each light one 255, at row y and
                    // column x.
                    frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
                }
            }
        }
        // The same frame is sent twice, which lets the first test check that a code seen in
        // consecutive frames calls the web service only once.
        shadowOf(camera()).invokePreviewCallback(frame);
        shadowOf(camera()).invokePreviewCallback(frame);
        // This runs the work that detection posted to the main looper, so the text view and any
        // dialog are updated before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scans the code and returns the dialog that the web service's answer opens. */
    private AlertDialog scan(String barcode) throws Exception {
        // The dialog shown before the scan, or null, is what dialogAfter compares against to spot
        // the new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        showFrame(barcode);
        return dialogAfter(before);
    }

    /** Waits for the dialog that the web service's answer opens after the one given. */
    private static AlertDialog dialogAfter(AlertDialog shown) throws InterruptedException {
        // The dialogs are compared by identity, so a new dialog with the same text still counts as
        // a change.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != shown);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the work that the click posted, so any dialog it opens is already there when
        // the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void aScannedCodeShowsAndIsCheckedWithTheWebService() throws Exception {
        startScreen(true);
        TextView value = activity.findViewById(R.id.txtBarcodeValue);

        // A frame with no code leaves the value empty and opens no dialog.
        showFrame(null);
        assertEquals("", value.getText().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // ABC123 is not a guest, so the reply opens the unknown code dialog.
        AlertDialog dialog = scan("ABC123");
        assertEquals("ABC123", value.getText().toString());
        assertEquals("Código no reconocido", shadowOf(dialog).getTitle().toString());
        assertEquals("Invitado no esperado", message(dialog));
        // The code was in two frames, but the web service is asked once.
        assertEquals(1, ShadowLog.getLogsForTag("ScannedBarcodeActivity").stream()
                .filter(log -> log.msg.equals("Before calling backend")).count());
    }

    @Test
    public void aGuestWithSeatsLeftIsRegisteredWithCompanions() throws Exception {
        startScreen(true);
        AlertDialog guest = scan("G001");
        assertEquals("Invitado:Ana Lopez", shadowOf(guest).getTitle().toString());
        assertTrue(message(guest).startsWith("Adultos: 2 de 2 disponibles\nAdolescentes: 1 de 1 disponibles\n"));
        assertTrue(message(guest).endsWith("MESA 4"));

        // The picker dialog opens straight from the click, without a web service call, so it is
        // read at once rather than waited for.
        click(guest, AlertDialog.BUTTON_POSITIVE);
        AlertDialog pickers = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker adults = pickers.findViewById(R.id.adultNumber);
        NumberPicker teens = pickers.findViewById(R.id.teenNumber);
        // The maximum of each picker is the number of seats left: 2 adults and 1 teen for G001.
        assertEquals(2, adults.getMaxValue());
        assertEquals(1, teens.getMaxValue());
        assertEquals(View.GONE, pickers.findViewById(R.id.kidsNumber).getVisibility());
        assertEquals(View.GONE, pickers.findViewById(R.id.kids).getVisibility());
        adults.setValue(2);
        teens.setValue(1);
        // The picked numbers are sent as totals within G001's maximums, so the registration
        // succeeds.
        click(pickers, AlertDialog.BUTTON_POSITIVE);
        AlertDialog registered = dialogAfter(pickers);
        assertEquals("Invitado y compañia registrado", message(registered));
        click(registered, AlertDialog.BUTTON_POSITIVE);

        // After registering, scanning again shows no seats left and the refusal line.
        AlertDialog again = scan("G001");
        assertTrue(message(again).startsWith("Adultos: 0 de 2 disponibles\nAdolescentes: 0 de 1 disponibles\n"));
        assertTrue(message(again).endsWith("Invitado ya registrado. No permitir acceso"));
    }

    @Test
    public void aFullGuestIsTurnedAwayAndARefusedRegistrationSaysSo() throws Exception {
        startScreen(true);
        // The message lists the seats left per category, a blank line, the table, another blank
        // line, and then the refusal.
        AlertDialog full = scan("G002");
        assertEquals("Adultos: 0 de 2 disponibles\nAdolescentes: 0 de 0 disponibles\nNiños: 0 de 1 disponibles\n\n"
                + "mesa 7\n\nInvitado ya registrado. No permitir acceso", message(full));
        click(full, AlertDialog.BUTTON_POSITIVE);

        // G003 was let in over its adult maximum, so the totals sent are refused.
        AlertDialog guest = scan("G003");
        click(guest, AlertDialog.BUTTON_POSITIVE);
        AlertDialog pickers = ShadowAlertDialog.getLatestAlertDialog();
        // G003's adult picker is hidden, while the totals sent still go over the maximum.
        assertEquals(View.GONE, pickers.findViewById(R.id.adultNumber).getVisibility());
        click(pickers, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Error al registrar invitado", message(dialogAfter(pickers)));
    }

    @Test
    public void theTorchButtonSwitchesTheFlash() {
        startScreen(true);
        View torch = activity.findViewById(R.id.btnAction);
        // Each click switches the flash between torch and off.
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
    }

    @Test
    public void withoutPermissionTheCameraIsAskedForAndStartsOnceGranted() {
        startScreen(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Without the permission the screen asks for CAMERA alone with request code 201 and leaves
        // the camera closed.
        assertEquals(201, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        assertNull(camera());

        // The system's dialog covers the screen, which keeps its surface, while the user grants the camera.
        ScannedBarcodeActivity asking = activity;
        // Pausing first and resuming after the result follows the order the system uses while its
        // permission dialog is on top of the screen.
        controller.pause();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(201, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // After resume the controller may hold a new activity, so the field is read again.
        activity = controller.get();
        // Only a rebuilt screen gets a new surface; the one that asked keeps its own.
        if (activity != asking) {
            createSurface();
        }
        // Once the permission is granted and the screen has a surface, the camera is open.
        assertNotNull(camera());
    }
}
