/*
 * Shows a reorderable, multi-select list of sound events: either the global events or the events
 * of one scene. onActivityCreated and updateList pick the backing list, which is the global
 * table's findAll result or the scene's own event list, and wrap it in an EventAdapter. Every edit
 * (add, copy, reorder, delete, refresh) ends in updateAndPersistList, which redraws the rows and
 * then saves. Global events are bulk-persisted, while scene events are saved by persisting the
 * whole scene. Clicking a row opens its details through EventDetailsHandler, and dragging or
 * long-clicking a row hides them.
 */
package com.evteren.songsanddragons.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.evteren.songsanddragons.R;
import com.evteren.songsanddragons.activities.SceneActivity;
import com.evteren.songsanddragons.classes.Scene;
import com.evteren.songsanddragons.classes.ScenePlaceholder;
import com.evteren.songsanddragons.classes.SoundEvent;
import com.evteren.songsanddragons.classes.sound.EventList;
import com.evteren.songsanddragons.persistence.SongsDragonsPersistence;
import com.evteren.utils.ImageUtils;
import com.evteren.utils.fragments.DoAllListFragment;
import com.evteren.utils.ui.TouchListView;

import java.util.ArrayList;

/**
 * The private constructor hands over the scene and handler directly rather than through arguments.
 * After the system recreates the fragment, only the default constructor runs, so onCreate and
 * onAttach must rebuild that state.
 */
@SuppressLint("ValidFragment")
public class EventListFragment extends DoAllListFragment<SoundEvent>
{
	/*
	 * Inner classes and interfaces
	 */
	public interface EventDetailsHandler
	{
		/**
		 * Called from showDetails with the event at the clicked adapter position.
		 */
		public void onShowDetails(SoundEvent element);
		/**
		 * Called when rows are dragged or long-clicked, so the details pane does not stay open on
		 * an item whose position or selection changed.
		 */
		public void onHideDetails();
	}
	
	/*
	 * Static Constants
	 */
	
	@SuppressWarnings("unused")
	private static final String TAG = "EventLFrag";
	/**
	 * Bundle key for the global flag. The scene id is stored under the Scene class's canonical
	 * name.
	 */
	private static final String GLOBAL_EVENTS = "globalEvents";
	/**
	 * Id of the "add" action, also used to see whether the item already exists in the menu.
	 */
	private static final int MENU_ADD_NEW = Menu.FIRST;

	/*********************** Data ****************************/
	
	private EventList mEventsList;
	/**
	 * True means the list comes from the global events table; false means it comes from mScene's
	 * events.
	 */
	private boolean mGlobalEvents;
	private Scene mScene;
	private EventAdapter mListAdapter;
	/**
	 * True only when the activity has a visible event details container. When false, the list
	 * caption is hidden.
	 */
	private boolean mDualPane;
	private EventDetailsHandler mHandler;
		
	
	/*
	 * Constructors
	 */
	
	private EventListFragment(Scene scene, boolean globalEvents, EventDetailsHandler handler)
	{		
		super();
		this.mScene = scene;
		this.mGlobalEvents = globalEvents;
		this.mHandler = handler;
	}
	
	/**
	 * Leaves mScene null; onCreate restores it from saved state, or onActivityCreated takes it
	 * from a SceneActivity.
	 */
	public EventListFragment()
	{
		super();
		this.mGlobalEvents = false;
		mHandler = null;
	}
	
