/*
 * Holds a class's name, course, owning teacher, join code and members, and every field has a
 * default.
 */
package com.example.classexam

data class ClassGroup(
    val id: String = "",
    val name: String = "",
    val courseName: String = "",
    val teacherUserId: String = "",
    val joinCode: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val members: List<ClassMember> = emptyList()
)
