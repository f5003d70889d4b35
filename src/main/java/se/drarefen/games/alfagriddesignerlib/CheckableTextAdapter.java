/*
 * Backs a list of checkable rows, one per LabeledFlag, each showing the flag's label, its check
 * state and an optional second line from a LabelProvider. Two lists are kept: allItems holds every
 * item and items holds those currently shown. The Filter builds a matching subset from a copy of
 * allItems on its worker thread, and publishResults swaps that subset in as items, while addItem
 * and removeItem update both lists together.
 */
package se.drarefen.games.alfagriddesignerlib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class CheckableTextAdapter extends BaseAdapter implements Filterable
{
	/**
	 * getLabel receives the item's index in allItems, not its position in the filtered view.
	 */
	public interface LabelProvider
	{
        
		public String getLabel(int position);
	}

	protected final LayoutInflater inflater;
	protected final LabelProvider labelProvider;

	public CheckableTextAdapter(Context context, LabelProvider labelProvider, 
			List<LabeledFlag> items){
		this.inflater = LayoutInflater.from(context);
		this.labelProvider = labelProvider;
		setItems(items);
	}
	
	/**
	 * pos indexes the shown list; the same item is then removed from allItems, which matches by
	 * equals, so the first equal item there goes. A bad pos throws IndexOutOfBoundsException.
	 */
	public final synchronized LabeledFlag removeItem(int pos){
		LabeledFlag item = items.remove(pos);
		if(item != null )
			allItems.remove(item);
		return item;
	}
	
	/**
	 * items keeps the caller's list object itself, so later addItem and removeItem edit that list
	 * too until a filter replaces items; allItems is a separate copy.
	 */
	public final synchronized void setItems(List<LabeledFlag> items){
		this.items = items;
		allItems = new ArrayList<LabeledFlag>(items);
	}

	/**
	 * While a filter is active, the new item is shown even if it would not match, until the filter
	 * runs again.
	 */
	public final synchronized void addItem(LabeledFlag item){
		allItems.add(item);
		items.add(item);
	}
	
	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Filter getFilter() {
		if(itemFilter==null){
			itemFilter = new ItemFilter();
		}
		return itemFilter;
	}

	@Override
	public final Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * Ids are view positions, so they change whenever the filter changes the shown list.
	 */
	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final int getItemViewType(int position){
		return 0;
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		// Rows are inflated once and then reused; the ViewHolder stored in the tag saves repeating
		// the findViewById lookups.
		if( convertView == null ) {
			convertView = inflater.inflate(R.layout.definewordselement, parent, false);
			
            holder = new ViewHolder((CheckedTextView) convertView.findViewById(R.id.checkedTextView1), 
            		(TextView) convertView.findViewById(R.id.textView1));
            convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		LabeledFlag item = items.get(position);
		// Looks the item up in allItems so the provider gets a position that does not shift under
		// filtering; indexOf is a linear search for every row drawn.
		String subText = labelProvider==null ? null : labelProvider.getLabel(allItems.indexOf(item));
		holder.checkedText.setText(item.getLabel());
		holder.checkedText.setChecked(item.getFlag());
		if(subText!=null){
			holder.subText.setText(subText);
		}else{
			// Cleared explicitly so a reused row does not keep the previous item's sub text.
			holder.subText.setText("");
		}
		return convertView;
	}

	@Override
	public final int getViewTypeCount(){
		return 1;
	}

	protected static final class ViewHolder
	{
		public final CheckedTextView checkedText;
		public final TextView subText;
		
		public ViewHolder(CheckedTextView checkedText, TextView subText){
			this.checkedText = checkedText;
			this.subText = subText;
		}
		
	}

	protected List<LabeledFlag> items;
	protected ArrayList<LabeledFlag> allItems;
	protected ItemFilter itemFilter = null;
	
	private final class ItemFilter extends Filter {
		@Override
		protected final FilterResults performFiltering(CharSequence constraint) {
			FilterResults result = new FilterResults();
			// Read from a copy taken under the adapter's lock, as addItem and removeItem change
			// allItems on the UI thread while this runs on the filter's thread.
			ArrayList<LabeledFlag> source;
			synchronized (CheckableTextAdapter.this) {
				source = new ArrayList<LabeledFlag>(allItems);
			}
			if(constraint==null || constraint.length()==0){
				// No constraint given, we return all the list
				ArrayList<LabeledFlag> members = source;
				result.values = members;
				result.count = members.size();
			}else{
				// Step 1, we store our filter in lower case to be case insensitive.
				String filterString = constraint.toString().toLowerCase();

				// Step 2, we create an iterator for the list.
				Iterator<LabeledFlag> iter = source.iterator();

				// Step 3, we create a temporary list to store our results.
				ArrayList<LabeledFlag> tempList= new ArrayList<LabeledFlag>(source.size());

				/* Step 4, we use a loop to read the original list and select
				   the elements that are matching our constraints and add them to
				   the results list (tempList). */
				while (iter.hasNext()) {
					LabeledFlag member = iter.next();
					// An item matches when its lowercased label begins with the constraint or
					// contains a space followed by it, so any word may start with it: filter "ca"
					// matches "Big Cat" through " ca" but not "Bobcat".
					String compare = member.getLabel().toLowerCase();
					if (compare.startsWith(filterString)) {
						tempList.add(member);
					} else {
						StringBuilder bld = new StringBuilder();
						bld.ensureCapacity(filterString.length()+1);
						bld.append(' ').append(filterString);
			            if (compare.indexOf(bld.toString()) >= 0) {
			            	tempList.add(member);
			            }
					}
				}
				
				result.values = tempList;
				result.count = tempList.size();
			}
			return result;
		}

		@SuppressWarnings(value={"unchecked"})
		@Override
		protected final void publishResults(CharSequence constraint, FilterResults results) {
			// From here on, items is the filter's new list rather than the one passed to setItems;
			// an empty result invalidates the view instead of notifying a change.
			items = (List<LabeledFlag>) results.values;
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}		
	}	
}
