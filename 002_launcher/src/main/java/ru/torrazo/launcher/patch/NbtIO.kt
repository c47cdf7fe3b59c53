/*
 * Reads and writes raw, uncompressed NBT, which is a root compound tag byte, a root name, then
 * nested named tags closed by TAG_END. Reading flows readFile → readCompound → readTagValue, which
 * recurses back into readList or readCompound, adding one to depth for each nested value and
 * passing every declared length through checkLen. Writing mirrors this: writeCompound takes each
 * value's tag type from its Kotlin class via getTagType, while list items use the list's stored
 * elementType. NbtCompound and NbtList are the plain mutable containers both directions share.
 */
package ru.torrazo.launcher.patch

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * Минимальная NBT-библиотека для чтения/записи несжатых NBT-файлов.
 * Поддерживает все типы тегов NBT (compound, list, string, byte, int, long и т.д.).
 *
 * Nullable аннотации: `Any` для значений (не `Any?`). Методы `getString/getByte`
 * возвращают дефолтные значения вместо null, `getList` — null, если ключа нет.
 */
object NbtIO {

    // NBT Tag Types
    private const val TAG_END: Byte = 0
    /**
     * Tag ids are the bytes written before each named entry and as a list's element type;
     * readTagValue and writeTagValue both dispatch on them.
     */
    private const val TAG_BYTE: Byte = 1
    private const val TAG_SHORT: Byte = 2
    private const val TAG_INT: Byte = 3
    private const val TAG_LONG: Byte = 4
    private const val TAG_FLOAT: Byte = 5
    private const val TAG_DOUBLE: Byte = 6
    private const val TAG_BYTE_ARRAY: Byte = 7
    private const val TAG_STRING: Byte = 8
    private const val TAG_LIST: Byte = 9
    internal const val TAG_COMPOUND: Byte = 10
    private const val TAG_INT_ARRAY: Byte = 11
    private const val TAG_LONG_ARRAY: Byte = 12

    // Ограничения на глубину вложенности и длину массивов — защита от битых файлов.
    private const val MAX_NBT_DEPTH = 512
    /**
     * 8_388_608 is 8 × 1024 × 1024; checkLen rejects larger counts before any array is allocated.
     */
    private const val MAX_NBT_ARRAY = 8_388_608  // 8 M элементов

    /**
     * Читает NBT-файл и возвращает root compound.
     */
    fun readFile(path: Path): NbtCompound {
        // DataInputStream reads big-endian values, and use closes the stream even when parsing
        // throws. No decompression is applied, so the bytes must already be raw NBT.
        return DataInputStream(BufferedInputStream(Files.newInputStream(path))).use { dis ->
            val tagType = dis.readByte()
            if (tagType != TAG_COMPOUND) {
                throw IOException("Expected root compound tag, got: $tagType")
            }
            // The root name is discarded, and writeFile always writes an empty one, so a non-empty
            // root name does not survive a read-then-write round trip.
            dis.readUTF()  // root tag name (usually empty)
            readCompound(dis, depth = 0)
        }
    }

    /** Читает compound (набор key=value) до TAG_END. */
    private fun readCompound(dis: DataInputStream, depth: Int): NbtCompound {
        // The root compound is depth 0 and each nested value is read at depth + 1, so the 513th
        // nesting level throws here instead of recursing further.
        if (depth > MAX_NBT_DEPTH) throw IOException("NBT nesting too deep")
        val compound = NbtCompound()
        while (true) {
            val tagType = dis.readByte()
            // TAG_END carries no name, so the loop must stop before readUTF.
            if (tagType == TAG_END) break
            val name = dis.readUTF()
            val value = readTagValue(dis, tagType, depth + 1)
            // A duplicated key keeps the last value but stays at its first insertion position in
            // the linked map.
            compound.data[name] = value
        }
        return compound
    }

    /** Читает список тегов. */
    private fun readList(dis: DataInputStream, depth: Int): NbtList {
        if (depth > MAX_NBT_DEPTH) throw IOException("NBT nesting too deep")
        // The element type is not checked here: an empty list of any type, even TAG_END, reads
        // fine, while a non-empty list of an unknown type throws in readTagValue.
        val elementType = dis.readByte()
        val length = dis.readInt().checkLen()
        val list = NbtList(elementType)

        for (i in 0 until length) {
            val value = readTagValue(dis, elementType, depth + 1)
            list.add(value)
        }

        return list
    }

    /** Читает значение тега по типу. */
    private fun readTagValue(dis: DataInputStream, tagType: Byte, depth: Int): Any {
        return when (tagType) {
            TAG_BYTE -> dis.readByte()
            TAG_SHORT -> dis.readShort()
            TAG_INT -> dis.readInt()
            TAG_LONG -> dis.readLong()
            TAG_FLOAT -> dis.readFloat()
            TAG_DOUBLE -> dis.readDouble()
            TAG_BYTE_ARRAY -> {
                // readFully throws EOFException if the file ends before len bytes.
                val len = dis.readInt().checkLen()
                val arr = ByteArray(len)
                dis.readFully(arr)
                arr
            }
            TAG_STRING -> dis.readUTF()
            TAG_LIST -> readList(dis, depth)
            TAG_COMPOUND -> readCompound(dis, depth)
            TAG_INT_ARRAY -> { val n = dis.readInt().checkLen(); IntArray(n) { dis.readInt() } }
            TAG_LONG_ARRAY -> { val n = dis.readInt().checkLen(); LongArray(n) { dis.readLong() } }
            else -> throw IOException("Unknown NBT tag type: $tagType")
        }
    }

