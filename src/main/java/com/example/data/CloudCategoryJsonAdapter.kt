package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * [JsonAdapter] for [CloudCategory].
 */
@Suppress("unused", "NullableBooleanElvis")
public class CloudCategoryJsonAdapter(moshi: Moshi) : JsonAdapter<CloudCategory>() {
  /**
   * The options used when deserializing the JSON keys.
   */
  private val options: JsonReader.Options

  /**
   * A [JsonAdapter] for type _String_ used for property "id".
   */
  private val stringAdapter: JsonAdapter<String>

  /**
   * A [JsonAdapter] for type _Int_ used for property "version".
   */
  private val intAdapter: JsonAdapter<Int>

  /**
   * A [JsonAdapter] for type _Long_ used for property "sizeBytes".
   */
  private val longAdapter: JsonAdapter<Long>

  /**
   * A [JsonAdapter] for type _Boolean_ used for property "published".
   */
  private val booleanAdapter: JsonAdapter<Boolean>

  /**
   * Cached synthetic constructor of [CloudCategory] that applies default values.
   */
  @Volatile
  private var constructorRef: Constructor<CloudCategory>? = null

  /**
   * The order of these names sets the index selectName returns, so it must match the when branches
   * below. The JSON keys are snake_case, unlike the property names.
   */
  init {
    options =
        JsonReader.Options.of(
            "id",
            "name",
            "version",
            "file_name",
            "url",
            "size_bytes",
            "checksum_sha256",
            "released_at",
            "published"
        )

    // One String adapter serves every String property, not only "id".
    this.stringAdapter = moshi.adapter(String::class.java, emptySet(), "id")

    this.intAdapter = moshi.adapter(Int::class.java, emptySet(), "version")

    this.longAdapter = moshi.adapter(Long::class.java, emptySet(), "sizeBytes")

    this.booleanAdapter = moshi.adapter(Boolean::class.java, emptySet(), "published")

  }

  /**
   * Capacity 35 is the exact output length: "GeneratedJsonAdapter(" (21) + "CloudCategory" (13) +
   * ")" (1).
   */
  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("CloudCategory").append(')') }

  override fun fromJson(reader: JsonReader): CloudCategory {
    var id: String? = null
    var name: String? = null
    var version: Int? = null
    var fileName: String? = null
    var url: String? = null
    var sizeBytes: Long? = null
    var checksumSha256: String? = null
    var releasedAt: String? = null
    // False is only a placeholder. When "published" is absent, its mask bit stays set and the
    // constructor applies the declared default instead.
    var published = false
    // A cleared bit marks a property with a default value that was present in the input.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the index of a matched name in options, or -1 for any other key.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both the name and its value must be consumed, or the next hasNext/selectName would
          // read the skipped value as a key.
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
          // version was declared non-nullable but input had a null value.
          version = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "version", "version", reader)
        }
        3 -> {
          // fileName was declared non-nullable but input had a null value.
          fileName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "fileName", "file_name", reader)
        }
        4 -> {
          // url was declared non-nullable but input had a null value.
          url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "url", "url", reader)
        }
        5 -> {
          // sizeBytes was declared non-nullable but input had a null value.
          sizeBytes = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "sizeBytes", "size_bytes", reader)
        }
        6 -> {
          // checksumSha256 was declared non-nullable but input had a null value.
          checksumSha256 = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "checksumSha256", "checksum_sha256", reader)
        }
        7 -> {
          // releasedAt was declared non-nullable but input had a null value.
          releasedAt = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "releasedAt", "released_at", reader)
        }
        8 -> {
          // published was declared non-nullable but input had a null value.
          published = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "published", "published", reader)
          // Bit 8 matches published, the ninth constructor parameter (index 8). Clearing it
          // records that the input supplied a value.
          mask0 = mask0 and 0x100.inv()
        }
      }
    }
    reader.endObject()
    // -1 with only bit 8 cleared (-257) means published was read, so every argument is known and
    // the plain constructor works.
    if (mask0 == 0x100.inv()) {
      // All parameters have values, invoke directly.
      return CloudCategory(
          id ?: throw Util.missingProperty("id", "id", reader),
          name ?: throw Util.missingProperty("name", "name", reader),
          version ?: throw Util.missingProperty("version", "version", reader),
          fileName ?: throw Util.missingProperty("fileName", "file_name", reader),
          url ?: throw Util.missingProperty("url", "url", reader),
          sizeBytes ?: throw Util.missingProperty("sizeBytes", "size_bytes", reader),
          checksumSha256 ?: throw Util.missingProperty("checksumSha256", "checksum_sha256", reader),
          releasedAt ?: throw Util.missingProperty("releasedAt", "released_at", reader),
          published
      )
    } else {
      // published was absent, so use the synthetic constructor that applies its default value.
      val localConstructor: Constructor<CloudCategory> = this.constructorRef
          ?: CloudCategory::class.java.getDeclaredConstructor(
              String::class.java,
              String::class.java,
              Int::class.javaPrimitiveType,
              String::class.java,
              String::class.java,
              Long::class.javaPrimitiveType,
              String::class.java,
              String::class.java,
              Boolean::class.javaPrimitiveType,
              Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER
          ).also { this.constructorRef = it }
      // Set mask bits make the synthetic constructor use defaults for those parameters. Required
      // properties are still checked for null first, so a missing "id" throws before any
      // reflection call. The constructor lookup is cached in the volatile field, so later calls
      // skip getDeclaredConstructor.
      return localConstructor.newInstance(
          id ?: throw Util.missingProperty("id", "id", reader),
          name ?: throw Util.missingProperty("name", "name", reader),
          version ?: throw Util.missingProperty("version", "version", reader),
          fileName ?: throw Util.missingProperty("fileName", "file_name", reader),
          url ?: throw Util.missingProperty("url", "url", reader),
          sizeBytes ?: throw Util.missingProperty("sizeBytes", "size_bytes", reader),
          checksumSha256 ?: throw Util.missingProperty("checksumSha256", "checksum_sha256", reader),
          releasedAt ?: throw Util.missingProperty("releasedAt", "released_at", reader),
          published,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: CloudCategory?) {
    if (value_ == null) {
      // Null is rejected here. Callers that need to write null must use the nullSafe() wrapper.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every property is always written, under the same keys that fromJson selects, so output reads
    // back into an equal object.
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("version")
    intAdapter.toJson(writer, value_.version)
    writer.name("file_name")
    stringAdapter.toJson(writer, value_.fileName)
    writer.name("url")
    stringAdapter.toJson(writer, value_.url)
    writer.name("size_bytes")
    longAdapter.toJson(writer, value_.sizeBytes)
    writer.name("checksum_sha256")
    stringAdapter.toJson(writer, value_.checksumSha256)
    writer.name("released_at")
    stringAdapter.toJson(writer, value_.releasedAt)
    writer.name("published")
    booleanAdapter.toJson(writer, value_.published)
    writer.endObject()
  }
}
