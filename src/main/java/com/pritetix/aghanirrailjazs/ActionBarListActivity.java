package com.pritetix.aghanirrailjazs;

import android.widget.AdapterView;

/**
 * An ActionBar styled list activity
 */
public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}
