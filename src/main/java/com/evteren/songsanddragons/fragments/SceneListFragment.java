/*
 * Lists scene placeholders, either all of them or one category's, on top of DoAllListFragment.
 * Tapping a row runs the scene, the edit action opens the editor and waits for its result, and
 * delete asks for confirmation first. The category comes from the fragment arguments in onCreate.
 * updateList rebuilds both the list and its adapter from the scenes table, and it runs after an
 * edit returns or after a deletion. Reordered rows are saved by writing each item's index, and row
 * icons are loaded from scene image paths into the base adapter's bitmap cache, which is cleared
 * on pause.
 */
package com.evteren.songsanddragons.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.SubMenu;
import com.evteren.songsanddragons.R;
import com.evteren.songsanddragons.activities.RunSceneActivity;
import com.evteren.songsanddragons.activities.SceneActivity;
import com.evteren.songsanddragons.classes.Scene;
import com.evteren.songsanddragons.classes.ScenePlaceholder;
import com.evteren.songsanddragons.persistence.SongsDragonsPersistence;
import com.evteren.songsanddragons.utils.GlobalConstants;
import com.evteren.utils.ImageUtils;
import com.evteren.utils.fragments.DoAllListFragment;
import com.jakewharton.activitycompat2.ActivityCompat2;
import com.jakewharton.activitycompat2.ActivityOptionsCompat2;

import java.util.ArrayList;

public class SceneListFragment extends DoAllListFragment<ScenePlaceholder> {
	private static final String TAG = "ScnListFrag";
	private static final int EDIT_SCENE = 1;
	/**
	 * Marker value meaning no category filter; updateList also treats the localized all-categories
	 * string this way.
	 */
	private final static String ALL_CATEGORIES = "__ALL__";
	private ArrayList<ScenePlaceholder> mScenesList;
	private SceneAdapter mListAdapter;
	/**
	 * Padding in pixels, applied in onCreateView, so setPadding must be called before the view is
	 * created.
	 */
	private int mPadding;
	/**
	 * Decides whether rows show the drag grabber; setSortable redraws the rows so the change
	 * appears at once.
	 */
	private boolean mSortable = false;
	private static final String CATEGORY = "category";
	private String mCategory;

	public SceneListFragment(String category) {
		mCategory = category;
		// Kept in the arguments too, so a fragment the system rebuilds lists the same category.
		Bundle arguments = new Bundle();
		arguments.putString(CATEGORY, category);
		setArguments(arguments);
	}

	public SceneListFragment() {
		this(ALL_CATEGORIES);
	}

	public boolean isSortable() {
		return mSortable;
	}

	public void setSortable(boolean sortable) {
		mSortable = sortable;
		if (mListAdapter != null) {
			mListAdapter.notifyDataSetChanged();
		}
	}

	public static SceneListFragment newInstance() {
		return new SceneListFragment(ALL_CATEGORIES);
	}

	public static SceneListFragment newInstance(String category) {
		return new SceneListFragment(category);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Frees cached row bitmaps; getViewForItem reloads them from the image paths when rows are
		// drawn again.
		mListAdapter.clearBitmapCache();

	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		// Both constructors store the category in the arguments, so it is present here.
		mCategory = getArguments().getString(CATEGORY);
		updateList();
		mCaption = getResources().getString(R.string.GEN_scenes);
		setItemsSelectable(false);
		setRestoreActionMode(false);
	}

