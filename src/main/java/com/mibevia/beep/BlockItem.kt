package com.mibevia.beep

/** One row of the blocked list: type 1 a contact (id), 2 a number (data), 4 a region (data). */
class BlockItem {
    var data: String? = null
    var type: Int = 0
    var id: Int = 0
}
