package com.pritetix.aghanirrailjazs;

/**
 * A top-level screen that lists other screens.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
