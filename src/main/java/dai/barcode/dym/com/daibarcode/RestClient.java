/*
 * Sends GET requests to the service and turns its JSON replies into a GenericServiceResponse. Each
 * public query method joins a base URL and an endpoint path from string resources and adds the
 * apiKey and, where given, the encoded barcode. It then hands the URL to callEndpoint, which
 * queues a Volley JsonObjectRequest whose listener receives the reply. The caller passes that
 * JSONObject to the matching parse method, which replaces gsr, and reads the result with getGsr.
 * gsr is null until a parse method has run on this instance.
 */
package dai.barcode.dym.com.daibarcode;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import dai.barcode.dym.com.daibarcode.model.GenericServiceResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestClient {

    /**
     * Used to read the URL, endpoint and apiKey string resources and to create the request queue.
     */
    private Context c;
    private JSONObject serviceResponse;
    /**
     * callEndpoint sets it to false before each request; isResponseReady returns it.
     */
    private boolean responseReady = false;
    /**
     * Result of the latest parse call; each parse method replaces it with a new object before
     * reading the JSON.
     */
    private GenericServiceResponse gsr;
    /**
     * Static, so every RestClient instance in the process shares the one queue built by the first
     * callEndpoint.
     */
    private static RequestQueue requestQueue;

    public RestClient(Context c){
        this.c = c;
    }

    public void validateGuest(String barcode, Response.Listener<JSONObject> wsListener){
        String wsUrl = c.getString(R.string.url) + c.getString(R.string.validateGuest);
        // The barcode is URL encoded, so characters such as & or spaces stay in its value.
        String querystring = "?apiKey=" + c.getString(R.string.apiKey) + "&barCode=" + Uri.encode(barcode);
        callEndpoint(wsUrl + querystring, wsListener);
    }

    /**
     * The counts are appended as plain decimal numbers without encoding; e.g. barcode X12 with 2,
     * 1 and 0 ends the query with &barCode=X12&adults=2&teens=1&kids=0.
     */
    public void updateGuest(String barcode, int adults, int teens, int kids, Response.Listener<JSONObject> wsListener){
        String wsUrl = c.getString(R.string.url) + c.getString(R.string.updateGuest);
        String querystring = "?apiKey=" + c.getString(R.string.apiKey) +
                "&barCode=" + Uri.encode(barcode) +
                "&adults=" + adults +
                "&teens=" + teens +
                "&kids=" + kids;
        callEndpoint(wsUrl + querystring, wsListener);
    }

    public void updateLiquor(String barcode, Response.Listener<JSONObject> wsListener){
        String wsUrl = c.getString(R.string.url) + c.getString(R.string.updateLiquor);
        String querystring = "?apiKey=" + c.getString(R.string.apiKey) + "&barCode=" + Uri.encode(barcode);
        callEndpoint(wsUrl + querystring, wsListener);
    }

    public void queryLiquorByBarcode(String barcode, Response.Listener<JSONObject> wsListener){
        String wsUrl = c.getString(R.string.url) + c.getString(R.string.queryLiquorByBarcode);
        String querystring = "?apiKey=" + c.getString(R.string.apiKey) + "&barCode=" + Uri.encode(barcode);
        callEndpoint(wsUrl + querystring, wsListener);
    }

    public void queryLiquor(Response.Listener<JSONObject> wsListener){
        String wsUrl = c.getString(R.string.url) + c.getString(R.string.queryLiquor);
        String querystring = "?apiKey=" + c.getString(R.string.apiKey);
        callEndpoint(wsUrl + querystring, wsListener);
    }

    /**
     * The liquor summary screen calls this and reads the reply with parseQueryLiquorStatistics.
     */
    public void queryLiquorStatistics(Response.Listener<JSONObject> wsListener){
        String wsUrl = c.getString(R.string.url) + c.getString(R.string.queryLiquorStatistics);
        String querystring = "?apiKey=" + c.getString(R.string.apiKey);
        callEndpoint(wsUrl + querystring, wsListener);
    }

    /**
     * All calls share one RequestQueue, created on the first call. Errors are only logged, so
     * wsListener is never called when a request fails.
     */
    private void callEndpoint(String url, Response.Listener<JSONObject> wsListener){
        responseReady = false;

        if(requestQueue == null){
            requestQueue = Volley.newRequestQueue(c);
        }
        // A null body sends the GET without a JSON payload, and the caller's listener is the
        // success callback.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                wsListener,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        Log.e("Volley", e.toString());
                    }
                }
        );

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * A null jsonObject leaves gsr empty. getString throws when a key is missing, and the catch
     * keeps the fields set before the failure. setData runs only after all ten guest fields are
     * read, so a reply lacking any of them still carries its errorCode and errorMessage but no
     * data.
     */
    public void parseGuestInfo(JSONObject jsonObject){
        gsr = new GenericServiceResponse();
        if(jsonObject != null){
            try {
                gsr.setErrorCode(jsonObject.getString("errorCode"));
                gsr.setErrorMessage(jsonObject.getString("errorMessage"));
                // Seccion data
                JSONObject sectionData = jsonObject.getJSONObject("data");
                Map<String, String> guestData = new HashMap<String, String>();
                guestData.put("barcode", sectionData.getString("barcode"));
                guestData.put("name", sectionData.getString("name"));
                guestData.put("lastname", sectionData.getString("lastname"));
                guestData.put("max_adult", sectionData.getString("max_adult"));
                guestData.put("max_teen", sectionData.getString("max_teen"));
                guestData.put("max_kid", sectionData.getString("max_kid"));
                guestData.put("table_no", sectionData.getString("table_no"));
                guestData.put("used_adult", sectionData.getString("used_adult"));
                guestData.put("used_teen", sectionData.getString("used_teen"));
                guestData.put("used_kid", sectionData.getString("used_kid"));
                gsr.setData(guestData);
            } catch (JSONException e) {
                Log.e("RestClient", "Error al obtener data");
            }
        }
    }

    /**
     * Reads only the error code and message; any data section in the reply is ignored.
     */
    public void parseUpdate(JSONObject jsonObject){
        gsr = new GenericServiceResponse();
        try {
            gsr.setErrorCode(jsonObject.getString("errorCode"));
            gsr.setErrorMessage(jsonObject.getString("errorMessage"));
        } catch (JSONException e) {
            Log.e("RestClient", "Error al obtener data");
        }
    }

    /**
     * Each array element becomes a map of barcode, type and opened. setDataL runs only after the
     * loop, so one bad element leaves gsr with the error fields and no list at all.
     */
    public void parseQueryLiquor(JSONObject jsonObject){
        gsr = new GenericServiceResponse();
        try {
            gsr.setErrorCode(jsonObject.getString("errorCode"));
            gsr.setErrorMessage(jsonObject.getString("errorMessage"));
            // Seccion data
            JSONArray arrayData = jsonObject.getJSONArray("data");
            List<Map<String, String>> dataLicores = new ArrayList<Map<String, String>>();
            for(int i = 0; i < arrayData.length(); i++){
                JSONObject licoObjectJ = arrayData.getJSONObject(i);
                Map<String, String> licorData = new HashMap<String, String>();
                licorData.put("barcode", licoObjectJ.getString("barcode"));
                licorData.put("type", licoObjectJ.getString("type"));
                licorData.put("opened", licoObjectJ.getString("opened"));
                dataLicores.add(licorData);
            }

            gsr.setDataL(dataLicores);
        } catch (JSONException e) {
            Log.e("RestClient", "Error al obtener data");
        }
    }

    /**
     * Same shape as parseQueryLiquor but keeps ammount instead of barcode; prepareDataModel in the
     * summary screen puts that amount under opened or closed for each type.
     */
    public void parseQueryLiquorStatistics(JSONObject jsonObject){
        gsr = new GenericServiceResponse();
        try {
            gsr.setErrorCode(jsonObject.getString("errorCode"));
            gsr.setErrorMessage(jsonObject.getString("errorMessage"));
            // Seccion data
            JSONArray arrayData = jsonObject.getJSONArray("data");
            List<Map<String, String>> dataLicores = new ArrayList<Map<String, String>>();
            for(int i = 0; i < arrayData.length(); i++){
                JSONObject licoObjectJ = arrayData.getJSONObject(i);
                Map<String, String> licorData = new HashMap<String, String>();
                // Values stay strings here; prepareDataModel later parses opened as an integer.
                licorData.put("ammount", licoObjectJ.getString("ammount"));
                licorData.put("type", licoObjectJ.getString("type"));
                licorData.put("opened", licoObjectJ.getString("opened"));
                dataLicores.add(licorData);
            }

            gsr.setDataL(dataLicores);
        } catch (JSONException e) {
            Log.e("RestClient", "Error al obtener data");
        }
    }

    public boolean isResponseReady() {
        return responseReady;
    }

    public GenericServiceResponse getGsr() {
        return gsr;
    }

    /**
     * Lets a caller install a response directly, without a parse method.
     */
    public void setGsr(GenericServiceResponse gsr) {
        this.gsr = gsr;
    }
}
