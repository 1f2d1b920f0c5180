/*
 * Shows opened and closed liquor counts per type in a list. onCreate finds the ListView and
 * creates an empty dataModels, then initialize stores the application context and asks RestClient
 * for the statistics. When the JSON reply arrives, a new RestClient parses it into a
 * GenericServiceResponse. prepareDataModel folds its rows into one map per type, and setupAdapter
 * binds a new LiquorAdapter over dataModels. A null response or an empty row list gives a single
 * "Sin datos" row with both counts at "0".
 */
package dai.barcode.dym.com.daibarcode;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ListView;

import com.android.volley.Response;

import dai.barcode.dym.com.daibarcode.adapter.LiquorAdapter;
import dai.barcode.dym.com.daibarcode.model.GenericServiceResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LiquorSummaryAcitivity extends AppCompatActivity {

    ListView listView;
    private static LiquorAdapter adapter;
    /**
     * One map per liquor type, with keys type, opened and closed, as handed to LiquorAdapter;
     * filled by prepareDataModel.
     */
    ArrayList<Map<String, String>> dataModels;
    /**
     * Set in initialize before the request is sent, so the response callback can build its parsing
     * RestClient from it.
     */
    Context ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liquor_summary);

        listView = (ListView) findViewById(R.id.listLiquorSummary);
        dataModels = new ArrayList<Map<String, String>>();

        initialize();

    }

    private void initialize(){
        ctx = getApplicationContext();
        getLiquorSummaryData();
    }

    public void setupAdapter() {//Añadimos el adapter
        adapter = new LiquorAdapter(dataModels, getApplicationContext());
        listView.setAdapter(adapter);
    }

    public void prepareDataModel(GenericServiceResponse gsr){
        if(gsr != null){
            if(gsr.getDataL() != null && gsr.getDataL().size() > 0){
                // Keyed by the type string, so rows of one type merge into one map; e.g. rows
                // {type A, opened 1, ammount 5} and {type A, opened 0, ammount 3} become {type A,
                // opened 5, closed 3}.
                HashMap<String, Map<String, String>> statisticsHashMap = new HashMap<String, Map<String, String>>();

                List<Map<String, String>> dataLicores = gsr.getDataL();
                for(int i = 0; i < dataLicores.size(); i++){
                    Map<String, String> licorData = dataLicores.get(i);
                    Map<String, String> newDataLicor = new HashMap<String, String>();
                    if(statisticsHashMap.containsKey(licorData.get("type"))){
                        newDataLicor = statisticsHashMap.get(licorData.get("type"));
                    }else{
                        newDataLicor.put("type", licorData.get("type"));
                    }
                    // opened must parse as an integer; any value other than 1 counts as closed,
                    // and a later row with the same type and flag overwrites the earlier amount.
                    boolean isLicorOpenedStat = Integer.parseInt(licorData.get("opened")) == 1;
                    String tag = isLicorOpenedStat ? "opened" : "closed";
                    newDataLicor.put(tag, licorData.get("ammount"));
                    statisticsHashMap.put(licorData.get("type"), newDataLicor);
                }

                // Rows are appended in HashMap key order, not in the order the service sent them.
                for(String key : statisticsHashMap.keySet()){
                    dataModels.add(statisticsHashMap.get(key));
                }
            }else{
                dataModels = new ArrayList<Map<String, String>>();
                Map<String, String> noDataModel = new HashMap<String, String>();
                noDataModel.put("type", "Sin datos");
                noDataModel.put("opened", "0");
                noDataModel.put("closed", "0");
                dataModels.add(noDataModel);
            }
        }else{
            dataModels = new ArrayList<Map<String, String>>();
            Map<String, String> noDataModel = new HashMap<String, String>();
            noDataModel.put("type", "Sin datos");
            noDataModel.put("opened", "0");
            noDataModel.put("closed", "0");
            dataModels.add(noDataModel);
        }
        setupAdapter();
    }

    private void getLiquorSummaryData(){
        Log.i("LiquorSummaryActivity", "getLiquorSummaryData");
        RestClient restClient = new RestClient(getApplicationContext());
        restClient.queryLiquorStatistics(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Parsing needs only the context, not the instance that sent the request.
                RestClient rc = new RestClient(ctx);
                rc.parseQueryLiquorStatistics(response);
                AsyncTaskRunnerLiquorSummary runner = new AsyncTaskRunnerLiquorSummary();
                // doInBackground is called as a plain method, so prepareDataModel and setupAdapter
                // run at once on the thread that delivers the Volley response.
                runner.doInBackground(rc.getGsr());
            }
        });
    }

    private class AsyncTaskRunnerLiquorSummary extends AsyncTask<GenericServiceResponse, String, String> {

        @Override
        protected String doInBackground(GenericServiceResponse... params) {
            Log.i("LiquorSummaryActivity", "Calling prepareDataModel");
            prepareDataModel(params[0]);
            return null;
        }
    }
}
