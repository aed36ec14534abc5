/*
 * Lists reports as cards showing the date, time, priority text and message, each with one
 * thumbnail. The thumbnail comes from the first local photo, or else from the first picture
 * string, or else a grey background. Tapping a card opens ReportDetailsActivity for that report's
 * id. The list field is public and read live, so whoever changes it must notify the adapter.
 */
package com.alvirix.drivelog.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvirix.drivelog.R;
import com.alvirix.drivelog.model.Report;
import com.alvirix.drivelog.ui.report.ReportDetailsActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ViewHolder> {

    public List<Report> reports;
    public Context context;

    public ReportAdapter(List<Report> reports, Context context) {
        this.reports = reports;
        this.context = context;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvDate, tvTime, tvPriority, tvMessage;
        ImageView ivReport;

        public ViewHolder(View v) {
            super(v);

            tvDate = v.findViewById(R.id.text_view_date);
            tvTime = v.findViewById(R.id.text_view_time);
            tvPriority = v.findViewById(R.id.text_view_priority);
            tvMessage = v.findViewById(R.id.text_view_message);
            ivReport = v.findViewById(R.id.iv_report);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_report, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final Report report = reports.get(position);

        holder.tvDate.setText(report.getDate());
        holder.tvTime.setText(report.getTime());
        holder.tvPriority.setText(report.getPriorityString());
        holder.tvMessage.setText(report.getMessage());

        // Any exception thrown while choosing or starting an image load is only printed. The row
        // keeps its text fields and click handler either way.
        try {
            // The sources are tried in order. If the photos list is non-empty, the URI of its
            // first entry is loaded. Otherwise, if the pictures array has an entry 0 of non-zero
            // length, that string is loaded. Otherwise the grey drawable is shown. For example, no
            // photos and pictures of {""} fall through to grey. The photo and picture branches are
            // both cropped to 130 by 180.
            if (report.getPhotos() != null && report.getPhotos().size() != 0) {
                Picasso.with(context)
                        .load(report.getPhotos().get(0).getUri())
                        .resize(130,180)
                        .into(holder.ivReport);
            } else if (report.getPictures() != null && report.getPictures().length != 0
                    && report.getPicturesItem(0).length() != 0) {
                Picasso.with(context)
                        .load(report.getPicturesItem(0))
                        .resize(130,180)
                        .into(holder.ivReport);
            } else {
                Picasso.with(context)
                        .load(R.drawable.background_grey)
                        .into(holder.ivReport);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the report id goes in the extra "id"; the details screen gets nothing else
                // from this card.
                Intent intent = new Intent(context, ReportDetailsActivity.class);
                intent.putExtra("id", report.getId());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return reports.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
}
