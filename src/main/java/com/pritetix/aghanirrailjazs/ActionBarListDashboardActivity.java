/*
 * Shows the dashboard as a plain text list built from the dashboard_titles string array. Tapping a
 * row starts the activity whose class name is at the same position in dashboard_classes.
 */
package com.pritetix.aghanirrailjazs;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * An ActionBar styled list activity
 */
public class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.dashboard_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard_list);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The two arrays must line up: the third title opens the class name at index 2. A classes
        // array shorter than the titles array throws ArrayIndexOutOfBoundsException on tap.
        String className = getResources().getStringArray(R.array.dashboard_classes)[position];
        // setClassName with this context resolves the name inside the app's package. The name must
        // be a fully qualified activity class declared by the app, or startActivity throws
        // ActivityNotFoundException.
        startActivity(new Intent().setClassName(this, className));
    }
}
