/*
 * Defines the app's Room database of fourteen entity tables at schema version 15, exposes three
 * DAOs, and hands out one process-wide instance through getDatabase. Files at version 13 or 14 are
 * upgraded by the two explicit migrations. Older versions and any downgrade drop the tables and
 * recreate them.
 */
package com.example.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.example.classexam.ClassExamDao
import com.example.classexam.ClassExamEntity
import com.example.classexam.ClassGroupEntity
import com.example.classexam.ExamResultEntity
import com.example.rag.CoreEmbeddingEntity
import com.example.rag.RagDao
import com.example.rag.WorkspaceEmbeddingEntity

@Database(
    entities = [
        QuizMaterial::class,
        QuizQuestion::class,
        WorkspaceMaterial::class,
        WorkspaceQuestion::class,
        CoreHiddenItem::class,
        CoreEmbeddingEntity::class,
        WorkspaceEmbeddingEntity::class,
        Flashcard::class,
        CoreQuestionImage::class,
        WorkspaceQuestionImage::class,
        QuestionMnemonicEntity::class,
        ClassGroupEntity::class,
        ClassExamEntity::class,
        ExamResultEntity::class
    ],
    version = 15,
    exportSchema = false
)
abstract class QuizDatabase : RoomDatabase() {
    abstract fun quizDao(): QuizDao
    abstract fun classExamDao(): ClassExamDao
    abstract fun ragDao(): RagDao

    companion object {
        @Volatile
        private var INSTANCE: QuizDatabase? = null

        val MIGRATION_13_14 = object : Migration(13, 14) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Each ALTER sits in its own try, so a failure on one table, such as a column that
                // already exists, does not stop the other two; the exception is discarded.
                // Existing rows get workspaceId 'user_vault_personal'.
                try { db.execSQL("ALTER TABLE workspace_materials ADD COLUMN workspaceId TEXT NOT NULL DEFAULT 'user_vault_personal'") } catch (e: Exception) {}
                try { db.execSQL("ALTER TABLE workspace_questions ADD COLUMN workspaceId TEXT NOT NULL DEFAULT 'user_vault_personal'") } catch (e: Exception) {}
                try { db.execSQL("ALTER TABLE workspace_flashcards ADD COLUMN workspaceId TEXT NOT NULL DEFAULT 'user_vault_personal'") } catch (e: Exception) {}
            }
        }

        /** Exam results keep their answers and source; rows saved before read back as graded. */
        val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Both new columns default to the empty string for existing rows. Unlike the 13 to
                // 14 migration, an error here is not caught and aborts the upgrade.
                db.execSQL("ALTER TABLE class_exam_results ADD COLUMN answers TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE class_exam_results ADD COLUMN source TEXT NOT NULL DEFAULT ''")
            }
        }

        fun getDatabase(context: Context): QuizDatabase {
            // The second INSTANCE check inside the lock stops two threads that both saw null from
            // building two databases. Using the application context keeps the singleton from
            // holding on to an Activity.
            return INSTANCE ?: synchronized(this) {
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    QuizDatabase::class.java,
                    "mbbs_quiz_database"
                )
                .addMigrations(MIGRATION_13_14, MIGRATION_14_15)
                .fallbackToDestructiveMigrationFrom(true, *(1..12).toList().toIntArray())
                .fallbackToDestructiveMigrationOnDowngrade(true)
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
