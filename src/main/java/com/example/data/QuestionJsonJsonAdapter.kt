/*
 * Converts QuestionJson to and from a JSON object through Moshi. fromJson reads keys in any order
 * into nullable locals. It fails on an explicit null and on a missing id, question, options,
 * correct_option or answer, and records in mask0 which of the six defaulted fields appeared. It
 * then calls the constructor directly when all six were present, or the cached reflective defaults
 * constructor otherwise. toJson writes all eleven fields under their JSON names, and the child
 * adapters are fetched from the Moshi instance once, at construction.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class QuestionJsonJsonAdapter(moshi: Moshi): JsonAdapter<QuestionJson>() {
  /**
   * Cached defaults constructor, looked up on the first fromJson call that lacks some defaulted
   * field. Concurrent first calls may each look it up, and the last write is kept.
   */
  @Volatile
  private var constructorRef: Constructor<QuestionJson>? = null

  /**
   * The order of these names fixes the indices that selectName returns and that the when branches
   * in fromJson match on, so reordering one list means renumbering the other.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "type", "source_section",
      "question", "options", "correct_option", "answer", "explanation", "tags", "difficulty",
      "review")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "id")

  /**
   * This one String adapter serves every String field, just as listOfStringAdapter serves both
   * options and tags.
   */
  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "type")

  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "options")

  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.java, emptySet(), "review")

  public override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("QuestionJson").append(')') }

  public override fun fromJson(reader: JsonReader): QuestionJson {
    var id: Int? = null
    var type: String? = null
    var sourceSection: String? = null
    var question: String? = null
    var options_: List<String>? = null
    var correctOption: String? = null
    var answer: String? = null
    var explanation: String? = null
    var tags: List<String>? = null
    var difficulty: String? = null
    // review starts as false rather than null. When the key is absent its mask bit stays set, so
    // the constructor's own default is used, not this value.
    var review: Boolean? = false
    // All bits start set, and a set bit means the parameter at that position was absent. Reading a
    // defaulted field clears its bit: bit 1 is type, 2 source_section, 7 explanation, 8 tags, 9
    // difficulty and 10 review, matching their constructor positions.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            // A repeated key overwrites the earlier value, so the last occurrence wins. Required
            // fields such as id clear no mask bit; their absence is caught after the loop.
            id = intAdapter.fromJson(reader)
            if (id == null) {
                throw Util.unexpectedNull("id", "id", reader)
            }
        }
        1 -> {
            type = stringAdapter.fromJson(reader)
            if (type == null) {
                throw Util.unexpectedNull("type", "type", reader)
            }
            mask0 = mask0 and 0xFFFFFFFD.toInt()
        }
        2 -> {
            sourceSection = stringAdapter.fromJson(reader)
            if (sourceSection == null) {
                throw Util.unexpectedNull("sourceSection", "source_section", reader)
            }
            mask0 = mask0 and 0xFFFFFFFB.toInt()
        }
        3 -> {
            question = stringAdapter.fromJson(reader)
            if (question == null) {
                throw Util.unexpectedNull("question", "question", reader)
            }
        }
        4 -> {
            options_ = listOfStringAdapter.fromJson(reader)
            if (options_ == null) {
                throw Util.unexpectedNull("options_", "options", reader)
            }
        }
        5 -> {
            correctOption = stringAdapter.fromJson(reader)
            if (correctOption == null) {
                throw Util.unexpectedNull("correctOption", "correct_option", reader)
            }
        }
        6 -> {
            answer = stringAdapter.fromJson(reader)
            if (answer == null) {
                throw Util.unexpectedNull("answer", "answer", reader)
            }
        }
        7 -> {
            explanation = stringAdapter.fromJson(reader)
            if (explanation == null) {
                throw Util.unexpectedNull("explanation", "explanation", reader)
            }
            mask0 = mask0 and 0xFFFFFF7F.toInt()
        }
        8 -> {
            tags = listOfStringAdapter.fromJson(reader)
            if (tags == null) {
                throw Util.unexpectedNull("tags", "tags", reader)
            }
            mask0 = mask0 and 0xFFFFFEFF.toInt()
        }
        9 -> {
            difficulty = stringAdapter.fromJson(reader)
            if (difficulty == null) {
                throw Util.unexpectedNull("difficulty", "difficulty", reader)
            }
            mask0 = mask0 and 0xFFFFFDFF.toInt()
        }
        10 -> {
            review = booleanAdapter.fromJson(reader)
            if (review == null) {
                throw Util.unexpectedNull("review", "review", reader)
            }
            mask0 = mask0 and 0xFFFFFBFF.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xFFFFF879 is -1 with bits 1, 2 and 7 through 10 cleared, so it matches only when all six
    // defaulted keys were read. Example: a payload without tags leaves bit 8 set, mask0 becomes
    // 0xFFFFF979, and the else branch runs.
    if (mask0 == 0xFFFFF879.toInt()) {
        // All parameters with defaults are set, invoke the constructor directly
        @Suppress("UNCHECKED_CAST")
        return QuestionJson(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            type = type as String,
            sourceSection = sourceSection as String,
            question = question ?: throw Util.missingProperty("question", "question", reader),
            options = options_ ?: throw Util.missingProperty("options_", "options", reader),
            correctOption = correctOption ?: throw Util.missingProperty("correctOption", "correct_option", reader),
            answer = answer ?: throw Util.missingProperty("answer", "answer", reader),
            explanation = explanation as String,
            tags = tags as List<String>,
            difficulty = difficulty as String,
            review = review as Boolean
        )
    } else {
        // Reflectively invoke the synthetic defaults constructor
        @Suppress("UNCHECKED_CAST")
        val localConstructor = this.constructorRef ?:
            QuestionJson::class.java.getDeclaredConstructor(Int::class.java, String::class.java,
                String::class.java, String::class.java, List::class.java, String::class.java,
                String::class.java, String::class.java, List::class.java, String::class.java,
                Boolean::class.java, Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // Passing mask0 makes Kotlin's defaults constructor use the declared default for every
        // parameter whose bit is still set, so the null or false held in those slots is ignored.
        // The final null fills the marker parameter.
        return localConstructor.newInstance(
            id ?: throw Util.missingProperty("id", "id", reader),
            type,
            sourceSection,
            question ?: throw Util.missingProperty("question", "question", reader),
            options_ ?: throw Util.missingProperty("options_", "options", reader),
            correctOption ?: throw Util.missingProperty("correctOption", "correct_option", reader),
            answer ?: throw Util.missingProperty("answer", "answer", reader),
            explanation,
            tags,
            difficulty,
            review,
            mask0,
            null
        )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: QuestionJson?) {
    if (value_ == null) {
      // The adapter is non-null only, so callers that need null support must wrap it with
      // nullSafe().
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every field is written, defaulted ones included, so the output always holds all eleven keys
    // in this fixed order.
    writer.beginObject()
    writer.name("id")
    intAdapter.toJson(writer, value_.id)
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.name("source_section")
    stringAdapter.toJson(writer, value_.sourceSection)
    writer.name("question")
    stringAdapter.toJson(writer, value_.question)
    writer.name("options")
    listOfStringAdapter.toJson(writer, value_.options)
    writer.name("correct_option")
    stringAdapter.toJson(writer, value_.correctOption)
    writer.name("answer")
    stringAdapter.toJson(writer, value_.answer)
    writer.name("explanation")
    stringAdapter.toJson(writer, value_.explanation)
    writer.name("tags")
    listOfStringAdapter.toJson(writer, value_.tags)
    writer.name("difficulty")
    stringAdapter.toJson(writer, value_.difficulty)
    writer.name("review")
    booleanAdapter.toJson(writer, value_.review)
    writer.endObject()
  }
}