	@Override
	public void updateList() {
		// For example, the category "Dungeon" loads findPlaceholdersByCategory("Dungeon"), while
		// either all-categories value loads every placeholder.
		if (mCategory.equals(ALL_CATEGORIES)
				|| mCategory.equals(getResources().getString(
						R.string.GEN_all_categories))) {
			mScenesList = SongsDragonsPersistence.getInstance()
					.getScenesTable().findAllPlaceholders();
		} else {
			mScenesList = SongsDragonsPersistence.getInstance()
					.getScenesTable().findPlaceholdersByCategory(mCategory);
		}
		// A new adapter is built on each call, so bitmaps cached by the previous adapter are
		// dropped with it.
		mListAdapter = new SceneAdapter(getActivity(),
				R.layout.dboreal__generic_list_item, mScenesList);
		setListAdapter(mListAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		v.setPadding(mPadding, mPadding, mPadding, mPadding);
		return v;
	}

	private void startScene(ScenePlaceholder aux, int position) {
		Intent intent = new Intent(getActivity(), RunSceneActivity.class);
		intent.putExtra(Scene.class.getCanonicalName(), aux.getId());

		// The active category filter is sent with the scene id so the run activity receives the
		// same filter.
		intent.putExtra(GlobalConstants.FILTERING_CATEGORY, mCategory);

		// The visible row's icon is the source of the thumbnail scale-up animation; its drawing
		// cache is on only while the activity launches.
		View startingView = getListView().getChildAt(getViewIndexFor(aux))
				.findViewById(R.id.SGI_icon);
		startingView.setDrawingCacheEnabled(true);
		ActivityCompat2.startActivity(
				getActivity(),
				intent,
				ActivityOptionsCompat2
						.makeThumbnailScaleUpAnimation(startingView,
								((ImageView) startingView).getDrawingCache(),
								0, 0).toBundle());
		startingView.setDrawingCacheEnabled(false);
	}

	@Override
	public CharSequence getTitleForActionMode(ScenePlaceholder item) {
		return item.getName();
	}

	@Override
	public void fillCopySubMenu(SubMenu addSubMenu, ActionMode actionMode) {
		// Empty
	}

	@Override
	protected void updateListOrder() {
		updateTableData();

	}

	/**
	 * Saves each row's index as its order: the first item gets 0, the second 1, and so on through
	 * every adapter item.
	 */
	private void updateTableData() {
		for (int i = 0; i < mListAdapter.getCount(); i++) {
			SongsDragonsPersistence.getInstance().getScenesTable()
					.updateOrder(mListAdapter.getItem(i), i);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case EDIT_SCENE: {
			// Reloads the list whenever the editor returns, whatever the result code.
			updateList();
		}
			break;
		}
	}

	private class SceneAdapter extends DoAllAdapter<ScenePlaceholder> {

		public SceneAdapter(Context context, int textViewResourceId,
				ArrayList<ScenePlaceholder> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public void onEdit(ScenePlaceholder item, int position) {
			// Prepare an intent for the editing activity, sending the
			// current scene
			Intent sceneIntent = new Intent(getContext(), SceneActivity.class);
			// The scene id is the only extra; the editor loads the scene from it.
			sceneIntent.putExtra(Scene.class.getName(), item.getId());
			View startingView = getListView()
					.getChildAt(getViewIndexFor(item)).findViewById(
							R.id.SGI_icon);
			startingView.setDrawingCacheEnabled(true);
			ActivityCompat2
					.startActivityForResult(
							getActivity(),
							sceneIntent,
							EDIT_SCENE,
							ActivityOptionsCompat2.makeThumbnailScaleUpAnimation(
									startingView,
									((ImageView) startingView)
											.getDrawingCache(), 0, 0)
									.toBundle());
			startingView.setDrawingCacheEnabled(false);
		}

		@Override
		public void onDelete(final ArrayList<ScenePlaceholder> items) {

			new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(
							getResources().getString(R.string.dialog_deleting))
					.setMessage(
							getResources().getString(
									R.string.dialog_confirm_delete_scene))
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Deletes each confirmed placeholder, then reloads once after
									// all the deletions.
									for (ScenePlaceholder aux : items) {
										SongsDragonsPersistence.getInstance()
												.getScenesTable().delete(aux);
									}
									updateList();
								}

							}).setNegativeButton(android.R.string.no, null)
					.show();
		}

		@Override
		public void onClick(ScenePlaceholder item, int position) {
			startScene(item, position);
		}

		@Override
		public View getViewForItem(View rowView, ScenePlaceholder item,
				Bitmap cachedBitmap) {
			if (rowView != null) {
				TextView caption = (TextView) rowView
						.findViewById(R.id.SGI_caption);
				ImageView icon = (ImageView) rowView.findViewById(R.id.SGI_icon);
				ImageView grabber = (ImageView) rowView
						.findViewById(R.id.SGI_grabber);
				if (caption != null) {
					caption.setText(item.getName());
				}
				if (icon != null) {
					// With no cached bitmap, the icon is loaded from the image path. If that
					// fails, the default icon is shown and nothing is cached, so the next draw
					// tries the path again; if it succeeds, the bitmap is stored in the cache.
					if (cachedBitmap == null) {
						cachedBitmap = ImageUtils.updateImageView(icon,
								item.getImagePath());
						if (cachedBitmap == null) {
							icon.setImageResource(R.drawable.small_icon);
						} else {
							updateCachedBitmap(item, cachedBitmap);
						}
					} else {
						icon.setImageBitmap(cachedBitmap);
					}
				}
				if (grabber != null) {
					// The grabber is shown only while the list is sortable.
					if (mSortable) {
						grabber.setVisibility(View.VISIBLE);
					} else {
						grabber.setVisibility(View.GONE);
					}
				}
			}
			return rowView;
		}

	}

	public void setPadding(int dimension) {
		mPadding = dimension;
	}

}
