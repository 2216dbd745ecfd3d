/*
 * Maps a lazy-list index to the content type that contentType gives for the post at that index.
 */
package com.taldemex.cabinet

import org.json.JSONObject

class BgwPostsContentType(private val contentType: (JSONObject) -> Any?,private val items: List<JSONObject>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(
          item)
    }
}
