/*
 * Shows CacheFile records in the shared item_text row, one row per record in list order, with
 * name, result and time. refreshData swaps the whole list and redraws every row, and a null list
 * counts as empty.
 */
package com.welbenia.japa.act

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.welbenia.japa.adapter.TextHolder
import com.welbenia.japa.model.CacheFile

import kotlinx.android.synthetic.main.item_text.view.*

/**
 * The history list: each stored translation with its result and time.
 */
class RecordAdapter(var data: List<CacheFile>?) : RecyclerView.Adapter<TextHolder>() {
    fun refreshData(list: List<CacheFile>?) {
        data = list
        notifyDataSetChanged()
    }

    override fun getItemCount() = data?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TextHolder(parent)

    override fun onBindViewHolder(holder: TextHolder, position: Int) {
        // data is non-null here, because a null list makes getItemCount 0 and so no row is bound.
        val record = data!![position]
        holder.itemView.tv_text.text = record.name
        holder.itemView.tv_result.text = record.result
        holder.itemView.tv_time.text = record.time
        holder.itemView.tv_time.visibility = View.VISIBLE
    }
}
