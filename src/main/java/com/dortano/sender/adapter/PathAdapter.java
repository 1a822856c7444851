/*
 * Adapter for the breadcrumb in the Files tab. It shows one tappable text per path segment and
 * reports taps by segment index, so the owner can jump back to that level. It keeps only the list
 * it was given and the optional listener.
 */
package com.dortano.sender.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortano.sender.R;

import java.util.ArrayList;

/**
 * The Files tab's breadcrumb: one row per path segment, each but the last followed by "›".
 */
public class PathAdapter extends RecyclerView.Adapter<PathAdapter.PathViewHolder> {
    /**
     * Public so the owner can edit the segments in place. Changes show only after the owner calls
     * a RecyclerView notify method.
     */
    public ArrayList<String> segments;
    Context context;
    Typeface typeface;
    private OnPathClickListener listener;

    public PathAdapter(ArrayList<String> segments, Context context) {
        this.segments = segments;
        this.context = context;
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/reg.otf");
    }

    @Override
    public PathViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_adapter_path, parent, false);
        return new PathViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PathViewHolder holder, final int position) {
        holder.segmentText.setTypeface(typeface);
        // For example, segments ["storage", "emulated", "0"] show "storage ›", "emulated ›" and
        // "0". An empty list binds nothing, because getItemCount returns 0.
        holder.segmentText.setText(position < segments.size() - 1 ? segments.get(position) + " \u203A" : segments.get(position));
        holder.segmentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener, taps are ignored.
                if (listener != null) {
                    listener.onPathClick(position, view);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return segments.size();
    }

    public void setOnPathClickListener(OnPathClickListener listener) {
        this.listener = listener;
    }

    public interface OnPathClickListener {
        void onPathClick(int position, View view);
    }

    public class PathViewHolder extends RecyclerView.ViewHolder {
        TextView segmentText;

        public PathViewHolder(View itemView) {
            super(itemView);
            // The inflated row's root view is itself the TextView, so the row layout must have a
            // TextView as its root, or this cast fails.
            segmentText = (TextView) itemView;
        }
    }
}
