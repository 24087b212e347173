/*
 * Names of setting keys; MainActivity uses quality.name as one.
 */
package com.zalbera.webp

enum class flag {
    detect_all,
    filter,
    size_filter,
    size_filter_value,
    quality,
    file_filter,
    saved_bits,
    start_with_dialog,
    backup_raw_photos,
    save_exif
}
