package app.setting

import app.label.setting.BaseLabelBuffer

/**
 * The page table of a label's setting pages, kept in its boot region: each entry names a page, its
 * index and the address the page's setting is stored at.
 */
class SiRegion(private val region: BaseLabelBuffer) {

    val regionInfo: BootRegion
        get() = region

    val pageIndexList: List<PageIndex>
        get() = (0 until region.pageCount()).map { region.pageEntry(it) }

    /** Puts the page into the table, in place of the entry with its index or after the others. */
    fun addPageIndex(pageIndex: PageIndex) {
        val slot = pageIndexList.indexOfFirst { it.index == pageIndex.index }
        if (slot >= 0) {
            region.putPageEntry(slot, pageIndex)
        } else {
            region.putPageEntry(region.pageCount(), pageIndex)
            region.setPageCount(region.pageCount() + 1)
        }
    }

    /** A page of the table that holds no setting yet, or null when every page is in use. */
    fun findFreePage(): PageIndex? = pageIndexList.firstOrNull { !region.isPageUsed(it.index.toInt()) }

    class PageIndex(val index: Byte, val page: Byte, val storeAddress: Int) {
        /** The page's address in the label's memory. */
        val address: Int
            get() = storeAddress

        fun pageIndex(): Int = index.toInt()
    }

    companion object {
        /** The page a USB label keeps its setting in, by its storage mode: one page per mode, 4 KiB apart. */
        fun pageIndexOf(storageMode: Byte): PageIndex {
            val index = (storageMode.toInt() and 0x0F).toByte()
            return PageIndex(index, index, BaseLabelBuffer.SETTING_ADDRESS + index * BaseLabelBuffer.PAGE_SIZE)
        }
    }
}
