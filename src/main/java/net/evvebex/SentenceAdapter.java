/*
 * Shows each Sentence of a list as a row with its name and its 1-based place in the list. Rows are
 * reused through a ViewHolder kept in the row's tag. The adapter keeps the caller's list object
 * itself, so additions, removals and moves made to that list show up after the list view is
 * invalidated.
 */
package net.evvebex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SentenceAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context context;
    private ArrayList<Sentence> items = new ArrayList<Sentence>();

    public SentenceAdapter(Context _context, List<Sentence> items) {
        mInflater = LayoutInflater.from(_context);
    	// The cast requires an ArrayList; any other List implementation throws ClassCastException
    	// here.
    	this.items = (ArrayList<Sentence>) items;
        context = _context;
    }

    public int getCount() {
        return items.size();
    }

    public Sentence getItem(int position) {
    	return items.get(position);
    }

    public long getItemId(int position) {
        // Ids are positions, so they follow reordering rather than staying with a sentence.
        return position;
    }

    @SuppressLint("ParserError") 
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Sentence sentence = items.get(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.sentence_adapter_row, null);
            holder = new ViewHolder();        
            holder.titleView = (TextView) convertView.findViewById(R.id.sentenceTitle);
            holder.sentenceNumber = (TextView) convertView.findViewById(R.id.sentenceNumber);
            
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();
        holder.titleView.setText(sentence.name);
        // The number shown is the position plus one and is recomputed on every bind, so after a
        // move the numbers follow the new order; position 0 shows "1".
        holder.sentenceNumber.setText(""+(position + 1));
        
        return convertView;
    }

    static class ViewHolder {
        public TextView titleView;
        public TextView sentenceNumber;
    }
}
