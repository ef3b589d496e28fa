package com.brivania.java.android.ui.adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivania.java.android.db.EnvelopeDb;

/**
 * Adapter that combines 2 adapters - one for normal use (entities) and second for the actions -
 * and displays them in the same "list", with the actions at the top.
 * 
 * The first item serves as a hint and is hidden in the drop down list.
 */
public class BaseAdapterWithActions extends BaseAdapter
{
    /**
     * Position 0 is hidden in the drop down. Because actions come first, this is the first action
     * when any exist, otherwise the first entity.
     */
    private static final int hintItemIndex = 0;
    private Context context;
    
    // the layout id passed in the constructor, reused in getView when returning the
    // views from the adaptor.
    private int enitityItemLayout;
    private int actionItemLayout;
    
    private ArrayAdapter<Action> actionsAdapter;
    private ArrayAdapter<EnvelopeDb> entitiesAdapter;
    
    /**
     * Pairs a display name with code that runs on demand.
     */
    public static class Action
    {
        private static final long serialVersionUID = 7838031696757207002L;

        private String name;
        
        private Runnable codeToRun;
        
        public String getName()
        {
            return name;
        }
        
        public void run()
        {
            // An action made without a Runnable does nothing when run.
            if (codeToRun != null)
            {
                codeToRun.run();
            }
        }
        
        public Action(String aName, Runnable toRun)
        {
            name = aName;
            codeToRun = toRun;
        }
        
    }
    
    /**
     * Sets up both adapters, which are instance fields.
     */
    public BaseAdapterWithActions(final Context context, int textViewResourceId)
    {
        super();
        
        mInflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The inner adapters only hold the items. Views are inflated by this class in getView, so
        // they never render anything themselves.
        entitiesAdapter = new ArrayAdapter<EnvelopeDb>(context,textViewResourceId);
        actionsAdapter  = new ArrayAdapter<Action>(context,textViewResourceId);
        
        // the same layout is used for both actions and entities
        actionItemLayout = textViewResourceId;
        enitityItemLayout = actionItemLayout;
        
        this.context = context;
    }

    /**
     * @return The enitity or action instance on the requested position
     */
    @Override
    public Object getItem(int position)
    {
        Object res = null;
        // Actions take positions 0 to actionsCount-1 and entities follow. With 2 actions and 3
        // entities, position 3 maps to entity index 1.
        if (isActionItem(position))
        {
            res = actionsAdapter.getItem(position);
        }
        else
        {
            // adapt the position to the number of actions, which actually represent the
            // area at the top of the list
            position -= actionsAdapter.getCount();
            res = entitiesAdapter.getItem(position);
        }
        
        return res;
    }
    
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Returns the view of a drop down item. The "hint" item at the top of the drop down list
     * is hidden by setting it to GONE and making its height zero; all other items use getView.
     * 
     * @see android.widget.SpinnerAdapter#getDropDownView(int,
     *      android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        View view;
        if (position == hintItemIndex)
        {
            // The hint row always gets a fresh view, never convertView, so it never takes over a
            // row already shown.
            view = getInflatedLayoutForType(getItemViewType(position));
            TextView textView = (TextView) view
                            .findViewById(android.R.id.text1);
            // GONE and a zero height together collapse the hint row in the drop down.
            textView.setVisibility(View.GONE);
            textView.setHeight(0);
        }
        else
        {
            view = getView(position, convertView, parent);
        }
        return view;
    }

    /**
     * Returns the view for the item at the given position, based on the type of the item
     * at that position.
     * 
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Each call inflates a new view; convertView is not used.
        View view = getInflatedLayoutForType(getItemViewType(position));
        
        TextView textView = (TextView) view
                        .findViewById(android.R.id.text1);
        // If the layout has no text1, the view is returned without text.
        if (textView != null)
        {
            if(isActionItem(position))
            {
                Action action = (Action) getItem(position);
                textView.setText(action.getName());
            }
            else
            {
                EnvelopeDb envelope = (EnvelopeDb) getItem(position);
                textView.setText(envelope.getDisplayName());
            }
        }

        return view;
    }
    
    /**
     * The overall number of items to be shown in the list or the drop-down menu.
     */
    @Override
    public int getCount()
    {
        return entitiesAdapter.getCount() + actionsAdapter.getCount();
    }
    
    /**
     * The number of the actions.
     */
    public int getActionsCount()
    {
        return actionsAdapter.getCount();
    }
    
    /**
     * The number of the entities - the number of the selectable envelopes.
     */
    public int getEntitiesCount()
    {
        return entitiesAdapter.getCount();
    }
    
    private View getInflatedLayoutForType(int type)
    {
        View resLayout = null;
        // Returns null for a type that is neither ordinal.
        if (type == ItemType.ACTION_ITEM.ordinal())
            resLayout = mInflater.inflate(actionItemLayout, null);
        else if (type == ItemType.DATA_ITEM.ordinal())
            resLayout = mInflater.inflate(enitityItemLayout, null);
        
        return resLayout;
    }
    
    private LayoutInflater mInflater;
    
    public static enum ItemType
    {
        DATA_ITEM,
        ACTION_ITEM
    }
    
    @Override
    public int getItemViewType(int position)
    {
        // The ordinals give DATA_ITEM 0 and ACTION_ITEM 1, so reordering the enum changes the
        // types returned.
        return isActionItem(position) ? ItemType.ACTION_ITEM.ordinal() : ItemType.DATA_ITEM.ordinal();
    }

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }
    
    public boolean isActionItem(int position) 
    {
          // Negative positions and positions past the actions are not actions, so getItem sends
          // them down the entity path.
          return (position >= 0 && position < actionsAdapter.getCount());
    }

    public boolean isEntityItem(int position)
    {
        // Positions past the last entity return false here.
        return (position >= actionsAdapter.getCount() && position < actionsAdapter.getCount() + entitiesAdapter.getCount());
    }
    
    /**
     * Add entity to the entities array adapter, without having to have an access to the entitiesAdapter.
     */
    public void addEntity(EnvelopeDb item)
    {
        // New entities go after the existing ones, below all actions.
        entitiesAdapter.add(item);
        entitiesAdapter.notifyDataSetChanged();
    }
    
    public void addAction(Action item)
    {
        // Each added action moves every entity one position down.
        actionsAdapter.add(item);
        actionsAdapter.notifyDataSetChanged();
    }

}
