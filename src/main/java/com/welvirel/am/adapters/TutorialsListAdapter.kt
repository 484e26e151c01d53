/*
 * A VideoListAdapter for Tutorial rows, starting from the given list; a null list starts it empty.
 */
package com.welvirel.am.adapters

import com.welvirel.am.api.Tutorial

class TutorialsListAdapter(
    items: List<Tutorial>?,
    onItemClick: AdapterFunction<Tutorial>,
    onEmptyList: AdapterOnEmptyFunction
) : VideoListAdapter<Tutorial>(items, onItemClick, onEmptyList, { it.title }, { it.thumb })
