/*
 * Template adapter over a list of Models. onCreateViewHolder wraps the subclass's onCreateItemView
 * result in a GenericViewHolder, and onBindViewHolder forwards to onBindView. The item count is
 * the size of the list given to the constructor, so subclasses should serve getItem from that same
 * list.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.models.Model;
import com.sollavo.v2.viewholder.GenericViewHolder;

import java.util.List;

/**
 * Base RecyclerView adapter over Models. Subclasses inflate the row in onCreateItemView and fill
 * it in onBindView.
 */
public abstract class GenericListAdapter extends RecyclerView.Adapter<GenericViewHolder> {

    /**
     * Kept by reference, so when the caller changes the list and notifies the adapter, the new
     * size is seen.
     */
    private final List<Model> models;

    public GenericListAdapter(Context context, List<Model> models) {
        this.models = models;
    }

    public abstract Model getItem(int position);

    protected abstract View onCreateItemView(ViewGroup parent, int viewType);

    public abstract void onBindView(@NonNull GenericViewHolder viewHolder, int position);

    @NonNull
    @Override
    public GenericViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new GenericViewHolder(onCreateItemView(parent, viewType));
    }

    @Override
    public void onBindViewHolder(@NonNull GenericViewHolder holder, int position) {
        onBindView(holder, position);
    }

    @Override
    public int getItemCount() {
        // Reads the live size on every call, so an empty list shows no rows.
        return models.size();
    }

    /**
     * Callbacks from a list's rows to its host.
     */
    public interface GenericListListener {
        void onItemClick(Model model, View view, int position);
        void onItemClick(Model model, int position);
        void setPodcastsResult(String s);
        void showToast(String s);
    }
}
