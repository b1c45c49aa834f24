package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * [JsonAdapter] for [CloudSubject].
 */
@Suppress("unused", "NullableBooleanElvis")
public class CloudSubjectJsonAdapter(moshi: Moshi) : JsonAdapter<CloudSubject>() {
  /**
   * The options used when deserializing the JSON keys.
   */
  private val options: JsonReader.Options

  /**
   * A [JsonAdapter] for type _String_ used for property "id".
   */
  private val stringAdapter: JsonAdapter<String>

  /**
   * A [JsonAdapter] for type _Int_ used for property "order".
   */
  private val intAdapter: JsonAdapter<Int>

  /**
   * A [JsonAdapter] for type _kotlin.List<CloudCategory>_ used for property
   * "categories".
   */
  private val listOfCloudCategoryAdapter: JsonAdapter<List<CloudCategory>>

  init {
    // The index of each name here is the branch number in fromJson.
    options =
        JsonReader.Options.of(
            "id",
            "name",
            "order",
            "categories"
        )

    this.stringAdapter = moshi.adapter(String::class.java, emptySet(), "id")

    this.intAdapter = moshi.adapter(Int::class.java, emptySet(), "order")

    // Elements are read through whatever adapter Moshi resolves for CloudCategory.
    this.listOfCloudCategoryAdapter =
        moshi.adapter(Types.newParameterizedType(List::class.java,
        CloudCategory::class.java), emptySet(), "categories")

  }

  /**
   * Capacity 34 is 21 + "CloudSubject" (12) + ")" (1).
   */
  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("CloudSubject").append(')') }

  override fun fromJson(reader: JsonReader): CloudSubject {
    var id: String? = null
    var name: String? = null
    var order: Int? = null
    var categories: List<CloudCategory>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // The value must be skipped too, or it would be read as the next key.
          reader.skipValue()
        }
        0 -> {
          // id was declared non-nullable but input had a null value.
          id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "id", "id", reader)
        }
        1 -> {
          // name was declared non-nullable but input had a null value.
          name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "name", "name", reader)
        }
        2 -> {
          // order was declared non-nullable but input had a null value.
          order = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "order", "order", reader)
        }
        3 -> {
          // categories was declared non-nullable but input had a null value.
          categories = listOfCloudCategoryAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "categories", "categories", reader)
        }
      }
    }
    reader.endObject()
    // No property has a default, so there is no mask or synthetic constructor. Any absent key
    // throws missingProperty, and only after the whole object has been read.
    return CloudSubject(
        id ?: throw Util.missingProperty("id", "id", reader),
        name ?: throw Util.missingProperty("name", "name", reader),
        order ?: throw Util.missingProperty("order", "order", reader),
        categories ?: throw Util.missingProperty("categories", "categories", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: CloudSubject?) {
    if (value_ == null) {
      // Null is rejected. Nullable output needs nullSafe().
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("order")
    intAdapter.toJson(writer, value_.order)
    writer.name("categories")
    listOfCloudCategoryAdapter.toJson(writer, value_.categories)
    writer.endObject()
  }
}
