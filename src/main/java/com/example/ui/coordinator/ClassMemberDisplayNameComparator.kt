/*
 * Orders class members alphabetically by display name, ignoring case by lowercasing both names
 * before comparing.
 */
package com.example.ui.coordinator

import com.example.classexam.ClassMember
import java.util.Comparator

class ClassMemberDisplayNameComparator : Comparator<ClassMember> {
    override fun compare(a: ClassMember, b: ClassMember): Int = compareValues(
        a.displayName.lowercase(),
        b.displayName.lowercase()
    )
}
