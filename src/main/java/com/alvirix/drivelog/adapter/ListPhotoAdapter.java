/*
 * Binds each Photo to one list_photo tile and loads its image with Picasso. The holder hides the
 * tile's cancel view, and the adapter sets no click handlers, so every row here only displays.
 */
package com.alvirix.drivelog.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvirix.drivelog.R;
import com.alvirix.drivelog.model.Photo;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Shows a record's photos read-only: a local photo by its Uri, an uploaded one by its URL.
 */
public class ListPhotoAdapter extends RecyclerView.Adapter<ListPhotoAdapter.ViewHolder> {

    /**
     * Kept by reference, not copied, so getItemCount and binding always read the caller's current
     * list.
     */
    private List<Photo> photos;
    public Context context;

    public ListPhotoAdapter(List<Photo> photos, Context context) {
        this.photos = photos;
        this.context = context;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView ivPhoto;

        ViewHolder(View v) {
            super(v);

            ivPhoto = v.findViewById(R.id.image_view_photo);
            // Hidden once, when the holder is made. Holders are only made here, so a recycled tile
            // never shows the cancel view again.
            v.findViewById(R.id.image_view_cancel).setVisibility(View.GONE);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_photo, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        Photo photo = photos.get(position);

        // A Uri wins when both are set, so a photo still on the device loads from there. The grey
        // placeholder fills the tile until Picasso finishes.
        if (photo.getUri() != null) {
            Picasso.with(context).load(photo.getUri()).placeholder(R.drawable.background_grey)
                    .into(holder.ivPhoto);
        } else {
            Picasso.with(context).load(photo.getUrl()).placeholder(R.drawable.background_grey)
                    .into(holder.ivPhoto);
        }
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }
}
