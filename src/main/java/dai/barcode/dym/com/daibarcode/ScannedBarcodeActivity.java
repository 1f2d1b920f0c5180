/*
 * Scans barcodes from the camera preview, looks each value up through a REST client, and lets the
 * user record how many adults, teens and kids of a guest's party arrive. onResume builds the
 * detector and camera source and adds a surface callback that starts the preview; the detector's
 * processor posts the first detected value to checkBarcode on the UI thread. The parsed reply goes
 * to analyzeBarcode, which builds the guest dialog, and registering sends new totals through
 * updateGuest, whose reply opens a result dialog. The detector is released on each detection, and
 * every dialog answer installs a processor again, so one barcode is handled at a time. onPause
 * releases the camera source and removes the callback that onResume added, and fillBarcodeList and
 * updateFile read and rewrite a comma-separated guest list in the cache directory through
 * barcodeList.
 */
package dai.barcode.dym.com.daibarcode;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import dai.barcode.dym.com.daibarcode.model.GenericServiceResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class ScannedBarcodeActivity extends AppCompatActivity {

    SurfaceView surfaceView;
    TextView txtBarcodeValue;
    private static final int REQUEST_CAMERA_PERMISSION = 201;
    private CameraSource cameraSource;
    private BarcodeDetector barcodeDetector;
    /**
     * Holds the last scanned display value, which is shown in txtBarcodeValue and passed to
     * checkBarcode.
     */
    String intentData = "";
    boolean isEmail = false;
    Button btnAction;
    /**
     * Static so the picker dialog's OK listener can reach the dialog created in the register
     * handler; it is replaced each time that dialog is opened.
     */
    private static AlertDialog ad;
    private Context ctx;
    /**
     * Raw list of nine-entry String rows read by fillBarcodeList and written back in the same
     * order by updateFile.
     */
    private ArrayList barcodeList = new ArrayList();
    /**
     * Kept so onPause can remove the same callback instance that initialiseDetectorsAndSources
     * added.
     */
    private SurfaceHolder.Callback surfaceCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_barcode);
        // Application context, later used by the response listeners to build their own RestClient.
        ctx = getApplicationContext();
        initViews();
    }

    /**
     * Tracks the flash mode the button last set; it starts false, so the first press turns the
     * torch on and the next turns it off.
     */
    boolean torchStateEnabled = false;

    private void initViews() {
        txtBarcodeValue = (TextView) findViewById(R.id.txtBarcodeValue);
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        btnAction = (Button) findViewById(R.id.btnAction);
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCamera returns null when no Camera is held yet, for example before the
                // preview has started, and the click then does nothing.
                Camera camera = getCamera(cameraSource);
                if (camera != null) {
                    try {
                        // Camera parameters are read, changed and written back as one object, so
                        // the other settings stay as they were.
                        Camera.Parameters param = camera.getParameters();
                        if (!torchStateEnabled) {
                            param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            torchStateEnabled = true;
                        } else {
                            param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            torchStateEnabled = false;
                        }
                        camera.setParameters(param);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    // CameraSource does not expose its Camera, so it is read through reflection
    private static Camera getCamera(@NonNull CameraSource cameraSource) {
        // Only the first declared field typed Camera is tried: a null value gives null, and an
        // access failure breaks out of the loop to the final null.
        Field[] declaredFields = CameraSource.class.getDeclaredFields();

        for (Field field : declaredFields) {
            if (field.getType() == Camera.class) {
                field.setAccessible(true);
                try {
                    Camera camera = (Camera) field.get(cameraSource);
                    if (camera != null) {
                        return camera;
                    }

                    return null;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        return null;
    }

    private void initialiseDetectorsAndSources() {

        // ALL_FORMATS lets the detector accept any supported barcode symbology.
        barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.ALL_FORMATS)
                .build();

        // The preview size is a request; autofocus is turned on so codes held close to the lens
        // can be read.
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(1920, 1080)
                .setAutoFocusEnabled(true)
                .build();

        // The callback is stored so onPause can remove it; the preview starts only once the
        // surface exists.
        surfaceView.getHolder().addCallback(surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // Without the CAMERA permission the preview is not started; the request's
                    // result is handled in onRequestPermissionsResult.
                    if (ActivityCompat.checkSelfPermission(ScannedBarcodeActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        cameraSource.start(surfaceView.getHolder());
                    } else {
                        ActivityCompat.requestPermissions(ScannedBarcodeActivity.this, new
                                String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                    }
                } catch (IOException e) {
                    // An IOException from start is only printed, leaving the preview blank.
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only stopped here; the camera source is released in onPause.
                cameraSource.stop();
            }
        });
        // The processor is installed on the freshly built detector so detections from this camera
        // source reach it.
        initializeBarCodeDetector();

    }

    private void initializeBarCodeDetector() {
        // Each call replaces the detector's processor with a new anonymous one; its release method
        // has nothing to free.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Held in a final local so the posted Runnable can read the detections after this
                // callback returns.
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if (barcodes.size() != 0) {
                    // Releasing the detector here, before the next frame, stops further callbacks
                    // while a dialog is open; every dialog button calls initializeBarCodeDetector
                    // to install a processor again, so scanning resumes only after the user answers.
                    barcodeDetector.release();

                    // receiveDetections runs on the detector's processing thread, so the view
                    // update and the lookup are posted to the UI thread through the text view.
                    txtBarcodeValue.post(new Runnable() {
                        @Override
                        public void run() {
                            isEmail = false;

                            // When a frame holds several codes, only the entry at index 0 is used.
                            intentData = barcodes.valueAt(0).displayValue;
                            txtBarcodeValue.setText(intentData);
                            Log.i("ScannedBarcodeActivity", "Barcode scanned:" + intentData);
                            checkBarcode(intentData);
                        }
                    });

                }
            }
        });
    }

    /**
     * Carries the parsed lookup result to analyzeBarcode; checkBarcode calls doInBackground
     * directly, so the dialog is built on the thread that runs the response listener.
     */
    private class AsyncTaskRunnerGuest extends AsyncTask<GenericServiceResponse, String, String> {
        @Override
        protected String doInBackground(GenericServiceResponse... params) {
            Log.i("ScannedBarCodeActivity", "Calling Analyze barcode");
            analyzeBarcode(params[0]);
            return null;
        }
    }

    /**
     * Called the same way from updateGuest's listener; an error code of "00" shows the success
     * dialog and any other code the error dialog.
     */
    private class AsyncTaskRunnerUpdateGuest extends AsyncTask<GenericServiceResponse, String, String> {
        @Override
        protected String doInBackground(GenericServiceResponse... params) {
            Log.i("ScannedBarCodeActivity", "Calling Analyze barcode");
            if (params[0].getErrorCode().equals("00")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ScannedBarcodeActivity.this);
                builder.setMessage("Invitado y compañia registrado")
                        .setTitle("Bienvenido a la Fiesta Marta XV");

                // Both result dialogs install the processor again from their OK button, so
                // scanning resumes only after the user dismisses them.
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        initializeBarCodeDetector();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(ScannedBarcodeActivity.this);
                builder.setMessage("Error al registrar invitado")
                        .setTitle("Error al registrar invitado");

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        initializeBarCodeDetector();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
            return null;
        }
    }

    /**
     * Builds one dialog for the lookup result: a null response, error code "01" or missing data
     * gives the unrecognised-code message with only an OK button.
     */
    private void analyzeBarcode(GenericServiceResponse gs) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ScannedBarcodeActivity.this);
        if (gs == null || gs.getErrorCode().equals("01") || gs.getData() == null) {
            builder.setMessage("Invitado no esperado")
                    .setTitle("Código no reconocido");

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    initializeBarCodeDetector();
                }
            });
        } else {
            final String barcode = gs.getData().get("barcode");
            final Map<String, String> data = gs.getData();
            // Counts arrive as strings in the data map; Integer.parseInt throws
            // NumberFormatException for a missing key or a non-numeric value.
            int max_adult = Integer.parseInt(data.get("max_adult"));
            int max_teen = Integer.parseInt(data.get("max_teen"));
            int max_kid = Integer.parseInt(data.get("max_kid"));
            final int used_adult = Integer.parseInt(data.get("used_adult"));
            final int used_teen = Integer.parseInt(data.get("used_teen"));
            final int used_kid = Integer.parseInt(data.get("used_kid"));
            // Remaining places per group are max minus used; for example max_adult 4 and
            // used_adult 1 leave 3 adults still to admit.
            final int available_adult = max_adult - used_adult;
            final int available_teen = max_teen - used_teen;
            final int available_kid = max_kid - used_kid;
            // Only when all three remaining counts are exactly zero is the guest shown as already
            // registered with an OK button; any other mix, negatives included, reaches the
            // register branch.
            if (available_adult == 0 && available_teen == 0 && available_kid == 0) {
                builder.setMessage("Adultos: " + available_adult + " de " + max_adult + " disponibles\n" +
                        "Adolescentes: " + available_teen + " de " + max_teen + " disponibles\n" +
                        "Niños: " + available_kid + " de " + max_kid + " disponibles\n\n" + data.get("table_no") + "\n\nInvitado ya registrado. No permitir acceso")
                        .setTitle("Invitado:" + data.get("name") + " " + data.get("lastname"));

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        initializeBarCodeDetector();
                    }
                });
            } else {
                // The table number is uppercased in this branch but shown as received in the
                // fully-used branch.
                builder.setMessage("Adultos: " + available_adult + " de " + max_adult + " disponibles\n" +
                        "Adolescentes: " + available_teen + " de " + max_teen + " disponibles\n" +
                        "Niños: " + available_kid + " de " + max_kid + " disponibles\n\n" + data.get("table_no").toUpperCase())
                        .setTitle("Invitado:" + data.get("name") + " " + data.get("lastname"));

                // The register button opens a second dialog with one picker per group, limited to
                // the places still available.
                builder.setPositiveButton(R.string.register_guest, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AlertDialog.Builder dialog2 = new AlertDialog.Builder(ScannedBarcodeActivity.this);
                        // The layout's views exist only after the dialog is shown, which is why
                        // the pickers are looked up after ad.show() below.
                        dialog2.setView(R.layout.alert_guest_picker);
                        dialog2.setTitle("Registro de invitados");
                        dialog2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The pickers are read from the static dialog at click time, when
                                // ad refers to the dialog created below.
                                NumberPicker adult = (NumberPicker) ad.findViewById(R.id.adultNumber);
                                NumberPicker teen = (NumberPicker) ad.findViewById(R.id.teenNumber);
                                NumberPicker kid = (NumberPicker) ad.findViewById(R.id.kidsNumber);
                                // Totals sent are absolute: already used plus newly chosen, so
                                // used_adult 1 with 2 picked sends 3 adults.
                                int total_adult = used_adult + adult.getValue();
                                int total_teen = used_teen + teen.getValue();
                                int total_kid = used_kid + kid.getValue();

                                // The processor is installed right after the update request is
                                // sent, so scanning resumes before the reply opens its own result
                                // dialog.
                                updateGuest(barcode, total_adult, total_teen, total_kid);
                                initializeBarCodeDetector();
                            }
                        });

                        dialog2.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                initializeBarCodeDetector();
                            }
                        });
                        ad = dialog2.create();
                        ad.show();

                        NumberPicker adult = (NumberPicker) ad.findViewById(R.id.adultNumber);
                        // A group with no places left hides both its picker and its label.
                        if (available_adult <= 0) {
                            adult.setVisibility(View.GONE);
                            View adultT = ad.findViewById(R.id.adult);
                            adultT.setVisibility(View.GONE);
                        } else {
                            // The range 0 to available keeps the chosen count within the remaining
                            // allowance; wrapping lets the wheel go from the top value back to 0.
                            adult.setMaxValue(available_adult);
                            adult.setMinValue(0);
                            adult.setWrapSelectorWheel(true);
                            adult.setBackgroundColor(Color.BLACK);
                            // White text on the black background set just above; the method's
                            // result is ignored, so the picker keeps its default colours if
                            // reflection fails.
                            setNumberPickerTextColor(adult, Color.WHITE);
                        }

                        NumberPicker teen = (NumberPicker) ad.findViewById(R.id.teenNumber);
                        if (available_teen <= 0) {
                            teen.setVisibility(View.GONE);
                            View teensT = ad.findViewById(R.id.teens);
                            teensT.setVisibility(View.GONE);
                        } else {
                            teen.setMaxValue(available_teen);
                            teen.setMinValue(0);
                            teen.setWrapSelectorWheel(true);
                            teen.setBackgroundColor(Color.BLACK);
                            setNumberPickerTextColor(teen, Color.WHITE);
                        }

                        NumberPicker kid = (NumberPicker) ad.findViewById(R.id.kidsNumber);
                        if (available_kid <= 0) {
                            kid.setVisibility(View.GONE);
                            View kidsT = ad.findViewById(R.id.kids);
                            kidsT.setVisibility(View.GONE);
                        } else {
                            kid.setMaxValue(available_kid);
                            kid.setMinValue(0);
                            kid.setBackgroundColor(Color.BLACK);
                            kid.setWrapSelectorWheel(true);
                            setNumberPickerTextColor(kid, Color.WHITE);
                        }

                    }
                });

                // Cancelling installs the processor again before dismissing, so scanning
                // continues.
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        initializeBarCodeDetector();
                        // User cancelled the dialog
                        dialog.dismiss();
                    }
                });
            }
        }

        // Reached from every branch, so exactly one dialog is shown per lookup.
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    private void checkBarcode(String barcode) {
        Log.i("ScannedBarcodeActivity", "Before calling backend");
        // The listener builds its own RestClient to parse the reply and passes the parsed result,
        // read through getGsr, to analyzeBarcode via the guest runner.
        RestClient rc = new RestClient(getApplicationContext());
        rc.validateGuest(barcode, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject responseMsg) {
                RestClient rc = new RestClient(ctx);
                rc.parseGuestInfo(responseMsg);
                AsyncTaskRunnerGuest asrg = new AsyncTaskRunnerGuest();
                asrg.doInBackground(rc.getGsr());
            }
        });
    }

    /**
     * Sends absolute totals per group for the barcode; the reply is parsed the same way as in
     * checkBarcode and handed to the update runner.
     */
    public void updateGuest(String barcode, int num_adult, int num_teen, int num_kid) {
        RestClient rc = new RestClient(getApplicationContext());
        rc.updateGuest(barcode, num_adult, num_teen, num_kid, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject responseMsg) {
                RestClient rc = new RestClient(ctx);
                rc.parseUpdate(responseMsg);
                AsyncTaskRunnerUpdateGuest asrg = new AsyncTaskRunnerUpdateGuest();
                asrg.doInBackground(rc.getGsr());
            }
        });
    }

    /**
     * Reads Guests.csv from the cache directory; each non-blank line is split on commas into nine
     * fields ordered lastname, name, max_adult, max_kid, max_teen, table_no, barcode, phone,
     * registered.
     */
    private void fillBarcodeList(){
        try {
            File csvFile = new File(getCacheDir().getAbsoluteFile() + "/" + "Guests.csv");

            FileReader fr = new FileReader(csvFile);
            BufferedReader br = new BufferedReader(fr);

            // Reading goes on while the reader reports buffered data; a blank or whitespace-only
            // line is skipped.
            while (br.ready()) {
                String barcode[] = {"", "", "", "", "", "", "", "", ""};
                String line = br.readLine();
                Log.i("ScannedBarcodeActivity", "Barcode scanned, line read:" + line);
                if (!line.trim().equals("")) {
                    // StringTokenizer skips empty fields, so an empty column shifts the later
                    // values, and fewer than nine tokens throws NoSuchElementException, which the
                    // IOException handler does not catch.
                    StringTokenizer st = new StringTokenizer(line, ",");
                    Log.i("ScannedBarcodeActivity", "Barcode scanned, tokens found:" + st.countTokens());
                    GenericServiceResponse gs = new GenericServiceResponse();
                    Map<String, String> data = new HashMap<String, String>();
                    data.put("lastname", barcode[0] = st.nextToken());
                    data.put("name", barcode[1] = st.nextToken());
                    data.put("max_adult", barcode[2] = st.nextToken());
                    data.put("max_kid", barcode[3] = st.nextToken());
                    data.put("max_teen", barcode[4] = st.nextToken());
                    data.put("table_no", barcode[5] = st.nextToken());
                    data.put("barcode", barcode[6] = st.nextToken());
                    data.put("phone", barcode[7] = st.nextToken());
                    data.put("registered", barcode[8] = st.nextToken());
                    // Only the String array row is kept in barcodeList; its entries are assigned
                    // alongside the map entries in the lines above.
                    barcodeList.add(barcode);
                }
            }
            br.close();
        } catch (IOException e) {
            Log.e("ScannedBarcodeActivity", "Exception:" + e.getMessage(), e);
        }
    }

    /**
     * Rewrites Guests.csv from barcodeList: the file is deleted and recreated, then each row is
     * joined with commas and ended with a newline.
     */
    private void updateFile() {
        try {
            File csvFile = new File(getCacheDir().getAbsoluteFile() + "/" + "Guests.csv");
            csvFile.delete();
            csvFile.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(csvFile);
            for (int i =0; i < barcodeList.size(); i++){
                // Rows are cast back to String arrays, the type fillBarcodeList stores.
                String[] line = (String [])barcodeList.get(i);
                String lineToWrite = "";
                for(int j = 0; j < line.length; j++) {
                    lineToWrite += line[j] + ",";
                }
                // Every field is followed by a comma, so the last one is cut off; a row of x0
                // through x8 is written as x0,x1,...,x8 followed by a newline.
                lineToWrite = lineToWrite.substring(0, lineToWrite.lastIndexOf(",")) + "\n";
                // getBytes uses the platform default charset.
                outputStream.write(lineToWrite.getBytes());
                Log.i("ScannedBarcodeActivity", "Line to be written to file: " + lineToWrite);
            }
            outputStream.close();
        } catch (IOException e) {
            Log.e("ScannedBarcodeActivity", "Exception:" + e.getMessage(), e);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume builds a new detector and camera source each time, so this one is released
        // rather than only stopped.
        cameraSource.release();
        // onResume adds a new callback, so this one is taken off.
        surfaceView.getHolder().removeCallback(surfaceCallback);
    }

    @Override
    protected void onResume() {
        // Rebuilding here pairs with the release and callback removal in onPause.
        super.onResume();
        initialiseDetectorsAndSources();
    }

    // Recolors the picker's wheel and edit text through its private selector paint
    public static boolean setNumberPickerTextColor(NumberPicker numberPicker, int color) {
        // Returns true after the first EditText child is recoloured, and false when there is no
        // such child or every attempt fails; reflection errors are ignored and the loop moves on.
        int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    Field selectorWheelPaintField = numberPicker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText) child).setTextColor(color);
                    // Forces a redraw so the wheel uses the new paint colour straight away.
                    numberPicker.invalidate();
                    return true;
                } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
                }
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The surface already exists, so surfaceCreated does not run again: the screen is rebuilt
        // to start the preview now that the camera is allowed.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recreate();
        }
    }

    /**
     * Adds nothing to the superclass; the camera source is already released in onPause.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
