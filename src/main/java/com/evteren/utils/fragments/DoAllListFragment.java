/*
 * Base list fragment that gives subclasses long-press action modes for edit, delete and copy,
 * single or multiple row choice, and drag reordering on a TouchListView. It keeps checked rows,
 * choice mode, action mode and scroll position across recreation. A subclass loads rows in
 * updateList by passing a DoAllAdapter to setListAdapter, and supplies the title, copy submenu and
 * order saving. On recreation, onCreate restores the flags, onCreateView calls updateList,
 * onActivityCreated configures the list and keeps the saved indexes, the next setListAdapter
 * applies them, and onResume scrolls back. Taps, long presses and MyCallback share mSelectedPos
 * and mCurrentActionMode.
 */
package com.evteren.utils.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.evteren.utils.R;
import com.evteren.utils.ui.CheckableLinearLayout;
import com.evteren.utils.ui.TouchListView;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * DoAll version of a list fragment, to provide basic actions out of the box.
 */
public abstract class DoAllListFragment<T> extends SherlockListFragment implements OnItemLongClickListener {

	/** Every list should have a caption reflecting its status */
	protected String mCaption = "";
	/**
	 * Bundle keys for the checked row indexes and for whether an action mode was open when state
	 * was saved.
	 */
	private static String CURRENT_POS = "currentPos";
	private static final String LIST_VIEW_POSITION = "LIST_VIEW_POSITION";
	private static final String LIST_VIEW_INDEX = "LIST_VIEW_INDEX";
	private static final String LIST_VIEW_MODE = "LIST_VIEW_MODE";
	private static String IN_ACTION_MODE = "actionModeActivated";
	private static final String TAG = "DoAllFrag";

	/** The position chosen for actions with an long item press */
	protected int mSelectedPos;
	private DoAllListFragment<T>.DoAllAdapter<T> mAdapter;
	/**
	 * mLongPressEnabled is read only in onActivityCreated, so it must be set before that call;
	 * mItemSelectable and mMultiSelectEnabled are also read each time an action mode starts or
	 * ends.
	 */
	private boolean mLongPressEnabled = true;
	private boolean mItemSelectable = true;
	private boolean mMultiSelectEnabled = false;
	private boolean mRestoreActionMode = false;

	/**
	 * Checked indexes read from the saved state, held until the next setListAdapter call applies
	 * them and resets this field to null.
	 */
	private int[] mRestoreIndexes = null;

	protected ActionMode mCurrentActionMode;
	protected CustomClickListener<T> mCustomClickListener;
	private DoAllListFragment<T>.MyCallback mMyCallback = new MyCallback();

	/**
	 * Should this list fragment accept items long click for action modes?
	 * 
	 * @return
	 */
	public boolean isLongPressEnabled() {
		return mLongPressEnabled;
	}

	public DoAllListFragment() {
	}

