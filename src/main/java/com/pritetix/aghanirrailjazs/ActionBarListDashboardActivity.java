package com.pritetix.aghanirrailjazs;

import android.widget.AdapterView;

/**
 * An ActionBar styled list activity
 */
public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
