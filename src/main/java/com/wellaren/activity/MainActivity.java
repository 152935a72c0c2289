/*
 * Hosts a single WebFragment in the content area and passes it a module id taken from the
 * launching Intent or, when that is absent, the first module in DataManager's order; the Up button
 * finishes the activity.
 */
package com.wellaren.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.wellaren.context.ApplicationContext;
import com.wellaren.web.WebFragment;

/**
 * The app's one screen: it shows the module named by the "ModuleId" extra, else the first one.
 */
public final class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment, so adding another one
        // here would stack two.
        if (savedInstanceState == null) {
            ApplicationContext context = (ApplicationContext) getApplicationContext();
            Bundle arguments = new Bundle();
            // The default is used only when the extra is missing; a launcher Intent has none, so
            // the first module opens.
            arguments.putLong("ModuleId", getIntent().getLongExtra("ModuleId", context.dataManager.getFirstModuleId()));
            WebFragment fragment = new WebFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow that WebFragment turns on closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
