/*
 * Converts a whole StudyMaterialCatalog between its snake_case JSON object and the Kotlin class.
 * Scalar fields go through shared String and Int adapters, and the materials array is handed to a
 * List adapter that Moshi resolves to the item adapter for each element. fromJson reads each name
 * once and clears one mask bit for each of the four optional fields it sees. It picks the primary
 * constructor when all four are present. Otherwise it uses a reflected default-argument
 * constructor, looked up once and cached. toJson writes all five fields back in declaration order.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class StudyMaterialCatalogJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<StudyMaterialCatalog>() {
    /**
     * selectName returns the position in this list, so 0 is subject_id and 4 is materials,
     * matching the when branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("subject_id",
        "generated_at_utc", "base_url", "material_count", "materials")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "subjectId")

    /**
     * Requests the primitive int type, so a JSON null is returned as null and then rejected in
     * fromJson instead of being unboxed.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "materialCount")

    /**
     * Builds the List<StudyMaterialCatalogItem> type at runtime because Moshi needs the element
     * type to choose the item adapter.
     */
    private val listOfStudyMaterialCatalogItemAdapter:
            JsonAdapter<List<StudyMaterialCatalogItem>> =
        moshi.adapter(Types.newParameterizedType(List::class.java,
            StudyMaterialCatalogItem::class.java), emptySet(), "materials")

    /**
     * Holds the reflected default constructor after the first partial object, so later parses skip
     * the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<StudyMaterialCatalog>? = null

    /**
     * 42 is exactly the length of the text produced.
     */
    public override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("StudyMaterialCatalog").append(')')
    }

    public override fun fromJson(reader: JsonReader): StudyMaterialCatalog {
        var subjectId: String? = null
        var generatedAtUtc: String? = null
        var baseUrl: String? = null
        // Starts at 0 rather than null so that the value passed to the reflected constructor is
        // never null when material_count is absent; the mask then makes the constructor use its
        // own default instead.
        var materialCount: Int? = 0
        var materials: List<StudyMaterialCatalogItem>? = null
        // Bits 1 to 4 stand for generated_at_utc, base_url, material_count and materials, and a
        // bit is cleared once its field has been read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue also consumes nested arrays or objects under an unknown key.
                    reader.skipValue()
                }
                0 -> {
                    subjectId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("subjectId",
                        "subject_id", reader)
                }
                1 -> {
                    generatedAtUtc = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("generatedAtUtc",
                        "generated_at_utc", reader)
                    mask0 = mask0 and (1 shl 1).inv()
                }
                2 -> {
                    baseUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("baseUrl",
                        "base_url", reader)
                    mask0 = mask0 and (1 shl 2).inv()
                }
                3 -> {
                    // A JSON null for the count throws here, while a non-integer number or a
                    // string fails inside intAdapter.
                    materialCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("materialCount",
                        "material_count", reader)
                    mask0 = mask0 and (1 shl 3).inv()
                }
                4 -> {
                    // The list adapter reads the whole array, calling the item adapter for each
                    // element.
                    materials = listOfStudyMaterialCatalogItemAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("materials", "materials", reader)
                    mask0 = mask0 and (1 shl 4).inv()
                }
            }
        }
        reader.endObject()
        // -31 is -1 with bits 1 to 4 cleared (2+4+8+16=30), meaning every optional field arrived
        // and none needs a default.
        if (mask0 == -31) {
            return StudyMaterialCatalog(
                subjectId = subjectId ?: throw Util.missingProperty("subjectId", "subject_id", reader),
                generatedAtUtc = generatedAtUtc as String,
                baseUrl = baseUrl as String,
                materialCount = materialCount!!,
                materials = materials as List<StudyMaterialCatalogItem>
            )
        } else {
            // The signature is the five properties, then an int mask and the marker type, which
            // must match the synthetic constructor of StudyMaterialCatalog.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<StudyMaterialCatalog> =
                this.constructorRef ?:
                        StudyMaterialCatalog::class.java.getDeclaredConstructor(
                            String::class.java,
                            String::class.java,
                            String::class.java,
                            Int::class.javaPrimitiveType,
                            List::class.java,
                            Int::class.javaPrimitiveType,
                            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }

            // For example, if only materials is absent, mask0 is -15, bit 4 is still set, and the
            // constructor substitutes its default list for the null passed here.
            return localConstructor.newInstance(
                subjectId ?: throw Util.missingProperty("subjectId", "subject_id", reader),
                generatedAtUtc,
                baseUrl,
                materialCount,
                materials,
                mask0,
                /*DefaultConstructorMarker*/null)
        }
    }

    /**
     * A null value is refused with NullPointerException, so callers must use nullSafe() to write
     * optional catalogs.
     */
    public override fun toJson(writer: JsonWriter, value_: StudyMaterialCatalog?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("subject_id")
        stringAdapter.toJson(writer, value_.subjectId)
        writer.name("generated_at_utc")
        stringAdapter.toJson(writer, value_.generatedAtUtc)
        writer.name("base_url")
        stringAdapter.toJson(writer, value_.baseUrl)
        writer.name("material_count")
        intAdapter.toJson(writer, value_.materialCount)
        writer.name("materials")
        listOfStudyMaterialCatalogItemAdapter.toJson(writer, value_.materials)
        writer.endObject()
    }
}
