package com.example.classexam

/**
 * Un miembro dentro de un grupo de clase.
 */
data class ClassMember(
    val userId: String = "",
    val displayName: String = "",
    val deviceId: String = "",
    val joinedAt: Long = System.currentTimeMillis()
)
