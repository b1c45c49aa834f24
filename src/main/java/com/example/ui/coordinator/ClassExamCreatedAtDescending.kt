/*
 * Orders class exams newest first by comparing createdAt with the arguments swapped.
 */
package com.example.ui.coordinator

import com.example.classexam.ClassExam
import java.util.Comparator

class ClassExamCreatedAtDescending : Comparator<ClassExam> {
    override fun compare(a: ClassExam, b: ClassExam): Int = compareValues(b.createdAt, a.createdAt)
}
