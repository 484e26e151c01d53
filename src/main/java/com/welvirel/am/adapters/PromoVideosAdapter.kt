/*
 * A VideoListAdapter for PromoVideo rows that starts empty and is filled later through updateData.
 */
package com.welvirel.am.adapters

import com.welvirel.am.api.PromoVideo

class PromoVideosAdapter(
    onItemClick: AdapterFunction<PromoVideo>,
    onEmptyList: AdapterOnEmptyFunction
) : VideoListAdapter<PromoVideo>(null, onItemClick, onEmptyList, { it.title }, { it.thumb })
