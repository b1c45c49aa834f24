/*
 * Converts between JSON objects with snake_case keys and MaterialJson, reading and writing each
 * value through a Moshi adapter built once per adapter instance. fromJson tracks in a bit mask
 * which of four defaultable properties appeared. When all four appeared it calls the ordinary
 * constructor. Otherwise it calls a reflective constructor that takes the mask, and caches that
 * constructor in constructorRef. toJson writes all six keys in a fixed order and rejects a null
 * value.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class MaterialJsonJsonAdapter(
    moshi: Moshi
) : JsonAdapter<MaterialJson>() {
    /**
     * The key order fixes the indexes that selectName returns, so cases 0 to 5 in fromJson must
     * keep this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("material_name",
        "coverage_sections", "section_tags", "skipped", "study_material", "questions")

    /**
     * Shared by materialName and skipped, so both reject a JSON null.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "materialName")

    private val listOfStringAdapter: JsonAdapter<List<String>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
        emptySet(), "coverageSections")

    /**
     * The only nullable adapter, so study_material alone may be JSON null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "studyMaterial")

    private val listOfQuestionJsonAdapter: JsonAdapter<List<QuestionJson>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, QuestionJson::class.java),
        emptySet(), "questions")

    /**
     * Volatile so a constructor found by one thread is visible to the others; if two threads race,
     * the second only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<MaterialJson>? = null

    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("MaterialJson").append(')')
    }

    override fun fromJson(reader: JsonReader): MaterialJson? {
        var materialName: String? = null
        var coverageSections: List<String>? = null
        var sectionTags: List<String>? = null
        var skipped: String? = null
        var studyMaterial: String? = null
        var questions: List<QuestionJson>? = null
        // Starts with every bit set; bits 1 to 4 are cleared as coverage_sections, section_tags,
        // skipped and study_material are read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A present but null value throws here, while an absent key is reported later
                    // by missingProperty.
                    materialName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("materialName",
                    "material_name", reader)
                }
                1 -> {
                    coverageSections = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("coverageSections",
                    "coverage_sections", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    sectionTags = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sectionTags",
                    "section_tags", reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    skipped = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("skipped",
                    "skipped", reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    // An explicit null still clears the bit, so it replaces the default instead of
                    // triggering it.
                    studyMaterial = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                // No mask bit: questions has no default and must be present.
                5 -> questions = listOfQuestionJsonAdapter.fromJson(reader) ?: throw Util.unexpectedNull("questions",
                    "questions", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xffffffe1 means bits 1 to 4 are all cleared, so every defaultable property was present;
        // if only study_material was absent, the mask is 0xfffffff1 and the else branch runs.
        if (mask0 == 0xffffffe1.toInt()) {
            return MaterialJson(
                materialName = materialName ?: throw Util.missingProperty("materialName", "material_name", reader),
                coverageSections = coverageSections!!,
                sectionTags = sectionTags!!,
                skipped = skipped!!,
                studyMaterial = studyMaterial,
                questions = questions ?: throw Util.missingProperty("questions", "questions", reader)
            )
        } else {
            // A set bit in the mask tells this constructor to use that parameter's default, so a
            // null passed for an absent property does not reach the object.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<MaterialJson> = this.constructorRef ?:
                MaterialJson::class.java.getDeclaredConstructor(String::class.java, List::class.java,
                List::class.java, String::class.java, String::class.java, List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // Absent defaulted properties are passed as null and filled in by the synthetic constructor via the mask.
            return localConstructor.newInstance(
                materialName ?: throw Util.missingProperty("materialName", "material_name", reader),
                coverageSections,
                sectionTags,
                skipped,
                studyMaterial,
                questions ?: throw Util.missingProperty("questions", "questions", reader),
                mask0,
                null
            )
        }
    }

    /**
     * Every property is written, including a null studyMaterial, in the same key order that
     * fromJson reads.
     */
    override fun toJson(writer: JsonWriter, value_: MaterialJson?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("material_name")
        stringAdapter.toJson(writer, value_.materialName)
        writer.name("coverage_sections")
        listOfStringAdapter.toJson(writer, value_.coverageSections)
        writer.name("section_tags")
        listOfStringAdapter.toJson(writer, value_.sectionTags)
        writer.name("skipped")
        stringAdapter.toJson(writer, value_.skipped)
        writer.name("study_material")
        nullableStringAdapter.toJson(writer, value_.studyMaterial)
        writer.name("questions")
        listOfQuestionJsonAdapter.toJson(writer, value_.questions)
        writer.endObject()
    }
}
