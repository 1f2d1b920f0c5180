package dai.barcode.dym.com.daibarcode.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dai.barcode.dym.com.daibarcode.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * One row per liquor type: its name and how many bottles are opened and closed. A type that has
 * no bottle in one of the two states has no count for it, which shows as 0.
 */
public class LiquorAdapter extends ArrayAdapter<Map<String, String>> {

    public LiquorAdapter(ArrayList<Map<String, String>> data, Context context) {
        super(context, R.layout.liquor_row, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, and every field is set again below, so no row keeps
        // the text of the item it showed before.
        if (convertView == null) {
            // The parent lends its layout parameters without the row being attached to it, since
            // the ListView adds the row itself and an AdapterView throws if a view is added to it
            // here.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.liquor_row, parent, false);
        }
        Map<String, String> liquor = getItem(position);
        ((TextView) convertView.findViewById(R.id.liquorType)).setText(liquor.get("type"));
        ((TextView) convertView.findViewById(R.id.liquorOpened)).setText("Abiertas: " + liquor.getOrDefault("opened", "0"));
        ((TextView) convertView.findViewById(R.id.liquorClosed)).setText("Cerradas: " + liquor.getOrDefault("closed", "0"));
        return convertView;
    }
}
