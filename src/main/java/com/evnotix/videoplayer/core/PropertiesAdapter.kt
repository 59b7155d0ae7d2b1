package com.evnotix.videoplayer.core

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evnotix.videoplayer.models.ModelProperties

class PropertiesAdapter :
    RecyclerView.Adapter<VHProperties>() {
    private var list: ArrayList<ModelProperties?>? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VHProperties {
        return VHProperties.getInstance(parent)
    }

    /**
     * A null entry is drawn as a separator row: both texts are hidden and the separator is shown.
     * Any other entry shows both texts again, since the holder may have been a separator.
     */
    override fun onBindViewHolder(holder: VHProperties, position: Int) {
        val modelProperties = list?.get(position)
        if (modelProperties != null) {
            holder.tvTitle.text = modelProperties.title
            holder.tvSubtitle.text = modelProperties.subtitle
            holder.tvTitle.visibility = View.VISIBLE
            holder.tvSubtitle.visibility = View.VISIBLE
            holder.vSeparator.visibility = View.GONE
        } else {
            holder.tvTitle.visibility = View.GONE
            holder.tvSubtitle.visibility = View.GONE
            holder.vSeparator.visibility = View.VISIBLE
        }
    }

    /**
     * Replacing the list redraws every row.
     */
    fun setList(list: ArrayList<ModelProperties?>?) {
        this.list = list
        notifyDataSetChanged()
    }

    /**
     * A null list counts as zero items.
     */
    override fun getItemCount(): Int {
        return try {
            list!!.size
        } catch (ignored: Exception) {
            0
        }
    }
}
