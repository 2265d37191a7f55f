/*
 * Main screen that shows the scene list filtered by a category chosen from the action bar's
 * drop-down list. Its menu opens the scene editor, the global events screen and the settings, each
 * for a result. When any of them returns, onActivityResult reloads the scene list and rebuilds the
 * category list so new or renamed categories appear. A changelog dialog is shown at start until
 * the user confirms it, and the selected category position is saved and restored across rebuilds.
 */
package com.evteren.songsanddragons.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bugsense.trace.BugSenseHandler;
import com.evteren.songsanddragons.R;
import com.evteren.songsanddragons.fragments.SceneListFragment;
import com.evteren.songsanddragons.persistence.SongsDragonsPersistence;
import com.evteren.songsanddragons.utils.ActivityUtils;
import com.evteren.songsanddragons.utils.GlobalConstants;

import java.util.ArrayList;

public class MainActivity extends SherlockFragmentActivity {

	private static final String CHANGELOG_V2 = "* Improved user interface in the entire app, specially for 7\" tablets\n\n* Added gapless playback, fade effects and random lists (check settings menu!)\n\n* You can now categorize your scenes\n\n* You can now add all sound files directly inside a folder by long-pressing on the folder\n\n* Androidified dialogs (and added some confirmation ones)\n\n* Improved image quality for icons\n\n* And the most requested... there's now a dark theme option!\n\n* Also, several small bugfixes\n\n\nSafe travels and happy gaming!";

	private static final String TAG = "MainActivity";

	/**
	 * Position in mCategories, where position 0 is the "all categories" label added at the front.
	 */
	protected int mCurrentCategory = 0;

	/**
	 * Request codes for the three launched screens; onActivityResult does not tell them apart and
	 * refreshes for any of them.
	 */
	private static final int EDIT_SCENE = 1;
	private static final int EDIT_GLOBAL_EVENTS = 2;
	private static final int SET_OPTIONS = 3;

	private static final String CURENT_CATEGORY = "CURENT_CATEGORY";

	private ArrayAdapter<String> mNavigationAdapter;

	private ArrayList<String> mCategories;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The database is updated before setupNavigation reads categories from the scenes table.
		SongsDragonsPersistence.getInstance().updateDatabase(this);

		ActivityUtils.setupActivity(this);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		BugSenseHandler.setup(this, GlobalConstants.BUG_SENSE_API_KEY);
		
		getSupportActionBar().setTitle("");

		setupNavigation();

		// The seen flag is only set from the OK button, so leaving the dialog any other way shows
		// it again the next time the activity is created.
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				GlobalConstants.CHANGELOG_V2_SEEN, false)) {
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle("Changelog").setMessage(CHANGELOG_V2)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							PreferenceManager
									.getDefaultSharedPreferences(
											MainActivity.this)
									.edit()
									.putBoolean(
											GlobalConstants.CHANGELOG_V2_SEEN,
											true).commit();

						}
					}).show();
		}

		// Restored after setupNavigation so that the saved position refers to the category list
		// the adapter now holds.
		if (savedInstanceState != null) {
			mCurrentCategory = savedInstanceState.getInt(CURENT_CATEGORY, 0);
			getSupportActionBar().setSelectedNavigationItem(mCurrentCategory);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// All three items share id 0; they are told apart by their own click listeners and ordered
		// by the third argument.
		menu.add(Menu.NONE, 0, 1, R.string.MAINMENU_new_scene)
				.setIcon(R.drawable.ic_action_new_scene)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						Intent intent = new Intent(MainActivity.this,
								SceneActivity.class);
						// The result brings the list and categories back in sync through
						// onActivityResult.
						startActivityForResult(intent, EDIT_SCENE);
						return true;
					}
				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		final MainActivity activity = MainActivity.this;

		menu.add(Menu.NONE, 0, 2, R.string.MAINMENU_globalEvents)
				.setIcon(R.drawable.ic_action_global_events)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						startActivityForResult(new Intent(activity,
								GlobalEventsActivity.class), EDIT_GLOBAL_EVENTS);
						return true;
					}
				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		menu.add(Menu.NONE, 0, 3, R.string.MAINMENU_options)
				.setIcon(R.drawable.ic_action_settings)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						startActivityForResult(
								new Intent(activity,
										SDConfigurationsActivity.class),
								SET_OPTIONS);
						return true;
					}
				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt(CURENT_CATEGORY, this.mCurrentCategory);
	}

	private void setupNavigation() {

		mCategories = SongsDragonsPersistence.getInstance().getScenesTable()
				.getAllCategories();

		// Adding the label at position 0 shifts every stored category one place down, which is why
		// positions and mCurrentCategory count the label as 0.
		mCategories.add(0, getResources()
				.getString(R.string.GEN_all_categories));

		mNavigationAdapter = new ArrayAdapter<String>(getSupportActionBar()
				.getThemedContext(), R.layout.sherlock_spinner_item,
				mCategories);
		mNavigationAdapter
				.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

		// List mode has to be set before the callbacks are installed so that the drop-down is
		// shown in the action bar.
		getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_LIST);
		getSupportActionBar().setListNavigationCallbacks(
				mNavigationAdapter,
				new ActionBar.OnNavigationListener() {
					@Override
					public boolean onNavigationItemSelected(
							int itemPosition, long itemId) {

						// When a category is selected, show its scenes
						// in the container
						mCurrentCategory = itemPosition;
						// The fragment gets the category text, so position 0 passes the localized
						// "all categories" label instead of a stored name.
						String category = mCategories.get(itemPosition);
						SceneListFragment newFragment = SceneListFragment
								.newInstance(category);
						newFragment.setSortable(true);
						// Each selection replaces the whole fragment in the container, so the list
						// shown always matches the current category.
						getSupportFragmentManager()
								.beginTransaction()
								.replace(
										R.id.scene_list_fragment_container,
										newFragment)
								.setTransition(
										FragmentTransaction.TRANSIT_FRAGMENT_FADE)
								.commit();
						return true;
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for every request code and result, so the list and categories are refreshed even
		// when the launched screen was cancelled.
		SceneListFragment frag = (SceneListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.scene_list_fragment_container);
		frag.updateList();
		// The category list is read again from the table, which picks up categories added or
		// removed while another screen was open.
		setupNavigation();
	}

}
