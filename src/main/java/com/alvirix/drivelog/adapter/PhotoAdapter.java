/*
 * Shows a strip of photo thumbnails for the AddRecordPresenter. A row whose photo has neither a
 * URL nor a URI becomes an "add image" tile, and tapping it asks the presenter to check the camera
 * permission. Every other row shows the photo from its URI with a cancel icon that removes it from
 * the shared list. Once one or no items remain, the presenter's upload view is shown and its
 * recycler view hidden. The list is the caller's own, so removals here change it for the presenter
 * as well.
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
import com.alvirix.drivelog.ui.presenter.AddRecordPresenter;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ViewHolder> {

    private List<Photo> photos;
    public Context context;
    AddRecordPresenter activity;

    public PhotoAdapter(List<Photo> photos, Context context, AddRecordPresenter activity) {
        this.photos = photos;
        this.context = context;
        this.activity = activity;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView ivPhoto, ivCancel;

        ViewHolder(View v) {
            super(v);

            ivPhoto = v.findViewById(R.id.image_view_photo);
            ivCancel = v.findViewById(R.id.image_view_cancel);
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

        final Photo photo = photos.get(position);

        // Each row first loads the photo's URI at 60 by 60 pixels. An add tile is loaded again
        // below with the drawable at 150 by 150, so its last request wins.
        Picasso.with(context)
                .load(photo.getUri())
                .resize(60,60)
                .into(holder.ivPhoto);

        holder.ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is removed from the shared list, and then the whole list is redrawn so
                // that the remaining rows are bound again. The size check runs on the shortened
                // list; two photos before a tap leave one, and that is enough to switch back to
                // the upload view.
                photos.remove(position);
                PhotoAdapter.this.notifyDataSetChanged();
                if (photos.size() == 1 || photos.size() == 0){
                    activity.viewUploadPhoto.setVisibility(View.VISIBLE);
                    activity.recyclerView.setVisibility(View.GONE);
                }
            }
        });

        // Only a photo with both the URL and the URI null counts as the add tile. That row drops
        // its cancel icon, centres the smaller drawable and gets a tap handler, so one item can
        // stand in as the add button.
        if (photo.getUrl() == null && photo.getUri() == null){
            holder.ivCancel.setVisibility(View.GONE);

            Picasso.with(context)
                    .load(R.drawable.add_image)
                    .resize(150,150)
                    .into(holder.ivPhoto);

            holder.ivPhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            holder.ivPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.checkCameraPermission();
                }
            });
        } else {
            // A row that showed the add tile before is given back the photo row's looks.
            holder.ivCancel.setVisibility(View.VISIBLE);
            holder.ivPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.ivPhoto.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

}
