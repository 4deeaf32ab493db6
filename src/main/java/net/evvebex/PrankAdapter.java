/*
 * Binds a list of Prank objects to list rows, one row per prank, showing its title, call number,
 * call name and a picture thumbnail. A row is inflated once and then reused through a ViewHolder
 * kept in the row's tag, so getView only looks up child views when it gets no recycled row. The
 * adapter keeps the caller's list object itself, so changes made to that list show up once the
 * list view redraws.
 */
package net.evvebex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PrankAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Prank> items = new ArrayList<Prank>();
    private LayoutInflater mInflater;

    public PrankAdapter(Context context, List<Prank> items) {
        mInflater = LayoutInflater.from(context);
       	// The cast requires the list passed in to be an ArrayList; any other List implementation
       	// throws ClassCastException here.
       	this.items = (ArrayList<Prank>) items;
        this.context = context;
    }

    public int getCount() {
        return items.size();
    }

    public Prank getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // Row ids are just positions, so an item's id changes when an item before it is removed.
        return position;
    }

	@SuppressLint("ParserError") 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Prank prank = items.get(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.prank_adapter_row, null);
            holder = new ViewHolder();
            holder.contactBadge = (ImageView) convertView.findViewById(R.id.prankImage);
            holder.prankTitle = (TextView) convertView.findViewById(R.id.prankTitle);
            holder.prankName = (TextView) convertView.findViewById(R.id.prankName);
            holder.prankNumber = (TextView) convertView.findViewById(R.id.prankNumber);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        holder.prankTitle.setText(prank.title);
        holder.prankNumber.setText(prank.callNumber);
        // The placeholder goes first, so a recycled row whose picture gives no thumbnail does not
        // keep the previous prank's picture.
        holder.contactBadge.setImageDrawable(context.getResources().getDrawable(R.drawable.picture_unknown));
        if(prank.pictureUri != null){
	        Uri uri = Uri.parse(prank.pictureUri);
	        
	        // The picture URI's last path segment must be a numeric media id, e.g. a URI ending in
	        // "/media/42" gives id 42; any other ending makes Long.parseLong throw
	        // NumberFormatException.
	        Bitmap bm = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), Long.parseLong(uri.getLastPathSegment()),MediaStore.Images.Thumbnails.MICRO_KIND,null); 
	        if(bm!=null){
	        	holder.contactBadge.setImageBitmap(bm);
	        } 
        }
        holder.prankName.setText(prank.callName);
        return convertView;
    }

    static class ViewHolder {
        public ImageView contactBadge;
        public TextView prankTitle;
        public TextView prankName;
        public TextView prankNumber;
    }
}
