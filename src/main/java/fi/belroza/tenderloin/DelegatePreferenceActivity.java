/*
 * A PreferenceActivity base class that routes content views, menu inflation, action bar access and
 * lifecycle callbacks through an AppCompatDelegate, so preference screens get an app-compat action
 * bar. The delegate is created lazily and shared by every override. Each lifecycle override pairs
 * the framework call with the matching delegate call in a fixed order.
 */
package fi.belroza.tenderloin;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class DelegatePreferenceActivity extends PreferenceActivity {
    /**
     * Created on first use by getDelegate and reused afterwards, so every override talks to the
     * same delegate.
     */
    private AppCompatDelegate delegate;

    private AppCompatDelegate getDelegate() {
        if (this.delegate == null) this.delegate = AppCompatDelegate.create(this, null);
        return this.delegate;
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }


    @Override public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }


    @Override protected void onCreate(Bundle savedInstanceState) {
        // The view factory and the delegate's onCreate must run before super.onCreate, because the
        // delegate's inflation factory has to be in place before any views are inflated.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }


    @Override protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }


    /**
     * Passes the new title to the delegate so its action bar shows it too.
     */
    @Override protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }


    @Override public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }
}
