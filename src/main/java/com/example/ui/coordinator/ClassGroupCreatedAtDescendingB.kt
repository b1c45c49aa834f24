/*
 * Orders class groups newest first by comparing createdAt with the arguments swapped.
 */
package com.example.ui.coordinator

import com.example.classexam.ClassGroup
import java.util.Comparator

class ClassGroupCreatedAtDescendingB : Comparator<ClassGroup> {
    override fun compare(a: ClassGroup, b: ClassGroup): Int = compareValues(b.createdAt, a.createdAt)
}
