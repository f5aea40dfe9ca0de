/*
 * Lists the stored translation records from CacheFileDao and reloads them whenever a RefreshEvent
 * is posted. It registers with EventBus in onViewCreated and unregisters in onDestroyView, so
 * events arrive only while its view exists. Both after the first load and after each refresh,
 * iv_empty is shown exactly when the adapter has no data.
 */
package com.welbenia.japa.act

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welbenia.japa.R
import com.welbenia.japa.model.CacheFileDao

import kotlinx.android.synthetic.main.activity_history.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TranslateRecordFragment : Fragment() {
    var adapter: RecordAdapter? = null
    var cacheFileDao: CacheFileDao? = null
    /**
     * Pairs with the register call in onViewCreated. Without it, a recreated view would register
     * this instance a second time, which EventBus rejects with an exception.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs on the main thread because it touches views. It reloads every record rather than adding
     * only the new one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: RefreshEvent) {
        adapter?.refreshData(cacheFileDao?.queryForAll())
        requireView().iv_empty.visibility =
            if (!adapter?.data.isNullOrEmpty()) {
                View.GONE
            } else
                View.VISIBLE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.activity_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBus.getDefault().register(this)
        requireView().top_bar.setTitle("翻译记录")
        // reverseLayout is true, so position 0 sits at the bottom and later items stack upward.
        val linearLayoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, true)
        requireView().history_list.layoutManager = linearLayoutManager
        cacheFileDao = CacheFileDao(context)
        val cacheFiles = cacheFileDao?.queryForAll()

        adapter = RecordAdapter(cacheFiles)
        requireView().history_list.adapter = adapter
        requireView().iv_empty.visibility =
            if (!adapter?.data.isNullOrEmpty()) {
                View.GONE
            } else
                View.VISIBLE
    }
}