	public static EventListFragment newInstance(Scene scene, boolean globalEvents, EventDetailsHandler handler)
	{
		return new EventListFragment(scene,globalEvents, handler);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
    {
		// Reads the host activity's views, so this relies on the fragment already being attached.
		View eventDetailsFrame = getActivity().findViewById(R.id.event_fragment_container);
		this.mDualPane = eventDetailsFrame != null && eventDetailsFrame.getVisibility() == View.VISIBLE;
    	
    	View v;
    	// With neither a scene nor global events, the placeholder layout is used and no adapter is
    	// ever set.
    	if(mScene == null && !mGlobalEvents)
    	{
    		//with no arguments, we assume there is nothing to display
    		//since this fragment is created programatically, wrong arguments could only lead to programming errors
    		v = inflater.inflate(R.layout.empy_list, container, false);
    	}else
    	{
    		v = super.onCreateView(inflater, container, savedInstanceState);
    		TextView caption = (TextView)v.findViewById(R.id.list_caption);
    		if(!mDualPane)
    			caption.setVisibility(View.GONE);    	
    	}
    	
    	View list = v.findViewById(android.R.id.list);
    	// The instanceof test also covers a layout without a list, because findViewById then
    	// returns null.
    	if(list instanceof TouchListView)
    	{
    		((TouchListView)list).setDragListener(new TouchListView.DragListener()
    		{				
				@Override
				public void drag(int from, int to) 
				{
					// A drag moves rows, so any checked positions would point at different events;
					// all checks are cleared.
					EventListFragment.this.setAllItemsChecked(false);
					//the item working area is no longer visible
					if(mHandler != null)
						mHandler.onHideDetails();
				}
			});
    	}
    	return v;
    }
	
	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);
		setHasOptionsMenu(true);
		setRetainInstance(false);
		// The scene id is only saved when the list is not global and a scene exists. If the key is
		// missing, getInt returns 0 and that id is looked up.
		if(savedState != null)
		{
			mGlobalEvents = savedState.getBoolean(GLOBAL_EVENTS, false);
			if(!mGlobalEvents)
				mScene = SongsDragonsPersistence.getInstance().getScenesTable().findById(savedState.getInt(Scene.class.getCanonicalName()));
		}
		setMultiSelectEnabled(true);
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		// A SceneActivity host is cast to EventDetailsHandler. Other hosts keep whatever handler
		// the constructor or setter gave.
		if(activity instanceof SceneActivity)
			mHandler = (EventDetailsHandler)activity;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Cached row bitmaps are released while the fragment is not in the foreground. Rows reload
		// their images from path when drawn again.
		if(mListAdapter != null)
			mListAdapter.clearBitmapCache();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(GLOBAL_EVENTS, mGlobalEvents);
		if(!mGlobalEvents && mScene != null)
			outState.putInt(Scene.class.getCanonicalName(), mScene.getId());
	}
	
	@Override
	public void onActivityCreated(Bundle savedState)
	{
		super.onActivityCreated(savedState);
		
		// The list edits the same scene object as SceneActivity's scene page, a rebuilt one too.
		if(getActivity() instanceof SceneActivity)
			mScene = ((SceneActivity) getActivity()).getScene();
		
		// When neither branch applies, mListAdapter stays null and onViewCreated sets a null
		// adapter.
		if(mScene != null || mGlobalEvents)
		{
			if(mGlobalEvents)
			{
				mEventsList = SongsDragonsPersistence.getInstance().getGlobalEventsTable().findAll();
				mListAdapter = new EventAdapter(getActivity(), R.layout.dboreal__generic_list_item, mEventsList);
				setListAdapter(mListAdapter);
			}else
			{
				mEventsList = mScene.getEvents();
				mListAdapter = new EventAdapter(getActivity(), R.layout.dboreal__generic_list_item, mEventsList);
				setListAdapter(mListAdapter);
			}
			
			// mCaption is inherited from DoAllListFragment and names the list as global or per
			// scene.
			mCaption = mGlobalEvents ? getResources().getString(R.string.EEL_lblHeaderGlobal) : getResources().getString(R.string.EEL_lblHeaderScene);
		}
	}
	
	@Override
	public CharSequence getTitleForActionMode(SoundEvent item)
	{
		return item.getName();
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id)
	{
		// A long click starts selection in the parent class, so the details of a single event are
		// closed first.
		if(mHandler != null)
			mHandler.onHideDetails();
		return super.onItemLongClick(av, v, pos, id);
	}
	
	/*********************************************
	 * 
	 * List management
	 * 
	 *********************************************/
	
	public void updateAndPersistList()
	{
		mListAdapter.notifyDataSetChanged();
		persist();
	}
	public void forceItemRefresh(SoundEvent event)
	{
		// indexOf matches by equals. An event not in the list gives -1 and nothing is redrawn or
		// saved.
		int pos = mEventsList.indexOf(event);
		if(pos >= 0)
		{
			mEventsList.set(pos, event);
			updateAndPersistList();
		}
	}
		
	/**
	 * Scene events live inside mScene's list, so persisting the scene writes them. Global events
	 * have no owner object and are written as a batch.
	 */
	private void persist()
	{
		if(mGlobalEvents)
			SongsDragonsPersistence.getInstance().getGlobalEventsTable().bulkPersist(mEventsList);
		else
			SongsDragonsPersistence.getInstance().getScenesTable().persist(mScene);
	}
	
	public void showDetails(int index)
	{
		// index is an adapter position; it matches mEventsList because the adapter is built on
		// that same list.
		SoundEvent selectedEvent = mEventsList.get(index);
		if(mHandler != null)
			mHandler.onShowDetails(selectedEvent);
	}
	
	@Override
	public void fillCopySubMenu(SubMenu subMenu, final ActionMode actionMode)
	{
		final ArrayList<ScenePlaceholder> placeholders = SongsDragonsPersistence.getInstance().getScenesTable().findAllPlaceholders();
		
		// First entry copies the selection to the global events. When viewing globals, the copies
		// made by cloneNotId join the shown list and are saved by the bulk persist. Otherwise each
		// copy is written to the global table directly, and the current scene is persisted
		// unchanged.
		subMenu.add(R.id.MENU_copy_group, 0, 0, getResources().getString(R.string.EEL_CONTEXTMENU_copyToGlobal)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() 
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				ArrayList<SoundEvent> checkedEvents =  getSelectedItems();
				for(SoundEvent event : checkedEvents)
				{
					if(mGlobalEvents)
						EventListFragment.this.mEventsList.add(event.cloneNotId());
					else
						SongsDragonsPersistence.getInstance().getGlobalEventsTable().persist(event.cloneNotId());
					actionMode.finish();
				}
				updateAndPersistList();
				return true;
			}
		});
		
		// One entry per stored scene. Copies aimed at the scene being shown go into the in-memory
		// list so the following scene persist saves them and the rows show them. Copies for any
		// other scene are added by scene id in the table.
		for(final ScenePlaceholder placeholder : placeholders)
			subMenu.add(R.id.MENU_copy_group, 0, 0, placeholder.getName()).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() 
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				ArrayList<SoundEvent> checkedEvents =  getSelectedItems();
				for(SoundEvent event : checkedEvents)
				{
					if(!mGlobalEvents && placeholder.getId().equals(mScene.getId()))
						EventListFragment.this.mEventsList.add(event.cloneNotId());
					else
						SongsDragonsPersistence.getInstance().getScenesTable().addEventToScene(event.cloneNotId(), placeholder.getId());
					actionMode.finish();
				}
				updateAndPersistList();
				return true;
			}
		}).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	}
	
	/*********************************************
	 * 
	 * menu managing
	 * 
	 *********************************************/
	
	public void addNew()
	{
		// Adds a new SoundEvent through the adapter, then redraws and saves so the new row is
		// stored at once.
		mListAdapter.add(new SoundEvent());
		updateAndPersistList();
	}
		
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		//the parent implementation adds part of it
		super.onCreateOptionsMenu(menu, inflater);
		// The menu can be built again for the same fragment; the id check keeps a single "add"
		// action.
		if(menu.findItem(MENU_ADD_NEW) == null)
			menu.add(Menu.NONE, MENU_ADD_NEW, Menu.NONE, R.string.EV_eventName).setIcon(R.drawable.ic_action_new_event).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() 
			{				
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					addNew();
					return true;
				}
			}).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}
	
	
	
	/*********************************************
	 * 
	 * List Management
	 * 
	 *********************************************/
	
	
	@Override
	protected void updateListOrder()
	{
		// For a scene, ids follow the adapter order. For example, three events dragged into order
		// C, A, B get ids 1, 2, 3 before the scene is persisted.
		for(int i = 0; i < mListAdapter.getCount(); i++)
		{
			SoundEvent event = mListAdapter.getItem(i);
			// Deleting global events leaves gaps between their seqs, so they are stored again
			// from the first free seq instead of being written over the rows numbered 1 to n.
			if(mGlobalEvents)
			{
				SongsDragonsPersistence.getInstance().getGlobalEventsTable().delete(event);
				event.setId(null);
			}else
				event.setId(i + 1);
		}
		updateAndPersistList();
	}


	@Override
	public void updateList()
	{
		// Discards in-memory changes and rereads the stored list, global or per scene.
		if(mGlobalEvents)
		{
			mEventsList = SongsDragonsPersistence.getInstance().getGlobalEventsTable().findAll();
		}else
		{
			// Reload the scene's events so the list reflects what was persisted. The scene object
			// stays the one the host's scene page stores, so both keep the same events.
			mScene.setEvents(SongsDragonsPersistence.getInstance().getScenesTable().findAllEventsById(mScene.getId()));
			mEventsList = mScene.getEvents();
		}
		
		// The adapter is rebuilt whenever the fragment is attached, also while not shown, so it
		// holds the list that is stored; a view made later takes it in onViewCreated.
		if(isAdded())
		{
			mListAdapter = new EventAdapter(getActivity(), R.layout.dboreal__generic_list_item, mEventsList);
			mListAdapter.notifyDataSetChanged();
			setListAdapter(mListAdapter);
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// Attaches the adapter built in onActivityCreated or updateList to the new view. It is
		// null when there was nothing to show.
		setListAdapter(mListAdapter);
	}
	
	private class EventAdapter extends DoAllAdapter<SoundEvent>
	{
		public EventAdapter(Context context, int textViewResourceId, ArrayList<SoundEvent> objects)
		{
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public void onEdit(SoundEvent item, int position)
		{
		}

		@Override
		public void onClick(SoundEvent item, int position)
		{
			showDetails(position);
		}

		/**
		 * Fills the caption and icon of a row that already exists. A null rowView is returned as
		 * it came.
		 */
		@Override
		public View getViewForItem(View rowView, SoundEvent item, Bitmap cachedBitmap)
		{
			if(rowView != null)
			{
				TextView caption = (TextView)rowView.findViewById(R.id.SGI_caption);
				ImageView icon = (ImageView)rowView.findViewById(R.id.SGI_icon);
				
				if(caption != null)
					caption.setText(item.getName() != null ? item.getName() : getResources().getString(R.string.GEN_no_name));
				if(icon != null)
				{
					// Only a successfully loaded bitmap is cached. On failure the default icon is
					// shown and the load is tried again the next time the row is drawn.
					if(cachedBitmap == null)
					{
						Bitmap bitmap = ImageUtils.updateImageView(icon, item.getImagePath());
						if(bitmap == null)
							icon.setImageResource(R.drawable.small_icon);
						else
							updateCachedBitmap(item, bitmap);
					}else
						icon.setImageBitmap(cachedBitmap);
				}
			}
			return rowView;
		}
		
		@Override
		public void onDelete(final ArrayList<SoundEvent> items)
		{
			// Nothing is removed unless the user confirms. The negative button has no listener, so
			// it only closes the dialog.
			new AlertDialog.Builder(getActivity())
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getResources().getString(R.string.dialog_deleting))
			.setMessage(getResources().getString(R.string.dialog_confirm_delete_event))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
			{

			    @Override
			    public void onClick(DialogInterface dialog, int which) 
			    {
					for(SoundEvent item : items)
					{
						// Global events are also deleted from their table one by one. Scene events
						// are dropped from the scene's list, and the scene is persisted once after
						// the loop.
						mListAdapter.remove(item);
						if(mGlobalEvents)
							SongsDragonsPersistence.getInstance().getGlobalEventsTable().delete(item);					
			        }
					updateAndPersistList();
			    }
			})
			.setNegativeButton(android.R.string.no, null).show();
		}
	}

	/*
	 * Getters and setters
	 */
	public void setEventDetailsHandler(EventDetailsHandler handler)
	{
		// Replaces the handler used for showing and hiding details. null turns those calls off.
		mHandler = handler;
	}

}