    /** Ограничивает длину массива/списка до [MAX_NBT_ARRAY]; отрицательная длина тоже даёт
     * исключение, без попытки аллокации. */
    private fun Int.checkLen(): Int {
        // For example, -1 and 8_388_609 throw, while 8_388_608 passes.
        if (this < 0 || this > MAX_NBT_ARRAY)
            throw IOException("NBT array length out of bounds: $this")
        return this
    }

    /**
     * Пишет root compound в файл.
     */
    fun writeFile(path: Path, root: NbtCompound) {
        // Default open options create the file or truncate an existing one.
        DataOutputStream(BufferedOutputStream(Files.newOutputStream(path))).use { dos ->
            dos.writeByte(TAG_COMPOUND.toInt())
            dos.writeUTF("")  // root tag name (always empty)
            writeCompound(dos, root)
        }
    }

    /**
     * Entries are written in map iteration order, which for the default linkedMapOf is insertion
     * order.
     */
    private fun writeCompound(dos: DataOutputStream, compound: NbtCompound) {
        for ((name, value) in compound.data) {
            val tagType = getTagType(value)
            dos.writeByte(tagType.toInt())
            dos.writeUTF(name)
            writeTagValue(dos, value, tagType)
        }
        // This END byte is what stops readCompound's loop.
        dos.writeByte(TAG_END.toInt())
    }

    private fun writeList(dos: DataOutputStream, list: NbtList) {
        // The stored elementType is written as is; each item is then cast to that type, so an item
        // of another class throws ClassCastException.
        dos.writeByte(list.elementType.toInt())
        dos.writeInt(list.size())
        for (item in list.items) {
            writeTagValue(dos, item, list.elementType)
        }
    }

    private fun writeTagValue(dos: DataOutputStream, value: Any?, tagType: Byte) {
        when (tagType) {
            // Each cast relies on tagType matching the value's class, which holds for compound
            // entries because the type comes from getTagType.
            TAG_BYTE -> dos.writeByte((value as Byte).toInt())
            TAG_SHORT -> dos.writeShort((value as Short).toInt())
            TAG_INT -> dos.writeInt(value as Int)
            TAG_LONG -> dos.writeLong(value as Long)
            TAG_FLOAT -> dos.writeFloat(value as Float)
            TAG_DOUBLE -> dos.writeDouble(value as Double)
            TAG_BYTE_ARRAY -> {
                val arr = value as ByteArray
                dos.writeInt(arr.size)
                dos.write(arr)
            }
            TAG_STRING -> dos.writeUTF(value as String)
            TAG_LIST -> writeList(dos, value as NbtList)
            TAG_COMPOUND -> writeCompound(dos, value as NbtCompound)
            TAG_INT_ARRAY -> { val arr = value as IntArray; dos.writeInt(arr.size); arr.forEach { dos.writeInt(it) } }
            TAG_LONG_ARRAY -> { val arr = value as LongArray; dos.writeInt(arr.size); arr.forEach { dos.writeLong(it) } }
            else -> throw IOException("Cannot write unknown tag type: $tagType")
        }
    }

    /**
     * Only exact boxed types and these classes match; an Int gives TAG_INT (3), while a Boolean or
     * a Kotlin List throws IllegalArgumentException.
     */
    private fun getTagType(value: Any): Byte {
        return when (value) {
            is Byte -> TAG_BYTE
            is Short -> TAG_SHORT
            is Int -> TAG_INT
            is Long -> TAG_LONG
            is Float -> TAG_FLOAT
            is Double -> TAG_DOUBLE
            is ByteArray -> TAG_BYTE_ARRAY
            is String -> TAG_STRING
            is NbtList -> TAG_LIST
            is NbtCompound -> TAG_COMPOUND
            is IntArray -> TAG_INT_ARRAY
            is LongArray -> TAG_LONG_ARRAY
            else -> throw IllegalArgumentException("Unsupported NBT type: ${value::class}")
        }
    }

    /**
     * NBT Compound — коллекция именованных тегов (пар key=value).
     */
    class NbtCompound(val data: MutableMap<String, Any> = linkedMapOf()) {
        fun putString(key: String, value: String) { data[key] = value }
        fun putByte(key: String, value: Byte) { data[key] = value }
        fun putInt(key: String, value: Int) { data[key] = value }
        fun putList(key: String, value: NbtList) { data[key] = value }
        fun putCompound(key: String, value: NbtCompound) { data[key] = value }
        /**
         * A missing key yields "", but a key holding a non-String throws ClassCastException.
         */
        fun getString(key: String): String = data.getOrDefault(key, "") as String
        fun getByte(key: String): Byte = data.getOrDefault(key, 0.toByte()) as Byte
        /**
         * The safe cast returns null both for a missing key and for a value of another type.
         */
        fun getList(key: String): NbtList? = data[key] as? NbtList
        fun containsKey(key: String): Boolean = data.containsKey(key)
    }

    /**
     * NBT List — типизированный список (все элементы одного типа).
     */
    class NbtList(val elementType: Byte, val items: MutableList<Any> = mutableListOf()) {
        /**
         * Items are not checked against elementType; a mismatch surfaces only when writeList casts
         * it.
         */
        fun add(item: Any) { items.add(item) }
        fun size(): Int = items.size
    }
}
