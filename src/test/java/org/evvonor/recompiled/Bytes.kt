package org.evvonor.recompiled

/** A little byte writer for the binary files the tests hand the jobs: it writes at [pos] and moves on. */
class Bytes {
    private var data = ByteArray(64)
    private var end = 0
    var pos = 0

    fun at(position: Int) = apply { pos = position }

    fun raw(bytes: ByteArray) = apply {
        if (pos + bytes.size > data.size) data = data.copyOf(maxOf(data.size * 2, pos + bytes.size))
        bytes.copyInto(data, pos)
        pos += bytes.size
        end = maxOf(end, pos)
    }

    fun le(value: Long, size: Int) = raw(ByteArray(size) { (value shr (8 * it)).toByte() })

    fun be(value: Long, size: Int) = raw(ByteArray(size) { (value shr (8 * (size - 1 - it))).toByte() })

    fun text(s: String, charset: java.nio.charset.Charset = Charsets.ISO_8859_1) = raw(s.toByteArray(charset))

    fun array(): ByteArray = data.copyOf(end)
}
