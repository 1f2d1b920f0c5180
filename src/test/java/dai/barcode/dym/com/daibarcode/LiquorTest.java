/*
 * Checks the liquor summary screen and RestClient's bottle calls against the EventServer that
 * WebServiceTest starts before each test from the sample CSV files, so a bottle opened in one test
 * is closed again in the next. summaryRows builds the screen, runs the main looper until its list
 * has an adapter, and turns each row into one line of text. call sends one request, waits the same
 * way for its JSON reply, and has a fresh RestClient parse that reply into a
 * GenericServiceResponse.
 */
package dai.barcode.dym.com.daibarcode;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.android.volley.Response;

import dai.barcode.dym.com.daibarcode.model.GenericServiceResponse;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiquorTest extends WebServiceTest {

    /** The rows the summary screen shows, as "type | opened | closed", sorted. */
    private List<String> summaryRows() throws InterruptedException {
        // The adapter may not be set yet when setup returns, so the next lines run the main looper
        // until the list has one; await fails the test after about 5 s.
        LiquorSummaryAcitivity activity = Robolectric.buildActivity(LiquorSummaryAcitivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listLiquorSummary);
        await(() -> list.getAdapter() != null);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // With null as convertView, LiquorAdapter inflates a new row view for each position
            // instead of reusing one.
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.liquorType)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.liquorOpened)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.liquorClosed)).getText());
        }
        // Sorting makes the result independent of the order in which the statistics arrive; "Ron |
        // ..." sorts before "Tequila | ...".
        Collections.sort(rows);
        return rows;
    }

    /** Makes one call through RestClient and returns what the given parse method read of its reply. */
    private GenericServiceResponse call(Consumer<Response.Listener<JSONObject>> request,
            BiConsumer<RestClient, JSONObject> parse) throws InterruptedException {
        // A lambda can only capture effectively final locals, so the reply is stored in this
        // holder; it stays null until the listener runs on the main looper.
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        // The caller's lambda starts the Volley request with this listener, which only stores the
        // reply.
        request.accept(reply::set);
        await(() -> reply.get() != null);
        // The JSON is parsed by a new RestClient, and its getGsr returns what this one parse read.
        RestClient parser = new RestClient(app);
        parse.accept(parser, reply.get());
        return parser.getGsr();
    }

    @Test
    public void theSummaryShowsOpenedAndClosedBottlesPerType() throws Exception {
        assertEquals(List.of("Ron | Abiertas: 1 | Cerradas: 2", "Tequila | Abiertas: 0 | Cerradas: 1"), summaryRows());
    }

    @Test
    public void withNoBottlesTheSummaryShowsNoData() throws Exception {
        // A file with only the header row loads as no bottles at all, so the statistics list is
        // empty.
        File noBottles = File.createTempFile("bottles", ".csv");
        noBottles.deleteOnExit();
        Files.writeString(noBottles.toPath(), "barcode,type,opened\n");
        // startServer stops the server started before the test first, which frees the port for
        // this one.
        startServer(noBottles.getPath());
        assertEquals(List.of("Sin datos | Abiertas: 0 | Cerradas: 0"), summaryRows());
    }

    @Test
    public void aBottleIsOpenedAndQueried() throws Exception {
        RestClient client = new RestClient(app);
        // B004 is in the sample bottles, so the server sets its opened flag to 1 and answers "00";
        // B999 is not there and gets "01".
        assertEquals("00", call(listener -> client.updateLiquor("B004", listener), RestClient::parseUpdate).getErrorCode());
        assertEquals("01", call(listener -> client.updateLiquor("B999", listener), RestClient::parseUpdate).getErrorCode());

        List<Map<String, String>> bottle = call(listener -> client.queryLiquorByBarcode("B004", listener), RestClient::parseQueryLiquor).getDataL();
        assertEquals(List.of(Map.of("barcode", "B004", "type", "Tequila", "opened", "1")), bottle);
        // The bottles come back in file order, and B004 is the fourth one, so it matches the
        // single bottle queried just before.
        List<Map<String, String>> all = call(client::queryLiquor, RestClient::parseQueryLiquor).getDataL();
        assertEquals(4, all.size());
        assertEquals(bottle.get(0), all.get(3));
        // Opening B004 moves Tequila from one closed bottle to one opened bottle; the counts for
        // Ron do not change.
        assertEquals(List.of("Ron | Abiertas: 1 | Cerradas: 2", "Tequila | Abiertas: 1 | Cerradas: 0"), summaryRows());
        // All the calls share one request queue and its four network threads.
        assertEquals(4, Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count());
    }
}