	public void setLongPressEnabled(boolean longPressEnabled) {
		this.mLongPressEnabled = longPressEnabled;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without retaining, the fragment is rebuilt on configuration changes, so everything it
		// keeps goes through the saved Bundle.
		setRetainInstance(false);
		mSelectedPos = -1;
		if (mLongPressEnabled) {
			getListView().setOnItemLongClickListener(this);
			getListView().setCacheColorHint(0);
			getListView().setFocusable(true);
		}
		if (mItemSelectable) {
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		else {
			getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
		}
		getListView().setDivider(getResources().getDrawable(R.color.dboreal__icswish_blue));
		getListView().setDividerHeight(2);
		// Is a touch listview ?
		if (getListView() instanceof TouchListView) {
			TouchListView list = (TouchListView) getListView();
			list.setDropListener(mDropListener);
		}
		if (savedInstanceState != null) {// Restore state
			int[] selected = savedInstanceState.getIntArray(CURRENT_POS);
			// The saved choice mode replaces the one set above; when the key is missing, because
			// the view was not visible at save time, getInt returns 0, which is CHOICE_MODE_NONE.
			getListView().setChoiceMode(savedInstanceState.getInt(LIST_VIEW_MODE));
			if (selected != null) {
				Log.d(TAG, "Restoring selected items => " + selected.toString());
				// Only a single saved index in single choice names a target row; multiple saved
				// indexes are just re-checked.
				if (selected.length == 1 && getListView().getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
					// We may stacked into CHOICE_MODE_NONE
					mSelectedPos = selected[0];
				}
				mRestoreIndexes = selected;
				if (mRestoreActionMode) {
					if (savedInstanceState.getBoolean(IN_ACTION_MODE)) {
						// Without multi-select, an action mode needs a target row for its title,
						// while with multi-select it can start with none; both cases also need
						// setRestoreActionMode(true) and a saved open mode.
						if (mSelectedPos >= 0 || mMultiSelectEnabled) {
                            setupActionMode();
                        }
					}
				}
			}
			mListViewRestoreIndex = savedInstanceState.getInt(LIST_VIEW_INDEX, 0);
			mListViewRestoreTop = savedInstanceState.getInt(LIST_VIEW_POSITION, 0);
		}
	}

	private TouchListView.DropListener mDropListener = new TouchListView.DropListener() {
		public void drop(int from, int to) {
			// Moves the dragged item: with rows A, B, C, D, dragging from 0 to 2 removes A to give
			// B, C, D, then inserts it at 2 to give B, C, A, D. The subclass then stores the new
			// order.
			T item = mAdapter.getItem(from);

			mAdapter.remove(item);
			mAdapter.insert(item, to);
			updateListOrder();
		}
	};

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dboreal__generic_list, container, false);
		TextView caption = (TextView) v.findViewById(R.id.list_caption);
		setRetainInstance(false);
		// An empty caption hides the caption view, so mCaption must be set before the view is
		// created.
		if (mCaption.equals("")) {
			caption.setVisibility(View.GONE);
		}
		else {
			caption.setText(mCaption);
		}
		updateList();
		return v;
	}

	/**
	 * Scroll position: the adapter index of the first visible row and that row's pixel offset from
	 * the list top. These are filled on pause and on save, and applied in onResume.
	 */
	private int mListViewRestoreIndex;
	private int mListViewRestoreTop;

	private void updateListPositionAttributes() {
		mListViewRestoreIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		mListViewRestoreTop = (v == null) ? 0 : v.getTop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// State is written only while the view is shown; otherwise restore finds no keys and falls
		// back to defaults.
		if (getView() != null && getView().getVisibility() == View.VISIBLE) {
			int[] currSelectedPositions = getSelectedIndexes();
			if (currSelectedPositions != null) {
				outState.putIntArray(CURRENT_POS, currSelectedPositions);
			}
			// Only a flag is saved; onActivityCreated rebuilds the mode from the restored target
			// row or the multi-select flag.
			outState.putBoolean(IN_ACTION_MODE, mCurrentActionMode != null);
			outState.putInt(LIST_VIEW_MODE, getListView().getChoiceMode());
			// Save attributes for ListView position/offset
			updateListPositionAttributes();
			outState.putInt(LIST_VIEW_INDEX, mListViewRestoreIndex);
			outState.putInt(LIST_VIEW_POSITION, mListViewRestoreTop);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Capturing the position here lets onResume return to the same row when the fragment
		// resumes without being recreated.
		updateListPositionAttributes();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the selection flags before onActivityCreated reads them; a missing key
			// reads as 0 and changes neither flag.
			int choiceMode = savedInstanceState.getInt(LIST_VIEW_MODE);
			if (choiceMode == ListView.CHOICE_MODE_MULTIPLE) {
				Log.d(TAG, "Restoring multiple choice");
				mMultiSelectEnabled = true;
			}
			else if (choiceMode == ListView.CHOICE_MODE_SINGLE) {
				mItemSelectable = true;
				Log.d(TAG, "Restoring single choice");
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restore saved ListView position/offset
		getListView().setSelectionFromTop(mListViewRestoreIndex, mListViewRestoreTop);
	}

	public void setAllItemsChecked(boolean checked) {
		// In single choice each check replaces the one before, so checking all leaves only the
		// last row checked; in no-choice mode nothing is checked.
		for (int i = 0; i < getListAdapter().getCount(); i++) {
			getListView().setItemChecked(i, checked);
		}
	}

	public int getCountCheckedItems() {
		int count = 0;
		if (getListAdapter() != null) {
			for (int i = 0; i < getListAdapter().getCount(); i++) {
				if (getListView().isItemChecked(i)) {
                    count++;
                }
			}
			return count;
		}
		else {
			return 0;
		}
	}

	@SuppressWarnings("unchecked")
	public ArrayList<T> getSelectedItems() {
		ArrayList<T> list = new ArrayList<T>();
		for (int i = 0; i < getListAdapter().getCount(); i++) {
			if (getListView().isItemChecked(i)) {
                list.add(mAdapter.getItem(i));
            }
		}
		return list;
	}

	/**
	 * Returns an array with selected indexes
	 * 
	 * @return
	 */
	public int[] getSelectedIndexes() {
		int qtyChecked = getCountCheckedItems();
		// Returns null rather than an empty array when nothing is checked, so onSaveInstanceState
		// skips the key.
		if (qtyChecked < 1) {
            return null;
        }
		int[] list = new int[qtyChecked];
		// counter starts at -1 and is raised before each store: with rows 1 and 4 of six checked,
		// the result is [1, 4].
		int counter = -1;
		for (int i = 0; i < getListAdapter().getCount(); i++) {
			if (getListView().isItemChecked(i)) {
				counter++;
				list[counter] = i;
			}
		}
		return list;
	}

	public boolean isInActionMode() {
		return mCurrentActionMode != null;
	}

	public void setItemsSelectable(boolean selectable) {
		mItemSelectable = selectable;
	}

	public void setSelectedIndexes(int[] indexes) {
		if (indexes == null) {
            return;
        }
		int positionOnScreen;
		// Each index is checked only if its item equals an item among the rows now on screen;
		// other indexes are skipped without notice.
		for (int i : indexes) {
			positionOnScreen = getViewIndexFor(mAdapter.getItem(i));
			if (positionOnScreen >= 0) {
                getListView().setItemChecked(i, true);
            }
		}
	}

	public void setMultiSelectEnabled(boolean enable) {
		this.mMultiSelectEnabled = enable;
	}

	/**
	 * Updates the list content, querying for its data.
	 */
	public abstract void updateList();

	/**
	 * Should be implemented if order for the list matters
	 */
	protected abstract void updateListOrder();

	/**
	 * Returns the title for the current contextual action mode.
	 * 
	 * @return A ready for display text string
	 */
	public abstract CharSequence getTitleForActionMode(T obj);

	/**
	 * Fill the sub menu for copying to a list. If it's not to be displayed,
	 * simply leave it unmodified
	 * 
	 * @param subm
	 */
	public abstract void fillCopySubMenu(SubMenu subm, ActionMode mode);

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The target row is recorded first because setupActionMode checks it and the action mode's
		// title reads it.
		mSelectedPos = position;
		return setupActionMode();
	}

	private boolean setupActionMode() {
		// Without multi-select, a new long press ends the current mode and starts one for the new
		// row; with multi-select it returns false and leaves the open mode as it is.
		if (mCurrentActionMode != null && !mMultiSelectEnabled) {
			// finish() clears the target row, so the one just chosen is kept across it.
			int selectedPos = mSelectedPos;
            mCurrentActionMode.finish();
			mSelectedPos = selectedPos;
        }
		else if (mCurrentActionMode != null && mMultiSelectEnabled) {// Already in
			// action
			// mode and
			// added more
			// items
			return false;
		}
		// A list with selection off switches to single choice just long enough to check the target
		// row; onDestroyActionMode puts CHOICE_MODE_NONE back.
		if (!mItemSelectable) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
		getListView().setItemChecked(mSelectedPos, true);
		startActionMode();
		return true;
	}

	public void startActionMode() {
		mCurrentActionMode = getSherlockActivity().startActionMode(mMyCallback);
		// Allow all events later on
		if (mMultiSelectEnabled) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }
	}

	@Override
	public void setListAdapter(ListAdapter listAdapter) {
		super.setListAdapter(listAdapter);
		// Any adapter passed here must be a DoAllAdapter; any other type fails the cast.
		mAdapter = (DoAllAdapter<T>) listAdapter;
		// mRestoreIndexes is only set in onActivityCreated, which runs after onCreateView. A call
		// from updateList there finds it null, so the indexes wait for the next call. A new
		// adapter has no rows on screen yet, so every index the adapter holds is checked.
		if (mRestoreIndexes != null) {
			for (int i : mRestoreIndexes) {
				// Indexes past the new row count are skipped: saved [2, 7] with five rows checks
				// only row 2.
				if (i < mAdapter.getCount()) {
                    getListView().setItemChecked(i, true);
                }
			}
			mRestoreIndexes = null;
        }
	}

	/**
	 * Inner rather than static, so each adapter is tied to a fragment instance, takes its inflater
	 * from it, and can call back into it.
	 */
	public abstract class DoAllAdapter<E> extends ArrayAdapter<E> {

		private int mViewId;
		private final LayoutInflater mInflater;
		/**
		 * Bitmaps keyed by item; because the keys are held weakly, an entry can vanish once the
		 * item is no longer referenced, and lookups use the item's equals and hashCode.
		 */
		private WeakHashMap<E, Bitmap> mBitmapCache;

		public abstract void onDelete(ArrayList<E> list);

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				// Rows are inflated without a parent, and recycled rows are passed on as they are,
				// so getViewForItem must reset every field it sets and handle a null bitmap.
				v = mInflater.inflate(mViewId, null);
			}
			E item = getItem(position);
			return getViewForItem(v, item, mBitmapCache.get(getItem(position)));
		}

		public abstract View getViewForItem(View v, E ci, Bitmap cachedBMP);
		
		public void updateCachedBitmap(E item, Bitmap bmp) {
			mBitmapCache.put(item, bmp);
		}
		
		public void clearBitmapCache() {
			mBitmapCache.clear();
		}

		public abstract void onEdit(E ci, int p);
		public abstract void onClick(E ci, int p);

		public DoAllAdapter(Context context, int textViewResourceId, ArrayList<E> objects) {
			super(context, textViewResourceId, objects);
			mViewId = textViewResourceId;
			mInflater = getLayoutInflater(null);
			mBitmapCache = new WeakHashMap<E, Bitmap>();
		}

	}

	protected class MyCallback implements ActionMode.Callback {

		protected Menu mMenu;

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (item.getItemId() == R.id.MENU_edit) {
				// Edit acts on the single target row, while delete takes every checked item; both
				// read their rows before finish, which clears the checks.
				mAdapter.onEdit(mAdapter.getItem(mSelectedPos), mSelectedPos);
				mode.finish();
			}
			else if (item.getItemId() == R.id.MENU_delete) {
				mAdapter.onDelete(getSelectedItems());
				mode.finish();
			}
			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mMenu = menu;
			MenuInflater inflater = getSherlockActivity().getSupportMenuInflater();
			inflater.inflate(R.menu.context_menu, mMenu);
			if (mMultiSelectEnabled) {
				// With multi-select the title is the checked count followed by the QUICK_selected
				// string, the copy submenu is added, and the edit group is hidden because edit
				// needs one target.
				mode.setTitle(getCountCheckedItems() + " " + getResources().getString(R.string.QUICK_selected));
				SubMenu subm = mMenu.addSubMenu(R.id.MENU_copy_group, 0, 0, R.string.QUICK_copy_to).setIcon(
						R.drawable.ic_action_copy);
				fillCopySubMenu(subm, mode);
				mMenu.setGroupVisible(R.id.MENU_edit_group, false);
			}
			else {
				// Without multi-select the mode is titled after the target item, and the copy
				// group is hidden.
				mode.setTitle(getTitleForActionMode(mAdapter.getItem(mSelectedPos)));
				mMenu.setGroupVisible(R.id.MENU_copy_group, false);
			}

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Ending a mode clears the target row, every check, and the checked look of each
			// visible CheckableLinearLayout row.
			mCurrentActionMode = null;
			mSelectedPos = -1;
			setAllItemsChecked(false);
			// Clear view selection or this may "bug" out if one of the visible
			// items is modified/deleted
			for (int i = 0; i < getListView().getChildCount(); i++) {
				View v = getListView().getChildAt(i);
				if (v instanceof CheckableLinearLayout) {
					((CheckableLinearLayout) v).setChecked(false);
				}
			}
			// Order matters: multi-select first falls back to single choice, then a list with
			// selection off ends at CHOICE_MODE_NONE.
			if (mMultiSelectEnabled) {
                getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            }
			if (!mItemSelectable) {
                getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
            }
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

	}

	/**
	 * Quick access for list items without the Action Mode
	 */
	public interface CustomClickListener<E> {
		void onItemClick(int position, E item);
	}

	/**
	 * Sets our cool OnClickListener. Not mandatory to use this list though.
	 * 
	 * @param customClickListener
	 *            The listener to use
	 */
	public void setCustomOnItemClickListener(CustomClickListener<T> customClickListener) {
		this.mCustomClickListener = customClickListener;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// A custom listener takes every tap, so the action mode title is not updated while one is
		// set.
		if (mCustomClickListener != null) {
			mCustomClickListener.onItemClick(position, mAdapter.getItem(position));
		}
		else {
			if (mCurrentActionMode != null) {
				if (mMultiSelectEnabled) {// Update the action mode title to show we
					// have new items selected
					mCurrentActionMode.setTitle(getCountCheckedItems() + " "
							+ getResources().getString(R.string.QUICK_selected));
				}
				else {
					// Without multi-select, a tap moves the open mode's target to the tapped row.
					mSelectedPos = position;
					mCurrentActionMode.setTitle(getTitleForActionMode(mAdapter.getItem(mSelectedPos)));
				}
			}
			else {
				mAdapter.onClick(mAdapter.getItem(position), position);
			}
		}
	}

	/** Check if list item is visible on screen, if it is, then get its view position. */
	public int getViewIndexFor(T element) {
		// Checks only the rows on screen, comparing with equals, and returns the offset from the
		// first visible row. With rows 10 to 15 shown, an item at adapter row 12 gives 2; an item
		// not shown gives -1.
		for (int i = 0; i <= (getListView().getLastVisiblePosition() - getListView().getFirstVisiblePosition()); i++) {
			if (mAdapter.getItem(getListView().getFirstVisiblePosition() + i).equals(element)) {
                return i;
            }
		}
		return -1;
	}

	/**
	 * Must be set before onActivityCreated, the only place an open action mode is restored.
	 */
	public void setRestoreActionMode(boolean restore) {
		mRestoreActionMode = restore;
	}

}
