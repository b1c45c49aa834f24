/*
 * Converts between the snake_case JSON form of a StudyMaterialCatalogItem and the Kotlin object
 * using Moshi's streaming reader and writer. fromJson walks the object's names once and matches
 * them against a fixed option table. It records in a bit mask which of the two optional fields
 * were seen. Then it either calls the primary constructor or falls back to a reflected
 * default-argument constructor, which is looked up once and cached. toJson writes all four fields
 * back in a fixed order.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class StudyMaterialCatalogItemJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<StudyMaterialCatalogItem>() {
    /**
     * Indexes 0 to 3 here are what selectName returns in fromJson, so the order must stay in step
     * with the when branches.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("slug", "source_filename", "source_ext",
            "url")

    /**
     * One String adapter serves all four fields, since each is a non-null string.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "slug")

    /**
     * Volatile so that a constructor looked up on one thread is visible to others.
     */
    @Volatile
    private var constructorRef: Constructor<StudyMaterialCatalogItem>? = null

    /**
     * The capacity of 46 equals the exact length of the resulting text.
     */
    public override fun toString(): String = buildString(46) {
        append("GeneratedJsonAdapter(").append("StudyMaterialCatalogItem").append(')')
    }

    public override fun fromJson(reader: JsonReader): StudyMaterialCatalogItem {
        var slug: String? = null
        var sourceFilename: String? = null
        var sourceExt: String? = null
        var url: String? = null
        // All bits start set; a cleared bit 1 or 2 means source_filename or source_ext was read,
        // and the other bits are never cleared.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Unlisted names give -1 and are skipped with their values, so extra JSON keys are
            // tolerated.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null throws unexpectedNull here, while a key that is absent
                    // is only reported after the object ends.
                    slug = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("slug",
                        "slug", reader)
                }
                1 -> {
                    sourceFilename = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("sourceFilename", "source_filename", reader)
                    // Clears bit 1; if only this branch runs, mask0 goes from -1 to -3.
                    mask0 = mask0 and (1 shl 1).inv()
                }
                2 -> {
                    sourceExt = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sourceExt",
                        "source_ext", reader)
                    mask0 = mask0 and (1 shl 2).inv()
                }
                3 -> {
                    url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url", "url",
                        reader)
                }
            }
        }
        reader.endObject()
        // -7 is -1 with bits 1 and 2 cleared, so both optional fields were present and the primary
        // constructor can take them as plain Strings.
        if (mask0 == -7) {
            return StudyMaterialCatalogItem(
                slug = slug ?: throw Util.missingProperty("slug", "slug", reader),
                sourceFilename = sourceFilename as String,
                sourceExt = sourceExt as String,
                url = url ?: throw Util.missingProperty("url", "url", reader)
            )
        } else {
            // When either optional field is missing, the synthetic constructor gets the four
            // values plus the mask and a null marker, and a set bit for a defaulted parameter
            // makes it use that default.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<StudyMaterialCatalogItem> =
                this.constructorRef ?:
                        StudyMaterialCatalogItem::class.java.getDeclaredConstructor(
                            String::class.java,
                            String::class.java,
                            String::class.java,
                            String::class.java,
                            Int::class.javaPrimitiveType,
                            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }

            // A missing field is passed as null here and replaced by its default through the mask,
            // while slug and url still have to be present.
            return localConstructor.newInstance(
                slug ?: throw Util.missingProperty("slug", "slug", reader),
                sourceFilename,
                sourceExt,
                url ?: throw Util.missingProperty("url", "url", reader),
                mask0,
                /*DefaultConstructorMarker*/null)
        }
    }

    /**
     * A null value throws rather than writing JSON null, and every field is written
     * unconditionally.
     */
    public override fun toJson(writer: JsonWriter, value_: StudyMaterialCatalogItem?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("slug")
        stringAdapter.toJson(writer, value_.slug)
        writer.name("source_filename")
        stringAdapter.toJson(writer, value_.sourceFilename)
        writer.name("source_ext")
        stringAdapter.toJson(writer, value_.sourceExt)
        writer.name("url")
        stringAdapter.toJson(writer, value_.url)
        writer.endObject()
    }
}
