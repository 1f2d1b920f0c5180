package dai.barcode.dym.com.daibarcode;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import webservice.EventServer;

/** Runs the web service stand-in where the app's url and apiKey say, with the sample data of stubs/. */
public abstract class WebServiceTest {

    protected Application app;
    private EventServer server;

    @Before
    public void startServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Each test starts again from the sample data, since the server keeps every change in
        // memory only.
        startServer("stubs/webservice/bottles.csv");
    }

    protected void startServer(String bottlesCsv) throws IOException {
        // Only one server can hold the app's port, so any running one is stopped before a new one
        // starts.
        stopServer();
        // The port is taken from the app's url string, so the app's calls reach this server.
        server = new EventServer(Uri.parse(app.getString(R.string.url)).getPort(), app.getString(R.string.apiKey),
                "stubs/webservice/guests.csv", bottlesCsv);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the main looper, where Volley delivers replies, until the condition holds (5 s at most). */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 10 ms come to about 5 s. Idling after each sleep delivers the replies
        // posted since the last round.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
