/*
 * TextHolder inflates one item_text row without attaching it, since RecyclerView attaches it
 * itself, and both adapters bind through it. VoiceAdapter shows each voice result, the heard text
 * over its translation, and grows only by appending to the list it was given.
 */
package com.welbenia.japa.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.welbenia.japa.R
import com.welbenia.japa.model.VoiceItem

import kotlinx.android.synthetic.main.item_text.view.*

class TextHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_text, parent, false))

/**
 * The voice translations of this session: what was heard and its translation.
 */
class VoiceAdapter(val data: ArrayList<VoiceItem>) : RecyclerView.Adapter<TextHolder>() {
    fun addData(item: VoiceItem) {
        data.add(item)
        // The new item sits at size - 1, e.g. index 2 after two earlier items, so only that row is
        // animated in.
        notifyItemInserted(data.size - 1)
    }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TextHolder(parent)

    override fun onBindViewHolder(holder: TextHolder, position: Int) {
        holder.itemView.tv_text.text = data[position].source
        holder.itemView.tv_result.text = data[position].target
    }
}
