/*
 * Reads and writes CloudCatalog JSON by matching each key against a fixed name list and passing
 * each value to a type-specific adapter from the given Moshi. Decoding gathers fields into
 * nullable locals and rejects required fields that are null or absent. A bit mask records whether
 * admin_enabled appeared, which picks either the plain constructor or a reflective one that
 * applies the Kotlin default. Encoding writes all four keys in a fixed order.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CloudCatalogJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CloudCatalog>() {
  /**
   * selectName returns a position in this list, and the branches in fromJson depend on that order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("schema_version",
      "generated_at", "subjects", "admin_enabled")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "schemaVersion")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "generatedAt")

  private val listOfCloudSubjectAdapter: JsonAdapter<List<CloudSubject>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, CloudSubject::class.java),
      emptySet(), "subjects")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.java,
      emptySet(), "adminEnabled")

  /**
   * Holds the reflective constructor after its first lookup, which happens only when admin_enabled
   * is missing.
   */
  @Volatile
  private var constructorRef: Constructor<CloudCatalog>? = null

  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("CloudCatalog").append(')')
    }

  override fun fromJson(reader: JsonReader): CloudCatalog {
    // All bits start set, and bit 3 (value 8) is cleared only when admin_enabled is read, so the
    // key counts as present even when its value is null.
    var mask0 = -1
    var schemaVersion: Int? = null
    var generatedAt: String? = null
    var subjects: List<CloudSubject>? = null
    var adminEnabled: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null for a required field throws here, while an absent key is caught
          // after the loop.
          schemaVersion = intAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("schemaVersion", "schema_version", reader)
        }
        1 -> {
          generatedAt = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("generatedAt", "generated_at", reader)
        }
        2 -> {
          subjects = listOfCloudSubjectAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("subjects", "subjects", reader)
        }
        3 -> {
          adminEnabled = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Equality means admin_enabled was present, so every argument is known; the three required
    // keys plus "admin_enabled": true end with mask0 = 0xfffffff7 and use the plain constructor.
    if (mask0 == 0xfffffff7.toInt()) {
      return CloudCatalog(
        schemaVersion = schemaVersion ?: throw Util.missingProperty("schemaVersion",
            "schema_version", reader),
        generatedAt = generatedAt ?: throw Util.missingProperty("generatedAt", "generated_at",
            reader),
        subjects = subjects ?: throw Util.missingProperty("subjects", "subjects", reader),
        adminEnabled = adminEnabled
      )
    } else {
      // This constructor also takes the int mask and a marker, and a set bit 3 makes it use the
      // default false for adminEnabled; a catalog without admin_enabled keeps mask0 at -1 and
      // arrives here.
      val localConstructor: Constructor<CloudCatalog> = this.constructorRef ?:
          CloudCatalog::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
          String::class.java, List::class.java, Boolean::class.javaObjectType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          schemaVersion ?: throw Util.missingProperty("schemaVersion", "schema_version", reader),
          generatedAt ?: throw Util.missingProperty("generatedAt", "generated_at", reader),
          subjects ?: throw Util.missingProperty("subjects", "subjects", reader),
          adminEnabled,
          mask0,
          null
      )
    }
  }

  /**
   * A null catalog throws instead of being written as JSON null.
   */
  override fun toJson(writer: JsonWriter, `value`: CloudCatalog?) {
    if (`value` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("schema_version")
    intAdapter.toJson(writer, `value`.schemaVersion)
    writer.name("generated_at")
    stringAdapter.toJson(writer, `value`.generatedAt)
    writer.name("subjects")
    listOfCloudSubjectAdapter.toJson(writer, `value`.subjects)
    writer.name("admin_enabled")
    nullableBooleanAdapter.toJson(writer, `value`.adminEnabled)
    writer.endObject()
  }
}
