package com.dalrorel.ty.ui.message

import com.dalrorel.ty.data.api.BatchMessageDetail

internal class DetailItemContentTypeLambda(
    private val items: List<BatchMessageDetail>,
) : (Int) -> Any? {
    /**
     * Always returns null, so all rows share one content type; indexing items still throws for an
     * out-of-range index.
     */
    override fun invoke(index: Int): Any? {
        // Items share no content type; the lookup only checks the index.
        items[index]
        return null
    }
}
