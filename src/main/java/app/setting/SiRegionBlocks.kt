/*
 * Keeps one Block per page index of the given SiRegion, seeded from the region's page index list
 * and grown by addBlock, which also registers each accepted page index with the region; blocks
 * count as duplicates when their settings' stop bytes are equal.
 */
package app.setting

import app.setting.SiRegion.PageIndex
import app.util.file.IoUtils
import app.util.file.Logger
import com.quadaria.label.driver.label.LabelSetting
import java.util.Arrays

class SiRegionBlocks(private val siRegion: SiRegion) {
	private val regionInfo: BootRegion = siRegion.regionInfo
	private var blockList: MutableList<Block> = ArrayList()

	init {
		val pageIndexList: List<PageIndex> = siRegion.pageIndexList
		val size = pageIndexList.size
		if (size != 0) {
			for (i in 0 until size) {
				blockList.add(Block(pageIndexList[i]))
			}
		}
	}

	/**
	 * Returns the live mutable list, so later adds and replaces show through.
	 */
	val blocks: List<Block>
		get() = blockList

	/**
	 * True only when no block holds a setting that IoUtils reports non-empty, which includes an
	 * empty list.
	 */
	fun hasFreePage(): Boolean {
		for (block in blockList) {
			if (IoUtils.isNotEmpty(block.setting)) {
				return false
			}
		}
		return true
	}

	fun allBlocksComplete(): Boolean {
		for (block in blockList) {
			if (!block.isComplete) {
				return false
			}
		}
		return true
	}

	fun getBlockList(): List<Block> {
		return blockList
	}

	/**
	 * Returns false and changes nothing when a block with equal stop bytes exists; otherwise the
	 * setting receives the page index's storeAddress through setMarkCount.
	 */
	fun addBlock(block: Block): Boolean {
		if (isDuplicate(block)) {
			return false
		}
		val pageIndex = block.pageIndex
		Logger.log("addBlock: page " + pageIndex.page.toInt() + ", pageAddr: " + pageIndex.address)
		siRegion.addPageIndex(pageIndex)
		block.setting?.setMarkCount(pageIndex.storeAddress)
		blockList.add(block)
		return true
	}

	private fun isDuplicate(checkBlock: Block): Boolean {
		if (IoUtils.isEmpty(checkBlock)) {
			return false
		}
		for (block in blockList) {
			// Arrays.equals treats two null arrays as equal, so two blocks that both lack a
			// setting match.
			if (!Arrays.equals(block.setting?.getStopBytes(), checkBlock.setting?.getStopBytes())) {
				continue
			}
			return true
		}
		return false
	}

	fun replaceBlock(block: Block, position: Int) {
		// A position at or past the end falls back to addBlock, which may reject a duplicate.
		if (blockList.size < position + 1) {
			addBlock(block)
			return
		}
		val old = blockList[position]
		// The new block takes over the old block's page index and storeAddress, or 0 when the old
		// block had no setting.
		block.setting?.setMarkCount(old.setting?.storeAddress ?: 0)
		block.pageIndex = old.pageIndex
		blockList.removeAt(position)
		// The replacement goes to the end, not to position: replacing index 0 of [A, B, C] with D
		// gives [B, C, D].
		blockList.add(block)
	}

	fun findBlock(pageIndex: PageIndex): Block? {
		if (IoUtils.isEmpty(pageIndex)) {
			return null
		}
		for (block in blockList) {
			if (pageIndex.index == block.pageIndex.index) {
				return block
			}
		}
		return null
	}

	class Block {
		var pageAddress = 0
			private set
		var label: LabelSetting? = null
			private set
		var pageIndex: PageIndex
		var setting: ThSettingInterface? = null
			private set
		/**
		 * Complete needs a non-empty page index plus either a setting or the locked flag.
		 */
		val isComplete: Boolean
			get() = IoUtils.isNotEmpty(pageIndex) && (IoUtils.isNotEmpty(setting) || locked)
		private var locked: Boolean = false

		constructor(pageIndex: PageIndex) {
			this.pageIndex = pageIndex
		}

		constructor(pageIndex: PageIndex, thSetting: ThSettingInterface) {
			this.pageIndex = pageIndex
			setting = thSetting
		}

		fun setLabel(label: LabelSetting?) {
			this.label = label
		}

		fun setSetting(setting: ThSettingInterface?) {
			this.setting = setting
		}

		fun setPageAddress(pageAddress: Int) {
			this.pageAddress = pageAddress
		}

		fun setLocked(locked: Boolean) {
			this.locked = locked
		}
	}
}
