package app.setting

import app.label.setting.BaseLabelBuffer

/**
 * Hands out the page a new setting is written to: the page after the one written last, going round
 * the label's table, so the oldest setting is the one covered.
 */
object PageAllocator {
    val allocator: PageAllocator
        get() = this

    fun allocate(bootRegion: BootRegion): SiRegion.PageIndex {
        val region = bootRegion as BaseLabelBuffer
        val pages = region.pageTable().pageIndexList
        if (pages.isEmpty()) return SiRegion.pageIndexOf(region.getStorageMode())
        val next = (region.currentPage() + 1) % pages.size
        region.setCurrentPage(next)
        return pages[next]
    }
}
