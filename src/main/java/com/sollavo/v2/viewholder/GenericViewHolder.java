package com.sollavo.v2.viewholder;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Plain holder of one row view, shared by the GenericListAdapter subclasses.
 */
public class GenericViewHolder extends RecyclerView.ViewHolder {

    public GenericViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
