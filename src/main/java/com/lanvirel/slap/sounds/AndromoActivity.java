package com.lanvirel.slap.sounds;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the subclass's layout and the toolbar, shows the Up arrow
 * when a parent screen can be reached, and hands the toolbar colours to the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * A parent is reachable when activity_000_classes names another activity class of this
	 * package that exists. The theme does not change the answer.
	 */
	public static class ParentChecker {
		public boolean isReachable(AndromoActivity activity, String theme) {
			String[] classNames = activity.getParentClassNamesArray();
			String ownName = activity.getClass().getName();
			for (String name : classNames) {
				String className = activity.getPackageName() + "." + name;
				if (!className.equals(ownName)) {
					try {
						Class.forName(className);
						return true;
					} catch (ClassNotFoundException e) {
						// not an activity of this app
					}
				}
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null && isParentReachable()) {
					actionBar.setDisplayHomeAsUpEnabled(true);
				}
			}
		}
	}

	/**
	 * The subclass has inflated its controls by now, so it can colour them from the toolbar.
	 * A body text colour of -1 means the theme's.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled()) {
			onToolbarSwatchReady(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary), -1);
		}
	}

	/**
	 * Up goes to the parent screen, or back when none is declared.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			if (!onSupportNavigateUp()) {
				finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Ends a subclass's menu set-up. The flag asks for shared menu items, which this app has none
	 * of.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addSharedItems) {
		return super.onCreateOptionsMenu(menu);
	}

	protected void setToolbarTitle(int titleResId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleResId);
		} else {
			setTitle(titleResId);
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void onToolbarSwatchReady(int backgroundColor, int bodyTextColor);

	/**
	 * Sets the screen's layout; onCreate calls it before the subclass looks up its views.
	 */
	protected abstract void setContentView();
}
